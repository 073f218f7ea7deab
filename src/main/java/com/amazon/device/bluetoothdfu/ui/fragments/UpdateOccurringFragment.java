/*
 * Shows the update while it runs. The view displays the device image and messages, and as a
 * ProgressLogger.EventListener the fragment turns DISPLAY events into text, PROGRESS events into
 * the progress bar, and the completion callback into Page.finish with the final result. onResume
 * starts the update task on the hosting BluetoothDFUActivity when getDFUStatus() is null or
 * FINISHED; otherwise it shows the bar for the task already under way. The bar is looked up in
 * onCreateView and shared by onResume and setProgressBar.
 */
package com.amazon.device.bluetoothdfu.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.bluetoothdfu.R;
import com.amazon.device.bluetoothdfu.ui.BluetoothDFUActivity;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.service.TaskRunnerService;

public class UpdateOccurringFragment extends Page implements ProgressLogger.EventListener {

    private static final String TAG = "dfu.activity";
    private BluetoothDFUActivity mParent;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentView = (ViewGroup)inflater.inflate(R.layout.fragment_update_occuring, container, false);

        // Looked up here rather than in onActivityCreated, so that progress events and onResume
        // can use it as soon as the view exists.
        mProgressBar = (ProgressBar)fragmentView.findViewById(R.id.dfu_progress_bar);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParent = ((BluetoothDFUActivity) getActivity());

        TextView updateText = (TextView)getView().findViewById(R.id.updating_to_version_text);
        TextView warningText = (TextView) getView().findViewById(R.id.remote_update_warning_text_view);

        // Hide or unhide the update duration text depending if it's a controller or not
        TextView durationWarningText = (TextView) getView().findViewById(
                R.id.remote_update_duration_text);
        // There is no else branch here, unlike the instructions page, so when isThunder() is false
        // the duration text keeps whatever visibility the layout gives it.
        if (mParent.isThunder()) {
            durationWarningText.setVisibility(View.VISIBLE);
            durationWarningText.setText(R.string.remote_update_duration);
        }
        // Only one of the following strings below will be rendered to the end-user, so we can
        // pass in the same argument
        warningText.setText(String.format(mParent.isThunder() ?
                getString(R.string.controller_update_warning_text)
                : getString(R.string.remote_update_warning_text), mParent.getDeviceShortName()));

        // Only one of the following strings below will be rendered to the end-user, so we can
        // pass in the same argument
        updateText.setText(String.format(mParent.isThunder()
                ? getString(R.string.controller_update_introduction_text)
                        : getString(R.string.remote_update_introduction_text),
                mParent.getDeviceShortName()));

        ImageView remoteImageView = (ImageView) getView().findViewById(
                R.id.update_occuring_remote_image);
        remoteImageView.setImageDrawable(mParent.getDeviceImage());
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothDFUActivity parent = ((BluetoothDFUActivity) getActivity());
        // Starts a task when getDFUStatus() is null or FINISHED; any other status leaves the task
        // alone and only reveals the bar.
        if (parent.getDFUStatus() == null
                || parent.getDFUStatus() == TaskRunnerService.Status.FINISHED) {
            parent.startDFUTask();
        }
        else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the bar with the given value when that value is above zero, and hides the bar for zero
     * or negative values; calls made before onCreateView, while mProgressBar is still null, do
     * nothing.
     */
    private void setProgressBar(int progress) {
        if (mProgressBar != null && progress > 0) {
            mProgressBar.setProgress(progress);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEvent(ProgressLogger.Event event) {
        if (event.getEventType() == ProgressLogger.EventType.DISPLAY) {
            // The null check skips DISPLAY events that arrive when the fragment has no view.
            if (getView() != null) {
                TextView updateText = (TextView) getView().findViewById(R.id.updating_to_version_text);
                updateText.setText(event.getMessage());
            }
        }
        else if (event.getEventType() == ProgressLogger.EventType.PROGRESS) {
            // Scales the reported progress by 1000 and truncates it: 0.25 becomes 250, while
            // anything below 0.001 becomes 0 and hides the bar.
            setProgressBar((int)(event.getProgress() * 1000));
        }
    }

    @Override
    public void onCompletion(ProgressLogger.UpdateResult updateResult, String updateResultMessage) {
        Log.d(TAG, "Update has completed with result: " + updateResult);
        // Forwards the final result, whatever it is, to the page-finish listener through
        // Page.finish.
        finish(updateResult);
    }
}
