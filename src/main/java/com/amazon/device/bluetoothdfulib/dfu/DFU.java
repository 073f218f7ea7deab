/*
 * Abstract base for per-device firmware update sessions over Bluetooth, with a static registry
 * that stops two sessions from claiming the same address. acquire checks the shared sDevicesInUse
 * set, reserves the address and asks DFUFactory to build the subclass for the bonded device, then
 * drops the reservation if that fails. The constructor binds the session to a bonded device with
 * that address. Subclasses implement connecting, querying, updating and release, and the setters
 * store a Context and ProgressLogger for them to use.
 */
package com.amazon.device.bluetoothdfulib.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;
import com.amazon.device.bluetoothdfulib.tasks.DfuUpdateTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class DFU {
    private static final String TAG = "";
    protected final static int MIN_BATTERY_LEVEL = 10;

    protected BluetoothDevice mDevice;
    protected ProgressLogger mLogger = null;
    protected Context mContext = null;

    public abstract boolean isConnected();

    public abstract void open() throws DfuException;

    public abstract void close() throws DfuException;

    public abstract String getSoftwareVersion() throws DfuException;

    public abstract void startDFU(DfuUpdateTask dfuUpdateTask, ProgressLogger logger) throws DfuException;

    public abstract String getSerialNumber() throws DfuException;

    public abstract int getBatteryLevel() throws DfuException;

    public abstract void factoryReset() throws DfuException;

    /**
     * Within this class, entries change only inside create, which runs under the class lock that
     * acquire holds.
     */
    protected static HashSet<String> sDevicesInUse = new HashSet<String>();

    /**
     * Requires an exact, case-sensitive match against a bonded device address. An unpaired address
     * throws, so no subclass is ever built without a device, and the error message masks the
     * address.
     */
    protected DFU(String address) throws DfuException {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (final BluetoothDevice device : pairedDevices) {
            if (device.getAddress().contentEquals(address)) {
                mDevice = device;
                return;
            }
        }

        throw new DfuException(
                "Cannot find device " + Utils.maskMACAddress(address)
                        + " in the list of paired devices");
    }

    public static synchronized DFU acquire(final String address) throws DfuException {
        // Returns null rather than throwing when the address is already in use, so callers must
        // check for null. The method is synchronized on DFU.class, which makes the check here and
        // the insert in create one atomic step.
        return sDevicesInUse.contains(address) ? null : create(address);
    }

    private static DFU create(final String address) throws DfuException {
        // The address is reserved before the factory call. The catch below removes it again when
        // lookup or construction throws a DfuException, so a failed attempt does not block later
        // ones.
        sDevicesInUse.add(address);
        Log.d(TAG, "Acquiring connection to " + Utils.maskMACAddress(address));

        try {
            return DFUFactory.getDFUInstance(getBluetoothDevice(address));
        } catch (DfuException e) {
            sDevicesInUse.remove(address);
            throw e;
        }
    }

    public abstract boolean release();

    public void setContext(Context context) {
        mContext = context;
    }

    public void setLogger(ProgressLogger progressLogger) {
        mLogger = progressLogger;
    }

    /**
     * Returns an empty string when no device is bound. The address is masked here for display,
     * while getDeviceMac returns it raw.
     */
    public String getDeviceString() {
        String deviceName = "";
        if (mDevice != null) {
            deviceName = mDevice.getName() + " (mac=" + Utils.maskMACAddress(mDevice.getAddress())
                    + ")";
        }
        return deviceName;
    }

    public String getDeviceMac() {
        String deviceMAC = "";
        if (mDevice != null) {
            deviceMAC = mDevice.getAddress();
        }
        return deviceMAC;
    }

    /**
     * Each key is the device name followed by its unmasked address in parentheses. Two bonded
     * devices with the same name therefore get separate entries, and a null name appears as
     * "null". Only the log line masks the address.
     */
    public static HashMap<String, BluetoothDevice> getSupportedDevices() {
        HashMap<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (final BluetoothDevice device : pairedDevices) {
                String deviceName = "" + device.getName() + "(" + device.getAddress() + ")";
                Log.v(TAG, "Found Bluetooth device "
                        + device.getName()
                        + "("
                        + Utils.maskMACAddress(device.getAddress()) + ")");
                devices.put(deviceName, device);
            }
        }
        return devices;
    }

    /**
     * Uses the same exact-match lookup as the constructor but returns the device instead of
     * storing it.
     */
    public static BluetoothDevice getBluetoothDevice(String address) throws DfuException {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (final BluetoothDevice device : pairedDevices) {
            if (device.getAddress().contentEquals(address)) {
                return device;
            }
        }

        throw new DfuException("Cannot find device " + Utils.maskMACAddress(address)
                + " in the list of paired devices");
    }
}
