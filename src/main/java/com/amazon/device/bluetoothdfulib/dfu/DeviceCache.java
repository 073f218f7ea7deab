package com.amazon.device.bluetoothdfulib.dfu;

import java.util.HashMap;

/**
 * Process-wide cache of what was last read from each device, by MAC address, so a device that
 * cannot be acquired (for instance while it is updating) can still be reported.
 */
public class DeviceCache {

    private static final DeviceCache sInstance = new DeviceCache();

    private final HashMap<String, Device> mDevices = new HashMap<String, Device>();

    public static DeviceCache getInstance() {
        return sInstance;
    }

    public synchronized void put(String mac, String serialNumber, int firmwareVersion, int batteryLevel, int deviceType) {
        mDevices.put(mac, new Device(serialNumber, firmwareVersion, batteryLevel, deviceType));
    }

    /**
     * For callers that do not know the device type: the type already cached is kept (0 if none).
     */
    public synchronized void put(String mac, String serialNumber, int firmwareVersion, int batteryLevel) {
        Device cached = mDevices.get(mac);
        put(mac, serialNumber, firmwareVersion, batteryLevel, cached == null ? 0 : cached.getDeviceType());
    }

    /**
     * Null when nothing was cached for this address.
     */
    public synchronized Device get(String mac) {
        return mDevices.get(mac);
    }

    public static class Device {
        private final String mSerialNumber;
        private final int mFirmwareVersion;
        private final int mBatteryLevel;
        private final int mDeviceType;
        private String mAddress;

        Device(String serialNumber, int firmwareVersion, int batteryLevel, int deviceType) {
            mSerialNumber = serialNumber;
            mFirmwareVersion = firmwareVersion;
            mBatteryLevel = batteryLevel;
            mDeviceType = deviceType;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }

        public int getFirmwareVersion() {
            return mFirmwareVersion;
        }

        public int getBatteryLevel() {
            return mBatteryLevel;
        }

        public int getDeviceType() {
            return mDeviceType;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            mAddress = address;
        }
    }
}
