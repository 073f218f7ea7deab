/*
 * Runs the firmware update by handing this task and the logger to DFU.startDFU, which can then
 * read the image, the flags and the flash gate. The gate is a volatile flag plus a one-shot latch,
 * and setAllowFlash(true) releases threads waiting on the latch.
 */
package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.FirmwareImage;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

import java.util.concurrent.CountDownLatch;

/**
 * Updates the device firmware.
 * 
 */
public class DfuUpdateTask extends DfuTask {

	public FirmwareImage mMcuFirmwareImage = null;

	public boolean mBroadcastCompletion = true;

	public boolean mVerifyImageSignature = true;

	private volatile boolean mAllowFlash = true;

	final CountDownLatch mAllowFlashLatch = new CountDownLatch(1);

	/**
	 * Leaves the image null, keeps completion broadcast on, and turns debug logging off.
	 */
	public DfuUpdateTask(Context context, DFU dfu) {
		super(context, dfu, false);
	}

	/**
	 * Enables debug logging and turns completion broadcast off, unlike the shorter constructor.
	 */
	public DfuUpdateTask(Context context, DFU dfu, FirmwareImage mcuFirmwareImage, boolean verifyImageSignature) {
		super(context, dfu, true);
		this.mMcuFirmwareImage = mcuFirmwareImage;
		this.mVerifyImageSignature = verifyImageSignature;
		this.mBroadcastCompletion = false;
	}

	@Override
	protected void run(DFU dfu, ProgressLogger logger) throws DfuException {

		dfu.startDFU(this, logger);

	}

	public boolean getAllowFlash() {
		return mAllowFlash;
	}

	public CountDownLatch getAllowFlashLatch() {
		return mAllowFlashLatch;
	}

	public synchronized void setAllowFlash(boolean state) {
		this.mAllowFlash = state;

		// The latch opens once. Later true calls change nothing, and false only updates the flag,
		// never re-closing the latch.
		if (this.mAllowFlashLatch != null && state) {
			mAllowFlashLatch.countDown();
		}

	}
}
