/*
 * Opens the device connection, then sends the factory reset command on DfuTask's background
 * thread; a DfuException from either call propagates to the base class, which reports it.
 */
package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

/**
 * Asynchronously sends the reset Factory Default command.
 * 
 */
public class DfuFactoryResetTask extends DfuTask {

	public DfuFactoryResetTask(Context context, DFU dfu) {
		super(context, dfu, true);
	}

	@Override
	protected void run(DFU dfu, ProgressLogger logger) throws DfuException {
		dfu.open();

		logger.info("Sending factory reset command");
		dfu.factoryReset();
	}
}
