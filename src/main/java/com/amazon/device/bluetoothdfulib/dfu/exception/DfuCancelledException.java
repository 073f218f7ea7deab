package com.amazon.device.bluetoothdfulib.dfu.exception;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

/**
 * Thrown when the update is cancelled; reported as ERROR_CANCELLED.
 */
public class DfuCancelledException extends DfuException {
    public DfuCancelledException() {
        super("The update was cancelled");
    }

    @Override
    public ProgressLogger.UpdateResult getCode() {
        return ProgressLogger.UpdateResult.ERROR_CANCELLED;
    }
}
