/*
 * Shows pre-update instructions for the device held by the hosting BluetoothDFUActivity: its
 * image, name-based headings, a proximity note and, when isThunder() is true, a duration note.
 * Continue reports a null result through Page.finish to the page-finish listener, while Cancel
 * closes the activity instead. The continue button is kept in a field so that onResume can focus
 * it after onActivityCreated has looked it up.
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
import com.amazon.device.bluetoothdfulib.Utils;

public class UpdateInstructionsFragment extends Page {

    Button continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_instructions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Final so that the cancel click handler can capture it.
        final BluetoothDFUActivity parent = (BluetoothDFUActivity) getActivity();

        continueButton = (Button) getView().findViewById(R.id.update_instructions_continue_button);
        Button cancelButton = (Button) getView()
                .findViewById(R.id.update_instructions_cancel_button);

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(null);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                parent.finish();
            }
        });

        // Hide or unhide the update duration text depending if it's a controller or not
        TextView durationWarningText = (TextView) getView().findViewById(
                R.id.remote_update_duration_text);
        if (parent.isThunder()) {
            durationWarningText.setVisibility(View.VISIBLE);
            durationWarningText.setText(R.string.remote_update_duration);
        } else {
            durationWarningText.setVisibility(View.GONE);
        }

        ImageView remoteImageView = (ImageView) getView().findViewById(
                R.id.update_instructions_remote_image);
        remoteImageView.setImageDrawable(parent.getDeviceImage());

        String remoteName = parent.getDeviceShortName();
        // Upper-cases only the first character of the short name, so a name like "remote" becomes
        // "Remote" before it goes into the heading.
        remoteName = remoteName.substring(0, 1).toUpperCase()
                + remoteName.substring(1, parent.getDeviceShortName().length());

        // String format is differentiating between controller and remote
        TextView remoteUpdateText = (TextView) getView().findViewById(
                R.id.update_remote_software_text);
        remoteUpdateText
                .setText(String.format(parent.isThunder() ?
                        getString(R.string.controller_update_remote_software)
                        : getString(R.string.update_remote_software), remoteName));
        TextView proximityInstructionsText = (TextView) getView().findViewById(
                R.id.proximity_instructions_text);
        // The proximity text is chosen by isThunder(), passed through Utils.withHostName and then
        // formatted with the full device name, unlike the heading above, which uses the
        // capitalized short name.
        proximityInstructionsText.setText(String.format(parent.isThunder() ?
                Utils.withHostName(getActivity(), getString(R.string.controller_proximity_instructions))
                :  Utils.withHostName(getActivity(), getString(R.string.remote_proximity_instructions)),
                parent.getDeviceFullName()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes Continue the default focus each time the page resumes.
        continueButton.requestFocus();
    }
}
