/*
 * Info dialog with a progress-spinner layout; callers toggle the spinner with showProgress and
 * hideProgress while the dialog stays open.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import com.briratec.app.android.R;
import com.briratec.app.util.ViewUtils;

public class BriratecProgressDialog extends BriratecInfoDialog {
    public BriratecProgressDialog(Context context) {
        super(context, R.layout.briratec_progress_dialog_layout);

        // On API level 19 and below, the spinner drawable is tinted with the theme accent color
        // using MULTIPLY mode; newer versions keep the layout's own look.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ((ProgressBar) findViewById(R.id.progress)).getIndeterminateDrawable()
                                                        .setColorFilter(ViewUtils.getThemeAccentColor(
                                                                getContext()), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    public void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }
}
