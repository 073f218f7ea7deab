/*
 * Asks the user whether to resume or abandon an interrupted update, and records the answer on the
 * hosting BluetoothDFUActivity before handing off through Page.finish. Flashing is switched off as
 * soon as the page is set up, and it stays off until Resume turns it back on.
 */
package com.amazon.device.bluetoothdfu.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.bluetoothdfu.R;
import com.amazon.device.bluetoothdfu.ui.BluetoothDFUActivity;
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

public class UpdateInterruptedFragment extends Page {

    private BluetoothDFUActivity mParent;

    private Button mInterruptButton;
    private Button mResumeButton;
    private TextView mDetailText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_interrupted, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParent = (BluetoothDFUActivity) getActivity();

        mDetailText = (TextView) getView().findViewById(R.id.update_interrupted_detail_text);
        mInterruptButton = (Button) getView().findViewById(R.id.update_interrupted_interrupt_button);
        mResumeButton = (Button) getView().findViewById(R.id.update_interrupted_resume_button);

        ImageView remoteImageView = (ImageView) getView().findViewById(
                R.id.update_interrupted_remote_image);
        remoteImageView.setImageDrawable(mParent.getDeviceImage());

        mDetailText.setText(String.format(getString(R.string.update_interrupted_detail),
                mParent.getDeviceShortName()));

        // Disallowed on entry, so flashing stays off while the choice is pending.
        mParent.setAllowFlash(false);

        mInterruptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Abandon path: flashing stays off, the interrupt mode is cleared to NONE, and
                // ERROR_CANCELLED is passed to the listener, unlike the null result used by
                // Resume.
                mParent.setAllowFlash(false);
                mParent.setInterruptMode(BluetoothDFUActivity.INTERRUPT_MODE.NONE);
                finish(ProgressLogger.UpdateResult.ERROR_CANCELLED);
            }
        });

        mResumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resume path: flashing is allowed again and the mode is set to RESUME before
                // finish(null), so both are in place when the listener runs.
                mParent.setAllowFlash(true);
                mParent.setInterruptMode(BluetoothDFUActivity.INTERRUPT_MODE.RESUME);
                finish(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume gets initial focus rather than the interrupt button.
        mResumeButton.requestFocus();
    }
}
