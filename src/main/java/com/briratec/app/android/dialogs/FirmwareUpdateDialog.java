/*
 * Non-cancelable prompt for a firmware update with an install button and, unless an update is
 * forced, a later button. Install calls the callback with false and then dismisses. The progress
 * bar is driven from outside through setProgress, and the state of the don't-show checkbox is
 * written to shared preferences whenever the dialog stops.
 */
package com.briratec.app.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.SharedPreferencesUtil;

/**
 * Dialog window used to display message when a firmware update is required.
 */
public class FirmwareUpdateDialog extends Dialog {

    private final FirmwareUpdateCallBack listener;
    private ProgressBar progressBar;
    private CheckBox dontShowCheck;

    public FirmwareUpdateDialog(Context context, FirmwareUpdateCallBack listener) {
        super(context);
        // The title feature has to be requested before setContentView, and the window is widened
        // to full width only after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_firmware_update);
        setCancelable(false);
        this.listener = listener;
        build();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams
                .WRAP_CONTENT);
    }

    /**
     * Set up contents of dialog window.
     */
    private void build() {
        setSoftwareUpgradeMessage();
        setEstimatedTime();

        // A forced update hides later with INVISIBLE, which keeps its space in the layout. Since
        // the dialog is not cancelable, install is then the only way to close it.
        if (SharedPreferencesUtil.getForceUpdate(getContext())) {
            findViewById(R.id.later).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.later).setOnClickListener(view -> dismiss());
        }

        findViewById(R.id.install).setOnClickListener(view -> startInstall());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dontShowCheck = (CheckBox) findViewById(R.id.dont_show);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/OpenSans-Regular.ttf");
        dontShowCheck.setTypeface(tf);
    }

    private void setEstimatedTime() {
        ((TextView) findViewById(R.id.estimated_time)).setText(
                getContext().getString(R.string.OTA_alert_popup_line_II));
    }

    /**
     * Adds custom message with software update information.
     */
    private void setSoftwareUpgradeMessage() {
        ((TextView) findViewById(R.id.update_desc)).setText(
                getContext().getString(R.string.OTA_alert_popup_line_I));
    }

    /**
     * Selects to perform auto-installation
     */
    private void startInstall() {
        listener.onInstall(false);
        dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialog.onStop runs when the dialog is dismissed, so both the later and install paths
        // save the checkbox state.
        SharedPreferencesUtil.setDontShowUpdate(getContext(),
                dontShowCheck.isChecked());
    }


    /**
     * Sets firmware update progress
     *
     * @param progress in percentage
     */
    public void setProgress(final double progress) {
        // progress is a fraction scaled by 100 against a max of 100, so 0.42 shows 42 and 1.0
        // fills the bar. The int cast truncates, so 0.999 shows 99.
        progressBar.setMax(100);
        progressBar.setProgress((int) (100 * progress));
    }

    public interface FirmwareUpdateCallBack {
        void onInstall(boolean link);

    }
}
