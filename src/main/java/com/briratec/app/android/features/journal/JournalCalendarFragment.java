/*
 * Hosts a paged calendar of one journal type's logs, with an add button and a separate empty view.
 * onCreateView reads the journal type from the arguments and inflates the themed layout.
 * onActivityCreated then wires the pager, tab strip, data pull, update listener and button, and
 * onDestroy unregisters the listener. The empty or populated state is set once when the activity
 * is created, then rechecked off the main thread whenever the journal manager reports a date-range
 * update.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.TimePagerAdapter;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.ViewUtils;

import java.util.EnumSet;

public class JournalCalendarFragment extends Fragment implements JournalUpdatedListener {
    /**
     * Argument key whose string value is sent as the analytics screen name.
     */
    public static final String FRAGMENT_TAG = "JournalCalendarFrag";
    public static final String GA_NAME_KEY = "GA_NAME_KEY";
    /**
     * Read from the "serializable" argument in onCreateView; it is also the key used to add and
     * remove this fragment as a listener.
     */
    private JournalType logJournalType;
    private ViewGroup journalCalendarLayout;
    private ViewPager calendarViewPager;
    private JournalCalendarPagerAdapter journalCalendarPagerAdapter;
    private FloatingActionButton fab;
    /**
     * Exactly one of populatedView and emptyView is visible at a time, as switched by setEmpty.
     */
    private View populatedView;
    private View emptyView;

    private void setEmpty(final boolean isEmpty) {
        if (isEmpty) {
            populatedView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            populatedView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold GA_NAME_KEY and a "HistoryView" EnumSet, which is passed to the
        // adapter as a raw type.
        GoogleAnalyticsUtil.createGaScreenHitLog(getArguments().getString(GA_NAME_KEY));
        journalCalendarPagerAdapter = new JournalCalendarPagerAdapter(getContext(),
                getChildFragmentManager(), logJournalType, (EnumSet) getArguments().getSerializable("HistoryView"));
        calendarViewPager.setAdapter(journalCalendarPagerAdapter);
        // Start on the last page
        calendarViewPager.setCurrentItem(journalCalendarPagerAdapter.getCount() - 1, false);
        // Gives the base page listener this pager, its adapter and the "journal view" category.
        calendarViewPager.addOnPageChangeListener(new TimePagerAdapter.MonthPageChangeListener() {
            @Override
            protected ViewPager getViewPager() {
                return calendarViewPager;
            }

            @Override
            protected TimePagerAdapter getPagerAdapter() {
                return journalCalendarPagerAdapter;
            }

            @Override
            protected String getCategory() {
                return "journal view";
            }
        });
        final PagerTabStrip pagerTabStrip = (PagerTabStrip) journalCalendarLayout.findViewById(R.id.pager_tab_strip);
        // Do not draw the full-width underline below the tab strip
        pagerTabStrip.setDrawFullUnderline(false);
        // The indicator takes the accent colour from the layout's own context, so it follows the
        // journaling theme rather than the activity's theme.
        pagerTabStrip.setTabIndicatorColor(ViewUtils.getThemeAccentColor(journalCalendarLayout.getContext()));
        // The host activity must implement DependencyInjector and be a BriratecMainActivity.
        // Otherwise these casts throw.
        final JournalManager journalManager =
                ((DependencyInjector) getActivity()).getJournalManager();
        journalManager.pullAllDataIfNeeded(getContext(),
                ((BriratecMainActivity) getActivity()).getCurrentUser());
        // onDestroy removes the listener with the same logJournalType key, so this fragment is
        // notified until it is destroyed.
        journalManager.addListener(logJournalType, this);
        final String title = getString(logJournalType.getAddJournalLogTitleId());
        ((BriratecMainActivity) getActivity()).setFragmentTitle(title);
        // Opens the entry screen, passing the journal type under the same "serializable" key that
        // this fragment reads.
        fab.setOnClickListener(v -> {
            final Bundle bundle = new Bundle();
            bundle.putSerializable("serializable", logJournalType);
            ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.JOURNAL_ENTRY, bundle);
        });
        // The first empty check runs synchronously here; later checks go through
        // onDateRangeUpdate.
        setEmpty(JournalTable.getInstance(logJournalType).isEmpty(getActivity()));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        logJournalType = (JournalType) arguments.getSerializable("serializable");
        // Cloning the inflater with the journaling theme applies that theme to this layout only,
        // leaving the activity's theme unchanged.
        final LayoutInflater themedInflater = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling));
        journalCalendarLayout =
                (ViewGroup) themedInflater.inflate(R.layout.journal_calendar_layout, container, false);
        calendarViewPager =
                (ViewPager) journalCalendarLayout.findViewById(R.id.journal_calendar_view);
        fab = (FloatingActionButton) journalCalendarLayout.findViewById(R.id.add_journal);
        populatedView = journalCalendarLayout.findViewById(R.id.populated);
        emptyView = journalCalendarLayout.findViewById(R.id.empty);
        ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);
        int largeIconId = logJournalType.getLargeIconId();
        // An icon id of zero or less falls back to the default large icon.
        if (largeIconId > 0) {
            emptyImage.setImageResource(largeIconId);
        } else {
            emptyImage.setImageResource(R.drawable.default_journal_large_icon);
        }
        TextView textView = (TextView) emptyView.findViewById(R.id.empty_header);
        // If the journal type has no log-question string, the header falls back to the no_logs_yet
        // text.
        Integer logQuestion = logJournalType.getStringIds().get(JournalType.Text.LOG_ENTRY_QUESTION);
        if (logQuestion != null) {
            textView.setText(logQuestion.intValue());
        } else {
            textView.setText(R.string.no_logs_yet);
        }
        return journalCalendarLayout;
    }

    /**
     * start and end are unused; any update triggers a recheck of whether the table is empty. The
     * check runs in the background and its result is applied on the main thread, and nothing runs
     * once the fragment has no activity.
     */
    @Override
    public void onDateRangeUpdate(int start, int end) {
        if (getActivity() != null) {
            new AsyncTask<Context, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Context... params) {
                    return JournalTable.getInstance(logJournalType).isEmpty(params[0]);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    setEmpty(result);
                }
            }.execute(getActivity());
        }

    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onActivityCreated, so the manager stops notifying this
        // fragment.
        final JournalManager journalManager = ((DependencyInjector) getActivity()).getJournalManager();
        journalManager.removeListener(logJournalType, this);
        super.onDestroy();
    }

}
