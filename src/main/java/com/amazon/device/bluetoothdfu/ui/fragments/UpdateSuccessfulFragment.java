/*
 * Shows the success screen with the device image and a title formatted with the device's full
 * name, taking the controller_ or plain string according to isThunder(). Continue reports a null
 * result through Page.finish. The button is looked up with Page.findView, whose type parameter is
 * inferred from the Button field, and it is focused in onResume.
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

public class UpdateSuccessfulFragment extends Page {

    Button mContinueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_successful, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findView casts without checking, so the id must name a Button; otherwise this assignment
        // throws a ClassCastException.
        mContinueButton = findView(R.id.update_successful_continue_button);
        mContinueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(null);
            }
        });

        BluetoothDFUActivity parent = (BluetoothDFUActivity) getActivity();

        TextView successTitle = (TextView) getView().findViewById(R.id.update_successful_title);

        ImageView remoteImageView = (ImageView) getView().findViewById(
                R.id.update_successful_remote_image);
        remoteImageView.setImageDrawable(parent.getDeviceImage());

        // String format is differentiating between controller and remote
        successTitle.setText(String.format(
                parent.isThunder() ? getString(R.string.controller_update_successful)
               : getString(R.string.remote_update_successful), parent.getDeviceFullName()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Continue takes initial focus on each resume.
        mContinueButton.requestFocus();
    }
}
