/*
 * Signals that authentication with the device failed, with a message pointing at the internet
 * connection, and maps it to ERROR_INVALID_AUTHENTICATION for progress reporting.
 */
package com.amazon.device.bluetoothdfulib.dfu.exception;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

public class DfuInvalidAuthenticationException extends DfuException {
    public DfuInvalidAuthenticationException() {
        super("Authentication with device failed. Please check internet connection or try " +
                "again later.");
    }

    @Override
    public ProgressLogger.UpdateResult getCode() {
        return ProgressLogger.UpdateResult.ERROR_INVALID_AUTHENTICATION;
    }
}
