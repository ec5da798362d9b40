/*
 * Gates an "add alarm" click on a limit: it counts undeleted alarms in AlarmTable and calls the
 * subclass hook only while the count is below AlarmUtil.getMaxNumberOfAlarms; otherwise it logs an
 * analytics error with the count and shows a warning dialog. onClick is final, so subclasses
 * supply only onSufficientSpaceAvailable.
 */
package com.briratec.app.android.alarm;

import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.GoogleAnalyticsUtil;

public abstract class AlarmAddListener implements View.OnClickListener{

    @Override
    public final void onClick(View view) {

        // Strict comparison: with a limit of 10, nine existing alarms allow one more and ten block
        // it.
        if (AlarmTable.getInstance().getUndeletedCount(view.getContext()) < AlarmUtil.getMaxNumberOfAlarms())
        {
            onSufficientSpaceAvailable();
        }
        else
        {
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.REMINDERS,
                    GoogleAnalyticsUtil.ERROR,
                    GoogleAnalyticsUtil.MAX_ALARMS,
                    AlarmTable.getInstance().getUndeletedCount(view.getContext()));
            BriratecInfoDialog briratecInfoDialog = new BriratecInfoDialog(view.getContext());
            briratecInfoDialog.setWarningMode();
            briratecInfoDialog.setTitle(R.string.max_alarms_title);
            briratecInfoDialog.setMessage(R.string.max_alarms_desc);
            briratecInfoDialog.show();
        }
    }
    protected abstract void onSufficientSpaceAvailable();
}
