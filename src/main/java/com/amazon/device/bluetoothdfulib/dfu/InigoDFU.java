/*
 * Runs a firmware update on one remote through an Android Bluetooth profile proxy, building on the
 * DFU base class. open asks BluetoothAdapter for the proxy and blocks up to five seconds on mLatch
 * until onServiceConnected wraps it, registers this object for progress and releases the latch.
 * startDFU then reads the battery level from a device-info report, copies the image to the cache
 * directory, hands that path to the proxy and polls every 500 ms until onCompletion stores a
 * result code and deletes the copy. mInigoProxy and mUpdateCompletionCode are volatile because the
 * profile callbacks write them on another thread while the polling thread reads them.
 */
package com.amazon.device.bluetoothdfulib.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.res.Resources;
import android.util.Log;

import com.amazon.IAmazonInigoInputDevice;
import com.amazon.device.bluetoothdfulib.R;
import com.amazon.device.bluetoothdfulib.Utils;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuCancelledException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuLinkLossException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuLowBatteryException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuUnsupportedDeviceException;
import com.amazon.device.bluetoothdfulib.tasks.Broadcast;
import com.amazon.device.bluetoothdfulib.tasks.DfuUpdateTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InigoDFU extends DFU implements BluetoothProfile.ServiceListener, IAmazonInigoInputDevice.UpdateProgressListener {

    /**
     * Time limit passed to the proxy's device-info query in getDeviceInfo.
     */
    public static final int INIGO_DEVICE_QUERY_TIMEOUT_MS = 2000;
    public static final int SLEEP_TIME_MS = 500;
    private static final String TAG = "dfu.api";
    /**
     * Value of mUpdateCompletionCode meaning no result has arrived yet; startDFU keeps polling
     * while it holds.
     */
    private static final int UPDATE_INIT_STATE = 0;
    /**
     * Every device-info report must start with this byte; parseReportField rejects any other.
     */
    private static final int DEVICE_INFO_REPORT_ID = 0x18;
    /**
     * Width in bytes of each field's little-endian length, not of its type byte.
     */
    private static final int DEVICE_INFO_REPORT_TYPE_LENGTH = 2;
    /**
     * Field type IDs inside the device-info report; getBatteryLevel, getSerialNumber and
     * getSoftwareVersion each request one.
     */
    private static final int BATTERY_LEVEL_FIELD = 2;
    private static final int SERIAL_NUMBER_FIELD = 1;
    private static final int SOFTWARE_VERSION_FIELD = 0;
    private static final int CONNECTION_TIME_OUT = 5000;
    /**
     * Counted down once, by the first valid onServiceConnected; it is never reset, so after that
     * open does not wait.
     */
    final CountDownLatch mLatch = new CountDownLatch(1);
    private volatile IAmazonInigoInputDevice mInigoProxy = null;
    private volatile int mUpdateCompletionCode = 0;
    /**
     * Base name of the image being copied; stays "UNKNOWN" until initBinaryUpdate sets it, and the
     * copy error message uses it.
     */
    private String mInigoDfuFileAssets = "UNKNOWN";
    private static final String INIGO_DFU_FILE_DIR = "/cache/";
    /**
     * initBinaryUpdate sets this to the image file name in INIGO_DFU_FILE_DIR, e.g.
     * "/cache/Inigo1_5.bin".
     */
    private String mInigoDfuFileTmp = INIGO_DFU_FILE_DIR;

    protected InigoDFU(String macAddress) throws DfuException {

        super(macAddress);
    }


    /**
     * Does nothing when the proxy is not connected.
     */
    public void factoryReset() throws DfuException {
        if (isConnected()) {
            mInigoProxy.factoryReset(mDevice);
        }
    }

    /**
     * The field bytes are decoded with the platform default charset; a field missing from the
     * report throws rather than returning null.
     */
    public String getSoftwareVersion() throws DfuException {

        String version = null;
        mLogger.info("Requesting software version");
        byte[] data = getDeviceInfo(SOFTWARE_VERSION_FIELD);
        if (data != null) {
            version = new String(data);
        }
        mLogger.info("    Version: " + version);
        return version;
    }

    public String getSerialNumber() throws DfuException {

        String data = null;
        mLogger.info("Requesting serial number");
        byte[] response = getDeviceInfo(SERIAL_NUMBER_FIELD);
        if (response != null) {
            data = new String(response);
        }
        mLogger.info("    Serial#: " + data);
        return data;
    }

    /**
     * The field is read as a little-endian integer, e.g. a one-byte field 0x5A gives 90; an empty
     * field makes hexbyteArrayToInt throw, rethrown as DfuException.
     */
    public int getBatteryLevel() throws DfuException {

        int level = -1;
        mLogger.info("Requesting battery level");
        byte[] data = getDeviceInfo(BATTERY_LEVEL_FIELD);
        if (data != null) {
            try {
                level = hexbyteArrayToInt(data);
            } catch (Exception e) {
                throw new DfuException(e.getMessage());
            }
        }
        mLogger.info("    Battery#: " + level);
        return level;
    }

    /**
     * Returns without doing anything if open did not get the proxy within its timeout. The battery
     * is checked before the image is copied, so a refused start leaves no file in the cache
     * directory.
     */
    public void startDFU(DfuUpdateTask dfuUpdateTask, ProgressLogger logger) throws DfuException {

        open();

        if (isConnected()) {
            mLogger = logger;
            int batteryPercentage = getBatteryLevel();
            // A negative level is taken as a lost link; MIN_BATTERY_LEVEL or less refuses to start.
            if (batteryPercentage < 0) {
                throw new DfuLinkLossException();
            } else if (batteryPercentage <= MIN_BATTERY_LEVEL) {
                throw new DfuLowBatteryException();
            }

            // Writes the image to the cache directory and sets mInigoDfuFileTmp, the path handed
            // to the proxy on the next call.
            initBinaryUpdate(dfuUpdateTask.mMcuFirmwareImage);
            // Reset before the start, since the device may complete before startDFU returns.
            mUpdateCompletionCode = UPDATE_INIT_STATE;
            mInigoProxy.startDFU(mDevice, mInigoDfuFileTmp);

            // Only used to show the version; with no image supplied, the asset image is loaded
            // again to read its name.
            FirmwareImage firmwareImage = dfuUpdateTask.mMcuFirmwareImage;
            if (firmwareImage == null) {
                firmwareImage = FirmwareImage.getFirmwareImageFromAssets(mContext, DeviceType.DEVICE_TYPE_INIGO_V1.imageType);
            }
            Resources res = mContext.getResources();
            mLogger.display(res.getString(R.string.remote_update_download_text), firmwareImage.getVersion(),
                    res.getString(R.string.remote_name_short));

            // The device reports completion through onCompletion, which sets a nonzero code; there
            // is no overall timeout, so only completion, cancellation, interruption or the loss of
            // the profile service ends this loop.
            while (mUpdateCompletionCode == UPDATE_INIT_STATE) {
                try {

                    // A lost profile service sends no completion.
                    if (!isConnected()) {
                        throw new DfuLinkLossException();
                    }

                    if (dfuUpdateTask.isCancelled()) {
                        mInigoProxy.cancelDFU(mDevice);
                        throw new DfuCancelledException();
                    }

                    Thread.sleep(SLEEP_TIME_MS);

                } catch (InterruptedException e) {
                    // Catching the interrupt ends the wait; the device is told to cancel only if
                    // the proxy is still there, and the caller sees the same exception as for a
                    // user cancellation.
                    if (isConnected()) mInigoProxy.cancelDFU(mDevice);
                    throw new DfuCancelledException();
                }
            }

            // Any code other than SUCCESS is turned into the matching exception by
            // throwErrorException.
            if (mUpdateCompletionCode != SUCCESS) {
                throwErrorException(mUpdateCompletionCode);
            } else {
                // The completion broadcast is sent only when the task asks for it; progress is
                // then set to 1 on the caller's logger.
                if (dfuUpdateTask.mBroadcastCompletion) {
                    Broadcast.sendDfuCompleted(mContext, getDeviceMac());
                }
                logger.setProgress(1);
            }
        }
    }

    /**
     * A timeout here is only logged, not thrown; callers find out through isConnected. Without a
     * context no proxy is requested at all.
     */
    public void open() throws DfuException {
        try {

            if (mContext != null) {
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, this,
                        IAmazonInigoInputDevice.AMAZON_INIGO_INPUT_DEVICE);
                // Blocks the calling thread until onServiceConnected counts the latch down or
                // CONNECTION_TIME_OUT passes.
                if (mLatch.await(CONNECTION_TIME_OUT, TimeUnit.MILLISECONDS))
                    Log.d(TAG, "Received Bluetooth Profile service connection");
                else
                    Log.d(TAG, "Didn't receive Bluetooth Profile service connection after " + CONNECTION_TIME_OUT + "ms");
            }
        } catch (InterruptedException e) {
            String errorMsg = "Exception while establishing connection - " + e.getMessage();
            mLogger.error(errorMsg, e);
            throw new DfuException(errorMsg);
        }
    }

    /**
     * Unregisters the progress listener before closing the proxy; mInigoProxy itself is left set
     * and becomes null only in onServiceDisconnected.
     */
    public void close() throws DfuException {
        if (isConnected()) {
            Log.d(TAG, "Closing connection to " + Utils.maskMACAddress(mDevice.getAddress()));
            mInigoProxy.unregisterProgressListener();
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(IAmazonInigoInputDevice.AMAZON_INIGO_INPUT_DEVICE,
                    mInigoProxy.getBluetoothProfile());
        }
    }

    /**
     * The address leaves sDevicesInUse before close runs, so it is freed even when close throws;
     * the result is false only in that case.
     */
    public boolean release() {
        Log.d(TAG, "Releasing connection to " + Utils.maskMACAddress(mDevice.getAddress()));
        boolean status = false;
        try {
            sDevicesInUse.remove(mDevice.getAddress());
            this.close();
            status = true;
        } catch (DfuException e) {
        }
        return status;
    }

    /**
     * True whenever a proxy object exists; it says nothing about the radio link to the device
     * itself.
     */
    public boolean isConnected() {
        boolean isServiceConnected = true;
        if (mInigoProxy == null) {
            Log.d(TAG, "isConnected is false. Service not connected at the moment.");
            isServiceConnected = false;
        }
        return isServiceConnected;
    }

    /**
     * Callbacks for other profiles are ignored and leave the latch held, so open then waits out
     * its full timeout.
     */
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (IAmazonInigoInputDevice.isValidInigoProfile(profile)) {
            Log.d(TAG, "Valid Inigo service connection is established");
            mInigoProxy = new IAmazonInigoInputDevice(proxy);
            mInigoProxy.registerProgressListener(this);
            mLatch.countDown();
        }
    }

    /**
     * Clearing the proxy makes isConnected false, which ends startDFU's polling loop with
     * DfuLinkLossException.
     */
    public void onServiceDisconnected(int profile) {
        Log.d(TAG, "Inigo service connection is disconnected");
        mInigoProxy = null;
    }

    /**
     * Called by the proxy with update progress and forwarded unchanged to the current logger.
     */
    public void onProgress(float progress) {
        mLogger.setProgress(progress);
    }

    /**
     * Runs on the callback thread; storing any code other than UPDATE_INIT_STATE ends startDFU's
     * loop, and the cache copy is removed here whatever the result.
     */
    public void onCompletion(int result) {
        mUpdateCompletionCode = result;
        destroyBinaryUpdate();
    }

    /**
     * Little-endian: byte i is shifted left by 8*i, e.g. {0x34, 0x12} gives 0x1234 = 4660. Java
     * masks int shift distances to five bits, so a fifth byte shifts by 32, that is by 0, and ORs
     * into the lowest byte; arrays of up to four bytes give the plain value.
     */
    private static int hexbyteArrayToInt(byte[] bytes) throws Exception {
        int result = 0;

        if ((bytes == null) || (bytes.length == 0)) {
            throw new Exception("Invalid input. Byte array is null or empty");
        }

        for (int i = 0; i < bytes.length; i++) {
            result |= ((bytes[i] & 0xff) << (i * 8));
        }

        return result;
    }

    /**
     * Walks a report laid out as the ID byte followed by fields, and returns a copy of the data of
     * the first field whose type equals fieldID. Example: {0x18, 0x02, 0x01, 0x00, 0x5A} with
     * fieldID 2: idx 1 reads type 2, the length bytes {0x01, 0x00} give 1, idx moves to 4, and
     * bytes 4 to 5 return {0x5A}.
     */
    private byte[] parseReportField(byte[] deviceInfoReport, int fieldID) throws DfuException {

        if ((deviceInfoReport != null) && (deviceInfoReport.length > 0)) {
            // first byte is always the report ID

            int idx = 0;
            if (deviceInfoReport[idx] != DEVICE_INFO_REPORT_ID) {
                throw new DfuException("Invalid report type found in data - " + deviceInfoReport[idx]);
            }

            // skip the report ID; each field is a type byte,
            // a 2-byte little-endian length and the data
            idx++;

            // Continues only while a type byte and both length bytes fit, i.e. idx + 2 is still a
            // valid index; a trailing partial header ends the walk with the not-found error.
            while (idx + DEVICE_INFO_REPORT_TYPE_LENGTH < deviceInfoReport.length) {

                // parse report type
                int reportType = deviceInfoReport[idx];
                idx++;

                // parse report type length
                int reportTypeLength = 0;
                try {
                    reportTypeLength = hexbyteArrayToInt(Arrays.copyOfRange(deviceInfoReport, idx, idx + DEVICE_INFO_REPORT_TYPE_LENGTH));
                } catch (Exception e) {
                    throw new DfuException(e.getMessage());
                }
                idx += DEVICE_INFO_REPORT_TYPE_LENGTH;

                // The type byte is signed, so types 0x80 and above read as negative and never
                // equal the non-negative field IDs.
                if (fieldID == reportType) {
                    int reportTypeDataEndIdx = idx + reportTypeLength;

                    // A length pointing past the array end is an error rather than a truncated
                    // result.
                    if (reportTypeDataEndIdx <= deviceInfoReport.length) {
                        return Arrays.copyOfRange(deviceInfoReport, idx, reportTypeDataEndIdx);
                    } else {
                        throw new DfuException("Field data length is shorter than reported. " + Arrays.toString(deviceInfoReport));
                    }
                }

                // move on to next report type
                idx += reportTypeLength;
            }
        }
        // Reached for a null or empty report, or when the walk runs out of fields without a
        // matching type.
        throw new DfuException("Field type requested not found in data.");
    }

    /**
     * Each call queries the whole report afresh, so reading three fields makes three round trips
     * to the device.
     */
    private byte[] getDeviceInfo(int fieldId) throws DfuException {
        if (isConnected()) {
            byte[] data = mInigoProxy.getDeviceInfo(mDevice, INIGO_DEVICE_QUERY_TIMEOUT_MS /*ms*/);
            if (data != null && data.length != 0) {
                return parseReportField(data, fieldId);
            } else {
                throw new DfuException("Device info query either timed out or returned empty");
            }
        } else throw new DfuException("Inigo service connection is not established.");
    }

    private void initBinaryUpdate(FirmwareImage firmwareImage) throws DfuException {

        InputStream in = null;
        OutputStream out = null;

        try {
            File file = null;
            // With no image given, the asset image is found by prefix, and its asset is opened
            // again for streaming only when its name starts with PREFIX_INIGO1 followed by "_".
            if (firmwareImage == null) {
                FirmwareImage fwImage = FirmwareImage.getFirmwareImageFromAssets(mContext, DeviceType.DEVICE_TYPE_INIGO_V1.imageType);
                String fwFileName = fwImage.getName();

                if (fwFileName.startsWith(FirmwareImage.PREFIX_INIGO1 + "_")) {
                    mInigoDfuFileAssets = fwFileName;
                    in = mContext.getAssets().open(mInigoDfuFileAssets);
                }
            } else {
                // With an image given, the file at its name is copied and only the base name is
                // kept for the cache copy.
                file = new File(firmwareImage.getName());
                mInigoDfuFileAssets = file.getName();
                in = new FileInputStream(firmwareImage.getName());
            }

            // e.g. a supplied image at "/data/fw/Inigo1_5.bin" gives base name "Inigo1_5.bin" and
            // this path "/cache/Inigo1_5.bin".
            mInigoDfuFileTmp = INIGO_DFU_FILE_DIR + mInigoDfuFileAssets;

            // FileOutputStream replaces any existing file of that name.
            out = new FileOutputStream(mInigoDfuFileTmp);


            // TODO: don't parse 1k at a time...
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();

            out.flush();
            out.close();

            // make the copied binary readable by everyone
            file = new File(mInigoDfuFileTmp);
            if (file != null) {
                // Passing false for ownerOnly makes the copy readable by every user, not only the
                // app's own.
                file.setReadable(true, /*owner readable*/ false /* open for all*/);
            }

            mLogger.info("Binary copied " + mInigoDfuFileAssets + " -> " + mInigoDfuFileTmp);
        } catch (IOException e) {
            mLogger.error("Failed to copy binary file: " + mInigoDfuFileAssets, e);
            throw new DfuException(e.getMessage());
        } finally {
            // Closing again covers paths that threw before the explicit closes; a second close of
            // these streams has no effect, and close errors here are dropped so the copy error, if
            // any, is what propagates.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Runs from onCompletion on the callback thread; a failed delete is only logged.
     */
    private void destroyBinaryUpdate() {
        File file = new File(mInigoDfuFileTmp);
        boolean deleted = file.delete();
        mLogger.info("Binary deleted " + mInigoDfuFileTmp + " status = " + deleted);
    }

    /**
     * SUCCESS returns normally; each listed code maps to its own exception, and any other code gets
     * the generic message.
     */
    private void throwErrorException(int resultCode) throws DfuException {
        switch (resultCode) {
            case SUCCESS:
                break;
            case ERROR_NOT_SUPPORTED:
                throw new DfuUnsupportedDeviceException();
            case ERROR_NO_MEMORY:
                throw new DfuException("Error: No memory");
            case ERROR_INVALID_FILE:
                throw new DfuException("Error: Invalid file");
            case ERROR_WRITE_FAILED:
                throw new DfuException("Error: Write failed");
            case ERROR_READ_FAILED:
                throw new DfuException("Error: Read failed");
            case ERROR_DFU_VERIFY_FAILED:
                throw new DfuException("Error: DFU Verification failed");
            case ERROR_LINK_LOSS:
                throw new DfuLinkLossException();
            case ERROR_DFU_CANCELED:
                throw new DfuCancelledException();
            default:
                throw new DfuException("Error: DFU failed for some unknown reason. Error code = " + resultCode);
        }
    }

}
