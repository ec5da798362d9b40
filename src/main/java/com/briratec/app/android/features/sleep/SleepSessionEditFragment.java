/*
 * Lets the user set a sleep session's start and end times, then add a new session or edit a stored
 * one. onCreateView inflates the layout and caches its views. onActivityCreated then builds the
 * dialogs and the result listener, loads the dates from a stored row or picks default ones,
 * creates the pickers, wires the click handlers and runs refresh, so it must run after
 * onCreateView. Each picker writes into whichever calendar activeDate points to, then calls
 * refresh, which checks the values again and turns the save button on or off. Save sends an add or
 * edit request, and the listener handles the response.
 */
package com.briratec.app.android.features.sleep;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.model.database.table.row.Row;
import com.briratec.app.util.NetworkUtil;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.User;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SleepSessionEditFragment extends Fragment {

	public static final String FRAGMENT_TAG = "SleepSessionDetailFragment";

	/**
	 * Argument key for the local row id of the session. When the key is absent or negative, a new
	 * session is being added.
	 */
	static final String BUNDLE_SESSION_LONG_ID = "bundle_session_long_id";

	private ErrorListAdapter adapter;
	private FloatingActionButton saveView;
	private TextView endDateView;
	private TextView endTimeView;
	private ListView errorListView;
	private TextView startDateView;
	private TextView startTimeView;

	/**
	 * Points to the same object as startDate or endDate, whichever field's picker was opened last.
	 * The picker callbacks write into it, and refresh compares it by reference to choose which
	 * fields to highlight. It is null until a picker opens.
	 */
	private Calendar activeDate;
	private Calendar endDate;
	/**
	 * The stored session's id parsed as a date. It is null when adding, which skips the 24-hour
	 * scope check in refresh.
	 */
	private Calendar originalDate;
	private Calendar startDate;
	/**
	 * Offset from UTC in hours, possibly fractional. It is used both to format the displayed times
	 * and to build the time zone of both calendars.
	 */
	private double timezoneOffset;

	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;

	/**
	 * Null for a new session. It decides whether save adds or edits, and which success message is
	 * shown.
	 */
	private String sessionId;

	private SleepDataManager.SleepDataListener listener;
	private BriratecProgressDialog progressDialog;
	private BriratecInfoDialog conflictDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating through a clone bound to the sleep theme wrapper applies that theme to this
		// layout only.
		LayoutInflater theInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
				R.style.AppTheme_Sleep));
		View rootView = theInflater
				.inflate(R.layout.sleep_session_edit_layout, container, false);
		startDateView = (TextView) rootView.findViewById(R.id.start_date);
		startTimeView = (TextView) rootView.findViewById(R.id.start_time);
		endDateView = (TextView) rootView.findViewById(R.id.end_date);
		endTimeView = (TextView) rootView.findViewById(R.id.end_time);
		errorListView = (ListView) rootView.findViewById(R.id.error_list);
		saveView = (FloatingActionButton) rootView.findViewById(R.id.save);
		return rootView;
	}

	/**
	 * Tint and enabled state change together, so a disabled button also looks greyed out.
	 */
	private void enableSaveView(boolean enabled) {
		saveView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), enabled ?
				R.color.sleep_deep : R.color.unselected)));
		saveView.setEnabled(enabled);
	}

	/**
	 * Redraws the four fields, rebuilds the error list from scratch, shows it, and enables save
	 * only when no errors remain. It runs once at setup and after each picker change, so the
	 * adapter and both calendars must already be set.
	 */
	private void refresh() {
		// Set date and time views.
		startDateView.setText(SleepSessionTable.getDisplayString(DateFormat.getDateFormat(getContext()),
				startDate.getTime(), timezoneOffset));
		startTimeView.setText(SleepSessionTable.getDisplayString(DateFormat.getTimeFormat(getContext()),
				startDate.getTime(), timezoneOffset));
		endDateView.setText(SleepSessionTable.getDisplayString(DateFormat.getDateFormat(getContext()),
				endDate.getTime(), timezoneOffset));
		endTimeView.setText(SleepSessionTable.getDisplayString(DateFormat.getTimeFormat(getContext()),
				endDate.getTime(), timezoneOffset));

		// Calculate the length of the session in minutes.
		long millis = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		// Truncates toward zero; for example, 23:00 to 07:00 gives 480 minutes. If the end comes
		// before the start, the value is negative, so the order and range errors both appear.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);

		// Determine which errors are present.
		List<String> errors = new ArrayList<>();
		if (startDate.getTimeInMillis() > System.currentTimeMillis()) {
			errors.add(getString(R.string.sleep_session_edit_error_future));
		}
		if (startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
			errors.add(getString(R.string.sleep_session_edit_error_order));
		}
		// The accepted length is 10 minutes to 24 hours inclusive, so 9 or 1441 minutes fail.
		if (minutes < 10 || minutes > 1440) {
			errors.add(getString(R.string.sleep_session_edit_error_range));
		}
		if (originalDate != null) {
			// Limits how far an edited session's start may move from its original: 24h00 away
			// passes, 24h01 fails.
			long diff = Math.abs(originalDate.getTimeInMillis() - startDate.getTimeInMillis());
			long minutesApart = TimeUnit.MILLISECONDS.toMinutes(diff);
			if (minutesApart > 1440) {
				errors.add(getString(R.string.sleep_session_edit_error_scope));
			}
		}

		// If errors are present, display them and highlight the offending fields.
		if (!errors.isEmpty()) {
			// Only the pair last edited is marked. Before any picker opens, activeDate is null, so
			// nothing is marked.
			startDateView.setActivated(activeDate == startDate);
			startTimeView.setActivated(activeDate == startDate);
			endDateView.setActivated(activeDate == endDate);
			endTimeView.setActivated(activeDate == endDate);
		} else {
			startDateView.setActivated(false);
			startTimeView.setActivated(false);
			endDateView.setActivated(false);
			endTimeView.setActivated(false);
		}
		adapter.clear();
		adapter.addAll(errors);
		adapter.notifyDataSetChanged();
		enableSaveView(errors.isEmpty());
	}

	private void showDatePicker(Calendar calendar) {
		// Must be set before show, because the shared date callback writes into whichever calendar
		// activeDate names.
		activeDate = calendar;
		// Calendar.MONTH and the date picker both count months from zero, so no conversion is
		// needed.
		datePickerDialog.updateDate(activeDate.get(Calendar.YEAR), activeDate.get(Calendar.MONTH),
				activeDate.get(Calendar.DATE));
		datePickerDialog.show();
	}

	private void showTimePicker(Calendar calendar) {
		activeDate = calendar;
		timePickerDialog.updateTime(activeDate.get(Calendar.HOUR_OF_DAY), activeDate.get(Calendar.MINUTE));
		timePickerDialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Status Dialogs
		progressDialog = new BriratecProgressDialog(getContext());

		conflictDialog = new BriratecInfoDialog(getContext());
		conflictDialog.setWarningMode();

		// Receives the result of the add or edit request sent by the save button. Both paths
		// dismiss the progress dialog first.
		listener = new SleepDataManager.SleepDataListener() {
			@Override
			public void onDataRetrieved(Row[] data, boolean hasMoreData) {
				progressDialog.dismiss();

				// The activity check covers a fragment that was detached before the response
				// arrived. Null data while a context exists only disables save.
				if (data != null) {
					if (getActivity() != null) {
						((BriratecMainActivity) getActivity()).goBack();
						int toastText = sessionId == null ? R.string.sleep_session_add_success :
								R.string.sleep_session_edit_success;
						Snackbar.make(getActivity().findViewById(android.R.id.content), getString(toastText),
								Snackbar.LENGTH_SHORT).show();
					}
				} else if (getContext() != null) {
					enableSaveView(false);
				}
			}

			@Override
			public void onErrorRetrieved(RestResult statusCode, RestError[] errors) {
				progressDialog.dismiss();

				// The first error titled "Conflict", or whose detail mentions user creation, picks
				// a specific message and returns. The conflict text shows the attempted start and
				// end in the session's offset.
				for (RestError error : errors) {
					if (error.getTitle().equals("Conflict")) {
						conflictDialog.setMessage(R.string.sleep_session_edit_error_conflict,
								SleepSessionTable.getDisplayString("E d',' h:mmaa", startDate.getTime(), timezoneOffset),
								SleepSessionTable.getDisplayString("E d',' h:mmaa", endDate.getTime(), timezoneOffset));
						conflictDialog.show();
						return;
					} else if (error.getDetail().contains("cannot be before user creation")) {
						conflictDialog.setMessage(R.string.sleep_session_edit_error_before_creation);
						conflictDialog.show();
						return;
					}
				}

				// Otherwise a generic message is shown, or an offline one when a context exists
				// and no network is available.
				if (getContext() == null || NetworkUtil.isNetworkAvailable(getContext())) {
					conflictDialog.setMessage(R.string.error_generic);
				} else {
					conflictDialog.setMessage(R.string.error_offline);
				}
				conflictDialog.show();
			}
		};

		// Initialize dates.
		SleepSessionRow session;
		// The default of -1 means the argument is absent, which leads to the new-session branch.
		long longId = getArguments().getLong(BUNDLE_SESSION_LONG_ID, -1l);
		if (longId >= 0) {
			session = SleepSessionTable.getInstance().getRowFromId(getContext(), longId);
			// The id is kept for the edit request, and its date string also becomes originalDate.
			sessionId = session.getDatetimeId();
			timezoneOffset = session.getTimezoneOffset();
			try {
				originalDate = session.getCalendarForField(session.getDatetimeId());
				startDate = session.getCalendarForField(session.getDatetimeStart());
				endDate = session.getCalendarForField(session.getDatetimeEnd());
			} catch (ParseException e) {
				// A stored row whose date strings fail to parse is treated as unrecoverable.
				throw new RuntimeException(e);
			}
		} else {
			originalDate = null;
			startDate = Calendar.getInstance();
			endDate = Calendar.getInstance();

			((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.sleep_session_add);
			sessionId = null;
			// getOffset returns milliseconds; dividing by 1000, 60 and 60 gives hours, so
			// 19,800,000 ms becomes 5.5.
			TimeZone timezone = TimeZone.getDefault();
			// Current offset in hours, including daylight saving time only when it is in effect.
			timezoneOffset = timezone.getOffset(System.currentTimeMillis()) / 1000 / 60.0 / 60.0;
			// Both calendars use a zone built from that same offset, so their hour fields match
			// the displayed times.
			TimeZone tz = SleepSessionTable.timeZoneFromOffset(timezoneOffset);
			startDate.setTimeZone(tz);
			endDate.setTimeZone(tz);
			// Minutes and smaller fields are zeroed, so the defaults land on whole hours.
			startDate.set(Calendar.MINUTE, 0);
			startDate.set(Calendar.SECOND, 0);
			startDate.set(Calendar.MILLISECOND, 0);
			endDate.set(Calendar.MINUTE, 0);
			endDate.set(Calendar.SECOND, 0);
			endDate.set(Calendar.MILLISECOND, 0);
			// Defaults to the last full night, 23:00 to 07:00. At 09:40 on the 10th, start is
			// 23:00 on the 9th and end is 07:00 on the 10th. At 03:40 on the 10th, both first step
			// back a day, giving 23:00 on the 8th to 07:00 on the 9th.
			if (startDate.get(Calendar.HOUR_OF_DAY) < 7) {
				startDate.add(Calendar.DATE, -1);
				endDate.add(Calendar.DATE, -1);
			}
			startDate.add(Calendar.DATE, -1);
			startDate.set(Calendar.HOUR_OF_DAY, 23);
			endDate.set(Calendar.HOUR_OF_DAY, 7);
		}

		// Initialize pickers.
		datePickerDialog = new DatePickerDialog(getContext(), (view, year, monthOfYear, dayOfMonth) -> {
			// Setting year, month and day leaves the hour and minute of that calendar unchanged.
			activeDate.set(year, monthOfYear, dayOfMonth);
			refresh();
		}, 2000, 1, 1);
		// The final false argument selects 12-hour time entry.
		timePickerDialog = new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
			activeDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			activeDate.set(Calendar.MINUTE, minute);
			refresh();
		}, 1, 1, false);

		adapter = new ErrorListAdapter(getContext());
		errorListView.setAdapter(adapter);
		startDateView.setOnClickListener(v -> showDatePicker(startDate));
		startTimeView.setOnClickListener(v -> showTimePicker(startDate));
		endDateView.setOnClickListener(v -> showDatePicker(endDate));
		endTimeView.setOnClickListener(v -> showTimePicker(endDate));
		// Sends the Date values of both calendars. The progress dialog stays up until the listener
		// dismisses it.
		saveView.setOnClickListener(v -> {
			progressDialog.show();
			User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
			if (sessionId != null) {
				SleepDataManager.getInstance().editSleepSession(getContext(), user, listener,
						sessionId, startDate.getTime(), endDate.getTime());
			} else {
				SleepDataManager.getInstance().addSleepSession(getContext(), user,
						listener, startDate.getTime(), endDate.getTime());
			}
		});

		// The first pass shows the loaded or default times with any errors, so save starts enabled
		// only for valid values.
		refresh();
	}

	/**
	 * The row layout is expected to be a single TextView: getView casts the row to TextView and
	 * puts the item string in it.
	 */
	private class ErrorListAdapter extends ArrayAdapter<String> {
		private ErrorListAdapter(Context context) {
			super(context, R.layout.sleep_session_edit_error);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			((TextView) view).setText(getItem(position));
			return view;
		}
	}
}
