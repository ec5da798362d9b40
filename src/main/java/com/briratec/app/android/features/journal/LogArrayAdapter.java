/*
 * Shows log entries in a RecyclerView as a flat list of date headers, each followed by that day's
 * entries. setAll walks the entries on a background thread and emits a header whenever the day
 * changes from the previous entry. onProgressUpdate then appends each item on the main thread and
 * records header indices in headerPositions. getItemViewType and onBindViewHolder both consult
 * that set, so it must stay in step with entries. Entry rows show a time and a value text, and
 * tapping a row opens the entry screen.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.util.ViewUtils;
import com.briratec.rest.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class LogArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * onCreateViewHolder and getItemViewType use the literals 1 and 0, which must match these two
     * values.
     */
    private final int VIEW_TYPE_ENTRY = 1;
    private final int VIEW_TYPE_HEADER = 0;
    private final User mUser;
    /**
     * 12-hour time with an AM/PM marker in the default locale, for example 3:05 PM; shared by
     * every bound row.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());
    /**
     * Headers and entries in display order, so an adapter position is a list index; setAll
     * replaces the list rather than clearing it.
     */
    private ArrayList<DateOrLogEntry> entries;
    /**
     * Indices into entries that hold a date header rather than a log entry.
     */
    private Set<Integer> headerPositions;

    /**
     * Exactly one field is set: date for a header row, or logEntry for an entry row.
     */
    private class DateOrLogEntry {
        LogEntry logEntry;
        String date;

        DateOrLogEntry(String date) {
            this.date = date;
            logEntry = null;
        }

        DateOrLogEntry(LogEntry logEntry) {
            this.logEntry = logEntry;
            date = null;
        }
    }

    private class EntryHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView timeView;
        private TextView valueView;

        EntryHolder(View itemView) {
            super(itemView);
            container = itemView;
            timeView = (TextView) itemView.findViewById(R.id.log_time);
            valueView = (TextView) itemView.findViewById(R.id.value);
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView dateView;

        HeaderHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
        }
    }

    LogArrayAdapter(User user) {
        mUser = user;
        entries = new ArrayList();
        headerPositions = new HashSet();
    }

    /**
     * Converts the entry's epoch seconds to milliseconds for the time text, then fills the value
     * text and attaches the click handler.
     */
    private void bindEntryHolder(final EntryHolder holder, final LogEntry logEntry) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
        holder.timeView.setText(timeFormat.format(instance.getTime()));
        holder.valueView.setText(getCorrectUnitsAndTextForEntry(holder.container.getContext(), logEntry, holder));
        // Opens the entry screen with the row id and journal type. The context must resolve to
        // BriratecMainActivity.
        holder.container.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putLong("bundle_row_id", logEntry.getId());
            bundle.putSerializable("serializable", logEntry.getType());
            ((BriratecMainActivity) ViewUtils.scanForActivity(holder.container.getContext())).switchToFragment(BriratecMainActivity.FragmentType.JOURNAL_ENTRY, bundle);
        });
    }

    private void bindHeaderHolder(HeaderHolder headerHolder, String str) {
        headerHolder.dateView.setText(str);
    }

    /**
     * Scale types truncate the value to an int and show it against the type's maximum: a value of
     * 7.6 with a maximum of 10 passes "7" and "10" to the format string. Other types use the
     * type's own formatter with the user's display units, which needs mUser and its profile to be
     * non-null.
     */
    private String getCorrectUnitsAndTextForEntry(Context context, LogEntry logEntry, EntryHolder entryHolder) {
        switch (logEntry.getType()) {
            case ANXIETY:
            case FATIGUE:
            case GLOBAL_ASSESSMENT_OF_RA:
            case PAIN:
            case SLEEP_QUALITY:
                return context.getString(R.string.TILE_LAST_LOG_VALUE, Integer.toString((int) logEntry.getValue()), Integer.toString((int) logEntry.getType().getMaxValue()));
            default:
                return logEntry.getType().getLogFormatter().format(logEntry.getValue(), entryHolder.container.getContext(), mUser.getProfile().getDisplayUnits());
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the header type and 1 the entry type, matching the cases in onCreateViewHolder.
        return headerPositions.contains(Integer.valueOf(position)) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DateOrLogEntry dateOrLogEntry = entries.get(position);
        if (headerPositions.contains(Integer.valueOf(position))) {
            bindHeaderHolder((HeaderHolder) viewHolder, dateOrLogEntry.date);
        } else {
            bindEntryHolder((EntryHolder) viewHolder, dateOrLogEntry.logEntry);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate;
        // attachToRoot is false in both cases so that the RecyclerView adds the row itself.
        LayoutInflater layoutInflater = (LayoutInflater) viewGroup.getContext().getSystemService("layout_inflater");
        switch (viewType) {
            case 0:
                inflate = layoutInflater.inflate(R.layout.log_view_header, viewGroup, false);
                return new HeaderHolder(inflate);
            case 1:
                inflate = layoutInflater.inflate(R.layout.log_view_item, viewGroup, false);
                return new EntryHolder(inflate);
            default:
                // getItemViewType returns only 0 or 1, so this branch is reached only through a
                // type that did not come from it.
                throw new RuntimeException("Invalid viewType " + viewType);
        }
    }

    /**
     * Entries are expected in time order, because a header is emitted each time an entry's day
     * differs from the previous entry's.
     */
    void setAll(final Context context, final LogEntry[] logEntries) {
        // Null or empty input clears the list immediately, without starting a task.
        if (logEntries == null || logEntries.length <= 0) {
            this.entries = new ArrayList<>();
            notifyDataSetChanged();
            return;
        }
        new AsyncTask<LogEntry, DateOrLogEntry, Void>() {
            @Override
            protected void onPreExecute() {
                LogArrayAdapter.this.entries = new ArrayList();
                LogArrayAdapter.this.headerPositions = new HashSet();
                LogArrayAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected Void doInBackground(LogEntry... logEntries) {
                // The first entry always gets a header and is always published, whatever its type.
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntries[0].getEpochSeconds()));
                publishProgress(getDateEntry(instance));
                publishProgress(new DateOrLogEntry(logEntries[0]));
                // Calendar fields 5 and 2 are DAY_OF_MONTH and MONTH. Days are told apart by these
                // two alone, so the year is not compared.
                int day = instance.get(5);
                int month = instance.get(2);
                for (int index = 1; index < logEntries.length; index++) {
                    LogEntry logEntry = logEntries[index];
                    instance.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
                    int entryDay = instance.get(5);
                    int entryMonth = instance.get(2);
                    // For entries at Mar 3 9:00, Mar 3 14:00 and Mar 4 8:00, the items published
                    // are header, entry, entry, header, entry, at positions 0 to 4 with headers at
                    // 0 and 3.
                    if (!(entryDay == day && entryMonth == month)) {
                        publishProgress(getDateEntry(instance));
                        // Sleep quality entries are only published on the first entry of a new day
                        if (logEntry.getType() == JournalType.SLEEP_QUALITY) {
                            publishProgress(new DateOrLogEntry(logEntry));
                        }
                        day = entryDay;
                        month = entryMonth;
                    }
                    // Every non-sleep entry after the first is published here, whether or not a
                    // header came just before it. A sleep quality entry on the same day as the
                    // previous entry is not published at all.
                    if (logEntry.getType() != JournalType.SLEEP_QUALITY) {
                        publishProgress(new DateOrLogEntry(logEntry));
                    }
                }
                return null;
            }

            private DateOrLogEntry getDateEntry(Calendar calendar) {
                return new DateOrLogEntry(DateUtils.formatDateTime(context, calendar.getTime().getTime(), 24));
            }

            @Override
            protected void onProgressUpdate(DateOrLogEntry... progress) {
                // The size taken before the add is the new item's index, used both as the header
                // position and for the insert notice. This method runs on the main thread, so
                // entries is only changed there.
                int size = LogArrayAdapter.this.entries.size();
                LogArrayAdapter.this.entries.add(progress[0]);
                if (progress[0].date != null) {
                    LogArrayAdapter.this.headerPositions.add(size);
                }
                LogArrayAdapter.this.notifyItemInserted(size);
            }
        }.execute(logEntries);
    }
}
