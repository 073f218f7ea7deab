package com.amazon.device.bluetoothdfu.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.bluetoothdfulib.dfu.DeviceType;
import com.amazon.device.bluetoothdfulib.dfu.FirmwareImage;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

/**
 *
 * This receiver's primary function is to handle the intent {@value #INTENT_ACTION_GET_IMAGE_VERSIONS}.
 * It looks up the bundled OTA images for various devices and returns the version numbers
 * that are contained within those images. This information is sent back to the caller.
 *
 * This receiver also forwards requests to get device information to {@link VersionQueryReceiverService}
 * to run.
 */
public class VersionQueryReceiver extends BroadcastReceiver {

  private static final String TAG = "dfu.receiver";

  /* Broadcast API intents */
  private final String INTENT_ACTION_GET_DEVICE_INFO = "com.amazon.device.bluetoothdfu.action.DEVICE_VERSION";
  private final String INTENT_ACTION_GET_IMAGE_VERSIONS = "com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS";

  /* Returned bundle keys */
  private final String PARAM_VERSION_THUNDER = "version_thunder";
  private final String PARAM_VERSION_HURLEY = "version_hurley";
  private final String PARAM_VERSION_INIGO = "version_inigo";

  @Override
  public void onReceive(Context context, Intent intent) {

    Log.d(TAG, "Received intent " + intent.getAction());
    Bundle bundle = new Bundle(); // Results bundle

    if (intent.getAction().contentEquals(INTENT_ACTION_GET_IMAGE_VERSIONS)) {
      // Intent to return the internal image versions
      returnImageVersion(context, bundle);
      setResultExtras(bundle);
      abortBroadcast();
    } else if (intent.getAction().contentEquals(INTENT_ACTION_GET_DEVICE_INFO)) {
      // Intent to return the device version. Must be run in an async task since
      // it might need to connect to the device to get this info
      // For now, simply forward to the IntentService
      intent.setClassName(context, VersionQueryReceiverService.class.getName());
      context.startService(intent);
    }

  }

  /**
   * Places the image versions coming from the OTA packages in a Bundle
   * in the result data that is sent to the clients.
   *
   * @param context  Context of the application
   * @param bundle   Bundle that should be filled with the image versions
   */
  private void returnImageVersion(Context context, Bundle bundle) {
    // Try retrieving the versions of the OTA images for all supported devices
    try {
      FirmwareImage hurleyImage = FirmwareImage.getFirmwareImageFromAssets(context, DeviceType.DEVICE_TYPE_HURLEY_V2.imageType);
      if (hurleyImage != null) {
        bundle.putInt(PARAM_VERSION_HURLEY, hurleyImage.getVersion());
      }
      FirmwareImage thunderImage = FirmwareImage.getFirmwareImageFromAssets(context, DeviceType.DEVICE_TYPE_THUNDER_V1.imageType);
      if (thunderImage != null) {
        bundle.putInt(PARAM_VERSION_THUNDER, thunderImage.getVersion());
      }
      FirmwareImage inigoImage = FirmwareImage.getFirmwareImageFromAssets(context, DeviceType.DEVICE_TYPE_INIGO_V1.imageType);
      if (inigoImage != null) {
        bundle.putInt(PARAM_VERSION_INIGO, inigoImage.getVersion());
      }

      Log.i(TAG, String.format("Reply with with %s=%d, %s=%d, %s=%d",
          PARAM_VERSION_HURLEY, bundle.getInt(PARAM_VERSION_HURLEY),
          PARAM_VERSION_THUNDER, bundle.getInt(PARAM_VERSION_THUNDER),
          PARAM_VERSION_INIGO, bundle.getInt(PARAM_VERSION_INIGO)));
    } catch (DfuException ex) {
      Log.e(TAG, "Failed determining image versions with exception " + ex.getMessage());
      bundle.putString("error", ex.getMessage());
      setResultCode(Activity.RESULT_CANCELED);
    }
  }
}
