/*
 * STAND-IN, not the real class: Fire OS's Inigo input profile (profile id 424215556) and the
 * remotes behind it, a device that stock Android lacks. A run says which paired remote it plays
 * with playRemote; the profile then answers for it as the remote would.
 */
package android.bluetooth;

import android.os.IBinder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonInigoInputDevice implements BluetoothProfile {

    private static final int SUCCESS = 1000;
    private static final int ERROR_INVALID_FILE = 1004;
    private static final int ERROR_DFU_CANCELED = 1009;
    private static final int DEVICE_INFO_REPORT_ID = 0x18;
    private static final int UPDATE_STEPS = 20;
    private static final int UPDATE_STEP_MS = 100;

    private static class Remote {
        BluetoothDevice device;
        String softwareVersion;
        String serialNumber;
        int batteryLevel;
        boolean connected = true;
        Update update;
    }

    private static class Update {
        boolean finished;
    }

    private final Map<String, Remote> mRemotes = new HashMap<String, Remote>();
    private volatile AmazonBluetoothInputDevice.UpdateProgressListener mListener;

    /**
     * Plays this paired remote, connected, with what its device-info report gives.
     */
    public synchronized void playRemote(BluetoothDevice device, String softwareVersion, String serialNumber,
            int batteryLevel) {
        Remote remote = new Remote();
        remote.device = device;
        remote.softwareVersion = softwareVersion;
        remote.serialNumber = serialNumber;
        remote.batteryLevel = batteryLevel;
        mRemotes.put(device.getAddress(), remote);
    }

    private synchronized Remote connected(BluetoothDevice device) {
        Remote remote = device == null ? null : mRemotes.get(device.getAddress());
        return remote != null && remote.connected ? remote : null;
    }

    @Override
    public synchronized List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (Remote remote : mRemotes.values()) {
            if (remote.connected) {
                devices.add(remote.device);
            }
        }
        return devices;
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (int state : states) {
            if (state == STATE_CONNECTED) {
                devices.addAll(getConnectedDevices());
            }
        }
        return devices;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return connected(device) != null ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    // Hidden members of BluetoothProfile on this SDK; the stand-in has no binder behind it.
    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A reset remote goes back to its factory state and drops its connection.
     */
    public boolean factoryReset(BluetoothDevice device) {
        Remote remote = connected(device);
        if (remote == null) {
            return false;
        }
        synchronized (this) {
            remote.connected = false;
        }
        return true;
    }

    public byte[] getDeviceInfo(BluetoothDevice device) {
        return getDeviceInfo(device, 0);
    }

    /**
     * The device-info report: id 0x18, then per field a type byte, a two-byte little-endian length
     * and the data (0 version text, 1 serial number, 2 battery level). Null when not connected.
     */
    public byte[] getDeviceInfo(BluetoothDevice device, long timeout) {
        Remote remote = connected(device);
        if (remote == null) {
            return null;
        }
        byte[][] fields = {
                remote.softwareVersion.getBytes(StandardCharsets.UTF_8),
                remote.serialNumber.getBytes(StandardCharsets.UTF_8),
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(remote.batteryLevel).array() };
        ByteBuffer report = ByteBuffer.allocate(1 + 3 * fields.length + fields[0].length + fields[1].length + 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        report.put((byte) DEVICE_INFO_REPORT_ID);
        for (int type = 0; type < fields.length; type++) {
            report.put((byte) type).putShort((short) fields[type].length).put(fields[type]);
        }
        return report.array();
    }

    /**
     * Returns at once; the remote takes the image at filePath from its own thread, reporting
     * progress as it goes, and completes with 1000, or 1004 for an unreadable or empty file.
     */
    public void startDFU(BluetoothDevice device, final String filePath) {
        final Remote remote = connected(device);
        if (remote == null) {
            return;
        }
        final Update update = new Update();
        synchronized (this) {
            remote.update = update;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] image;
                try {
                    image = Files.readAllBytes(Paths.get(filePath));
                } catch (IOException e) {
                    image = new byte[0];
                }
                if (image.length == 0) {
                    complete(update, ERROR_INVALID_FILE);
                    return;
                }
                int chunk = Math.max(1, image.length / UPDATE_STEPS);
                for (int sent = 0; sent < image.length; ) {
                    try {
                        Thread.sleep(UPDATE_STEP_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    sent = Math.min(image.length, sent + chunk);
                    synchronized (AmazonInigoInputDevice.this) {
                        if (update.finished) {
                            return;
                        }
                    }
                    AmazonBluetoothInputDevice.UpdateProgressListener listener = mListener;
                    if (listener != null) {
                        listener.onProgress((float) sent / image.length);
                    }
                }
                complete(update, SUCCESS);
            }
        }, "inigo-dfu").start();
    }

    public void cancelDFU(BluetoothDevice device) {
        Update update;
        synchronized (this) {
            Remote remote = device == null ? null : mRemotes.get(device.getAddress());
            update = remote == null ? null : remote.update;
        }
        if (update != null) {
            complete(update, ERROR_DFU_CANCELED);
        }
    }

    private void complete(Update update, int result) {
        synchronized (this) {
            if (update.finished) {
                return;
            }
            update.finished = true;
        }
        AmazonBluetoothInputDevice.UpdateProgressListener listener = mListener;
        if (listener != null) {
            listener.onCompletion(result);
        }
    }

    public void registerProgressListener(AmazonBluetoothInputDevice.UpdateProgressListener listener) {
        mListener = listener;
    }

    public void unregisterProgressListener() {
        mListener = null;
    }
}
