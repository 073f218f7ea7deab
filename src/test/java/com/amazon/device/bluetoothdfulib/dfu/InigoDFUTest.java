/*
 * Robolectric tests that drive InigoDFU against the Inigo profile stub. Each test pairs a remote
 * through Host and registers a profile object as the adapter's proxy for INIGO_PROFILE. It then
 * opens an InigoDFU on the remote's address and either reads its device-info fields or runs a
 * DfuUpdateTask or DfuFactoryResetTask through a TaskRunnerService. A Recorder added as the
 * service's listener collects events and the final UpdateResult, and the tests pass conditions on
 * its fields to Host.idleUntil. Anonymous profile subclasses replace single calls (getDeviceInfo,
 * startDFU, cancelDFU) to feed malformed reports, withheld or immediate completions and each
 * device result code, and the assertions check which DfuException or UpdateResult comes out.
 */
package com.amazon.device.bluetoothdfulib.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.AmazonBluetoothInputDevice;
import android.bluetooth.AmazonInigoInputDevice;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.bluetoothdfu.Host;
import com.amazon.device.bluetoothdfu.R;
import com.amazon.device.bluetoothdfu.ui.BluetoothDFUActivity;
import com.amazon.device.bluetoothdfu.ui.fragments.UpdateSuccessfulFragment;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuCancelledException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuLinkLossException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuLowBatteryException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuUnsupportedDeviceException;
import com.amazon.device.bluetoothdfulib.service.TaskRunnerService;
import com.amazon.device.bluetoothdfulib.tasks.DfuFactoryResetTask;
import com.amazon.device.bluetoothdfulib.tasks.DfuTask;
import com.amazon.device.bluetoothdfulib.tasks.DfuUpdateTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class InigoDFUTest {

    /**
     * Profile id under which remote() registers the profile with the shadow adapter and under
     * which theUpdateEndsWhenTheProfileServiceGoesAway closes it again; the stub's header gives
     * the same id for the Inigo profile.
     */
    private static final int INIGO_PROFILE = 424215556;
    /**
     * The successful and cancelled update tests assert that no file exists at this path once the
     * update has ended; setUp creates its folder.
     */
    private static final String COPY = "/cache/Inigo1_120.bin";

    private Application mApp;

    /** What a listener of the update service saw. */
    static class Recorder implements ProgressLogger.EventListener {
        /**
         * Copy-on-write because onEvent adds from whatever thread the service reports on, while
         * saw() iterates on the test thread inside idleUntil conditions.
         */
        final List<ProgressLogger.Event> events = new CopyOnWriteArrayList<ProgressLogger.Event>();
        /**
         * Null until onCompletion runs; every wait for the end of a task reads this field from
         * another thread, so it is volatile.
         */
        volatile ProgressLogger.UpdateResult result;
        volatile boolean onMainThread;

        /**
         * Linear scan of events: true once any event of the given type has arrived, such as the
         * first PROGRESS event that shows an update is under way.
         */
        boolean saw(ProgressLogger.EventType type) {
            for (ProgressLogger.Event event : events) {
                if (event.getEventType() == type) return true;
            }
            return false;
        }

        @Override
        public void onEvent(ProgressLogger.Event event) {
            events.add(event);
        }

        @Override
        public void onCompletion(ProgressLogger.UpdateResult updateResult, String message) {
            // Written before result, so a thread that sees the volatile result non-null also sees
            // this flag, which the cancel test asserts after waiting on result.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            result = updateResult;
        }
    }

    @Before
    public void setUp() {
        Host.fireTv();
        mApp = RuntimeEnvironment.getApplication();
        // Creates the folder of COPY before each test; mkdirs returns false without error when the
        // folder already exists.
        new File("/cache").mkdirs();
    }

    /** Pairs a remote that the profile stand-in plays, and hands the profile to the adapter. */
    private BluetoothDevice remote(AmazonInigoInputDevice profile, String mac, int battery) {
        // Order matters: the device is paired first, playRemote makes the profile answer for its
        // address with version inigo_110, serial G0W1234 and the given battery, and only then is
        // the proxy set. Calling this again for the same address with a new profile replaces the
        // proxy, as the restart test does.
        BluetoothDevice device = Host.pair(mac, "Inigo");
        profile.playRemote(device, "inigo_110", "G0W1234", battery);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(INIGO_PROFILE, profile);
        return device;
    }

    private InigoDFU open(String mac) throws DfuException {
        // The instance from DEVICE_TYPE_INIGO_V1 is cast, so any other class there fails with
        // ClassCastException; context and logger are set before open() is called.
        InigoDFU dfu = (InigoDFU) DeviceType.DEVICE_TYPE_INIGO_V1.getDFUInstance(mac);
        dfu.setContext(mApp);
        dfu.setLogger(new ProgressLogger(null));
        dfu.open();
        return dfu;
    }

    private Recorder run(TaskRunnerService service, String mac, DfuTask task) throws Exception {
        final Recorder recorder = new Recorder();
        // The task is started before the listener is added; the method returns after
        // Host.idleUntil has returned for the condition that recorder.result is set.
        service.startTask(mac, task);
        service.addListener(mac, recorder);
        Host.idleUntil(() -> recorder.result != null);
        return recorder;
    }

    @Test
    public void readsVersionSerialAndBatteryFromTheDeviceInfoReport() throws Exception {
        // The values read back are the ones passed to playRemote: inigo_110, G0W1234 and 87, which
        // the stub encodes as fields 0, 1 and 2 of its device-info report.
        remote(new AmazonInigoInputDevice(), "00:11:22:33:66:01", 87);
        InigoDFU dfu = open("00:11:22:33:66:01");
        assertTrue(dfu.isConnected());
        assertEquals("inigo_110", dfu.getSoftwareVersion());
        assertEquals("G0W1234", dfu.getSerialNumber());
        assertEquals(87, dfu.getBatteryLevel());
    }

    @Test
    public void updateFlashesTheBundledImageAndBroadcastsCompletion() throws Exception {
        String mac = "00:11:22:33:66:02";
        remote(new AmazonInigoInputDevice(), mac, 80);
        TaskRunnerService service = Host.serveTaskRunner();

        // With the default stub the update runs on the stub's own thread in 20 steps of 100 ms.
        // SUCCESS also shows that startDFU got a readable, non-empty image file, since the stub
        // completes with 1004 otherwise.
        Recorder recorder = run(service, mac, new DfuUpdateTask(mApp, open(mac)));

        assertEquals(ProgressLogger.UpdateResult.SUCCESS, recorder.result);
        assertTrue(recorder.saw(ProgressLogger.EventType.PROGRESS));
        boolean download = false;
        for (ProgressLogger.Event event : recorder.events) {
            download |= "Sending version 120 to your remote…".equals(event.getMessage());
        }
        assertTrue(download);
        // Only the first broadcast is checked: it must be the DFU_COMPLETED action carrying the
        // remote's address under the mac extra.
        Intent completed = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("com.amazon.device.bluetoothdfu.action.DFU_COMPLETED", completed.getAction());
        assertEquals(mac, completed.getStringExtra("mac"));
        assertFalse(new File(COPY).exists());
    }

    @Test
    public void lowBatteryStopsTheUpdateAndCancelTellsTheRemoteToStop() throws Exception {
        TaskRunnerService service = Host.serveTaskRunner();
        // A battery of 10 yields ERROR_LOW_BATTERY; aNegativeBatteryIsALostLink shows that 0 also
        // counts as low, while -1 counts as a lost link.
        remote(new AmazonInigoInputDevice(), "00:11:22:33:66:03", 10);
        assertEquals(ProgressLogger.UpdateResult.ERROR_LOW_BATTERY,
                run(service, "00:11:22:33:66:03", new DfuUpdateTask(mApp, open("00:11:22:33:66:03"))).result);

        final List<BluetoothDevice> cancelled = new CopyOnWriteArrayList<BluetoothDevice>();
        String mac = "00:11:22:33:66:04";
        // Records each cancelDFU call, then lets the stub end the running update with 1009.
        BluetoothDevice device = remote(new AmazonInigoInputDevice() {
            @Override
            public void cancelDFU(BluetoothDevice remote) {
                cancelled.add(remote);
                super.cancelDFU(remote);
            }
        }, mac, 80);
        final Recorder recorder = new Recorder();
        service.startTask(mac, new DfuUpdateTask(mApp, open(mac)));
        service.addListener(mac, recorder);
        // Cancelling only after the first PROGRESS event puts the cancel inside the stub's step
        // loop. There, the finished flag stops further progress, and the 1009 completion from
        // cancelDFU ends the task.
        Host.idleUntil(() -> recorder.saw(ProgressLogger.EventType.PROGRESS));
        service.cancelTask(mac);
        Host.idleUntil(() -> recorder.result != null);

        assertEquals(ProgressLogger.UpdateResult.ERROR_CANCELLED, recorder.result);
        // The cancelled result must reach the listener on the main looper's thread, and the
        // profile must have been told to cancel the same BluetoothDevice that was paired.
        assertTrue(recorder.onMainThread);
        assertEquals(device, cancelled.get(0));
        assertFalse(new File(COPY).exists());
    }

    @Test
    public void aNewUpdateStartedWhileACancelledOneEndsKeepsItsPlace() throws Exception {
        String mac = "00:11:22:33:66:15";
        remote(new AmazonInigoInputDevice(), mac, 80);
        TaskRunnerService service = Host.serveTaskRunner();
        Recorder first = new Recorder();
        InigoDFU firstDfu = open(mac);
        service.startTask(mac, new DfuUpdateTask(mApp, firstDfu));
        service.addListener(mac, first);
        Host.idleUntil(() -> first.saw(ProgressLogger.EventType.PROGRESS));

        service.cancelTask(mac);
        // Polls up to 1000 times at 10 ms, about 10 s, for the cancelled InigoDFU to stop
        // reporting connected before a fresh profile is registered for the same address.
        for (int wait = 0; firstDfu.isConnected() && wait < 1000; wait++) {
            Thread.sleep(10);
        }
        remote(new AmazonInigoInputDevice(), mac, 80);
        // The second task starts before the first one's cancelled result has been seen, so the two
        // overlap at the service under one address.
        service.startTask(mac, new DfuUpdateTask(mApp, open(mac)));
        Host.idleUntil(() -> first.result != null);
        assertEquals(ProgressLogger.UpdateResult.ERROR_CANCELLED, first.result);

        // The status must still exist after the cancelled task has ended, and a listener added
        // afterwards must still get the second task's SUCCESS, so the end of the first task must
        // not remove the second.
        assertNotNull(service.getStatus(mac));
        Recorder second = new Recorder();
        service.addListener(mac, second);
        Host.idleUntil(() -> second.result != null);
        assertEquals(ProgressLogger.UpdateResult.SUCCESS, second.result);
    }

    /** A remote that takes every update and never ends one by itself. */
    private static class SilentRemote extends AmazonInigoInputDevice {
        /**
         * Set by startDFU; the test waits on it so the proxy is closed only after the update has
         * been handed to the profile.
         */
        final AtomicBoolean started = new AtomicBoolean();

        @Override
        public void startDFU(BluetoothDevice device, String filePath) {
            started.set(true);
        }
    }

    @Test
    public void theUpdateEndsWhenTheProfileServiceGoesAway() throws Exception {
        String mac = "00:11:22:33:66:16";
        SilentRemote profile = new SilentRemote();
        remote(profile, mac, 80);
        TaskRunnerService service = Host.serveTaskRunner();
        Recorder recorder = new Recorder();
        service.startTask(mac, new DfuUpdateTask(mApp, open(mac)));
        service.addListener(mac, recorder);
        Host.idleUntil(profile.started::get);

        // Closing the proxy is the only thing that happens after startDFU; the update must then
        // end with ERROR_LINK_LOSS instead of waiting on the silent remote.
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(INIGO_PROFILE, profile);
        Host.idleUntil(() -> recorder.result != null);
        assertEquals(ProgressLogger.UpdateResult.ERROR_LINK_LOSS, recorder.result);
    }

    @Test
    public void factoryResetResetsTheRemote() throws Exception {
        String mac = "00:11:22:33:66:05";
        AmazonInigoInputDevice profile = new AmazonInigoInputDevice();
        BluetoothDevice device = remote(profile, mac, 80);
        // The stub keeps the remote connected until factoryReset marks it disconnected, so the
        // states before and after the task show the reset reached the profile.
        assertEquals(BluetoothProfile.STATE_CONNECTED, profile.getConnectionState(device));

        Recorder recorder = run(Host.serveTaskRunner(), mac, new DfuFactoryResetTask(mApp, open(mac)));

        assertEquals(ProgressLogger.UpdateResult.SUCCESS, recorder.result);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, profile.getConnectionState(device));
        assertTrue(profile.getConnectedDevices().isEmpty());
    }

    @Test
    public void theWizardReattachesToARunningUpdate() throws Exception {
        String mac = "00:11:22:33:66:30";
        remote(new AmazonInigoInputDevice(), mac, 80);
        TaskRunnerService service = Host.serveTaskRunner();
        // The wizard gets the remote's address and the given type extra. It is run to postCreate
        // before the update starts and resumed only after, so it must attach to a task already
        // running for that address.
        Intent intent = new Intent(mApp, BluetoothDFUActivity.class).putExtra("address", mac).putExtra("type", 8);
        ActivityController<BluetoothDFUActivity> wizard =
                Robolectric.buildActivity(BluetoothDFUActivity.class, intent).create().start().postCreate(null);

        service.startTask(mac, new DfuUpdateTask(mApp, open(mac)));
        BluetoothDFUActivity activity = wizard.resume().visible().get();
        // Runs pending main-looper work so the instruction screen is in place before its text and
        // image are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Keep your Fire TV Voice Remote close to your Fire TV during the update.",
                ((TextView) activity.findViewById(R.id.proximity_instructions_text)).getText().toString());
        ImageView image = activity.findViewById(R.id.update_instructions_remote_image);
        // Robolectric's shadow of the drawable tells which resource it was created from; it must
        // be focused_inigo.
        assertEquals(R.drawable.focused_inigo, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Continuing must show the progress bar, and the wizard must then put
        // UpdateSuccessfulFragment in the fragment container once the stub's update succeeds.
        activity.findViewById(R.id.update_instructions_continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dfu_progress_bar).getVisibility());
        Host.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.dfu_fragment_container)
                instanceof UpdateSuccessfulFragment);
    }

    /** A remote whose device-info report is the given bytes. */
    private InigoDFU reporting(String mac, final byte[] report) throws DfuException {
        // Overrides only the overload with a timeout, which the stub's one-argument getDeviceInfo
        // also calls; the given bytes are returned for any device.
        remote(new AmazonInigoInputDevice() {
            @Override
            public byte[] getDeviceInfo(BluetoothDevice device, long timeout) {
                return report;
            }
        }, mac, 80);
        return open(mac);
    }

    private static void assertFails(String message, InigoDFU dfu) {
        // fail throws AssertionError, which is not a DfuException, so a call that returns normally
        // fails the test instead of being caught below.
        try {
            dfu.getSoftwareVersion();
            fail("no error for " + message);
        } catch (DfuException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void malformedOrMissingReportsAreErrors() throws Exception {
        // The first byte 0x17 is not the device-info report id 0x18.
        assertFails("Invalid report type", reporting("00:11:22:33:66:06", new byte[] {0x17, 0, 1, 0, 'a'}));
        // The report holds only field type 1 (length 1, data 'a'), so type 0, the version, is
        // absent.
        assertFails("Field type requested not found", reporting("00:11:22:33:66:07", new byte[] {0x18, 1, 1, 0, 'a'}));
        // Type 0 claims length 5 (bytes 5, 0 little-endian), but only one data byte follows.
        assertFails("Field data length is shorter", reporting("00:11:22:33:66:08", new byte[] {0x18, 0, 5, 0, 'a'}));
        assertFails("Device info query either timed out", reporting("00:11:22:33:66:09", new byte[0]));
        // A type 2 field of length 1 with data 9 comes first and is skipped by its length; the
        // type 0 field after it then decodes to a.
        assertEquals("a", reporting("00:11:22:33:66:10", new byte[] {0x18, 2, 1, 0, 9, 0, 1, 0, 'a'}).getSoftwareVersion());
    }

    private Class<? extends DfuException> updateError(String mac, int battery) {
        try {
            remote(new AmazonInigoInputDevice(), mac, battery);
            // The class of any DfuException that startDFU throws is returned, and null when none
            // is thrown.
            open(mac).startDFU(new DfuUpdateTask(mApp, null), new ProgressLogger(null));
            return null;
        } catch (DfuException e) {
            return e.getClass();
        }
    }

    @Test
    public void aNegativeBatteryIsALostLink() {
        // -1 gives DfuLinkLossException but 0 gives DfuLowBatteryException, so a negative level is
        // told apart from a low one.
        assertSame(DfuLinkLossException.class, updateError("00:11:22:33:66:11", -1));
        assertSame(DfuLowBatteryException.class, updateError("00:11:22:33:66:12", 0));
    }

    /** A remote that ends every update with the given result code, after 50 ms or at once. */
    private String completionError(String mac, final int code) {
        return completionError(mac, code, false);
    }

    private String completionError(String mac, final int code, final boolean atOnce) {
        remote(new AmazonInigoInputDevice() {
            // Keeps the last listener registered with the profile so that startDFU can complete
            // the update with the chosen code.
            private AmazonBluetoothInputDevice.UpdateProgressListener mListener;

            @Override
            public void registerProgressListener(AmazonBluetoothInputDevice.UpdateProgressListener listener) {
                mListener = listener;
            }

            @Override
            public void startDFU(BluetoothDevice device, String filePath) {
                // With atOnce the completion arrives inside startDFU, before it returns to its
                // caller; otherwise a new thread delivers it after 50 ms, and an interrupt during
                // the sleep drops it.
                if (atOnce) {
                    mListener.onCompletion(code);
                    return;
                }
                new Thread(() -> {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    mListener.onCompletion(code);
                }).start();
            }
        }, mac, 80);
        try {
            open(mac).startDFU(new DfuUpdateTask(mApp, null), new ProgressLogger(null));
            return "none";
        } catch (DfuException e) {
            // Gives the simple class name and message, for example DfuException: Error: Invalid
            // file for 1004, and none when startDFU returns without throwing.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void eachDeviceResultCodeBecomesItsError() {
        // 1000 throws nothing; 1002, 1008 and 1009 become the unsupported-device, link-loss and
        // cancelled exception classes; 1003 to 1007 become a plain DfuException with fixed
        // messages; 1001 gets the unknown-reason message quoting the code.
        assertEquals("none", completionError("00:11:22:33:66:20", 1000));
        assertTrue(completionError("00:11:22:33:66:21", 1002).startsWith(DfuUnsupportedDeviceException.class.getSimpleName()));
        assertEquals("DfuException: Error: No memory", completionError("00:11:22:33:66:22", 1003));
        assertEquals("DfuException: Error: Invalid file", completionError("00:11:22:33:66:23", 1004));
        assertEquals("DfuException: Error: Write failed", completionError("00:11:22:33:66:24", 1005));
        assertEquals("DfuException: Error: Read failed", completionError("00:11:22:33:66:25", 1006));
        assertEquals("DfuException: Error: DFU Verification failed", completionError("00:11:22:33:66:26", 1007));
        assertTrue(completionError("00:11:22:33:66:27", 1008).startsWith(DfuLinkLossException.class.getSimpleName()));
        assertTrue(completionError("00:11:22:33:66:28", 1009).startsWith(DfuCancelledException.class.getSimpleName()));
        assertEquals("DfuException: Error: DFU failed for some unknown reason. Error code = 1001",
                completionError("00:11:22:33:66:29", 1001));
    }

    /**
     * The 20 s timeout fails the test if startDFU keeps waiting for a completion that was already
     * delivered while the profile's startDFU ran.
     */
    @Test(timeout = 20000)
    public void aResultGivenBeforeStartDfuReturnsEndsTheUpdate() {
        assertEquals("DfuException: Error: Invalid file", completionError("00:11:22:33:66:31", 1004, true));
    }
}
