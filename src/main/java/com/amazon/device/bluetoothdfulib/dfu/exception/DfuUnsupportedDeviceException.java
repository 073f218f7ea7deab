package com.amazon.device.bluetoothdfulib.dfu.exception;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

/**
 * Thrown for a device or firmware that cannot be updated; reported as ERROR_UNSUPPORTED_DEVICE.
 */
public class DfuUnsupportedDeviceException extends DfuException {
    public DfuUnsupportedDeviceException() {
        super("The device is not supported");
    }

    @Override
    public ProgressLogger.UpdateResult getCode() {
        return ProgressLogger.UpdateResult.ERROR_UNSUPPORTED_DEVICE;
    }
}
