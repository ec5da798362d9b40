/*
 * Base for the app's title-less dialogs. The subclass passes a layout, which must contain
 * positive_button, negative_button and button_divider views for the button setters to work. Each
 * setter shows or hides its button and then re-derives the divider's visibility from both buttons.
 * show and dismiss log window errors instead of throwing them.
 */
package com.briratec.app.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.briratec.app.android.R;

public abstract class BriratecAbstractDialog extends AppCompatDialog {
    private static final String TAG = "BriratecDialog";

    public BriratecAbstractDialog(Context context, int layoutResourceId) {
        super(context);
        // The title feature must be requested before setContentView, or the window rejects it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResourceId);
    }

    protected static View.OnClickListener getDefaultButtonListener(final Dialog dialog) {
        return view -> dialog.dismiss();
    }

    private void setButton(View button, View.OnClickListener listener) {
        if (listener != null) {
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        setDivider();
    }

    private void setDivider() {
        int positiveButtonVisibility = findViewById(R.id.positive_button).getVisibility();
        int negativeButtonVisibility = findViewById(R.id.negative_button).getVisibility();
        // The divider copies the shared visibility when both buttons match and is GONE otherwise.
        // Both VISIBLE shows it, but positive VISIBLE with negative GONE hides it.
        if (positiveButtonVisibility == negativeButtonVisibility) {
            findViewById(R.id.button_divider).setVisibility(positiveButtonVisibility);
        } else {
            findViewById(R.id.button_divider).setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void setNegativeButton(View.OnClickListener listener) {
        setButton(findViewById(R.id.negative_button), listener);
    }

    public void setPositiveButton(View.OnClickListener listener) {
        setButton(findViewById(R.id.positive_button), listener);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            // if the window token is invalid,
            // don't attempt to show the dialog.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
