/*
 * Sends one stored command byte, with no payload, over the RFCOMM connection on DfuTask's
 * background thread. Every failure is caught and only logged, so the task always ends as a
 * success.
 */
package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.RfcommDFU;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

/**
 * Asynchronously sends a single command to the device.
 * 
 */
public class DfuSendTask extends DfuTask {
	byte mCommand;

	public DfuSendTask(Context context, DFU dfu, byte command) {
		super(context, dfu, true);
		mCommand = command;
	}

	@Override
	protected void run(DFU dfu, ProgressLogger logger) throws DfuException {
		// Any failure is reported as the command not being supported
		try {
			dfu.open();

			logger.info("Sending command");
			RfcommDFU rfcommDFU = (RfcommDFU) dfu;
			// The cast throws ClassCastException for any other DFU type, and the catch below turns
			// that into the not-supported log line.
			rfcommDFU.getConnection().sendCommand(mCommand, null);
			dfu.release();
		}
		catch(Exception e){
			logger.info("Command not supported on this device. Error - "+e.getMessage() );
		}

	}
}
