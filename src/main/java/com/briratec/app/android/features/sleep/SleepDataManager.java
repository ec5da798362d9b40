/*
 * Fetches sleep sessions, session details and daily summaries for a listener in two stages. A
 * background read of the local tables reports cached rows as non-definitive. At the same time a
 * REST call through the user's sleep manager stores its results in the same tables on a background
 * task and then reports them as definitive. Range queries widen the window by a day on each side,
 * capped near the current time, and filter rows back to the requested range; summary ranges also
 * get zero-valued filler days. Both stages run concurrently, so cached and network results can
 * reach the listener in either order.
 */
package com.briratec.app.android.features.sleep;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briratec.app.model.database.table.row.Row;
import com.briratec.app.util.DateUtil;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.SleepSessionDetailData;
import com.briratec.rest.User;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SleepDataManager
{
    private static final String TAG = "SleepDataManager";
    /**
     * All calendars and date formatting in this class use UTC, so day boundaries and yyyy-MM-dd
     * ids are UTC days.
     */
    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");
    private static SleepDataManager instance;

    /**
     * Moves date by numDays in a UTC calendar but caps the result at the current time plus 23
     * hours 59 minutes. For example, with numDays 1 and a date of noon today, the result is noon
     * tomorrow unless that lies beyond the cap, in which case the cap itself is returned. Negative
     * numDays move backwards and are compared against the same cap.
     */
    private Date createExtendedTimeQuery(Date date, int numDays)
    {
        Calendar extendedCal = Calendar.getInstance();
        extendedCal.setTimeZone(TIME_ZONE);
        extendedCal.setTime(date);
        extendedCal.add(Calendar.DATE, numDays);

        Calendar maxCal = Calendar.getInstance();
        maxCal.setTimeZone(TIME_ZONE);
        maxCal.add(Calendar.HOUR_OF_DAY, 23);
        maxCal.add(Calendar.MINUTE, 59);

        if (extendedCal.getTimeInMillis() > maxCal.getTimeInMillis())
        {
            return maxCal.getTime();
        }
        else
        {
            return extendedCal.getTime();
        }
    }

    /**
     * Keeps sessions whose end time lies within start and end inclusive, after parsing it with the
     * session table's parser and shifting it by the row's timezoneOffset in hours. For example, an
     * offset of -5 moves the parsed end five hours earlier before the comparison. Row order is
     * preserved, and an end time that fails to parse aborts the whole filter with a
     * RuntimeException.
     */
    private SleepSessionRow[] filterResults(SleepSessionRow[] results, Date start, Date end)
    {
        List<SleepSessionRow> filteredResults = new ArrayList<>();

        try
        {
            for (SleepSessionRow row : results)
            {
                long offset = TimeUnit.HOURS.toMillis(1);
                long endOffset = SleepSessionTable.getSimpleDateFormatParser().parse(row.getDatetimeEnd()).getTime();

                endOffset = (long) (offset * row.getTimezoneOffset()) + endOffset;
                if (endOffset >= start.getTime() && endOffset <= end.getTime())
                {
                    filteredResults.add(row);
                }
            }
        }
        catch (ParseException e)
        {
            //should never hit
            throw new RuntimeException(e);
        }

        return filteredResults.toArray(new SleepSessionRow[filteredResults.size()]);
    }

    /**
     * Returns the rows whose calendar falls within start and end inclusive, padded with
     * zero-valued rows (awake, deep and light 0, offset 0.0). Filler covers only days before the
     * first row and after the last row in the array; gaps between rows are not filled. The first
     * and last rows steer the padding even when they fall outside the range. Output order is
     * leading filler, matching rows, then trailing filler.
     */
    private SleepSummaryRow[] filterResults(SleepSummaryRow[] results, Date start, Date end)
    {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeZone(TIME_ZONE);
        startCal.setTime(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeZone(TIME_ZONE);
        endCal.setTime(end);

        List<SleepSummaryRow> filteredResults = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TIME_ZONE);
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TIME_ZONE);
        c.setTime(start);
        DateUtil.setToEndOfDay(c);
        // Leading filler starts from the end of the start day and adds one row per day while that
        // moment is still earlier than the first row's calendar. For example, with start on day 1
        // and a first row at the start of day 3, filler is added for days 1 and 2.
        if (results.length > 0)
        {
            Calendar firstRowCalendar = results[0].getCalendar();

            while (c.getTimeInMillis() < firstRowCalendar.getTimeInMillis())
            {
                filteredResults.add(new SleepSummaryRow.Builder()
                        .setDateId(format.format(c.getTime())).setAwake(0).setDeep(0).setLight(0).setTimezoneOffset(0.0).build());
                c.add(Calendar.DATE, 1);
            }
        }

        Calendar d = Calendar.getInstance();
        d.setTimeZone(TIME_ZONE);
        if (results.length == 0)
        {
            d.setTime(start);
            d.add(Calendar.DATE, -1);
        }
        // After this loop d holds the last row's calendar, which the trailing filler below counts
        // from.
        for (SleepSummaryRow row : results)
        {
            d = row.getCalendar();
            if (d.getTimeInMillis() >= startCal.getTimeInMillis()
                    && d.getTimeInMillis() <= endCal.getTimeInMillis())
            {
                filteredResults.add(row);
            }
        }

        // With no results d is one day before start, so trailing filler begins at start
        // and covers every day up to end.
        d.add(Calendar.DATE, 1);
        // With results, filler begins the day after the last row and continues while that moment
        // is not later than end.
        while (d.getTimeInMillis() <= endCal.getTimeInMillis())
        {
            filteredResults.add(new SleepSummaryRow.Builder()
                    .setDateId(format.format(d.getTime()))
                    .setAwake(0)
                    .setDeep(0)
                    .setLight(0)
                    .setTimezoneOffset(0.0)
                    .build());

            d.add(Calendar.DATE, 1);
        }

        return filteredResults.toArray(new SleepSummaryRow[filteredResults.size()]);
    }

    /**
     * Lazily creates one shared instance; the manager has no instance fields, so the shared
     * instance carries no per-call state.
     */
    static SleepDataManager getInstance()
    {
        if (instance == null)
        {
            instance = new SleepDataManager();
        }

        return instance;
    }

    /**
     * Shared by editSleepSession and getSleepSessionDetail. On success each returned detail is
     * wrapped in a row, and the rows are stored in the detail table on a background thread and
     * then reported as definitive. On any other result the supplied message is logged, and the
     * errors go to the listener if it has not been collected.
     */
    private void handleDetailDataResponse(final Context context, SleepSessionDetailData[] data, RestResult result,
                                          RestError[] errors, boolean isDefinitiveResponse,
                                          final WeakReference<SleepDataListener> weakListener,
                                          String errorMessage)
    {
        if (result == RestResult.SUCCESS)
        {
            SleepSessionDetailRow[] detailRows = new SleepSessionDetailRow[data.length];

            for (int i = 0; i < data.length; i++)
            {
                detailRows[i] = new SleepSessionDetailRow(data[i]);
            }

            new InsertAndReturnDataTask(weakListener)
            {
                @Override
                protected Row[] doInBackground(Row... rows)
                {
                    // The cast holds because the array passed to execute, whose runtime type is
                    // SleepSessionDetailRow[], reaches doInBackground as the varargs array.
                    SleepSessionDetailTable.getInstance().addEntries(context, (SleepSessionDetailRow[]) rows);
                    return rows;
                }
            }.execute(detailRows);
        }
        else
        {
            Log.e(TAG, errorMessage);
            SleepDataListener listener = weakListener.get();
            if (listener != null)
            {
                listener.onErrorRetrieved(result, errors);
            }
        }
    }

    /**
     * Creates a session through the REST call. On success the returned data becomes one session
     * row, which is stored and then reported as definitive in a one-element array.
     */
    void addSleepSession(final Context context,
                         User user, SleepDataListener listener,
                         Date start, Date end)
    {
        final WeakReference<SleepDataListener> weakListener = new WeakReference<>(listener);

        user.getSleepManager().addSleepSession(context, start, end,
                (data, result, errors) ->
                {
                    if (result == RestResult.SUCCESS)
                    {
                        new InsertAndReturnDataTask(weakListener)
                        {
                            @Override
                            protected Row[] doInBackground(Row... rows)
                            {
                                SleepSessionTable.getInstance().addEntry(context, (SleepSessionRow) rows[0]);
                                return rows;
                            }
                        }.execute(new SleepSessionRow(data));
                    }
                    else
                    {
                        SleepDataListener currentListener = weakListener.get();
                        if (currentListener != null)
                        {
                            Log.e(TAG, "problem editing data: " + result.toString());
                            currentListener.onErrorRetrieved(result, errors);
                        }
                    }
                });
    }

    /**
     * Edits a session through two callbacks. On success the session result is written straight to
     * the session table inside its callback, without notifying the listener. The detail result
     * goes through handleDetailDataResponse, so the listener receives only detail rows or errors.
     */
    void editSleepSession(final Context context, User user, SleepDataListener listener,
                          String sessionId,
                          Date start, Date end)
    {
        final WeakReference<SleepDataListener> weakListener = new WeakReference<>(listener);
        user.getSleepManager().editSleepSession(context, start, end, sessionId,
                (data, result, errors) ->
                {
                    if (result == RestResult.SUCCESS)
                    {
                        SleepSessionTable.getInstance().addEntry(context, new SleepSessionRow(data));
                    }
                    else
                    {
                        SleepDataListener currentListener = weakListener.get();
                        if (currentListener != null)
                        {
                            Log.e(TAG, "problem editing data: " + result.toString());
                            currentListener.onErrorRetrieved(result, errors);
                        }
                    }
                },
                (data, result, errors, isDefinitive) -> handleDetailDataResponse(context, data, result, errors, isDefinitive, weakListener, "problem editing data: " + result.toString()));
    }

    /**
     * Unlike the other methods this holds the listener strongly and does not check whether it is
     * still there. The cached read reports a single stored summary for date as non-definitive, or
     * nothing when none exists. The network result is stored and reported as definitive, or its
     * errors are passed on.
     */
    public void getSingleSleepSummaryData(final Context context, User user, final SleepDataListener listener,
                                          final Date date)
    {
        new AsyncTask<Context, Void, Row[]>()
        {
            @Override
            protected Row[] doInBackground(Context... params)
            {
                SleepSummaryRow[] existingRecords = SleepSummaryTable.getInstance().getEntriesForRange(context, date, date);
                // The range from date to date must match at most one row; more than one throws
                // from the background thread.
                if (existingRecords.length == 1)
                {
                    return existingRecords;
                }
                else if (existingRecords.length > 1)
                {
                    throw new IllegalStateException("more than one SleepSummaryRow for date: " + date.getTime());
                }
                else
                {
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Row[] rows)
            {
                if (rows != null && rows.length > 0)
                {
                    listener.onDataRetrieved(rows, false);
                }
            }
        }.execute(context);

        user.getSleepManager().querySingleSleepSummaryData(context, date, (data, result, errors) ->
        {
            if (result == RestResult.SUCCESS)
            {
                SleepSummaryRow row = new SleepSummaryRow(data);
                new AsyncTask<Row, Void, Row[]>()
                {
                    @Override
                    protected Row[] doInBackground(Row... rows)
                    {
                        SleepSummaryTable.getInstance().addEntry(context, (SleepSummaryRow) rows[0]);
                        return rows;
                    }

                    @Override
                    protected final void onPostExecute(Row[] rows)
                    {
                        listener.onDataRetrieved(rows, true);
                    }
                }.execute(row);
            }
            else
            {
                Log.e(TAG, "problem fetching data from querySingleSleepSummaryData: " + result.toString());
                listener.onErrorRetrieved(result, errors);
            }
        });
    }

    /**
     * Widens the request by one day on each side, within the cap of createExtendedTimeQuery. Both
     * the cached and network rows are then filtered with filterResults, which compares
     * offset-adjusted end times against the unwidened start and end.
     */
    void getSleepSessionDataRange(final Context context, User user, SleepDataListener listener,
                                  final Date start, final Date end)
    {
        Calendar queryCal = Calendar.getInstance();
        queryCal.setTimeZone(TIME_ZONE);
        queryCal.add(Calendar.HOUR_OF_DAY, 23);


        final Date realStart = createExtendedTimeQuery(start, -1);
        final Date realEnd = createExtendedTimeQuery(end, 1);
        final WeakReference<SleepDataListener> weakListener = new WeakReference<>(listener);

        new GetExistingDataTask(weakListener)
        {
            @Override
            protected SleepSessionRow[] doInBackground(Context... params)
            {
                SleepSessionRow[] existingRecords = SleepSessionTable.getInstance().getEntriesForRange(context, realStart, realEnd);
                return filterResults(existingRecords, start, end);
            }
        }.execute(context);

        user.getSleepManager().querySleepSessionData(context, realStart, realEnd, (data, result, errors, isDefinitiveResponse) ->
        {
            if (result == RestResult.SUCCESS)
            {
                SleepSessionRow[] sessionRows = new SleepSessionRow[data.length];

                for (int i = 0; i < data.length; i++)
                {
                    sessionRows[i] = new SleepSessionRow(data[i]);
                }

                new InsertAndReturnDataTask(weakListener)
                {
                    @Override
                    protected Row[] doInBackground(Row... rows)
                    {
                        // Every fetched row is stored before filtering, so the table also gains
                        // rows outside start and end that are not reported.
                        SleepSessionTable.getInstance().addEntries(context, (SleepSessionRow[]) rows);
                        return filterResults((SleepSessionRow[]) rows, start, end);
                    }
                }.execute(sessionRows);
            }
            else
            {
                Log.e(TAG, "problem fetching data from querySleepSessionData: " + result.toString());
                SleepDataListener currentListener = weakListener.get();
                if (currentListener != null)
                {
                    currentListener.onErrorRetrieved(result, errors);
                }
            }
        });
    }

    /**
     * Reports stored detail rows for sessionId as non-definitive, then the fetched ones through
     * handleDetailDataResponse.
     */
    void getSleepSessionDetail(final Context context, User user, SleepDataListener listener,
                                 final String sessionId)
    {
        final WeakReference<SleepDataListener> weakListener = new WeakReference<>(listener);
        new GetExistingDataTask(weakListener)
        {
            @Override
            protected SleepSessionDetailRow[] doInBackground(Context... params)
            {
                return SleepSessionDetailTable.getInstance().getEntriesForSleepSession(context, sessionId);
            }
        }.execute(context);

        user.getSleepManager().querySleepSessionDetailData(context, sessionId, (data, result, errors, isDefinitiveResponse) ->
            handleDetailDataResponse(context, data, result, errors, isDefinitiveResponse, weakListener, "problem fetching data from querySleepSessionDetailData: " + result.toString()));
    }

    /**
     * Same two-stage flow as getSleepSessionDataRange, but both stages pass through the summary
     * filter. The listener therefore also receives zero-valued filler days before the first and
     * after the last row.
     */
    void getSleepSummaryDataRange(final Context context, User user, SleepDataListener listener,
                                  final Date start, final Date end)
    {
        final Date realStart = createExtendedTimeQuery(start, -1);
        final Date realEnd = createExtendedTimeQuery(end, 1);
        final WeakReference<SleepDataListener> weakListener = new WeakReference<>(listener);

        new GetExistingDataTask(weakListener)
        {
            @Override
            protected SleepSummaryRow[] doInBackground(Context... params)
            {
                SleepSummaryRow[] existingRecords = SleepSummaryTable.getInstance().getEntriesForRange(context, realStart, realEnd);
                return filterResults(existingRecords, start, end);
            }
        }.execute(context);

        user.getSleepManager().querySleepSummaryData(context, realStart, realEnd, (data, result, errors, isDefinitiveResponse) ->
        {
            if (result == RestResult.SUCCESS)
            {
                SleepSummaryRow[] summaryRows = new SleepSummaryRow[data.length];

                for (int i = 0; i < data.length; i++)
                {
                    summaryRows[i] = new SleepSummaryRow(data[i]);
                }

                new InsertAndReturnDataTask(weakListener)
                {
                    @Override
                    protected Row[] doInBackground(Row... rows)
                    {
                        SleepSummaryTable.getInstance().addEntries(context, (SleepSummaryRow[]) rows);
                        return filterResults((SleepSummaryRow[]) rows, start, end);
                    }
                }.execute(summaryRows);
            }
            else
            {
                Log.e(TAG, "problem fetching data from querySleepSummaryData: " + result.toString());
                SleepDataListener currentListener = weakListener.get();
                if (currentListener != null)
                {
                    currentListener.onErrorRetrieved(result, errors);
                }
            }
        });
    }

    /**
     * onDataRetrieved is called from onPostExecute on the main thread. Its flag is false for rows
     * read from the local tables and true for rows stored after a successful network call.
     * onErrorRetrieved runs inside the REST callback.
     */
    public interface SleepDataListener
    {
        void onDataRetrieved(Row[] data, boolean isDefinitiveResponse);

        void onErrorRetrieved(RestResult result, RestError[] errors);
    }

    /**
     * Background read of cached rows; subclasses supply doInBackground. Nothing is reported when
     * the listener has been collected or the read yields null or no rows, so an empty cache stays
     * silent.
     */
    private abstract class GetExistingDataTask extends AsyncTask<Context, Void, Row[]>
    {
        final WeakReference<SleepDataListener> weakListener;

        GetExistingDataTask(WeakReference<SleepDataListener> weakListener)
        {
            this.weakListener = weakListener;
        }

        @Override
        protected final void onPostExecute(Row[] rows)
        {
            SleepDataListener currentListener = weakListener.get();
            if (currentListener != null && rows != null && rows.length > 0)
            {
                currentListener.onDataRetrieved(rows, false);
            }
        }
    }

    /**
     * Background store of fetched rows; subclasses write the rows in doInBackground and return
     * what to report. The result is reported as definitive even when it is empty, so a network
     * answer with no rows still reaches the listener.
     */
    private abstract class InsertAndReturnDataTask extends AsyncTask<Row, Void, Row[]>
    {
        final WeakReference<SleepDataListener> weakListener;

        InsertAndReturnDataTask(WeakReference<SleepDataListener> weakListener)
        {
            this.weakListener = weakListener;
        }

        @Override
        protected final void onPostExecute(Row[] rows)
        {
            SleepDataListener currentListener = weakListener.get();
            if (currentListener != null)
            {
                currentListener.onDataRetrieved(rows, true);
            }
        }
    }
}
