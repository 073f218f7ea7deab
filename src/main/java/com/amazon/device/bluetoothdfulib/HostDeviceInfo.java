/*
 * Works out which host the library runs on from two hex digits of the build serial, and answers
 * capability questions from that one value. The single instance is built when the class loads, so
 * the serial is read only once. Every query after that compares the cached type: FIRE_TV_STICK
 * gets the reduced answers and any other type gets the full ones.
 */
package com.amazon.device.bluetoothdfulib;

import android.os.Build;

public class HostDeviceInfo {
    private final static HostDeviceInfo sInstance = new HostDeviceInfo();

    private final DeviceType mDeviceType;

    private HostDeviceInfo() {
        int deviceCode = 0;
        try {
            // The characters at index 2 and 3 are read as hex, so "94" gives 0x94 (FIRE_TV_STICK)
            // and "90" gives 0x90 (FIRE_TV). A serial shorter than four characters, or with
            // non-hex characters there, leaves the code at 0.
            deviceCode = Integer.parseInt(Build.SERIAL.substring(2, 4), 16);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // No serial to read the host from: the default type below
        }
        mDeviceType = DeviceType.getDeviceTypeForId(deviceCode);
    }

    public static HostDeviceInfo getInstance() {
        return sInstance;
    }

    public boolean isLowPerformance() {
        return mDeviceType == DeviceType.FIRE_TV_STICK;
    }

    public boolean isLowMemory() {
        return mDeviceType == DeviceType.FIRE_TV_STICK;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public boolean hasOpticalAudio() {
        switch (getDeviceType()) {
            case FIRE_TV_STICK:
                return false;

            default:
                return true;
        }
    }

    public int getPairingTimeout() {
        switch (getDeviceType()) {
            case FIRE_TV_STICK:
                // Stick hosts get twice the value that every other host type gets.
                return 10;

            default:
                return 5;
        }
    }

    public boolean hasExternalStorage() {
        switch (getDeviceType()) {
            case FIRE_TV_STICK:
                return false;

            default:
                return true;
        }
    }


    public enum DeviceType {
        FIRE_TV_STICK(0x94), FIRE_TV(0x90);

        private final int mId;

        DeviceType(final int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        private static DeviceType getDeviceTypeForId(final int id) {
            for (final DeviceType type : DeviceType.values()) {
                if (type.mId == id) return type;
            }

            // An id with no matching constant, including the 0 left by a failed parse, falls back
            // to FIRE_TV rather than failing.
            return FIRE_TV;
        }
    }
}
