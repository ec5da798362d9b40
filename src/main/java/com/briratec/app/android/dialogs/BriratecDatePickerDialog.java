/*
 * Deprecated dialog wrapping a date picker layout. getDatePicker looks the picker up by id on each
 * call, so callers read or set the date directly.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.widget.DatePicker;

import com.briratec.app.android.R;

@Deprecated
public class BriratecDatePickerDialog extends BriratecAbstractDialog {

    public BriratecDatePickerDialog(Context context) {
        super(context, R.layout.briratec_date_picker_dialog_layout);
    }

    public DatePicker getDatePicker() {
        return ((DatePicker) findViewById(R.id.datePicker));
    }
}
