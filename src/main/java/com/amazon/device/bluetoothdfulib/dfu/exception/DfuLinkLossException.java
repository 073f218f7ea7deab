package com.amazon.device.bluetoothdfulib.dfu.exception;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

/**
 * Thrown when the link to the device is lost; reported as ERROR_LINK_LOSS.
 */
public class DfuLinkLossException extends DfuException {
    public DfuLinkLossException() {
        super("The link to the device was lost");
    }

    @Override
    public ProgressLogger.UpdateResult getCode() {
        return ProgressLogger.UpdateResult.ERROR_LINK_LOSS;
    }
}
