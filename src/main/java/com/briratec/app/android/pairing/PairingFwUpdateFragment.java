/*
 * Drives the firmware-update step of pairing by turning update events from the shared
 * UpdateManager into header, status and user text, a progress style and a failure look. After the
 * activity exists, the fragment binds its text views and registers itself as the manager's
 * listener. Each received event is handled on the UI thread, where one switch picks the texts,
 * calls setIndeterminate and often setFailScreen. Progress callbacks can move the screen from the
 * indeterminate spinner to the percentage bar before the base class shows the value.
 */
package com.briratec.app.android.pairing;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.manager.UpdateManager.UpdateEvent;
import com.briratec.app.manager.UpdateManager.UpdateListener;
import com.briratec.app.util.NetworkUtil;

public class PairingFwUpdateFragment extends PairingFragment implements UpdateListener {
    public static final String FRAGMENT_TAG = "PairingFwUpdateFragment";

    private TextView stateTextView;
    private TextView statusMessage;
    private TextView userMessage;
    private TextView versionUpdateFrom;

    /**
     * Passing true turns the spinner into a static error icon and relabels the continue button;
     * passing false only restores the button label and leaves the spinner alone. Callers clear the
     * icon through setIndeterminate, so in INITIAL_FORMAT that call comes before this one.
     */
    private void setFailScreen(boolean isFail) {
        if (isFail) {
            continueButton.setText(R.string.update_button_failed);
            progressSpinner.setImageResource(R.drawable.error_icon);
            progressSpinner.clearAnimation();
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            continueButton.setText(R.string.update_button_background);
        }
    }

    /**
     * Switches between the spinner look (true) and the percentage bar look (false). For true, the
     * spinner's state comes from the base class's initViewState. For false, both the spinner and
     * the check mark are hidden.
     */
    private void setIndeterminate(boolean isIndeterminate) {
        if (isIndeterminate) {
            progressBar.setVisibility(View.GONE);
            updatePercentText.setVisibility(View.GONE);
            initViewState();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            updatePercentText.setVisibility(View.VISIBLE);
            progressSpinner.clearAnimation();
            progressSpinner.setVisibility(View.GONE);
            progressCheck.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view != null) {
            stateTextView = view.findViewById(R.id.header);
            statusMessage = view.findViewById(R.id.text_primary);
            userMessage = view.findViewById(R.id.text_secondary);
        }

        // The fragment registers only after its views are bound, so events that arrive next can
        // update them.
        UpdateManager.getInstance().setListener(this);

    }

    @Override
    public void onError(PairingError error) {
    }

    @Override
    public void onProgress(double pct) {
        if (progressBar != null) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                if (pct < 99) {
                    setIndeterminate(false);
                }
            }
        }
        super.onProgress(pct);
    }

    @Override
    public void receiveEvent(UpdateEvent event) {
        Log.v(FRAGMENT_TAG, "The updating view received event " + event);
        Activity activity = (Activity) getContext();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The manager's state is read when the posted block runs, not when the event was
                // delivered. The CONNECTED case uses it to choose between the format screen and
                // the finishing screen.
                UpdateEvent state = UpdateManager.getInstance().getState();
                switch (event) {
                    case CP_BUSY:
                        // TODO: this handles the condition where file verification has failed, and Android has retried
                        // it automatically.
                        break;
                    case RESTARTING:
                        stateTextView.setText(R.string.update_state_restart_update);
                        statusMessage.setText(R.string.update_status_message_restarting_update);
                        userMessage.setText(R.string.update_user_message_restarting_update);
                        setIndeterminate(false);
                        break;
                    case INITIAL_FORMAT:
                        stateTextView.setText(R.string.update_state_intro);
                        statusMessage.setText(R.string.update_status_message_intro);
                        userMessage.setText(R.string.update_user_message_connecting);
                        setIndeterminate(true);
                        setFailScreen(false);
                        break;
                    case CONNECTING:
                        statusMessage.setText(R.string.update_status_message_reconnecting);
                        userMessage.setText(R.string.update_user_message_connecting);
                        break;
                    // A reconnect shows different text depending on the phase the manager is in.
                    // It shows the format screen during the initial format and the finishing
                    // screen while finishing; otherwise it reuses that state's own screen.
                    case CONNECTED:
                        if (state == UpdateEvent.INITIAL_FORMAT) {
                            stateTextView.setText(R.string.update_state_format);
                            statusMessage.setText(R.string.update_status_format);
                            userMessage.setText("");
                        } else if (state == UpdateEvent.FINISHING) {
                            stateTextView.setText(R.string.update_state_finishing);
                            statusMessage.setText(R.string.update_status_finishing);
                            userMessage.setText("");
                        } else {
                            // Show the screen for the manager's current state instead
                            receiveEvent(UpdateManager.getInstance().getState());
                        }
                        setFailScreen(false);
                        break;
                    case DISCONNECTED:
                        statusMessage.setText(R.string.update_status_message_reconnecting);
                        userMessage.setText(R.string.update_user_message_connecting);
                        break;
                    case TRANSFERRING:
                        stateTextView.setText(R.string.update_state_transfer);
                        statusMessage.setText(R.string.update_status_message_transferring);
                        userMessage.setText(R.string.update_user_message_connecting);
                        setIndeterminate(false);
                        setFailScreen(false);
                        break;
                    case FINISHING:
                        stateTextView.setText(R.string.update_state_finishing);
                        statusMessage.setText(R.string.update_status_message_restarting_device);
                        userMessage.setText(R.string.update_user_message_connecting);
                        setIndeterminate(true);
                        break;
                    case BLE_PROBLEMS:
                        statusMessage.setText(R.string.update_status_error_ble);
                        // The localized message has a placeholder that is filled with the app
                        // name.
                        userMessage.setText(String.format(getContext().getString(R.string.update_user_error_ble),
                                getContext().getString(R.string.app_name)));
                        break;
                    case SUCCESS:
                        statusMessage.setText("");
                        userMessage.setText("");
                        break;
                    // Every failure case sets the failure header, switches to the bar layout so
                    // the spinner is hidden, then shows the error icon. The same order is used in
                    // each case.
                    case BRIRATEC_ERROR_BUSY:
                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_error_busy);
                        userMessage.setText(String.format(getContext().getString(R.string.update_user_error_busy), getContext().getString(R.string.app_name)));
                        setIndeterminate(false);
                        setFailScreen(true);
                        break;
                    case BRIRATEC_ERROR:
                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_error_ble);
                        userMessage.setText(String.format(getContext().getString(R.string.update_user_error_ble), getContext().getString(R.string.app_name)));
                        setIndeterminate(false);
                        setFailScreen(true);
                        break;
                    case BRIRATEC_ERROR_NOT_EMPTY:
                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_fail_not_empty);
                        // When the phone has no network, the offline message replaces the usual
                        // advice for this failure.
                        if (!NetworkUtil.isNetworkAvailable(getContext())){
                            userMessage.setText(R.string.error_offline);
                        } else {
                            userMessage.setText(R.string.update_user_fail_not_empty);
                        }
                        setIndeterminate(false);
                        setFailScreen(true);
                        break;
                    case BRIRATEC_ERROR_LOW_POWER:
                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_fail_power);
                        userMessage.setText(R.string.update_user_fail_power);
                        setIndeterminate(false);
                        setFailScreen(true);
                        break;
                    case BRIRATEC_ERROR_FILE_TOO_LARGE:
                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_fail_file);
                        userMessage.setText(R.string.update_user_fail_file);
                        setIndeterminate(false);
                        setFailScreen(true);
                        break;
                    case NOT_UPDATING:
                        break;
                    default:
                        // Any event without a case of its own ends up here and throws on the UI
                        // thread.
                        throw new IllegalArgumentException("Unknown Updating Event: " + event);
                }
            });
        }
    }
}
