/*
 * Background task that totals yesterday's hydration journal entries and writes the total into a
 * motivator text view. doInBackground reads the journal off the main thread using the Context
 * passed to execute, and onPostExecute sums entry values on the main thread, formats the sum in
 * the current user's display units and fills the TILE_YESTERDAY string.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogEntry;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.rest.User;

import java.util.Calendar;

class YesterdayHydrationTask extends AsyncTask<Context, Void, LogEntry[]> {
    final TextView motivatorMessage;

    YesterdayHydrationTask(TextView motivatorMessage) {
        this.motivatorMessage = motivatorMessage;
    }

    @Override
    protected LogEntry[] doInBackground(Context... params) {
        // Yesterday is found by stepping the device's current time back one calendar date in the
        // default time zone.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return JournalTable.getInstance(JournalType.HYDRATION)
                .getEntriesForDay(params[0], yesterday);
    }

    @Override
    protected void onPostExecute(LogEntry[] result) {
        double volume = 0;
        // A day with no entries gives a total of 0, which is still formatted and shown.
        for (LogEntry hydrationEntry : result) {
            volume += hydrationEntry.getValue();
        }

        // The text view must belong to a BriratecMainActivity, or this cast throws.
        User me = ((BriratecMainActivity) motivatorMessage.getContext()).getCurrentUser();
        String volumeStr = NumberFormatterUtil.getVolumeJournalString(
                motivatorMessage.getContext(), me.getProfile().getDisplayUnits(), volume);

        motivatorMessage.setText(motivatorMessage.getResources()
                .getString(com.briratec.app.android.R.string.TILE_YESTERDAY,
                        volumeStr));
    }
}
