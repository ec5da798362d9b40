/*
 * Shows one day's log entries for a single journal type in a RecyclerView, with the type and day
 * taken from the fragment arguments. onCreate reads them, onCreateView builds the views and
 * onActivityCreated registers with the JournalManager and starts the first load; the lifecycle
 * runs these in that order, so each step relies on fields set by the one before. refresh loads
 * entries off the main thread, and the manager's date-range callbacks run it again when changed
 * data overlaps the shown day. For hydration logs the entry values are also summed against the
 * user's goal.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.features.journal.hydration.HydrationProgressLayout;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.rest.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LogViewFragment extends Fragment implements JournalUpdatedListener {

	public final static String FRAGMENT_TAG = "LogViewFragment";
	public static final String ARG_CALENDAR_MILLIS = "arg_calendar_millis";

	private final SimpleDateFormat titleFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());

	private Calendar mCalendar;
	private LogArrayAdapter logArrayAdapter;
	private JournalType mCurrentLogType;
	private ImageView imageView;
	private HydrationProgressLayout hydrationProgressLayout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Listener registration is keyed by the journal type, so only updates for mCurrentLogType
		// reach onDateRangeUpdate; onDestroy removes it with the same key.
		JournalManager journalManager = ((DependencyInjector) getActivity()).getJournalManager();

		journalManager.pullAllDataIfNeeded(getContext(),
				((BriratecMainActivity) getActivity()).getCurrentUser());
		journalManager.addListener(mCurrentLogType, this);

		setLogTitle();
		// The first load runs here, after onCreateView has set the views that onPostExecute and
		// refreshHydrationView touch.
		refresh();

		// Create and log View type GA event
		GoogleAnalyticsUtil.createGaScreenHitLog(mCurrentLogType.getKey() + " - Detail");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type is read under the key "serializable", the same key ReminderCardView uses when
		// it opens the reminder screen.
		mCurrentLogType = (JournalType) getArguments().getSerializable("serializable");

		mCalendar = Calendar.getInstance();
		// A missing argument gives 0, which puts the calendar on the epoch day.
		long time = getArguments().getLong(ARG_CALENDAR_MILLIS);
		mCalendar.setTimeInMillis(time);
		logArrayAdapter = new LogArrayAdapter(((BriratecMainActivity) getActivity()).getCurrentUser());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Context context = new ContextThemeWrapper(getActivity(),
				R.style.AppTheme_Journaling);
		// Cloning the inflater with the themed context applies the journaling theme to this layout
		// only.
		LayoutInflater journalInflator = inflater.cloneInContext(context);
		View parent = journalInflator.inflate(R.layout.log_view_screen, container, false);

		((RecyclerView) parent.findViewById(R.id.recycler_view)).setAdapter(logArrayAdapter);
		((TextView) parent.findViewById(R.id.date)).setText(titleFormat.format(mCalendar.getTime()));

		imageView = (ImageView) parent.findViewById(R.id.journal_image);
		hydrationProgressLayout = (HydrationProgressLayout) parent.findViewById(R.id.hydration_progress_layout);
		imageView.setImageResource(mCurrentLogType.getSmallIconId());

		return parent;
	}

	@Override
	public void onDestroy() {
		JournalManager journalManager = ((DependencyInjector) getActivity()).getJournalManager();
		journalManager.removeListener(mCurrentLogType, this);
		super.onDestroy();
	}

	/**
	 * Timestamps arrive in seconds. The shown day is turned into start and end millisecond bounds,
	 * and a refresh runs only when the updated range overlaps them; both comparisons are
	 * inclusive, so a range whose end equals the day's first millisecond still triggers a reload.
	 */
	@Override
	public void onDateRangeUpdate(int fromTimestamp, int toTimestamp) {
		// get the milliseconds for the beginning and end of the currently shown day
		Calendar startOfDayCal = Calendar.getInstance();
		startOfDayCal.setTimeInMillis(mCalendar.getTimeInMillis());
		DateUtil.setToStartOfDay(startOfDayCal);
		long startOfDayMilliseconds = startOfDayCal.getTimeInMillis();
		// The same Calendar is reused, so the start value must be read before it is moved to the
		// end of the day.
		DateUtil.setToEndOfDay(startOfDayCal);
		long endOfDayMilliseconds = startOfDayCal.getTimeInMillis();

		// convert to milliseconds
		long fromTimestampMillis = TimeUnit.SECONDS.toMillis(fromTimestamp);
		long toTimestampMillis = TimeUnit.SECONDS.toMillis(toTimestamp);

		// check if the date range spreads over the current day we are displaying data for
		if (fromTimestampMillis <= endOfDayMilliseconds && toTimestampMillis >= startOfDayMilliseconds) {
			// refetch the data for the date
			refresh();
		}
	}

	private void refresh() {
		// The query runs on a background thread and the adapter is filled on the main thread in
		// onPostExecute.
		new AsyncTask<Context, Void, LogEntry[]>() {
			@Override
			protected LogEntry[] doInBackground(Context... params) {
				JournalTable journalTable = JournalTable.getInstance(mCurrentLogType);
				return journalTable.getEntriesForDay(params[0], mCalendar);
			}

			@Override
			protected void onPostExecute(LogEntry[] result) {
				// only do UI stuff if this view is still alive
				if (getView() != null) {
					logArrayAdapter.setAll(getContext(), result);
					refreshHydrationView(result);
				}
			}
		}.execute(getContext());
	}

	private void refreshHydrationView(LogEntry[] logEntries) {
		// Only hydration logs get the progress view; the activity check matters because the user
		// is read from the activity below and a result can arrive after the fragment is detached.
		if (JournalType.HYDRATION != mCurrentLogType || null == getActivity()) {
			return;
		}

		hydrationProgressLayout.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);

		// Sums the raw stored value of every entry for the day; an empty day gives 0 against the
		// goal.
		double totalFluidOunces = 0;
		for (LogEntry logEntry : logEntries) {
			totalFluidOunces += logEntry.getValue();
		}

		User currentUser = ((BriratecMainActivity) getActivity()).getCurrentUser();
		double goal = currentUser.getGoal(mCurrentLogType.getCategoryType());

		// Passes the profile's display units along with the raw total and goal.
		hydrationProgressLayout.setProgress(currentUser.getProfile().getDisplayUnits(),
				totalFluidOunces, goal);
	}

	private void setLogTitle() {
		// The capitalized title string for the type is inserted into the LOG_VIEW_LOGS_TITLE
		// format to build the screen title.
		String title = getString(mCurrentLogType.getStringIds().get(JournalType.Text.TITLE_CAPITALIZED));
		((BriratecMainActivity) getActivity()).setFragmentTitle(getString(R.string.LOG_VIEW_LOGS_TITLE, title));
	}
}
