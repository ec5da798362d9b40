/*
 * Input dialog built from a layout with an extra frame, into which callers can place any view
 * below the standard content.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.briratec.app.android.R;

public class BriratecInputAdditionalDialog extends BriratecInputDialog {
    public BriratecInputAdditionalDialog(Context context) {
        super(context, R.layout.briratec_input_additional_dialog_layout);
    }

    public void setAdditionalContent(View view) {
        FrameLayout frameLayout = findViewById(R.id.frame_layout);
        // Each call adds another child to the frame instead of replacing the one before, then
        // shows the frame.
        frameLayout.addView(view);
        frameLayout.setVisibility(View.VISIBLE);
    }
}
