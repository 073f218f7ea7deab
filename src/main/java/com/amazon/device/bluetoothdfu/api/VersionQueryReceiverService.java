package com.amazon.device.bluetoothdfu.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.DeviceCache;
import com.amazon.device.bluetoothdfulib.dfu.DeviceType;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

/**
 * This IntentService is responsible for connecting to a Hurley or Thunder device and retrieving various
 * information about the device. It stores this information in the {@link com.amazon.device.bluetoothdfulib.dfu.DeviceCache}
 * and it sends a broadcast with results. Must be run in an async task since the device communication might take some time
 */
public class VersionQueryReceiverService extends IntentService implements ProgressLogger.EventListener {

  private static final String TAG = "dfu.receiver";

  /* Broadcast API intents */
  private static final String ACTION_DFU_QUERY_INFO = "com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO";

  /* Returned bundle keys */
  private final String PARAM_MAC = "mac";
  private final String PARAM_VERSION = "version"; // Device version number
  private final String PARAM_DSN = "dsn";         // Device Serial Number
  private final String PARAM_BATTERY = "battery"; // Battery Level
  private final String PARAM_DEVICE_TYPE = "device_type";

    /* Constructor */
  public VersionQueryReceiverService() {
    super(TAG);
    setIntentRedelivery(true);
  }

    /* Event Handling */
  @Override
  public void onEvent(ProgressLogger.Event event) {
    // ignore - logger is only used here to get log messages and not the
    // update progress info
  }

  @Override
  public void onCompletion(ProgressLogger.UpdateResult updateResult, String exceptionMsg) {
    // ignore - logger is only used here to get log messages and not the
    // update progress info
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle bundle = new Bundle();
    returnDeviceInfo(this, intent, bundle);
  }

  /**
   * Acquires and queries the Hurley or Thunder device with the MAC address contained
   * in the intent and returns various device information. For Thunder devices,
   * no serial number is returned
   *
   * @param context   Context of the application
   * @param intent    Intent to connect to the device with the provided MAC
   *                  address. The intent must contain a field {@value PARAM_MAC}
   *                  holding the MAC address
   * @param bundle    Bundle of the intent that should be populated with the
   *                  device info. Field keys are {@value PARAM_DSN} for the
   *                  Device Serial Number, PARAM_VERSION for the software
   *                  version number, and {@value PARAM_BATTERY} for the current
   *                  battery level
   */
  private void returnDeviceInfo(Context context, Intent intent, Bundle bundle) {
    String deviceMAC = intent.getStringExtra(PARAM_MAC);
    bundle.putString(PARAM_MAC, deviceMAC);

    ProgressLogger log = new ProgressLogger(this);
    DFU dfu = null;

    try {
      // Try to acquire the device
      dfu = DFU.acquire(deviceMAC);
      if (dfu != null) {
        // Connection succeeded
        dfu.setContext(context);
        dfu.setLogger(log);
        dfu.open();
        // Get software version
        String versionText = dfu.getSoftwareVersion();
        bundle.putInt(PARAM_VERSION, DeviceType.getDeviceTypeFromVersionText(versionText).getVersionInt(versionText));

        // Thunder devices report no DSN
        if (versionText.startsWith("Thunder")) {
          bundle.putString(PARAM_DSN, null);
          bundle.putInt(PARAM_DEVICE_TYPE, DeviceType.THUNDER);
        } else {
          // For other devices store the DSN
          String deviceSerialNumber = dfu.getSerialNumber();
          bundle.putString(PARAM_DSN, deviceSerialNumber);
          bundle.putInt(PARAM_DEVICE_TYPE, DeviceType.HURLEY);
        }
        // Battery level is read for all device types
        bundle.putInt(PARAM_BATTERY, dfu.getBatteryLevel());
        // Cache the retrieved info for when the device cannot be acquired later
        DeviceCache.getInstance().put(
          deviceMAC,
          bundle.getString(PARAM_DSN),
          bundle.getInt(PARAM_VERSION),
          bundle.getInt(PARAM_BATTERY),
          bundle.getInt(PARAM_DEVICE_TYPE));

      } else {
        // Check if already in DeviceCache
        DeviceCache.Device device = DeviceCache.getInstance().get(deviceMAC);
        if (device != null) {
          // device was in cache
          Log.d(TAG, "Device cannot be acquired. Returning cached values instead");
          bundle.putString(PARAM_DSN, device.getSerialNumber());
          bundle.putInt(PARAM_VERSION, device.getFirmwareVersion());
          bundle.putInt(PARAM_BATTERY, device.getBatteryLevel());
          bundle.putInt(PARAM_DEVICE_TYPE, device.getDeviceType());
        } else {
          // device not in cache either
          throw new DfuException("Device cannot be acquired and info is not in cache");
        }
      }

      Log.d(TAG, String.format("Reply for mac %s with %s=%s, %s=%d, %s=%d",
          Utils.maskMACAddress(deviceMAC),
          PARAM_DSN, bundle.getString(PARAM_DSN),
          PARAM_VERSION, bundle.getInt(PARAM_VERSION),
          PARAM_BATTERY, bundle.getInt(PARAM_BATTERY)));

    } catch (DfuException ex) {
      Log.e(TAG, "Failed connecting to " + Utils.maskMACAddress(deviceMAC) + " with exception " + ex.getMessage());
      bundle.putString("error", ex.getMessage());
    }

    Intent result = new Intent(ACTION_DFU_QUERY_INFO);
    result.putExtras(bundle);
    sendBroadcast(result);

    if (dfu != null) {
      dfu.release();
    }
  }

}
