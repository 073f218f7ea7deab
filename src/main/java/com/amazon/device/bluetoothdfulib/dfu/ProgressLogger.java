/*
 * Turns update progress and text messages into Event objects, writes them to the Android log and
 * passes them to an optional EventListener. setProgress throttles: an event goes out only when
 * progress moves at least 0.0025 from the last reported value, and a log line only when it climbs
 * more than 0.01 past the last logged value. ChildProgressLogger lets a sub-step report its own
 * 0-to-1 progress, which it scales into a slice of the parent's range and forwards, so throttling
 * and dispatch happen in the parent. Event is an inner class whose timestamp is measured from the
 * owning logger's mStartMillis.
 */
package com.amazon.device.bluetoothdfulib.dfu;

import android.util.Log;

import com.amazon.device.bluetoothdfulib.Utils;

public class ProgressLogger {

    /**
     * Minimum change in progress, up or down, before setProgress dispatches another event.
     */
    private static final float PROGRESS_REPORTING_INCREMENT = 0.0025f;
    /**
     * Minimum rise above the last logged progress before another verbose log line is written.
     */
    private final float LOG_PROGRESS_INCREMENT = 0.01f;
    protected long mStartMillis;
    protected float mCompletion = 0.0f;
    protected EventListener mEventListener;
    /**
     * Set to -1 by the public constructor so the first setProgress, even with 0, dispatches: 0 >=
     * -1 + 0.0025.
     */
    protected float mReportedProgress;
    /**
     * -1 so the first dispatched progress is also logged.
     */
    protected float mProgressLogged = -1;
    private static final String TAG = "dfu.api";
    private boolean mEnableDebugLogs;

    private ProgressLogger(float startProgress, float finishProgress, ProgressLogger parentLogger) {

    }

    public ProgressLogger(EventListener eventListener, boolean enableDebugLogs) {
        this(0.0f, 1.0f, null);
        mStartMillis = System.currentTimeMillis();
        mEventListener = eventListener;
        mReportedProgress = -1.0f;
        mEnableDebugLogs = enableDebugLogs;
    }

    public ProgressLogger(EventListener eventListener) {
        this(eventListener, false);
    }

    /**
     * The child's range starts at this logger's current completion. Example: at 0.2,
     * createChild(0.6) and then child.setProgress(0.5) sets this logger to 0.2 + 0.4 * 0.5 = 0.4.
     */
    public ProgressLogger createChild(float finishProgress) {
        return new ChildProgressLogger(this, mEventListener, mStartMillis, mCompletion, finishProgress);
    }

    /**
     * Without a listener, events are built and logged but go nowhere else.
     */
    protected void dispatch(Event event) {
        if (mEventListener != null) {
            mEventListener.onEvent(event);
        }
    }

    // ////////////////////// Update ///////////////////////

    public void setProgress(float progress) {
        mCompletion = progress;

        // Example: last reported 0.50; 0.502 is inside the band and sends nothing, while 0.503 or
        // 0.49 sends an event. mCompletion is updated either way, so incrementProgress still adds
        // to the true value.
        if (mCompletion >= (mReportedProgress + PROGRESS_REPORTING_INCREMENT) || mCompletion < (mReportedProgress - PROGRESS_REPORTING_INCREMENT)) {
            Event event = new Event();
            event.mProgress = mCompletion;
            event.mEventType = EventType.PROGRESS;
            dispatch(event);
            mReportedProgress = mCompletion;

            // Example: last logged 0.50; a dispatched 0.505 is not logged, 0.511 is.
            if (event.getEventType() == EventType.PROGRESS && event.getProgress() > (mProgressLogged + LOG_PROGRESS_INCREMENT)) {
                mProgressLogged = event.getProgress();
                String progressStr = Utils.toPercentString(event.getProgress());
                Log.v(TAG, "Update " + progressStr);

            }
        }
    }

    public void incrementProgress(float progress) {
        setProgress(mCompletion + progress);
    }

    /**
     * The event is always dispatched; only the Android log line depends on mEnableDebugLogs.
     * message is a format string, so a literal % in it is read as a specifier.
     */
    public void debug(String message, Object... formatParameters) {
        Event event = new Event();
        event.mMessage = String.format(message, formatParameters);
        event.mProgress = mCompletion;
        event.mEventType = EventType.DEBUG;
        if (mEnableDebugLogs) {
            Log.d(TAG, event.getMessage());
        }
        dispatch(event);
    }

    /**
     * Carries EventType.DEBUG like debug, but is always written to the log at info level.
     */
    public void info(String message, Object... formatParameters) {
        Event event = new Event();
        event.mMessage = String.format(message, formatParameters);
        event.mProgress = mCompletion;
        event.mEventType = EventType.DEBUG;
        Log.i(TAG, event.getMessage());
        dispatch(event);
    }

    /**
     * startDFU sends its localized download text through here.
     */
    public void display(String message, Object... formatParameters) {
        Event event = new Event();
        event.mMessage = String.format(message, formatParameters);
        event.mProgress = mCompletion;
        event.mEventType = EventType.DISPLAY;
        Log.i(TAG, event.getMessage());
        dispatch(event);
    }

    public void error(String message, Object... formatParameters) {
        Event event = new Event();
        // The prefix is added before formatting, so format specifiers in message still apply.
        event.mMessage = String.format("ERROR " + message, formatParameters);
        event.mProgress = mCompletion;
        event.mEventType = EventType.ERROR;
        Log.e(TAG, event.getMessage());
        dispatch(event);
    }

    // ////////////////////// EventListener ///////////////////////

    public interface EventListener {


        void onEvent(Event event);

        void onCompletion(UpdateResult updateResult, String errorMessage);
    }

    // ////////////////////// Event ///////////////////////

    public enum EventType {
        DEBUG, PROGRESS, DISPLAY, ERROR
    }

    public enum UpdateResult {
        SUCCESS, ERROR_LOW_BATTERY, ERROR_HOST_LOW_BATTERY, ERROR_LINK_LOSS, ERROR_UNSUPPORTED_DEVICE, ERROR_CANCELLED, ERROR_INVALID_AUTHENTICATION, ERROR_OTHER
    }

    public class Event {
        private EventType mEventType;
        /**
         * Milliseconds since the enclosing logger's mStartMillis, fixed when the event is created.
         */
        private long mMillis = System.currentTimeMillis() - mStartMillis;
        private String mMessage;
        private float mProgress;

        private Event() {
        }

        public EventType getEventType() {
            return mEventType;
        }

        public float getProgress() {
            return mProgress;
        }

        public String getMessage() {
            return mMessage;
        }

        public long getTimestamp() {
            return mMillis;
        }

        /**
         * Zero-padded to six digits, e.g. 1234 ms prints as "001234 Dbg=..." for a debug event.
         */
        public synchronized String toString() {
            if (mEventType == EventType.PROGRESS) {
                return String.format("%06d Prog=%s", mMillis, Utils.toPercentString(mProgress));
            } else if (mEventType == EventType.DISPLAY) {
                return String.format("%06d Disp=%s", mMillis, mMessage);
            } else if (mEventType == EventType.DEBUG) {
                return String.format("%06d Dbg=%s", mMillis, mMessage);
            } else if (mEventType == EventType.ERROR) {
                return String.format("%06d ERR=%s", mMillis, mMessage);
            } else {
                return String.format("%06d %s=%s", mMillis, mEventType, mMessage);
            }
        }
    }

    public class ChildProgressLogger extends ProgressLogger {
        private ProgressLogger mParentLogger;
        private float mStartProgress;
        private float mFinishProgress;

        /**
         * super(null) leaves this logger with a fresh start time and no listener, so both are
         * replaced with the parent's; debug, info and error on the child then dispatch to the same
         * listener with timestamps aligned to the parent.
         */
        public ChildProgressLogger(ProgressLogger parent, EventListener eventListener, long startMillis, float startProgress, float finishProgress) {
            super(null);
            mParentLogger = parent;
            mEventListener = eventListener;
            mStartMillis = startMillis;
            mStartProgress = startProgress;
            mFinishProgress = finishProgress;
        }

        /**
         * mCompletion stays in the child's own 0-to-1 scale while the parent gets the mapped
         * value, so messages from the child carry this local value.
         */
        public void setProgress(float progress) {
            mCompletion = progress;
            mParentLogger.setProgress(mStartProgress + (mFinishProgress - mStartProgress) * progress);
        }

        public void incrementProgress(float progress) {
            setProgress(mCompletion + progress);
        }
    }

}
