package com.briratec.app.android.dialogs;

import android.content.Context;
import android.widget.TimePicker;

import com.briratec.app.android.R;

/**
 * This class is used to display a time picker that can be used to select the time of day.
 */
@Deprecated
public class BriratecTimePickerDialog extends BriratecAbstractDialog {
    public BriratecTimePickerDialog(Context context) {
        // No buttons are set here; callers add their own.
        super(context, R.layout.briratec_time_picker_dialog_layout);
    }

    public TimePicker getTimePicker() {
        // The layout's time_picker view must be a TimePicker.
        return (TimePicker) findViewById(R.id.time_picker);
    }
}
