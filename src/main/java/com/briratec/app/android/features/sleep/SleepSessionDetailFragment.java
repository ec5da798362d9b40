/*
 * Shows one stored sleep session. When the activity is ready, it loads the session row named by
 * the id in its arguments and asks SleepDataManager for the session's detail samples, with itself
 * as listener. It then wires the header edit button and fills the summary text views, each with a
 * bold value and, on some lines, a colored label. Samples arrive later through onDataRetrieved,
 * possibly in several batches, and each accepted batch goes to the SleepDetailView captured in
 * onCreateView.
 */
package com.briratec.app.android.features.sleep;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.HeaderBar;
import com.briratec.app.model.database.table.row.Row;
import com.briratec.app.util.DateUtil;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

public class SleepSessionDetailFragment extends Fragment implements SleepDataManager.SleepDataListener {
    public static final String FRAGMENT_TAG = "SleepSessionDetailFragment";
    static final String BUNDLE_SESSION_LONG_ID = "bundle_session_long_id";

    private SleepSessionRow sleepSessionRow;
    private SleepDetailView sleepDetailView;
    /**
     * Samples shown so far: replaced by each accepted partial batch, and grown by appending once
     * complete batches follow a complete one.
     */
    private SleepSessionDetailRow[] detailRows;
    /**
     * Set once a batch flagged complete has been accepted; after that, partial batches are
     * ignored.
     */
    private boolean hasDefinitiveData = false;

    /**
     * Formats the value into the first "%s" and bolds it. The span bounds come from the
     * unformatted string, so any text before "%s" must print unchanged. Example: "Total %s" with
     * "7h 5m" gives "Total 7h 5m", with indices 6 to 11 bold.
     */
    private Spannable spannableFromText(String format, String insert) {
        int startIndex = format.indexOf("%s");
        int endIndex = startIndex + insert.length();

        String dateString = String.format(format, insert);
        Spannable date = new SpannableString(dateString);

        date.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return date;
    }

    /**
     * Same bold value, plus the given color on the text before and after it, leaving the value
     * itself uncolored. Example: "Deep: %s" with "1h" colors 0 to 6, and 8 to the end, which here
     * is empty.
     */
    private Spannable spannableFromText(String format, String insert, int color) {
        int startIndex = format.indexOf("%s");
        int endIndex = startIndex + insert.length();

        Spannable detail = spannableFromText(format, insert);

        detail.setSpan(new ForegroundColorSpan(color), 0, startIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        detail.setSpan(new ForegroundColorSpan(color), endIndex, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return detail;
    }

    /**
     * Runs after onCreateView, so getView holds the inflated layout. The data request goes out
     * before the views are filled, and its results are handled only in onDataRetrieved.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //get data
        long sessionId = getArguments().getLong(BUNDLE_SESSION_LONG_ID);
        sleepSessionRow = SleepSessionTable.getInstance().getRowFromId(getContext(), sessionId);
        String datetimeId = sleepSessionRow.getDatetimeId();
        // Reset before the request so that samples from an earlier load are not mixed with the new
        // callbacks.
        hasDefinitiveData = false;
        detailRows = null;
        SleepDataManager.getInstance().getSleepSessionDetail(getContext(),
                ((BriratecMainActivity) getActivity()).getCurrentUser(), this, datetimeId);

        if (getView() != null) {
            //set up the right button edit
            ((BriratecMainActivity) getActivity()).getRightButton(HeaderBar.RightButton.EDIT).setOnClickListener(view -> {
                if (getActivity() != null) {
                    Bundle args = new Bundle();
                    args.putLong(BUNDLE_SESSION_LONG_ID, sleepSessionRow.getId());
                    ((BriratecMainActivity) getActivity())
                            .switchToFragment(BriratecMainActivity.FragmentType.SLEEP_EDIT, args);
                }
            });

            //set the top level info
            View parentView = getView();

            TextView datetimeView = parentView.findViewById(R.id.date);
            final String dateFormat = "MMMM d, yyyy";
            datetimeView.setText(SleepSessionTable.getDisplayString(
                    dateFormat, sleepSessionRow.getDatetimeEnd(), sleepSessionRow.getTimezoneOffset()));

            // Total sleep counts light and deep minutes only; awake and other minutes are left
            // out.
            int timeInSleepInMinutes = sleepSessionRow.getLight() + sleepSessionRow.getDeep();

            //set total sleep
            TextView totalSleepView = parentView.findViewById(R.id.total_sleep);
            String value = DateUtil.getHoursAndMinutesFromMinutes(getContext(), timeInSleepInMinutes);
            totalSleepView.setText(
                    spannableFromText(getString(R.string.sleep_total_format), value));

            //set deep sleep
            TextView deepSleepView = parentView.findViewById(R.id.deep_sleep_duration);
            value = DateUtil.getHoursAndMinutesFromMinutes(getContext(), sleepSessionRow.getDeep());

            // The duration format gets the label and a literal "%s", so the result still holds a
            // placeholder for spannableFromText to fill with the value.
            deepSleepView.setText(spannableFromText(
                    getString(R.string.sleep_duration_format, getString(R.string.sleep_deep_sleep),"%s"),
                    value, ContextCompat.getColor(getContext(), R.color.sleep_deep)));

            //set light sleep
            TextView lightSleepView = parentView.findViewById(R.id.light_sleep_duration);
            value = DateUtil.getHoursAndMinutesFromMinutes(getContext(), sleepSessionRow.getLight());

            lightSleepView.setText(spannableFromText(
                    getString(R.string.sleep_duration_format, getString(R.string.sleep_light_sleep),"%s"),
                    value, ContextCompat.getColor(getContext(), R.color.sleep_light)));

            //awake count
            TextView awakeCountView = parentView.findViewById(R.id.awake_count);

            int count = sleepSessionRow.getAwakenings();
            // count picks the plural form and is also the format argument.
            value = getResources().getQuantityString(R.plurals.times_count, count, count);

            awakeCountView.setText(spannableFromText(
                    getString(R.string.sleep_duration_format, getString(R.string.sleep_awake_sleep),"%s"),
                    value, ContextCompat.getColor(getContext(), R.color.sleep_awake)));

            //restless
            TextView restlessView = parentView.findViewById(R.id.restless_duration);
            // Restless time is light plus awake minutes, so light sleep counts in both this line
            // and total sleep.
            value = DateUtil.getHoursAndMinutesFromMinutes(getContext(), sleepSessionRow.getLight() + sleepSessionRow.getAwake());
            restlessView.setText(spannableFromText(getString(R.string.sleep_restless_format), value));

            //uncategorized
            if (sleepSessionRow.getOther() > 0) {
                parentView.findViewById(R.id.uncategorized_divider).setVisibility(View.VISIBLE);
                TextView uncategorizedSleepView = parentView.findViewById(R.id.uncategorized_sleep);
                uncategorizedSleepView.setVisibility(View.VISIBLE);

                value = DateUtil.getHoursAndMinutesFromMinutes(getContext(), sleepSessionRow.getOther());

                uncategorizedSleepView.setText(spannableFromText(
                        getString(R.string.sleep_uncategorized_format), value,
                        ContextCompat.getColor(getContext(), R.color.sleep_default)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        View detailView = inflater.inflate(R.layout.sleep_detail_layout, container, false);
        sleepDetailView = detailView.findViewById(R.id.sleep_detail_view);
        return detailView;
    }

    @Override
    public void onDataRetrieved(Row[] rows, boolean isComplete) {
        // Accepts a batch unless complete data is already held and this batch is partial, so a
        // late partial result cannot overwrite complete data.
        if (!hasDefinitiveData || isComplete) {
            // Two complete batches in a row are joined: 3 held rows plus 2 new ones give 5. Any
            // other accepted batch replaces the held rows.
            if (isComplete && hasDefinitiveData && detailRows != null) {
                //append the new rows to the old ones
                ArrayList<SleepSessionDetailRow> tempList =
                        new ArrayList<>(Arrays.asList(detailRows));
                // The cast needs the listener to receive an array whose runtime type is
                // SleepSessionDetailRow[].
                tempList.addAll(Arrays.asList((SleepSessionDetailRow[]) rows));
                detailRows =
                        tempList.toArray(new SleepSessionDetailRow[tempList.size()]);
            } else {
                detailRows = (SleepSessionDetailRow[]) rows;
            }
            hasDefinitiveData = isComplete;
            try {
                // The view gets the session row plus every held sample each time, not just the new
                // batch.
                sleepDetailView.setSleepSessionDetailRows(sleepSessionRow, detailRows);
            } catch (ParseException e) {
                // The parse failure is rethrown unchecked because the listener method cannot
                // declare it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Errors are ignored, leaving whatever the view last showed.
     */
    @Override
    public void onErrorRetrieved(RestResult errorCode, RestError[] errors) {
    }
}
