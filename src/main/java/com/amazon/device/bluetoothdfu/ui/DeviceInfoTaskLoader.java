package com.amazon.device.bluetoothdfu.ui;

import android.bluetooth.BluetoothDevice;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.DeviceCache;
import com.amazon.device.bluetoothdfulib.dfu.DeviceType;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to initiate asynchronous task to retrieve serial, version and battery details for all
 * supported devices. Task sends a list of DeviceCache.Device objects to the caller via onLoadFinished
 *
 */
public class DeviceInfoTaskLoader extends AsyncTaskLoader<List<DeviceCache.Device>> implements ProgressLogger.EventListener {

    /**
     * Loads details for connected supported devices off the main thread. Devices that can't be
     * reached fall back to DeviceCache, and devices with neither fresh nor cached data are left
     * out.
     */
    private static final String TAG = "dfu.task";

    /**
     * Last delivered result. It is kept even while stopped so onStartLoading can hand it back at
     * once, and it is cleared by onReset.
     */
    List<DeviceCache.Device> mDevices;

    /**
     * Non-null means the input device listener is already registered, so later starts don't
     * register a second one.
     */
    private InputManager mInputMgr;
    private InputManager.InputDeviceListener mInputDeviceListener;

    public DeviceInfoTaskLoader(Context context) {
        super(context);
    }

    /* Supported devices: THUNDER (type 2)
     */
    private boolean isSupportedInputDevice(DeviceCache.Device deviceInfo) {
        // Type 2 is written by loadDeviceInfoToCache only when the software version text starts
        // with "Thunder". Every other device gets type 1 and is filtered out here.
        return (deviceInfo.getDeviceType() == DeviceType.THUNDER);
    }

    /* Use the DFU class to populate the DeviceCache with the version, serial number and battery level
     */
    private void loadDeviceInfoToCache(String address) {
        ProgressLogger logger = new ProgressLogger(this);
        DFU dfuInstance = null;

        // Defaults that get cached for whatever is not read. A Thunder device keeps serialNumber
        // null, and any other device keeps type 1.
        int version = 0;
        String serialNumber = null;
        int batt_val = 0;
        int type = DeviceType.HURLEY;

        try {
            // A null result is not an error here. The device's existing cache entry is used
            // instead.
            dfuInstance = DFU.acquire(address);
            if (null != dfuInstance) {
                dfuInstance.setContext(getContext());
                dfuInstance.setLogger(logger);
                dfuInstance.open();

                String swVersion = dfuInstance.getSoftwareVersion();
                DeviceType deviceType = DeviceType.getDeviceTypeFromVersionText(swVersion);
                version = deviceType.getVersionInt(swVersion);

                if (swVersion.startsWith("Thunder")) {
                    type = DeviceType.THUNDER;
                } else {  //if not Thunder, assume it is Hurley
                    serialNumber = dfuInstance.getSerialNumber();
                }

                batt_val = dfuInstance.getBatteryLevel();

                DeviceCache.getInstance().put(address, serialNumber, version, batt_val, type);
            } else {
                // The cache is left untouched on this path. Throwing when there is no entry only
                // leads to the log below, and loadInBackground then finds nothing in the cache and
                // skips the device.
                DeviceCache.Device dev = DeviceCache.getInstance().get(address);
                if (dev == null) {
                    throw (new DfuException("Device cannot be acquired and info is not in cache"));
                }
                Log.d(TAG, "Device cannot be acquired. Returning cached values instead");
            }
            Log.d(TAG, String.format("Adding to DeviceCache for mac %s with dsn=%s, version=%d, battery=%d",
                    Utils.maskMACAddress(address), serialNumber, version, batt_val));
        } catch (DfuException ex) {
            Log.e(TAG, "Failed connecting to " + Utils.maskMACAddress(address) + " with exception " + ex.getMessage());
        }

        // This runs after the catch, so an acquired instance is released even when a read failed.
        if (dfuInstance != null) {
            dfuInstance.release();

        }
    }

    /**
     * Use the DFU class to get a list of all supported BLE devices, then add their info to DeviceCache
     * Finally, use DeviceCache to retrieve device name, type, firmware version, etc. from the now
     * up-to-date DeviceCache
     */
    @Override
    public List<DeviceCache.Device> loadInBackground() {
        HashMap<String, BluetoothDevice> devicesMap = DFU.getSupportedDevices();
        BluetoothDevice[] devices = devicesMap.values().toArray(new BluetoothDevice[devicesMap.keySet().size()]);
        ArrayList<DeviceCache.Device> devList = new ArrayList<>(); // list of current supported Bluetooth devices
        for (BluetoothDevice dev : devices) {
            String address = dev.getAddress();
            // use DFU class to get device info, and update DeviceCache
            loadDeviceInfoToCache(address);
            // Read back after loading so the entry reflects either the fresh values or the earlier
            // cached ones.
            DeviceCache cache = DeviceCache.getInstance();
            // this is where the address gets added to the DeviceCache.Device
            DeviceCache.Device devInfo = cache.get(address);
            if (null != devInfo) {
                devInfo.setAddress(address);    // add address
                if (isSupportedInputDevice(devInfo)) {
                    devList.add(devInfo);
                } else {
                    Log.d(TAG, "Input device ("
                            + Utils.maskMACAddress(devInfo.getAddress())
                            + ") not Supported for DFU, skipping");
                }
            }
        }
        // Never null. The list is empty when no device is supported or reachable.
        return devList;
    }

    @Override
    public void deliverResult(List<DeviceCache.Device> data) {
        mDevices = data;
        if (isStarted()) {
            // When stopped, the result is only stored, not delivered.
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // register InputManager listener so devices changes to InputManager trigger reload
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (null == mInputMgr) {
                mInputMgr = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
                // A null handler runs the callbacks on the calling thread's looper.
                mInputMgr.registerInputDeviceListener(mInputDeviceListener = new InputManager.InputDeviceListener() {
                    @Override
                    public void onInputDeviceAdded(int deviceId) {
                        if (mInputMgr != null) {
                            // use some extra code to differentiate Game Pad hardware for API 16 and up
                            InputDevice dev = mInputMgr.getInputDevice(deviceId);
                            // An added device reloads the list only if it is a game pad. Removal
                            // and change always reload.
                            if (isGamePad(dev)) {
                                forceLoad();
                            }
                        }
                    }

                    @Override
                    public void onInputDeviceRemoved(int deviceId) {
                        forceLoad();
                    }

                    @Override
                    public void onInputDeviceChanged(int deviceId) {
                        forceLoad();
                    }
                }, null);
            }
        }

        // Hands back the cached result first, then reloads if content changed or nothing has been
        // loaded yet.
        if (mDevices != null) {
            // Have cached result, return it right away
            deliverResult(mDevices);
        }

        if (takeContentChanged() || mDevices == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<DeviceCache.Device> data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Stops any running load before dropping the result, so the old list isn't delivered
        // afterwards.
        onStopLoading();

        // The next start registers the input device listener again.
        if (mInputMgr != null) {
            mInputMgr.unregisterInputDeviceListener(mInputDeviceListener);
            mInputMgr = null;
        }

        if (mDevices != null) {
            mDevices = null;
        }
    }

    /* A game pad reports both the gamepad and the joystick sources */
    private boolean isGamePad(InputDevice device) {
        if (device != null) {
            int VIVALDI_GAMEPAD_SOURCE_MASK = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
            int deviceSources = device.getSources() & VIVALDI_GAMEPAD_SOURCE_MASK;
            // Both sources must be present. A device reporting only the joystick or only the
            // gamepad source fails the equality check.
            if (deviceSources == VIVALDI_GAMEPAD_SOURCE_MASK) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEvent(ProgressLogger.Event event) {
        // not used
    }

    @Override
    public void onCompletion(ProgressLogger.UpdateResult updateResult, String message) {
        // not used
    }

}
