package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.device.bluetoothdfulib.dfu.DFU;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuCancelledException;
import com.amazon.device.bluetoothdfulib.dfu.exception.DfuException;

import java.lang.ref.WeakReference;

/**
 * Base class used by the DFU tasks.
 * 
 * <p>
 * It uses {@link AsyncTask} to run the actions in a background thread and
 * implements {@link ProgressLogger.EventListener} to forward the progress
 * events to the UI thread.
 */
public abstract class DfuTask extends AsyncTask<Void, ProgressLogger.Event, DfuException> implements
        ProgressLogger.EventListener {

    private static final String TAG = "dfu.task";

    protected Context mContext;

    private float mProgress = 0;

    private DFU mDfu;

    private boolean mEnableDebugLogs = true;

    /**
     * Held weakly so the task does not keep the UI listener alive; once it is collected, events
     * and the completion result are dropped.
     */
    private WeakReference<ProgressLogger.EventListener> mUiThreadEventListener;

    public DfuTask(Context context, DFU dfu, boolean enableDebugLogs) {
        this.mContext = context;
        this.mDfu = dfu;
        if(mDfu!=null) {
            mDfu.setContext(this.mContext);
        }
        this.mEnableDebugLogs = enableDebugLogs;
    }

    public void setUiThreadEventListener(ProgressLogger.EventListener listener) {
        this.mUiThreadEventListener = new WeakReference<ProgressLogger.EventListener>(listener);
    }

    protected abstract void run(DFU dfu, ProgressLogger logger) throws DfuException;

    // Background Thread
    @Override
    protected DfuException doInBackground(Void... params) {

        DfuException dfuException = null;
        // The logger reports to this task, so its events reach onEvent and are republished on the
        // UI thread.
        ProgressLogger workerThreadLogger = new ProgressLogger(this, this.mEnableDebugLogs);

        workerThreadLogger.info("Start %s", this.getClass().getSimpleName());

        mDfu.setLogger(workerThreadLogger);

        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the CPU and screen on for the whole run, which needs the WAKE_LOCK
        // permission.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "dfu.task");
        try {
            wakeLock.acquire();

            this.run(mDfu, workerThreadLogger);

            mDfu.setLogger(null);
            workerThreadLogger.info("End %s", this.getClass().getSimpleName());
        } catch (DfuException e) {
            dfuException = e;
            workerThreadLogger.error("Failure with error: " + e.getMessage());
            Log.e(TAG, "Failure with error: ", e);

            if (e instanceof DfuCancelledException && isCancelled()) {
                // A cancelled task gets no onPostExecute from AsyncTask, so the listener is
                // notified here, on the UI thread like every other result.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(e);
                    }
                });
            }

        } catch (Throwable th) {
            workerThreadLogger.error("Failure with unexpected exception: " + th.getMessage());
            Log.e(TAG, "Failure with unexpected exception", th);
        }

        // Both catches absorb their exceptions, so the wake lock and the DFU are released on every
        // path.
        wakeLock.release();

        mDfu.release();

        return dfuException;
    }

    /**
     * event received from worker thread
     * 
     * send it to the UI
     */
    @Override
    public void onEvent(ProgressLogger.Event event) {
        // Called on background thread, pass it on the UI thread
        publishProgress(event);
    }

    @Override
    public void onCompletion(ProgressLogger.UpdateResult result, String errorMessage) {
        // Only logged here; the UI listener gets the outcome through onPostExecute.
        if (result != ProgressLogger.UpdateResult.SUCCESS) {
            Log.w(TAG, "DFU reports the error " + result.toString());
        }
    }

    // UI Thread
    /**
     * receives event from the worker thread and forwards it to the UI thread
     * listener
     */
    @Override
    protected void onProgressUpdate(ProgressLogger.Event... value) {
        ProgressLogger.EventListener listener = this.mUiThreadEventListener.get();
        if (listener != null) {
            listener.onEvent(value[0]);
        } else {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPostExecute: BluetoothDFUActivity doesn't exist");
            }
        }
    }

    @Override
    protected void onPostExecute(DfuException result) {
        ProgressLogger.EventListener listener = this.mUiThreadEventListener.get();
        if (listener != null) {
            if (result != null) {
                listener.onCompletion(result.getCode(), result.getMessage());
            } else {
                listener.onCompletion(ProgressLogger.UpdateResult.SUCCESS, null);
            }
        }
    }

    // HELPERS
    protected boolean isEqual(byte[] a1, byte[] a2) {
        // False if either array is null, including when both are. Two empty arrays compare equal.
        boolean isEqual = false;

        if (a1 != null && a2 != null && a1.length == a2.length) {
            isEqual = true;
            for (int i = 0; i < a1.length; i++) {
                if (a1[i] != a2[i]) {
                    isEqual = false;
                    break;
                }
            }
        }
        return isEqual;
    }

    public String toString(byte[] data) {
        // Null input gives null. {0x02, 0x33} gives "{02 33}", and an empty array gives "{}".
        String ret = null;

        if (data != null) {
            ret = "{";

            for (int i = 0; i < data.length; i++) {
                if (i > 0)
                    ret += " ";

                ret += String.format("%02X", data[i]);
            }

            ret += "}";
        }

        return ret;
    }

    /**
     * Used to sleep the current thread, waiting for certain asynchronous actions.
     * 
     * This function will always return, even if interrupted. The caller should
     * verify if the status of the device was reached
     * 
     * @param timeoutInMs max time to wait while the device reconnects
     */
    protected boolean sleep(int timeoutInMs) {

        // Thread.sleep clears the interrupt flag when it throws, and it is not set again, so
        // callers see the interruption only through the false result.
        try {
            Thread.sleep(timeoutInMs);
            return true;
        } catch (InterruptedException e) {
            Log.wtf(TAG, "The thread was interrupted while waiting for the device to reconnect", e);
        }

        return false;
    }
}
