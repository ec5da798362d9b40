/*
 * Shows one page of sleep history: a bar chart of nightly sleep, the average over nights with any
 * recorded sleep, and a list of sleep sessions for the start and end dates passed in its
 * arguments. onCreateView inflates the layout and finds the views, and onActivityCreated then
 * configures them. The chart is set up according to granularity: wide bars with weekday labels for
 * WEEK, thin bars with sparse labels otherwise. Two listeners then ask SleepDataManager for
 * session rows and for summary rows. The session listener feeds the inner Adapter, and the summary
 * listener feeds the chart entries and the average text.
 */
package com.briratec.app.android.features.sleep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.TimePagerAdapter;
import com.briratec.app.android.charts.BarChart;
import com.briratec.app.android.charts.BaseChart;
import com.briratec.app.android.charts.GoalDrawer;
import com.briratec.app.android.charts.LabelFormatter;
import com.briratec.app.android.charts.TouchHandler;
import com.briratec.app.android.listeners.OnViewWithFabTouchListener;
import com.briratec.app.model.database.table.row.Row;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ViewUtils;
import com.briratec.rest.AppUrl;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.Goal;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Fragment to show summary sleep data
 */
public class SleepSummaryViewFragment extends Fragment {
    /**
     * Log tag for the error messages written by both data listeners.
     */
    private static final String TAG = "SleepSumViewFragment";

    /**
     * Argument keys written by newInstance and read back in onActivityCreated.
     */
    static final String START_TIME_ARG = "start_time_arg";
    static final String END_TIME_ARG = "end_time_arg";
    static final String CHART_GRANULARITY_ARG = "chart_granularity_arg";

    private RecyclerView sessionListView;
    private Adapter sessionListAdapter;
    private SleepDataManager.SleepDataListener sessionListener;
    private SleepDataManager.SleepDataListener summaryListener;
    private BarChart sleepBarChart;
    private TextView averageView;
    private View infoTile;

    /**
     * Date formats for the chart's x-axis labels. The formatters in onActivityCreated use them,
     * and onActivityCreated sets both to UTC before requesting any data.
     */
    private final SimpleDateFormat formatLetterDay = new SimpleDateFormat("EEEEE",
            Locale.getDefault());
    private final SimpleDateFormat formatMonthDay = new SimpleDateFormat("d", Locale.getDefault());

    /**
     * Turns a number of minutes into chart text. A whole number of hours gives an hour count plus
     * the hour symbol, so 480 becomes "8" plus that symbol. Any other value goes to DateUtil, so
     * 450 takes the hours-and-minutes form. Without an attached activity no resources are
     * reachable, so the raw number comes back, for example "450.0".
     */
    private String formatValue(double value) {
        if (getActivity() == null) {
            return String.valueOf(value);
        } else {
            // Only an exact multiple of 60 takes the short form. Any fractional part sends the
            // value to DateUtil, where it is cut to an int.
            if (value % 60.0 == 0.0) {
                return ((int)(value / 60.0)) + getResources().getString(R.string.hour_symbol);
            } else {
                return DateUtil.getHoursAndMinutesFromMinutes(getContext(), (int) value);
            }
        }
    }

    /**
     * The two Calendars are stored as serializables. The granularity is stored as its enum
     * ordinal, so reordering the Granularity constants would change how arguments already saved
     * are read back.
     */
    public static SleepSummaryViewFragment newInstance(Calendar start, Calendar end,
                                                       TimePagerAdapter.Granularity chartGranularity)
    {
        SleepSummaryViewFragment fragment = new SleepSummaryViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(START_TIME_ARG, start);
        args.putSerializable(END_TIME_ARG, end);
        args.putInt(CHART_GRANULARITY_ARG, chartGranularity.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, with
     * arguments restored from the Bundle.
     */
    public SleepSummaryViewFragment(){}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a BriratecMainActivity; this cast and the ones in the listeners
        // and the adapter rely on it.
        User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
        // These are the views and arguments set up earlier: onCreateView always runs before
        // onActivityCreated, so sleepBarChart, sessionListView, averageView and infoTile are
        // already assigned.
        Calendar start = (Calendar) getArguments().getSerializable(START_TIME_ARG);
        Calendar end = (Calendar) getArguments().getSerializable(END_TIME_ARG);
        // Reverses the ordinal stored by newInstance. A missing key falls back to ordinal 0.
        TimePagerAdapter.Granularity granularity =
                TimePagerAdapter.Granularity.values()[getArguments()
                        .getInt(CHART_GRANULARITY_ARG, 0)];

        // In week mode each bar can be touched directly, and goal markers use a check icon drawn
        // 4.3dp in size or offset.
        if (granularity == TimePagerAdapter.Granularity.WEEK) {
            sleepBarChart.setBarWidthDp((float) 21.5);
            sleepBarChart.setTouchHandler(
                    new TouchHandler.Default((x, y, isTap) -> sleepBarChart.getEntryIndex(x, isTap)));
            Drawable check = ViewUtils.getTintedDrawable(getResources(), R.drawable.ic_check_white_12dp,
                    R.color.sleep_deep);
            Drawable x = ViewUtils.getTintedDrawable(getResources(), R.drawable.ic_check_white_12dp,
                    R.color.white);
            sleepBarChart.setGoalDrawer(new GoalDrawer.Default(check, x, ViewUtils
                    .dpToPx(getContext(), (float) 4.3)));
            sleepBarChart.setLabelFormatter(new LabelFormatter() {
                @Override
                public String formatValue(double value) {
                    return SleepSummaryViewFragment.this.formatValue(value)
                            .replace(' ', '\n');
                }

                @Override
                public String formatXDate(Calendar value, int index, int max) {
                    SimpleDateFormat format;
                    Calendar now = Calendar.getInstance();
                    now.setTimeZone(TimeZone.getTimeZone("UTC"));
                    if (DateUtil.shareSamePeriod(value, now, Calendar.WEEK_OF_YEAR)) {
                        format = formatLetterDay;
                    } else {
                        now.add(Calendar.WEEK_OF_YEAR, -1);
                        if (DateUtil.shareSamePeriod(value, now, Calendar.WEEK_OF_YEAR)) {
                            format = formatLetterDay;
                        } else {
                            format = formatMonthDay;
                        }
                    }
                    return format.format(value.getTime())
                            .toUpperCase(Locale.getDefault());
                }
            });
        } else {
            // Non-week modes hold many thin bars, so the cramped touch handler and cramped goal
            // drawer are used instead.
            sleepBarChart.setBarWidthDp((float) 5.4);
            final TouchHandler.Cramped cramped = new TouchHandler.Cramped(
                    (x, y, isTap) -> sleepBarChart.getEntryIndex(x, isTap));

            sleepBarChart.setTouchHandler(cramped);
            // A long press stops the parent from intercepting the touch events that follow, so a
            // drag keeps going to the chart. It then forces the cramped handler to draw and
            // redraws the chart. Returning true consumes the long click.
            sleepBarChart.setOnLongClickListener(v -> {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                cramped.forceDraw();
                v.invalidate();
                return true;
            });

            sleepBarChart.setGoalDrawer(new GoalDrawer.Cramped(getContext(), R.color.sleep_deep,
                    R.color.white));
            sleepBarChart.setLabelFormatter(new LabelFormatter() {
                @Override
                public String formatValue(double value) {
                    return SleepSummaryViewFragment.this.formatValue(value)
                            .replace(' ', '\n');
                }

                @Override
                public String formatXDate(Calendar value, int index, int max) {
                    Calendar now = Calendar.getInstance();
                    if (index != 0
                            && index != max - 1
                            && index != max/2
                            && !DateUtil.shareSamePeriod(now, value, Calendar.DAY_OF_YEAR)) {
                        return null;
                    }
                    return formatMonthDay.format(value.getTime()).toUpperCase(Locale.getDefault());
                }
            });
        }

        sessionListAdapter = new Adapter(granularity);
        sessionListView.setAdapter(sessionListAdapter);

        // Session rows can arrive more than once, as non-definitive and then as definitive
        // results.
        sessionListener = new SleepDataManager.SleepDataListener() {

            boolean hasDefinitiveData = false;

            @Override
            public void onDataRetrieved(Row[] rows, boolean isDefinitive) {
                // Until a definitive batch has arrived, each batch replaces the list. After that,
                // only further definitive batches are appended and non-definitive ones are
                // ignored. The flag latches: once true, it never resets.
                if (!hasDefinitiveData) {
                    sessionListAdapter.setRows(Arrays.asList((SleepSessionRow[]) rows));
                } else if (isDefinitive) {
                    sessionListAdapter.addRows(Arrays.asList((SleepSessionRow[]) rows));
                }

                hasDefinitiveData = hasDefinitiveData ? true : isDefinitive;
            }

            @Override
            public void onErrorRetrieved(RestResult restResult, RestError[] errors) {
                // Joins the error titles with a trailing separator: two errors titled A and B log
                // "A, B, ". A null array logs an empty list.
                String errorMsg = "";
                if (errors != null) {
                    for (RestError error : errors) {
                        errorMsg += error.getTitle() + ", ";
                    }
                }
                Log.e(TAG, "something went wrong fetching session data: " + errorMsg);
            }
        };

        // The user's sleep goal becomes the chart goal, capped at 1440 (the minutes in a day). The
        // y axis is stepped every 240 minutes.
        sleepBarChart.setGoal(Math.min(1440, ((BriratecMainActivity)getActivity()).getCurrentUser()
                .getGoal(Goal.Category.SLEEP)));
        sleepBarChart.setYAxisGranularity(240);

        summaryListener = new SleepDataManager.SleepDataListener() {
            @Override
            public void onDataRetrieved(Row[] rows, boolean isDefinitive) {
                // Each summary row becomes one bar whose value is deep plus light sleep. Only rows
                // with a positive total count toward the average.
                List<BaseChart.Entry> entries = new ArrayList<>();
                int activeRows = 0;
                int sum = 0;

                for (Row rawRow : rows) {
                    SleepSummaryRow row = ((SleepSummaryRow) rawRow);
                    entries.add(new BaseChart.Entry(row.getCalendar(),
                            (row.getDeep() + row.getLight())));
                    int value = row.getDeep() + row.getLight();
                    if (value > 0) {
                        ++activeRows;
                        sum += value;
                    }
                }
                sleepBarChart.setEntries(entries);
                // Integer average over active nights only. Totals of 420, 0 and 480 give two
                // active rows, a sum of 900 and an average of 450. With no active rows, or once
                // the fragment is detached, the placeholder is shown instead.
                if (activeRows > 0 && getContext() != null) {
                    int average = sum / activeRows;
                    averageView.setText(DateUtil.getHoursAndMinutesFromMinutes(getContext(),
                            average));
                } else {
                    averageView.setText("--- ---");
                }
            }

            @Override
            public void onErrorRetrieved(RestResult restResult, RestError[] errors) {
                String errorMsg = "";
                if (errors != null) {
                    for (RestError error : errors) {
                        errorMsg += error.getTitle() + ", ";
                    }
                }
                Log.e(TAG, "something went wrong fetching summary data: " + errorMsg);
                Crashlytics.getInstance().core.log("Sleep Summary failure " + errorMsg);
                // On any failure the average shows the placeholder. The offline Snackbar appears
                // only for NO_NETWORK, and only while the fragment still has a view to anchor it.
                averageView.setText("--- ---");
                if (getView() != null && restResult == RestResult.NO_NETWORK) {
                    Snackbar bar = Snackbar.make(getView(), R.string.error_offline,
                            Snackbar.LENGTH_LONG);
                    bar.show();
                }
            }
        };

        TimeZone tz = TimeZone.getTimeZone("UTC");
        formatLetterDay.setTimeZone(tz);
        formatMonthDay.setTimeZone(tz);

        // Both requests need the full range. Without it nothing is loaded and the chart and list
        // stay empty.
        if (start != null && end != null) {
            SleepDataManager.getInstance().getSleepSessionDataRange(getContext(), user,
                    sessionListener, start.getTime(), end.getTime());
            SleepDataManager.getInstance().getSleepSummaryDataRange(getContext(), user,
                    summaryListener, start.getTime(), end.getTime());
        } else {
            Log.e(TAG, "SleepSummaryViewFragment not fed date range!!");
        }

        // Opens the sleep info page in the activity's web view fragment, passing the resolved URL
        // under "bundle_uri".
        infoTile.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("bundle_uri",
                    new AppUrlResolver().getUrl(AppUrl.URL_SLEEP_INFO));
            ((BriratecMainActivity)getActivity()).switchToFragment(
                    BriratecMainActivity.FragmentType.WEB_VIEW, args);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates through a clone of the inflater wrapped in the sleep theme, so the inflated
        // views resolve attributes against AppTheme_Sleep.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Sleep);
        inflater = inflater.cloneInContext(wrapper);

        View view = inflater.inflate(R.layout.sleep_summary_view_layout, container, false);

        sessionListView = (RecyclerView) view.findViewById(R.id.session_list);
        // Guarded to Lollipop and later, this takes the session list out of nested scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sessionListView.setNestedScrollingEnabled(false);
        }
        infoTile = view.findViewById(R.id.info_tile);
        averageView = (TextView) view.findViewById(R.id.sleep_average);
        sleepBarChart = (BarChart) view.findViewById(R.id.sleep_chart);
        // Values in the chart popup use the same minute formatting as the labels, without the line
        // breaks.
        sleepBarChart.setPopupFormatter(value->formatValue(value));
        // The floating action button belongs to the host activity's layout, not this fragment's.
        // It is handed to the touch listener on the fragment's root view.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.add_sleep);
        view.setOnTouchListener(new OnViewWithFabTouchListener(fab));

        return view;
    }

    /**
     * Lists sleep sessions newest-first. The rows list is owned here and changed only through
     * setRows and addRows, and each change triggers a full refresh.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final SimpleDateFormat monthAndDayFormat = new SimpleDateFormat("MMM d",
                Locale.getDefault());
        private final TimePagerAdapter.Granularity granularity;

        private final List<SleepSessionRow> rows = new ArrayList<>();

        void addRows(List<SleepSessionRow> newRows) {
            rows.addAll(newRows);
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole list: the rows are cleared, then addRows appends and notifies.
         */
        void setRows(List<SleepSessionRow> newRows) {
            rows.clear();
            addRows(newRows);
        }

        Adapter(TimePagerAdapter.Granularity granularity) {
            this.granularity = granularity;
        }

        private class Holder extends RecyclerView.ViewHolder {
            TextView day;
            TextView time;
            TextView duration;
            ImageView imageView;

            private Holder(View view) {
                super(view);
                day = (TextView) view.findViewById(R.id.day_field);
                time = (TextView) view.findViewById(R.id.time_field);
                duration = (TextView) view.findViewById(R.id.duration_field);
                imageView = (ImageView) view.findViewById(R.id.goal_field);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Holder sessionHolder = ((Holder) holder);
            // Binds in reverse order, so position 0 shows the last row: with 3 rows, position 0
            // reads index 2.
            SleepSessionRow row = rows.get(rows.size() - position - 1);

            Calendar today = Calendar.getInstance();

            Calendar startCal, endCal;
            // A start or end time that cannot be parsed is rethrown unchecked and fails the bind.
            try {
                startCal = row.getCalendarForField(row.getDatetimeStart());
                endCal = row.getCalendarForField(row.getDatetimeEnd());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // A session whose end falls in the current week or the previous one is labelled with
            // its full weekday name, unless the page uses MONTH granularity. Otherwise it gets a
            // month-and-day label built with the row's timezone offset.
            boolean isWeekDetail = DateUtil.shareSamePeriod(today, endCal, Calendar.WEEK_OF_YEAR);
            if (!isWeekDetail) {
                today.add(Calendar.WEEK_OF_YEAR, -1);
                isWeekDetail = DateUtil.shareSamePeriod(today, endCal, Calendar.WEEK_OF_YEAR);
            }
            if (isWeekDetail && granularity != TimePagerAdapter.Granularity.MONTH) {
                String day = endCal.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.LONG, Locale.getDefault());
                sessionHolder.day.setText(day);
            } else {
                String dayText = SleepSessionTable.getDisplayString(monthAndDayFormat,
                        endCal.getTime(), row.getTimezoneOffset());
                sessionHolder.day.setText(dayText);
            }
            // Start and end times use the device's 12- or 24-hour setting and the row's timezone
            // offset. They are then placed into the format_range string.
            String start = SleepSessionTable.getDisplayString(DateFormat.
                            getTimeFormat(getContext()),
                    startCal.getTime(), row.getTimezoneOffset());
            String end = SleepSessionTable.getDisplayString(DateFormat.
                            getTimeFormat(getContext()),
                    endCal.getTime(), row.getTimezoneOffset());
            String timeRange = String.format(getString(R.string.format_range), start, end);

            sessionHolder.time.setText(timeRange);
            sessionHolder.duration.setText(DateUtil.getHoursAndMinutesFromMinutes(getContext(),
                    row.getLight() + row.getDeep()));
            // The goal is read again for every bind. A session reaching or passing it shows the
            // tinted check.
            Double goal =
                    ((BriratecMainActivity) getActivity()).getCurrentUser().getGoal(Goal.Category.SLEEP);
            if (row.getLight() + row.getDeep() >= goal) {
                Drawable check = ViewUtils.getTintedDrawable(getResources(),
                        R.drawable.ic_check_white_12dp, R.color.sleep_deep);
                sessionHolder.imageView.setImageDrawable(check);
                sessionHolder.imageView.setVisibility(View.VISIBLE);
            } else {
                // Holders are reused, so visibility has to be set on both branches. INVISIBLE
                // keeps the icon's space so the rows stay aligned.
                sessionHolder.imageView.setVisibility(View.INVISIBLE);
            }

            // Tapping a session opens its detail fragment, passing the row id under
            // "bundle_session_long_id".
            sessionHolder.itemView.setOnClickListener(view -> {
                Bundle args = new Bundle();
                args.putLong("bundle_session_long_id", row.getId());
                ((BriratecMainActivity) getActivity()).switchToFragment(
                        BriratecMainActivity.FragmentType.SLEEP_DETAIL, args);
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each item is inflated from sleep_session_item without being attached to the parent,
            // since RecyclerView attaches it itself.
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the layout
            View view = inflater.inflate(R.layout.sleep_session_item,
                    parent, false);

            return new Holder(view);
        }
    }
}
