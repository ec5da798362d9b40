/*
 * Caps editable text at 31 characters: after each change, longer text triggers a non-cancelable
 * warning dialog and everything past index 31 is deleted. Pasting 40 characters leaves the first
 * 31; the delete fires this callback again, but the length is then 31, so no second dialog
 * appears.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;

public class AlarmTextWatcher implements TextWatcher {

    private final Context context;

    public AlarmTextWatcher(Context context) {
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 31) {
            BriratecInfoDialog dialog = new BriratecInfoDialog(context);
            dialog.setWarningMode();
            dialog.setMessage(R.string.VIBRATING_ALARM_MESSAGE_TOO_LONG);
            dialog.setCancelable(false);
            dialog.show();
            s.delete(31, s.length());
        }
    }
}
