/*
 * Signals that the host device's battery is too low for an update, and maps that failure to
 * ERROR_HOST_LOW_BATTERY for progress reporting.
 */
package com.amazon.device.bluetoothdfulib.dfu.exception;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

public class DfuHostLowBatteryException extends DfuException {
    public DfuHostLowBatteryException() {
        super("Battery is too low to perform an update");
    }

    @Override
    public ProgressLogger.UpdateResult getCode() {
        return ProgressLogger.UpdateResult.ERROR_HOST_LOW_BATTERY;
    }
}
