package com.amazon.device.bluetoothdfu;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

/**
 * No overrides, so every answer comes from MAPInformationProvider's own behavior.
 */
public class BluetoothDfuApkIdentityMAPInformationProvider extends MAPInformationProvider {

	/**
	 * This provider is used to obtain Identity / Sign in / Register information from the 
	 * com.amazon.device.bluetoothdfu package.  The base class can be utilized without overriding any
	 * methods.
	 */
	

}
