/*
 * Alert dialog built on BriratecInfoDialog with a fixed layout, adding setters that wire a button
 * and set its label from a string resource.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;

public class BriratecAlertDialog extends BriratecInfoDialog {

    public BriratecAlertDialog(Context context) {
        this(context, R.layout.briratec_alert_message_dialog_layout);
    }

    private BriratecAlertDialog(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
    }

    public void setNegativeButtonAndText(int text, View.OnClickListener listener) {
        // Setting the listener first updates the button's visibility and the divider. The label is
        // applied even when a null listener hides the button.
        setNegativeButton(listener);
        ((TextView) findViewById(R.id.negative_button)).setText(text);
    }

    public void setPositiveButtonAndText(int text, View.OnClickListener listener) {
        setPositiveButton(listener);
        ((TextView) findViewById(R.id.positive_button)).setText(text);
    }
}
