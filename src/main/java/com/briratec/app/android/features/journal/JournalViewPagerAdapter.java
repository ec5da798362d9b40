/*
 * Supplies one pager page per month, each page a fragment listing that month's log entries for one
 * journal type. getItem takes the month and year for a position from the inherited
 * calendarFromPosition and stores them, with the adapter's current type, in the fragment's
 * arguments. The fragment reads them back in onActivityCreated, queries JournalTable on a
 * background thread, and hands the result to a new LogArrayAdapter on its RecyclerView. A type
 * change reaches pages built later through the adapter field, or an existing page through
 * refreshWithNewJournalType.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;

import java.util.Calendar;

class JournalViewPagerAdapter extends JournalMonthPagerAdapter {

    /**
     * One month page; it must be given the argument keys set in getItem, since refresh and
     * onActivityCreated read them without a null check.
     */
    public static class JournalMonthViewFragment extends Fragment {
        private static final String CALENDAR_MONTH = "CALENDAR_MONTH";
        private static final String CALENDAR_YEAR = "CALENDAR_YEAR";
        /**
         * Type used by the next query; taken from the arguments in onActivityCreated and replaced
         * by refreshWithNewJournalType.
         */
        JournalType logJournalType;

        /**
         * Each call starts its own independent load, and the page shows the result once the query
         * returns.
         */
        private void refresh() {
            final Calendar instance = Calendar.getInstance();
            // Month and year are replaced and the day is set to the first; the time keeps its
            // value from now, and this instance is what the query receives.
            instance.set(Calendar.DAY_OF_MONTH, 1);
            instance.set(Calendar.MONTH, getArguments().getInt("CALENDAR_MONTH"));
            instance.set(Calendar.YEAR, getArguments().getInt("CALENDAR_YEAR"));
            new AsyncTask<Context, Void, LogEntry[]>() {
                @Override
                protected LogEntry[] doInBackground(Context... contexts) {
                    return JournalTable.getInstance(JournalMonthViewFragment.this.logJournalType).getEntriesForMonth(contexts[0], instance);
                }

                @Override
                protected void onPostExecute(LogEntry[] logEntries) {
                    // The view is null when the page's view was destroyed while the query ran, and
                    // the result is then dropped.
                    if (JournalMonthViewFragment.this.getView() != null) {
                        // The cast requires the host activity to be BriratecMainActivity. Each
                        // refresh builds a fresh adapter, replacing the old one.
                        LogArrayAdapter logArrayAdapter = new LogArrayAdapter(((BriratecMainActivity) JournalMonthViewFragment.this.getActivity()).getCurrentUser());
                        ((RecyclerView) JournalMonthViewFragment.this.getView().findViewById(R.id.recycler_view)).setAdapter(logArrayAdapter);
                        // setAll groups the entries on its own background task, so rows appear one
                        // by one after this returns.
                        logArrayAdapter.setAll(JournalMonthViewFragment.this.getContext(), logEntries);
                    }
                }
            }.execute(getContext());
        }

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            // The type is read from the arguments so the first query uses whatever getItem or
            // refreshWithNewJournalType last stored there.
            this.logJournalType = (JournalType) getArguments().getSerializable("serializable");
            refresh();
        }

        @Override // android.support.v4.app.Fragment
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            // attachToRoot is false so that the pager, not the inflater, attaches the page view.
            return LayoutInflater.from(getContext()).inflate(R.layout.journal_log_page_layout, viewGroup, false);
        }

        public void refreshWithNewJournalType(JournalType logJournalType) {
            this.logJournalType = logJournalType;
            // Writing the type back into the arguments lets a recreated fragment keep it, because
            // onActivityCreated reads it from there.
            getArguments().putSerializable("serializable", logJournalType);
            refresh();
        }
    }

    JournalViewPagerAdapter(Context context, FragmentManager fragmentManager, JournalType journalType) {
        super(context, fragmentManager, journalType);
    }

    /**
     * Pages that were already built keep their own copy of the type in their arguments; this only
     * changes what getItem passes on.
     */
    void changeJournalType(JournalType journalType) {
        this.logJournalType = journalType;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        JournalMonthViewFragment journalMonthViewFragment = new JournalMonthViewFragment();
        Bundle bundle = new Bundle();
        Calendar calendarFromPosition = calendarFromPosition(position);
        // Calendar field 2 is MONTH, which is zero-based, and field 1 is YEAR. refresh sets these
        // same fields back on a calendar.
        bundle.putInt(JournalMonthViewFragment.CALENDAR_MONTH, calendarFromPosition.get(2));
        bundle.putInt(JournalMonthViewFragment.CALENDAR_YEAR, calendarFromPosition.get(1));
        bundle.putSerializable("serializable", this.logJournalType);
        journalMonthViewFragment.setArguments(bundle);
        return journalMonthViewFragment;
    }
}
