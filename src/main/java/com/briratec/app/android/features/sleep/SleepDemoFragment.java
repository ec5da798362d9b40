/*
 * Deprecated demo screen that lists the current user's sleep sessions. When its activity is
 * created it asks SleepDataManager for the last month of sessions. Separately, it calls the
 * summary REST query only to log that query's errors. Session rows arrive through the
 * SleepDataListener callbacks, which merge cached and network batches into the adapter.
 * onCreateView runs before onActivityCreated in the fragment lifecycle, so the list view is set by
 * the time the adapter is attached.
 */
package com.briratec.app.android.features.sleep;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.database.table.row.Row;
import com.briratec.rest.DataArrayCallback;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.SleepSummaryData;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class SleepDemoFragment extends Fragment implements SleepDataManager.SleepDataListener
{
    public static final String FRAGMENT_TAG = "SleepDemoFragment";
    private ListView listView;
    private SleepDemoAdapter adapter;
    /**
     * Set once a definitive network batch has been shown; onDataRetrieved uses it to drop cached
     * batches that arrive later.
     */
    private boolean hasDefinitiveData = false;

    public SleepDemoFragment()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        adapter = new SleepDemoAdapter(getContext());
        listView.setAdapter(adapter);

        // The session range ends 30 minutes before now and starts one month earlier, since
        // dayOffset is applied to MONTH.
        Calendar cal = Calendar.getInstance();
        int minOffset = -30;

        cal.add(Calendar.MINUTE, minOffset);
        Date endTime = cal.getTime();
        int dayOffset = -1;
        cal.add(Calendar.MONTH, dayOffset);
        Date startTime = cal.getTime();


        hasDefinitiveData = false;

        SleepDataManager.getInstance().getSleepSessionDataRange(
                getContext(),
                ((BriratecMainActivity) getActivity()).getCurrentUser(),
                this,
                startTime,
                endTime
        );

        // cal still holds the session start, so the summary query covers the year that begins ten
        // years before it. The returned data is ignored and only errors are logged.
        cal.add(Calendar.YEAR, -10);
        Date retrievalStart = cal.getTime();
        Log.e("booga", "start time " + SleepSessionTable.getDisplayString("yyyy-MM-dd", retrievalStart, 0.0));

        cal.add(Calendar.YEAR, 1);
        Date retrievalEnd = cal.getTime();
        Log.e("booga", "end time " + SleepSessionTable.getDisplayString("yyyy-MM-dd", retrievalEnd, 0.0));

        ((BriratecMainActivity) getActivity()).getCurrentUser().getSleepManager().querySleepSummaryData(getContext(), retrievalStart,
                retrievalEnd, new DataArrayCallback<SleepSummaryData>()
                {
                    @Override
                    public void onResult(SleepSummaryData[] object, RestResult result, RestError[] errors, boolean isDefinitive)
                    {
                        if (errors != null)
                        {
                            for (RestError error : errors)
                            {
                                Log.e("booga", "got errors " + errors.length);
                                Activity activity = getActivity();
                                if (activity != null)
                                {
                                    activity.runOnUiThread(() -> Log.e("booga", error.toString()));
                                }
                            }
                        }
                        else
                        {
                            Log.e("booga", "no errors");
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ContextThemeWrapper styledContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Sleep);
        LayoutInflater inflaterWithStyle = inflater.cloneInContext(styledContext);

        View layout = inflaterWithStyle.inflate(R.layout.sleep_demo_layout, container, false);
        listView = (ListView) layout.findViewById(R.id.listview);



        View newSleep = layout.findViewById(R.id.new_sleep);
        newSleep.setOnClickListener((view) ->
        {
            ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.SLEEP_EDIT, null);
        });

        return layout;
    }

    /**
     * Merges batches that may arrive in any order. A cached batch after a definitive one is
     * ignored, a definitive batch after another definitive one is appended, and anything else
     * replaces the list. For example, cached rows followed by network rows leave only the network
     * rows. Network rows followed by cached rows keep only the network rows.
     */
    @Override
    public void onDataRetrieved(Row[] data, boolean isDefinitiveResponse)
    {
        if (data != null)
        {
            if (hasDefinitiveData && !isDefinitiveResponse)
            {
            }
            else
            {
                if (isDefinitiveResponse && hasDefinitiveData)
                {
                }
                else
                {
                    adapter.clear();
                }
                adapter.addAll(data);
                adapter.notifyDataSetChanged();
                hasDefinitiveData = isDefinitiveResponse;
            }
        }
    }

    @Override
    public void onErrorRetrieved(RestResult result, RestError[] errors)
    {

    }

    /**
     * Caches the three text views of an item view so findViewById runs only when that view is
     * first inflated.
     */
    private class Holder
    {
        private TextView sessionIdView;
        private TextView startView;
        private TextView endView;
    }

    private class SleepDemoAdapter extends ArrayAdapter<Row>
    {
        SleepDemoAdapter(@NonNull Context context)
        {
            super(context, R.layout.sleep_demo_item);
        }

        /**
         * Each item is treated as a session row, and its id, start and end are shown in the row's
         * own timezone offset. Tapping an item opens the detail screen with the session's id in
         * the bundle.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            final SleepSessionRow sss = (SleepSessionRow) getItem(position);

            Holder holder;
            if (convertView == null)
            {
                // The adapter's context is the fragment's getContext(), which is cast to Activity
                // to reach its layout inflater.
                convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.sleep_demo_item, parent, false);
                holder = new Holder();
                holder.sessionIdView = (TextView) convertView.findViewById(R.id.session_id);
                holder.startView = (TextView) convertView.findViewById(R.id.start);
                holder.endView = (TextView) convertView.findViewById(R.id.end);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }


            holder.sessionIdView.setText(SleepSessionTable.getDisplayString("yyyy-MM-dd HH:mm:ss", sss.getDatetimeId(), sss.getTimezoneOffset()));
            holder.startView.setText(SleepSessionTable.getDisplayString("yyyy-MM-dd HH:mm:ss", sss.getDatetimeStart(), sss.getTimezoneOffset()));
            holder.endView.setText(SleepSessionTable.getDisplayString("yyyy-MM-dd HH:mm:ss", sss.getDatetimeEnd(), sss.getTimezoneOffset()));

            convertView.setOnClickListener(view ->
            {
                Bundle bundle = new Bundle();
                bundle.putLong("bundle_session_long_id", sss.getId());
                ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.SLEEP_DETAIL, bundle);
            });

            return convertView;
        }
    }
}
