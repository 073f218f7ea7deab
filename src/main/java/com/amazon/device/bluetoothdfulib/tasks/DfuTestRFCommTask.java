package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.RfcommDFU;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

/**
 * Exercises the DFU through RFCOMM.
 * 
 * <p>
 * Assumes the device is paired
 * </p>
 */
public class DfuTestRFCommTask extends DfuTask {

	public DfuTestRFCommTask(Context context, DFU dfu) {
		super(context, dfu, true);
	}
	
	/**
	 * Run a test to establish an RFCOMM communication.
	 * 
	 *  Sends CMD_VERSION through RFCOMM in three different connections.
	 */
	@Override
	protected void run(DFU dfu, ProgressLogger logger) throws DfuException {

		// A cast failure becomes a DfuException, so this task reports failure on a DFU that is not
		// RFCOMM.
		try {
			RfcommDFU rfcommDfu = (RfcommDFU) dfu;

			// Both flags false: the same argument order as the isAuthenticated and isEncrypted
			// calls below.
			rfcommDfu.open(false, false);

			sleep(200);
			logger.info("==>Test CMD_VERSION through unsecured RFCOMM");

			// The version is only logged and never checked; a connection or protocol failure
			// surfaces as a DfuException.
			String strVersion = rfcommDfu.getConnection().getMCUVersion();
			logger.info("MCU Version = %s", strVersion);

			// Each connection is closed before the next open, so the three connections never
			// overlap.
			rfcommDfu.close();
			
			//================================================================================================

			logger.info("==>Test CMD_VERSION through unauthenticated and encrypted RFCOMM");

			boolean isAuthenticated = false;
			boolean isEncrypted = true;
			rfcommDfu.open(isAuthenticated, isEncrypted);

			sleep(200);

			strVersion = rfcommDfu.getConnection().getMCUVersion();
			
			logger.info("MCU Version = %s", strVersion);

			rfcommDfu.close();
			
			//================================================================================================

			logger.info("==>Test CMD_VERSION again through unauthenticated and encrypted RFCOMM");

			// A second connection is attempted to verify that access is granted again.
			isAuthenticated = false;
			isEncrypted = true;
			rfcommDfu.open(isAuthenticated, isEncrypted);

			sleep(200);
			strVersion = rfcommDfu.getConnection().getMCUVersion();
			
			logger.info("MCU Version = %s", strVersion);

			rfcommDfu.close();

		} catch (ClassCastException e) {
			throw new DfuException("RFCOMM test not valid for selected device. Error - "+e.getMessage() );
		}
	}

}
