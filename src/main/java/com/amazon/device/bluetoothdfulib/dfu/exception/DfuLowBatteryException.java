package com.amazon.device.bluetoothdfulib.dfu.exception;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

/**
 * Thrown when the device battery is too low to update; reported as ERROR_LOW_BATTERY.
 */
public class DfuLowBatteryException extends DfuException {
    public DfuLowBatteryException() {
        super("Device battery is too low to perform an update");
    }

    @Override
    public ProgressLogger.UpdateResult getCode() {
        return ProgressLogger.UpdateResult.ERROR_LOW_BATTERY;
    }
}
