/*
 * Tests two broadcast entry points. An ordered IMAGE_VERSIONS broadcast is answered by a single
 * manifest receiver through its result code and extras, built from the image files bundled as
 * assets. A DEVICE_VERSION broadcast starts VersionQueryReceiverService; once its intent is
 * handled, it sends a DFU_QUERY_INFO broadcast carrying either the device's data or an error text.
 * Device state for each case is arranged through Host and DeviceCache before asking.
 */
package com.amazon.device.bluetoothdfu.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.bluetoothdfu.Host;
import com.amazon.device.bluetoothdfulib.dfu.DeviceCache;
import com.amazon.device.bluetoothdfulib.dfu.FirmwareImage;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VersionQueryReceiverTest {

    private static final String IMAGE_VERSIONS = "com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS";

    private Application mApp;

    @Before
    public void setUp() {
        // Build.SERIAL has to be in place before each test's app code reads it.
        Host.fireTv();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Sends the ordered broadcast and gives the manifest receiver that took it. */
    private BroadcastReceiver askImageVersions() {
        Intent intent = new Intent(IMAGE_VERSIONS);
        // The broadcast is ordered so that the receiver can set a result code and result extras;
        // idling the main looper is what delivers it.
        mApp.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<BroadcastReceiver> receivers = shadowOf(mApp).getReceiversForIntent(intent);
        // Exactly one manifest receiver must match, and the answer is then read from that receiver
        // object's result state.
        assertEquals(1, receivers.size());
        return receivers.get(0);
    }

    @Test
    public void imageVersionsComeFromTheBundledImages() {
        BroadcastReceiver receiver = askImageVersions();
        // getResultExtras(false) returns the bundle the receiver set without creating an empty
        // one.
        Bundle versions = receiver.getResultExtras(false);
        assertEquals(312, versions.getInt("version_hurley"));
        assertEquals(56, versions.getInt("version_thunder"));
        assertEquals(120, versions.getInt("version_inigo"));
        // After answering, the receiver aborts the ordered broadcast, so no later receiver gets
        // it.
        assertTrue(shadowOf(receiver).isBroadcastAborted());
    }

    @Test
    public void anImageNameWithoutVersionIsAnError() throws Exception {
        // The version is the number in the file name, so "Inigo1_123.bin" gives 123; a name
        // without one makes getVersionInt throw a DfuException.
        assertEquals(123, FirmwareImage.getVersionInt("Inigo1_123.bin"));
        try {
            FirmwareImage.getVersionInt("Inigo1.bin");
            fail();
        } catch (DfuException expected) {
        }

        // An image bundled without a version in its name.
        File apk = File.createTempFile("unversioned", ".apk");
        // An APK is a zip file, so one entry under assets/ is enough to make an extra asset file
        // named without a version.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/Inigo1"));
            zip.write(new byte[] {1, 2, 3});
        }
        AssetManager assets = mApp.getAssets();
        ApkAssets[] bundled = assets.getApkAssets();
        ApkAssets[] withUnversioned = Arrays.copyOf(bundled, bundled.length + 1);
        withUnversioned[bundled.length] = ApkAssets.loadFromPath(apk.getPath());
        // Appending the temporary ApkAssets makes the AssetManager list this file next to the
        // bundled ones; the finally block puts back the original set so later tests see only the
        // bundled images.
        assets.setApkAssets(withUnversioned, true);
        try {
            BroadcastReceiver receiver = askImageVersions();
            // A single unparsable name fails the whole answer: the result code is RESULT_CANCELED
            // and the extras hold only an error text.
            assertEquals(Activity.RESULT_CANCELED, receiver.getResultCode());
            assertTrue(receiver.getResultExtras(false).getString("error").startsWith("Failed to retrieve version number"));
        } finally {
            assets.setApkAssets(bundled, true);
        }
    }

    /** Asks for a device's info as another app does, and gives the answer broadcast. */
    private Intent askDeviceInfo(String mac) {
        Intent intent = new Intent("com.amazon.device.bluetoothdfu.action.DEVICE_VERSION").putExtra("mac", mac);
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver hands the work to VersionQueryReceiverService. The test checks which
        // service was started, then runs that service's intent handling synchronously on this
        // thread.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(VersionQueryReceiverService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(VersionQueryReceiverService.class, started).create().handleIntent();
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The answer is taken to be the last broadcast the application sent.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO", answer.getAction());
        assertEquals(mac, answer.getStringExtra("mac"));
        return answer;
    }

    @Test
    public void aBusyDeviceIsAnsweredFromTheCache() {
        String mac = "00:11:22:33:77:01";
        Host.pair(mac, "Thunder");
        Host.holdDevice(mac);
        // A held device cannot be acquired, so the answer has to come from this entry: serial
        // G0W42, firmware 44, battery 70, type 2.
        DeviceCache.getInstance().put(mac, "G0W42", 44, 70, 2);

        Intent answer = askDeviceInfo(mac);
        assertNull(answer.getStringExtra("error"));
        assertEquals("G0W42", answer.getStringExtra("dsn"));
        assertEquals(44, answer.getIntExtra("version", -1));
        assertEquals(70, answer.getIntExtra("battery", -1));
    }

    @Test
    public void unreachableDevicesAreAnsweredWithTheError() {
        // Three failure paths are covered: an address that was never paired, a device paired under
        // the name Headset, and a device named Thunder that is held and has nothing cached.
        assertTrue(askDeviceInfo("00:11:22:33:77:02").getStringExtra("error").startsWith("Cannot find device"));

        Host.pair("00:11:22:33:77:03", "Headset");
        assertEquals("The device is not supported", askDeviceInfo("00:11:22:33:77:03").getStringExtra("error"));

        Host.pair("00:11:22:33:77:04", "Thunder");
        Host.holdDevice("00:11:22:33:77:04");
        assertEquals("Device cannot be acquired and info is not in cache",
                askDeviceInfo("00:11:22:33:77:04").getStringExtra("error"));
    }
}
