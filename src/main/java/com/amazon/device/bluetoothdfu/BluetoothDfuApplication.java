package com.amazon.device.bluetoothdfu;

import android.app.Application;

import com.amazon.device.bluetoothdfulib.service.DsnHmacWebService;
import com.amazon.identity.auth.device.api.MAPInit;

/**
 * 
 * Use this class for MAP's initialization mechanisms
 *
 */
public class BluetoothDfuApplication extends Application {

	/**
	 * Runs once per process before any activity or service starts, so both services are ready
	 * first.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		// Obtain and initialize Identity Service
		MAPInit.getInstance(this).initialize();
		// Obtain and initialize Web Service
		DsnHmacWebService.initializeService(this);
	}
	

}
