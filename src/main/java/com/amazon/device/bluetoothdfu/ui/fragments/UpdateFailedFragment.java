/*
 * Shows the failure screen after an update attempt: it inflates its layout, reads the failed
 * result from the hosting BluetoothDFUActivity and picks a title, detail text and retry-hint
 * visibility for that result. The activity is cast from getActivity() in onActivityCreated and
 * kept in mParent, which the view setup, updateErrorDisplay and both click handlers share. Try
 * again records the choice on the activity and reports a null result through Page.finish to the
 * page-finish listener. Cancel closes the activity directly, without going through that listener.
 * onActivityCreated must run before onResume, because onResume focuses a button that
 * onActivityCreated looks up.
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
import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

public class UpdateFailedFragment extends Page {

    /**
     * Title, first detail line and retry hint; updateErrorDisplay overwrites the first two and
     * decides whether the hint stays visible.
     */
    private TextView mTitleText;
    private TextView mDetailText1;
    private TextView mRetryText;
    private Button mTryAgainButton;

    /**
     * Cached host activity, set in onActivityCreated; updateErrorDisplay and both click handlers
     * rely on it being set first.
     */
    private BluetoothDFUActivity mParent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_update_failed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParent = (BluetoothDFUActivity) getActivity();

        mTitleText = (TextView) getView().findViewById(R.id.update_failed_title_message);
        mDetailText1 = (TextView) getView().findViewById(R.id.update_failed_detail_text1);
        mRetryText = (TextView) getView().findViewById(R.id.update_failed_retry_text);

        mTryAgainButton = (Button) getView().findViewById(R.id.update_failed_try_again_button);
        Button cancelButton = (Button) getView().findViewById(R.id.update_failed_cancel_button);

        ImageView remoteImageView = (ImageView) getView().findViewById(
                R.id.update_failed_remote_image);
        remoteImageView.setImageDrawable(mParent.getDeviceImage());

        // String format is differentiating between controller and remote
        mRetryText.setText(String.format(mParent.isThunder() ?
                getString(R.string.controller_remote_functioning_try_again_message)
                : getString(R.string.remote_functioning_try_again_message),
                        mParent.getDeviceShortName()));

        // Runs after the retry hint already has its text, so each case in the switch only has to
        // decide whether the hint is visible; it needs all three text views already looked up.
        updateErrorDisplay();

        mTryAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is set on the activity before finish(null), so it is already in place
                // when the listener handles the null result.
                mParent.setTryAgain(true);
                finish(null);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ends the whole activity rather than calling Page.finish, so the page-finish
                // listener is not notified.
                mParent.finish();
            }
        });

    }

    /**
     * Maps the activity's UpdateResult to screen text. Unsupported device and both low-battery
     * cases hide the retry hint, while link loss, authentication failure and every other result
     * show it. The default branch covers any result not listed and uses the generic failure title
     * and support message.
     */
    private void updateErrorDisplay() {
        ProgressLogger.UpdateResult error = mParent.getUpdateResult();

        switch (error) {
            case ERROR_UNSUPPORTED_DEVICE:
                mTitleText.setText(getString(R.string.update_failed_unsupported_device_title));
                mDetailText1.setText(getString(R.string.update_failed_unsupported_device_detail));
                mRetryText.setVisibility(View.GONE);
                break;

            case ERROR_HOST_LOW_BATTERY:
                mTitleText.setText(getString(R.string.update_failed_low_battery_title));
                // String format is differentiating between controller and remote
                String title = mParent.isThunder() ? Utils.withHostName(getActivity(),
                        getString(R.string.controller_update_failed_host_low_battery_detail))
                        : Utils.withHostName(getActivity(),
                                getString(R.string.update_failed_host_low_battery_detail));

                // The host-low-battery text is chosen by isThunder(), passed through
                // Utils.withHostName, and then formatted with the device's full name.
                mDetailText1.setText(String.format(title, mParent.getDeviceFullName()));
                mRetryText.setVisibility(View.GONE);
                break;

            case ERROR_LOW_BATTERY:
                mTitleText.setText(getString(R.string.update_failed_low_battery_title));
                if (mParent.isThunder()) {
                    // Fills three placeholders in order: the full name, the short name, and then a
                    // battery string, which is aa_battery when isThunder() is true and aaa_battery
                    // otherwise.
                    mDetailText1.setText(String.format(Utils.withHostName(getActivity(),
                            getString(R.string.controller_update_failed_low_battery_detail)),
                            mParent.getDeviceFullName(), mParent.getDeviceShortName(),
                            getString(R.string.aa_battery)));
                } else {
                    mDetailText1.setText(String.format(Utils.withHostName(getActivity(),
                            getString(R.string.update_failed_low_battery_detail)),
                            mParent.getDeviceFullName(), mParent.getDeviceShortName(),
                            getString(R.string.aaa_battery)));
                }
                mRetryText.setVisibility(View.GONE);
                break;

            case ERROR_LINK_LOSS:
                mTitleText.setText(getString(R.string.update_failed_link_loss_title));
                // String format is differentiating between controller and remote
                mDetailText1.setText(String.format(mParent.isThunder() ? Utils.withHostName(
                        getActivity(), getString(R.string.controller_update_failed_link_loss_detail))
                        : Utils.withHostName(getActivity(),
                                getString(R.string.update_failed_link_loss_detail)),
                                mParent.getDeviceShortName()));
                mRetryText.setVisibility(View.VISIBLE);
                break;

            case ERROR_INVALID_AUTHENTICATION:
                mTitleText.setText(getString(R.string.update_failed_authentication_device_title));
                mDetailText1.setText(getString(
                        R.string.update_failed_authentication_device_detail));
                mRetryText.setVisibility(View.VISIBLE);
                break;

            default:
                mTitleText.setText(String.format(mParent.isThunder() ?
                        getString(R.string.controller_update_failed_title)
                        : getString(R.string.update_failed_title), mParent.getDeviceFullName()));
                mDetailText1.setText(String.format(mParent.isThunder() ?
                        getString(R.string.controller_contact_customer_support_message)
                        : getString(R.string.contact_customer_support_message),
                        mParent.getDeviceShortName()));
                mRetryText.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts initial focus on Try again; the button was looked up in onActivityCreated, which
        // the fragment lifecycle runs before onResume.
        mTryAgainButton.requestFocus();
    }

}
