/*
 * Shows one day's journal entries in a list and lets the user change an entry's value through a
 * dialog with a number picker. The entries come from a JSON string passed in the arguments under
 * JOURNAL_ENTRIES. onCreateView inflates the themed layout. onActivityCreated then creates the
 * adapter, parses the arguments (which also sets journalType, the date header and the title) and
 * attaches the adapter. Tapping a row opens the edit dialog, and confirming it sends the change to
 * the server through JournalManager. The local entry and list change only when the server answers
 * with code 200.
 */
package com.briratec.app.android.features.journal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class JournalEditFragment extends ListFragment {

	public static final String FRAGMENT_TAG = "fragment_JOURNAL_EDIT";
	public static final String JOURNAL_ENTRIES = "journal_entries";

	private BriratecInputAdditionalDialog editDialog;
	private JournalAdapter journalAdapter;

	/**
	 * Switched to UTC in initFromChart before the header date is formatted.
	 */
	private final SimpleDateFormat dateWithoutTimeFormatter = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault());
	/**
	 * Used by longToString for the timestamp message in the edit dialog.
	 */
	private final SimpleDateFormat dateWithTimeFormatter = new SimpleDateFormat("MMMM d, yyyy @ h:mm aa", Locale.getDefault());

	/**
	 * Null until initFromChart reads the "type" key. getJournalTypeStringId and onListItemClick
	 * both read it.
	 */
	private JournalType journalType;


	// Access Methods ******************************************************************************


	void setFragmentTitle(int titleId) {
		((BriratecMainActivity) getActivity()).setFragmentTitle(titleId);
	}


	// Private Methods *****************************************************************************


	/**
	 * Edits the entry on the server, and if successful, also changes it locally
	 * @param entry The actual entry we are changing
	 * @param newValue The new value we are setting it to
     */
	private void editEntry(final LogEntry entry, final int newValue) {
		// Shown after the request is sent and dismissed only inside the result callback, whatever
		// the result code.
		final BriratecProgressDialog progressDialog = new BriratecProgressDialog(getActivity());

		final JournalManager mgr = ((DependencyInjector)getActivity()).getJournalManager();
		final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				progressDialog.dismiss();

				// On 200 the displayed entry is changed in place and the adapter notified, so its
				// row redraws. Any other code leaves the entry as it was and shows the code and
				// response body in an error dialog.
				switch (resultCode) {
					case 200:
						entry.setValue(newValue);
						journalAdapter.notifyDataSetChanged();
						break;

					default:
						final String body = BriratecRestService.getResponseStringFromBundle(resultData);
						Log.e(FRAGMENT_TAG, "Journal entry edit failed with code " + resultCode + ", body " + body);
						BriratecInfoDialog.showErrorDialog(getActivity(), R.string.error, resultCode + ", " + body, false );
				}
			}
		};

		final User currentUser = ((BriratecMainActivity)getActivity()).getCurrentUser();
		// A separate LogEntry carries the original timestamp with the new value. The entry shown
		// in the list is left untouched until the server confirms.
		final LogEntry newEntry = new LogEntry(entry.getEpochSeconds(), newValue, journalType);
		mgr.editLog(getActivity(), currentUser, newEntry, resultReceiver);
		progressDialog.show();
	}


	private int getJournalTypeStringId() {
		switch (journalType) {
			case ANXIETY:
				return R.string.anxiety_log;

			case PAIN:
				return R.string.pain_log;

			case SLEEP_QUALITY:
				return R.string.sleep_log;

			default:
				// Any other type yields 0.
				return 0;
		}
	}


	private void initFromChart() {
		// The expected JSON has "type" (a key for JournalType), "date" (epoch milliseconds) and
		// "entries" (an array of objects with "timestamp" in milliseconds and an integer "value").
		final String rawEntries = getArguments().getString(JOURNAL_ENTRIES);
		if (rawEntries != null) {
			try {
				final JSONObject entiresObject = new JSONObject(rawEntries);
				this.journalType = JournalType.getTypeFromKey(entiresObject.getString("type"));

				final long chartDateMillis = entiresObject.getLong("date");
				// The calendar and the header formatter are both put in UTC, so the header shows
				// the UTC calendar day of the timestamp. For example, a date of 0 shows as
				// Thursday, January 1, 1970 in an English locale.
				final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				c.setTimeInMillis(chartDateMillis);
				this.dateWithoutTimeFormatter.setTimeZone(c.getTimeZone());
				final String dateStringWithoutTime = this.dateWithoutTimeFormatter.format(c.getTime());
				// The view already exists here because onActivityCreated runs after onCreateView.
				if (getView() != null) {
					((TextView) getView().findViewById(R.id.current_date)).setText(dateStringWithoutTime);
				}

				parseEntries(entiresObject.getJSONArray("entries"));
				setFragmentTitle(getJournalTypeStringId());
			} catch (JSONException e) {
				Crashlytics.getInstance().core.logException(e);
				Log.e(FRAGMENT_TAG, rawEntries, e);
			}
		}
	}


	/**
	 * Takes whole seconds, so a value of 90 becomes 90000 milliseconds before it is formatted.
	 */
	private String longToString(final SimpleDateFormat dateFormat, long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(TimeUnit.SECONDS.toMillis(seconds));
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(c.getTime());
	}


	private void parseEntries(JSONArray entries) throws JSONException {
		// Walks the array from its end, so the last JSON element becomes the first row of the
		// list.
		for (int i = entries.length() - 1; i >= 0; i--) {
			JSONObject ent = entries.getJSONObject(i);
			final long milliseconds = ent.getLong("timestamp");
			final long value = ent.getInt("value");
			// Truncates to whole seconds, so a timestamp of 1500 ms is stored as 1.
			long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
			journalAdapter.add(new LogEntry(seconds, (int) value, journalType));
		}
	}


	/**
	 * Creates a fresh dialog on every call, replacing any earlier instance.
	 */
	private void startEditDialog() {
		this.editDialog = new BriratecInputAdditionalDialog(getActivity());
		editDialog.setTitle(getJournalTypeStringId());
	}


	// Superclass Overrides ************************************************************************


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before initFromChart, because parseEntries adds rows to it.
		this.journalAdapter = new JournalAdapter(getActivity());

		initFromChart();

		getListView().setAdapter(this.journalAdapter);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		//apply the journal theme for this fragment
		LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling));
		View vg = themedInflater.inflate(R.layout.journal_edit_layout, container, false);
		vg.findViewById(R.id.back).setOnClickListener(view -> {
			if (getActivity() != null) {
				((BriratecMainActivity) getActivity()).goBack();
			}
		});
		return vg;
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Prevents a second dialog from opening while one is still showing.
		if (editDialog == null || !editDialog.isShowing()) {
			startEditDialog();

			final LogEntry ent = this.journalAdapter.getItem(position);
			this.editDialog.setUntranslateableMessage(longToString(this.dateWithTimeFormatter, ent.getEpochSeconds()));

			final NumberPicker valuePicker = new NumberPicker(getActivity());
			// The picker's range comes from the journal type's bounds. Disabling wrapping stops
			// the wheel from jumping from the maximum back to the minimum.
			valuePicker.setMinValue((int) journalType.getMinValue());
			valuePicker.setMaxValue((int) journalType.getMaxValue());
			valuePicker.setWrapSelectorWheel(false);
			valuePicker.setValue((int) ent.getValue());
			this.editDialog.setAdditionalContent(valuePicker);
			// Sends the picked value and closes the dialog at once. The server's answer arrives
			// later through the receiver in editEntry.
			this.editDialog.setPositiveButton(view -> {
                editEntry(ent, valuePicker.getValue());
                editDialog.dismiss();
            });

			editDialog.show();
		}
	}


	// Inner Classes *******************************************************************************


	/**
	 * Displays the log entries for a particular day
  	 */
	private class JournalAdapter extends ArrayAdapter<LogEntry> {

		/**
		 * Shows only the time of day, since the header already shows the date.
		 */
		final SimpleDateFormat itemTimeFormat;

		public JournalAdapter(Context context) {
			super(context, R.layout.log_edit_item);
			itemTimeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View root = convertView;
			// A recycled row is reused as is. Only when none is offered is a new row inflated.
			if (root == null) {
				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				root = inflater.inflate(R.layout.log_edit_item, parent, false);
			}

			final LogEntry ent = getItem(position);
			((TextView)root.findViewById(R.id.value)).setText(String.valueOf(ent.getValue()));

			final String entryTime = longToString(this.itemTimeFormat, ent.getEpochSeconds());
			((TextView)root.findViewById(R.id.log_time)).setText(entryTime);

			return root;
		}
	}
}
