/*
 * Tests DevicePickerActivity, which lists paired devices after a search shown by a progress
 * dialog. start builds the activity, waits until the dialog closes, and lays the list out at a
 * fixed size so its rows exist as child views. Devices become listable without a radio link by
 * pairing, holding and caching them. Other tests cover host type detection from the serial, the
 * input-device listener registered while the list is open, and the refresh and settings buttons.
 */
package com.amazon.device.bluetoothdfu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.bluetoothdfu.Host;
import com.amazon.device.bluetoothdfu.R;
import com.amazon.device.bluetoothdfulib.HostDeviceInfo;
import com.amazon.device.bluetoothdfulib.dfu.DeviceCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerActivityTest {

    private DevicePickerActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        Host.fireTv();
    }

    private ActivityController<DevicePickerActivity> start() throws Exception {
        // setup brings the activity to resumed, which starts the search and shows its dialog.
        ActivityController<DevicePickerActivity> picker = Robolectric.buildActivity(DevicePickerActivity.class).setup();
        mActivity = picker.get();
        mList = mActivity.findViewById(android.R.id.list);
        awaitSearch();
        return picker;
    }

    private void awaitSearch() throws Exception {
        // idleUntil keeps pumping the main looper while the search runs in the background, and
        // fails after ten seconds.
        Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A ListView creates its row views only during layout, so getChildAt would return null
        // without this measure and layout.
        mList.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 960, 540);
    }

    /** A controller that another task holds: the loader lists it from the cache. */
    private static void heldController(String mac, int version, int battery, int type) {
        Host.pair(mac, "Thunder");
        Host.holdDevice(mac);
        // The serial is left null; the assertions here read only the version, battery and type.
        DeviceCache.getInstance().put(mac, null, version, battery, type);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void withNoControllerShowsTheInstructionsWithTheHostName() throws Exception {
        // A device paired under the name Headset is not listed, so the list stays empty and the
        // empty view shows the pairing instructions.
        Host.pair("00:11:22:33:44:01", "Headset");
        start();

        assertEquals(0, mList.getCount());
        View empty = mActivity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        String instructions = ((TextView) mActivity.findViewById(R.id.label_no_controller_found)).getText().toString();
        assertTrue(instructions, instructions.contains("your Fire TV in Bluetooth settings"));
    }

    @Test
    public void aHostWithoutAReadableSerialIsTakenForAFireTv() throws Exception {
        // The constructor is private and is reached by reflection, so each serial set below is
        // read by a new instance; both "unknown" and the two-character "G0" give the FIRE_TV type.
        Constructor<HostDeviceInfo> host = HostDeviceInfo.class.getDeclaredConstructor();
        host.setAccessible(true);
        for (String serial : new String[] {"unknown", "G0"}) {
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
            assertEquals(HostDeviceInfo.DeviceType.FIRE_TV, host.newInstance().getDeviceType());
        }
    }

    @Test
    public void closingTheListStopsWatchingInputDevices() throws Exception {
        // The listeners registered with InputManagerGlobal are counted: an open picker adds
        // exactly one, and destroying it removes that one.
        List<?> listeners = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        int before = listeners.size();
        ActivityController<DevicePickerActivity> picker = start();
        assertEquals(before + 1, listeners.size());

        picker.pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void refreshSearchesAgainAndSettingsOpensBluetoothSettings() throws Exception {
        start();
        assertEquals(0, mList.getCount());

        // The device is added after the first search, so only the refresh can find it; the dialog
        // shows again right at the click.
        heldController("00:11:22:33:44:02", 40, 75, 2);
        mActivity.findViewById(R.id.refresh_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitSearch();
        assertEquals(1, mList.getCount());

        mActivity.findViewById(R.id.bluetooth_settings).performClick();
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.android.settings", settings.getComponent().getPackageName());
        assertEquals("com.android.settings.bluetooth.BluetoothSettings", settings.getComponent().getClassName());
        // The settings activity is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void listsSupportedControllersAndOpensTheUpdateForOlderOnes() throws Exception {
        // Of three held devices, the two with type 2 are listed and the type 1 one is not; among
        // the listed ones, version 40 is shown as older and 56 as up to date.
        heldController("00:11:22:33:44:03", 40, 80, 2);
        heldController("00:11:22:33:44:04", 56, 60, 2);
        heldController("00:11:22:33:44:05", 10, 90, 1);
        start();

        assertEquals(2, mList.getCount());
        // The test does not assume a row order, so the row index of version 40 is found from the
        // adapter item at position 0.
        int older = ((DeviceCache.Device) mList.getItemAtPosition(0)).getFirmwareVersion() == 40 ? 0 : 1;
        View row = mList.getChildAt(older);
        assertEquals("Fire Game Controller", text(row, R.id.device_name));
        assertEquals("40", text(row, R.id.device_version));
        assertEquals("00:11:22:33:44:03", text(row, R.id.device_address));
        assertEquals("80%", text(row, R.id.device_battery));
        assertEquals("Update available", text(row, R.id.device_update_label));
        assertEquals(View.VISIBLE, row.findViewById(R.id.device_update_button).getVisibility());

        View upToDate = mList.getChildAt(1 - older);
        assertEquals("56", text(upToDate, R.id.device_version));
        assertEquals("Up to date", text(upToDate, R.id.device_update_label));
        assertEquals(View.GONE, upToDate.findViewById(R.id.device_update_button).getVisibility());

        // Clicking the up-to-date row starts nothing. Clicking the older row, or its update
        // button, starts BluetoothDFUActivity with that address and type 2, and the picker stays
        // open.
        mList.performItemClick(upToDate, 1 - older, 0);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        mList.performItemClick(row, older, 0);
        Intent update = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(BluetoothDFUActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("00:11:22:33:44:03", update.getStringExtra("address"));
        assertEquals(2, update.getIntExtra("type", -1));

        row.findViewById(R.id.device_update_button).performClick();
        assertEquals("00:11:22:33:44:03", shadowOf(mActivity).getNextStartedActivity().getStringExtra("address"));
        assertFalse(mActivity.isFinishing());
    }
}
