package com.amazon.device.bluetoothdfulib.dfu.exception;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

/**
 * Base of the DFU errors; getCode is the result the UI shows, ERROR_OTHER unless a subclass says
 * otherwise.
 */
public class DfuException extends Exception {
    public DfuException() {
        super();
    }

    public DfuException(String message) {
        super(message);
    }

    public ProgressLogger.UpdateResult getCode() {
        return ProgressLogger.UpdateResult.ERROR_OTHER;
    }
}
