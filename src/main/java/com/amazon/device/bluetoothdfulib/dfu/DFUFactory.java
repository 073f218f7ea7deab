/*
 * Maps a bonded Bluetooth device to its update session by resolving its DeviceType and building
 * that type's DFU class with the device address.
 */
package com.amazon.device.bluetoothdfulib.dfu;

import android.bluetooth.BluetoothDevice;

import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

public class DFUFactory {
    public static DFU getDFUInstance(BluetoothDevice device) throws DfuException {
        return DeviceType.getType(device).getDFUInstance(device.getAddress());
    }
}
