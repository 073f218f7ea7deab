package com.amazon.device.bluetoothdfu.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.bluetoothdfu.R;
import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.DeviceCache;
import com.amazon.device.bluetoothdfulib.dfu.DeviceType;
import com.amazon.device.bluetoothdfulib.dfu.FirmwareImage;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

import java.util.ArrayList;
import java.util.List;

/* Class to facilitate listing of connected supported devices with their version, address
 * and battery data. Data is presented in a custom view. Clicking on a list item starts a firmware
 * update if one is available
 */
public class DevicePickerActivity extends ListActivity implements LoaderManager.LoaderCallbacks<List<DeviceCache.Device>> {

    private static final String TAG = "dfu.activity";
    /**
     * The types the loader caches: HURLEY by default and THUNDER for Thunder.
     */
    private static final int TYPE_HURLEY = DeviceType.HURLEY;
    private static final int TYPE_THUNDER = DeviceType.THUNDER;
    /**
     * Bundled firmware version. It is 0 if it couldn't be read, in which case only a negative
     * device version would count as updatable.
     */
    private int mLatestVersion;

    private ProgressDialog mProgressDialog;
    private ArrayList<DeviceCache.Device> mDeviceList;
    private DeviceInfoArrayAdapter mArrayAdapter;
    private ListView mListView;

    /**
     * Set by onCreate, which has already started a load, so the first onResume skips a duplicate
     * load. Later resumes reload.
     */
    private boolean isOnCreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_picker_activity);

        // The dialog stays up until onLoadFinished or onPause cancels it.
        showProgress();
        Log.d(TAG, "Device List  onCreate SDK_INT = " + Build.MODEL);

        TextView noControllerFound = (TextView) findViewById(R.id.label_no_controller_found);
        noControllerFound.setText(Utils.withHostName(this, getString(R.string.no_controller_found_instructions)));

        mDeviceList = new ArrayList<>();
        // ArrayAdapter uses mDeviceList itself as its backing list. setData clears and refills
        // this same list, so mDeviceList.get(position) always matches the displayed rows.
        mArrayAdapter = new DeviceInfoArrayAdapter(this, mDeviceList);
        setListAdapter(mArrayAdapter);
        mListView = (ListView) findViewById(android.R.id.list);

        // set Bluetooth Settings button handling
        Button bluetoothSettingsButton = (Button) findViewById(R.id.bluetooth_settings);
        bluetoothSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Opens the system Bluetooth settings screen directly by component name.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                intent.setComponent(cn);
                // Starts settings in its own task rather than on top of this activity's stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // set Refresh Buttons button handling
        Button refreshButton = (Button) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                getInputDevices();
            }
        });

        // Read before the first load, because isUpdateAble compares every listed device against
        // this value.
        mLatestVersion = getCurrentVersion();

        getInputDevices();
        isOnCreate = true;
    }


    private void showProgress() {
        if (null == mProgressDialog) {
            // Created once and reused. It is not cancelable, so Back can't hide it while a search
            // is running.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.searching));
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();
    }

    private void cancelProgress() {
        if (null != mProgressDialog) {
            mProgressDialog.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isOnCreate) {
            showProgress();
            getInputDevices();
        }
        isOnCreate = false;
    }

    @Override
    public void onPause () {
        super.onPause();
        // onResume shows the dialog again and restarts the load, so hiding it here loses nothing.
        cancelProgress();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes the adapter's backing list, which is mDeviceList.
        DeviceCache.Device devInfo = mDeviceList.get(position);
        startDFUActivity(devInfo);
    }

    private void startDFUActivity(DeviceCache.Device device) {
        // Clicking an up-to-date device does nothing.
        if (isUpdateAble(device)) {
            Intent intent = new Intent(this, BluetoothDFUActivity.class);
            intent.putExtra("address", device.getAddress());
            intent.putExtra("type", device.getDeviceType());
            startActivity(intent);
        }
    }

    /* Get the current version of firmware from the image embedded in the application assets
     */
    private int getCurrentVersion() {
        int version;
        try {
            // The THUNDER_V1 image is the only reference version, so every listed device is
            // compared with it.
            version = FirmwareImage.getVersionFromAssets(this, DeviceType.DEVICE_TYPE_THUNDER_V1.imageType);
        } catch (DfuException ex) {
            Log.e(TAG, ex.getMessage());
            version = 0;
        }
        return version;
    }

    /* Initiate an asynchronous task to find all supported BLE devices and retrieve device
     * type, version, serial number and battery data. This method restarts loader 0, which
     * calls onCreateLoader
     */
    private void getInputDevices() {
        // restartLoader drops any running loader 0 and creates a new DeviceInfoTaskLoader, so each
        // refresh starts without a cached result.
        getLoaderManager().restartLoader(0, null, this);
    }

    /* Check if the current device version is lower than the current firmware version
     */
    private boolean isUpdateAble(DeviceCache.Device devInfo) {
        // The comparison is strict. For example, a device at 5 with bundled 7 is updatable, while
        // a device at 7 is up to date.
        return devInfo.getFirmwareVersion() < mLatestVersion;
    }

    private String getDeviceName(int deviceType) {
        // Any other device type gets an empty name.
        String name = "";
        if (deviceType == TYPE_THUNDER) {
            name = getString(R.string.controller_name_full);
        } else if (deviceType == TYPE_HURLEY) {
            name = getString(R.string.remote_name_full);
        }
        return name;
    }

    /* When using a loader, onCreateLoader is called to create a loader with the specified context
     */
    @Override
    public Loader<List<DeviceCache.Device>> onCreateLoader(int id, Bundle args) {
        return new DeviceInfoTaskLoader(this);
    }

    /* When a loader has finished loading devices, they are listed in mArrayAdapter. Then the data is
     * updated to mListView and the progress dialog is cancelled
     */
    @Override
    public void onLoadFinished(Loader<List<DeviceCache.Device>> loader, List<DeviceCache.Device> data) {
        mArrayAdapter.setData(data);
        mArrayAdapter.notifyDataSetChanged();

        mListView.requestFocus();
        cancelProgress();
    }

    @Override
    public void onLoaderReset(Loader<List<DeviceCache.Device>> loader) {
        // Passing null leaves the list empty.
        mArrayAdapter.setData(null);
        mArrayAdapter.notifyDataSetChanged();
    }

    /* Custom Array Adapter for DeviceCache.Device class
     */
    private class DeviceInfoArrayAdapter extends ArrayAdapter<DeviceCache.Device> {
        ArrayList<DeviceCache.Device> mDeviceInfoList;
        Context mContext;

        public DeviceInfoArrayAdapter(Context context, ArrayList<DeviceCache.Device> devList) {
            super(context, R.layout.device_list_activity, devList);
            mDeviceInfoList = devList;
            mContext = context;
        }

        public void setData(List<DeviceCache.Device> data) {
            clear();
            // Null data is treated as an empty result.
            if (data != null) {
                addAll(data);
            }
        }

        /* The getView is modified to make use of the ViewHolder to minimize the number of findViewById
         * calls required. Once the views are cached, it obtains the DeviceCache.Device object from
         * the specified position via the device list and populates the views with the data
         */
        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            TextView name;
            TextView version;
            TextView address;
            TextView update_label;
            TextView battery;
            Button updateButton;
            // Rows inflated here carry a ViewHolder tag, which is what the cast in the else branch
            // relies on.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.device_list_activity, parent, false);
                name = (TextView) row.findViewById(R.id.device_name);
                version = (TextView) row.findViewById(R.id.device_version);
                address = (TextView) row.findViewById(R.id.device_address);
                update_label = (TextView) row.findViewById(R.id.device_update_label);
                battery = (TextView) row.findViewById(R.id.device_battery);
                updateButton = (Button) row.findViewById(R.id.device_update_button);

                // save these off so we don't need a findViewById for each later
                ViewHolder holder = new ViewHolder(name, version, address, update_label, battery, updateButton);
                row.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) row.getTag();
                name = holder.getName();
                version = holder.getVersion();
                address = holder.getAddress();
                battery = holder.getBattery();
                updateButton = holder.getUpdateButton();
                update_label = holder.getUpdate_label();
            }
            // bind the listener to the current position, since rows are recycled
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mDeviceList and mDeviceInfoList are the same list, so this matches the row's
                    // device.
                    DeviceCache.Device deviceInfo = mDeviceList.get(position);
                    startDFUActivity(deviceInfo);
                }
            });

            // populate the views from the device at this position
            DeviceCache.Device devInfo = mDeviceInfoList.get(position);
            name.setText(getDeviceName(devInfo.getDeviceType()));
            version.setText(Integer.toString(devInfo.getFirmwareVersion()));
            address.setText(devInfo.getAddress());
            battery.setText(Integer.toString(devInfo.getBatteryLevel()) + "%");
            // Both branches set visibility and text because a recycled row may still show the
            // other state.
            if (isUpdateAble(devInfo)) {
                updateButton.setVisibility(View.VISIBLE);
                update_label.setText(getString(R.string.device_update_message));
            } else {
                updateButton.setVisibility(View.GONE);
                update_label.setText(getString(R.string.device_up_to_date));
            }
            return row;
        }
    }

    /* The ViewHolder pattern is a class used to prevent excessive findViewById calls in getView
    */
    private static class ViewHolder {
        private final TextView name;
        private final TextView version;
        private final TextView address;
        private final TextView update_label;
        private final TextView battery;
        private final Button updateButton;

        public ViewHolder(TextView name, TextView version, TextView address, TextView update_label,
                          TextView battery, Button updateButton) {
            this.name = name;
            this.version = version;
            this.address = address;
            this.update_label = update_label;
            this.battery = battery;
            this.updateButton = updateButton;
        }

        public TextView getName() {
            return name;
        }

        public TextView getVersion() {
            return version;
        }

        public TextView getAddress() {
            return address;
        }

        public TextView getUpdate_label() {
            return update_label;
        }

        public TextView getBattery() {
            return battery;
        }

        public Button getUpdateButton() {
            return updateButton;
        }

    }

}
