package com.amazon.device.bluetoothdfu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.service.TaskRunnerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The host's part of a test run: what Fire OS and the user would do around the app.
 */
public final class Host {

    private Host() {
    }

    /** A Fire TV's serial; set before HostDeviceInfo loads. */
    public static void fireTv() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "G0901234567890AB");
    }

    public static BluetoothDevice pair(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Another task of the app holds this device, so DFU.acquire gives null for it. */
    public static void holdDevice(String mac) {
        Set<String> inUse = ReflectionHelpers.getStaticField(DFU.class, "sDevicesInUse");
        inUse.add(mac);
    }

    /** Hands the app's own TaskRunnerService binder to bindService. */
    public static TaskRunnerService serveTaskRunner() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TaskRunnerService.class);
        TaskRunnerService service = Robolectric.buildService(TaskRunnerService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaskRunnerService.class), binder);
        return service;
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
