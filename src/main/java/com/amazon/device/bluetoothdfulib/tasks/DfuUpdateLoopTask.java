/*
 * Repeats the firmware update mRepeat times, picking each round's image by cycling through the
 * array and reusing DfuUpdateTask's run for the update itself. The first failure closes any open
 * connection, logs, and rethrows, which ends the loop.
 */
package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.FirmwareImage;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

/**
 * Runs the firmware update repeatedly, cycling through the given firmware
 * images.
 * 
 */
public class DfuUpdateLoopTask extends DfuUpdateTask {

	private FirmwareImage[] mFirmwareImages;

	private int mRepeat;

	public DfuUpdateLoopTask(Context context, DFU dfu, FirmwareImage[] firmwareImages, boolean verifyImageSignature,
			int repeatCnt) {
		// No image is passed because run assigns one before each iteration.
		super(context, dfu, null, verifyImageSignature);
		this.mFirmwareImages = firmwareImages;

		this.mRepeat = repeatCnt;
	}

	@Override
	protected void run(DFU dfu, ProgressLogger logger) throws DfuException {

		for (int i = 0; i < this.mRepeat; i++) {
			// The index wraps with modulo. With 3 images and a count of 5, the rounds use images
			// 0, 1, 2, 0, 1. A count of zero or less runs nothing.
			this.mMcuFirmwareImage = mFirmwareImages[i % mFirmwareImages.length];

			logger.info(
					"============================= Start DFU iteration %d with image v%d =============================",
					i + 1, this.mMcuFirmwareImage.getVersion());

			try {
				super.run(dfu, logger);
			} catch (DfuException e) {
				if (dfu.isConnected())
					dfu.close();

				logger.error(e.getMessage());
				throw e;
			}
		}
	}
}
