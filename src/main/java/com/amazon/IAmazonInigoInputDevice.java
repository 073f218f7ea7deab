/*
 * Wraps a Bluetooth profile proxy, cast to the Inigo input device type, and forwards connection
 * queries, factory reset, device info reads and firmware update (DFU) start and cancel to it.
 * Every method checks the proxy first. When the proxy is null, queries return disconnected, an
 * empty list, false or null, and commands do nothing. Progress callbacks go from the profile to
 * one internal listener, which relays them to the single listener the caller registered.
 */
package com.amazon;

import android.bluetooth.AmazonBluetoothInputDevice;
import android.bluetooth.AmazonInigoInputDevice;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

public class IAmazonInigoInputDevice {

    /**
     * isValidInigoProfile compares profile ids against this value.
     */
    public static final int AMAZON_INIGO_INPUT_DEVICE = 424215556;

    private AmazonInigoInputDevice mObj = null;
    private UpdateProgressListener mUserListener = null;

    public IAmazonInigoInputDevice(BluetoothProfile proxy) {
        if (proxy != null) {
            // A proxy of another profile type throws ClassCastException here. A null proxy leaves
            // mObj null, which sends every method to its fallback.
            mObj = (AmazonInigoInputDevice) proxy;
        }
    }

    /**
     * This adapter is what the profile holds. It reads mUserListener at each callback, so clearing
     * or replacing the user listener takes effect without registering again with the profile.
     */
    private AmazonBluetoothInputDevice.UpdateProgressListener mInternalListener =
            new AmazonBluetoothInputDevice.UpdateProgressListener() {

                @Override
                public void onProgress(final float progress) {
                    if (mObj != null) {
                        if (mUserListener != null) {
                            mUserListener.onProgress(progress);
                        }
                    }
                }

                @Override
                public void onCompletion(final int updateResult) {
                    if (mObj != null) {
                        if (mUserListener != null) {
                            mUserListener.onCompletion(updateResult);
                        }
                    }
                }

            };

    public static boolean isValidInigoProfile(int profile) {
        return (profile == AMAZON_INIGO_INPUT_DEVICE);
    }

    public int getConnectionState(BluetoothDevice device) {
        // Without a proxy, every device reports STATE_DISCONNECTED.
        return mObj != null ? mObj.getConnectionState(device)
                : BluetoothProfile.STATE_DISCONNECTED;
    }

    public List<BluetoothDevice> getConnectedDevices() {

        // Without a proxy this returns a new empty list rather than null, so callers can iterate
        // it directly.
        return mObj != null ? mObj.getConnectedDevices() : new ArrayList<BluetoothDevice>();
    }

    public BluetoothProfile getBluetoothProfile() {
        return mObj;
    }

    public boolean factoryReset(BluetoothDevice device) {
        return mObj != null ? mObj.factoryReset(device) : false;
    }

    public byte[] getDeviceInfo(BluetoothDevice device) {
        return mObj != null ? mObj.getDeviceInfo(device) : null;
    }

    public byte[] getDeviceInfo(BluetoothDevice device, long timeout) {
        return mObj != null ? mObj.getDeviceInfo(device, timeout) : null;
    }

    public void startDFU(BluetoothDevice device, String filePath) {
        if (mObj != null) {
            mObj.startDFU(device, filePath);
        }
    }

    public void cancelDFU(BluetoothDevice device) {
        if (mObj != null) {
            mObj.cancelDFU(device);
        }
    }

    /**
     * Only one user listener is kept, so a second call replaces the first. Without a proxy the
     * listener is not stored, and no callbacks ever arrive.
     */
    public void registerProgressListener(UpdateProgressListener listener) {
        if (mObj != null) {
            mUserListener = listener;
            mObj.registerProgressListener(mInternalListener);
        }

    }

    /**
     * Clearing mUserListener makes the internal listener drop any later callback, even one the
     * profile still delivers.
     */
    public void unregisterProgressListener() {
        if (mObj != null) {
            mUserListener = null;
            mObj.unregisterProgressListener();
        }
    }

    /**
     * onCompletion receives one of these codes as updateResult, passed through unchanged from the
     * profile. SUCCESS is 1000, and the errors run from 1001 to 1009.
     */
    public interface UpdateProgressListener {

        public static final int SUCCESS = 1000;
        public static final int ERROR_UNKNOWN = 1001;
        public static final int ERROR_NOT_SUPPORTED = 1002;
        public static final int ERROR_NO_MEMORY = 1003;
        public static final int ERROR_INVALID_FILE = 1004;
        public static final int ERROR_WRITE_FAILED = 1005;
        public static final int ERROR_READ_FAILED = 1006;
        public static final int ERROR_DFU_VERIFY_FAILED = 1007;
        public static final int ERROR_LINK_LOSS = 1008;
        public static final int ERROR_DFU_CANCELED = 1009;

        public void onProgress(float progress);

        public void onCompletion(int updateResult);
    }

}
