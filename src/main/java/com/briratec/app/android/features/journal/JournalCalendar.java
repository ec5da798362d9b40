/*
 * Draws one month as a seven-column grid of dates, with a weekday header, a filled circle on each
 * day that has log data, bars joining neighbouring logged days, and a check or minus icon on each
 * logged day. initMonth builds the ordered list of day cells, which is whole weeks padded with
 * days from the adjacent months. addEntryStates then walks a time range day by day and stamps each
 * cell with a log state, and onDraw renders the cells in rows of seven. onMeasure sets squareDim,
 * the cell size that drawing and height both depend on. When no cell has data, every date is
 * greyed and a centred message box is drawn over the grid.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.CustomFontHelper;
import com.briratec.app.android.datastructures.Font;
import com.briratec.app.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class JournalCalendar extends View {

    /**
     * Per-day drawing state: NONE draws no circle, while NEGATIVE and POSITIVE both draw the
     * circle and differ only in the minus or check icon.
     */
    enum LogState {
        NONE,
        NEGATIVE,
        POSITIVE
    };

    /**
     * One grid cell. month holds Calendar's zero-based MONTH value, so it compares directly with
     * calendar.get results.
     */
    private class Entry {
        int day;
        int month;
        int year;
        LogState logState;
    }

    /**
     * Scratch objects reused across draws instead of being created per cell: rekt holds text
     * bounds, rektF the empty-message box, and mPath the circle and connectors of one cell.
     */
    private final Rect rekt = new Rect();
    private final RectF rektF = new RectF();
    private final Path mPath = new Path();

    /**
     * Sizes are given in dp, converted to pixels with the display density and truncated to int.
     * For example, at density 3 CIRCLE_RADIUS is (int)(15.83 * 3) = 47 px.
     */
    private final int DAYS_PADDING_BOTTOM;
    private final int STREAK_CONNECTOR_HEIGHT;
    private final int CIRCLE_RADIUS;
    private final int EMPTY_VIEW_CORNER_RADIUS;
    private final int EMPTY_VIEW_MARGIN;

    /**
     * Side of one square cell in pixels; it stays 0 until onMeasure runs.
     */
    private int squareDim;
    /**
     * Zero-based month being shown; cells whose month differs are leading or trailing days of
     * neighbouring months.
     */
    private int month;
    private final String[] daysOfWeekStrings;
    /**
     * Shared cursor: initMonth positions it, and createDateEntriesList advances it past the last
     * cell, so it no longer holds the month start afterwards.
     */
    private final Calendar calendar;
    /**
     * Today's date, captured once at construction; onDraw compares each cell with it to grey past
     * dates.
     */
    private final int currentDay;
    private final int currentYear;
    private final int currentMonth;

    /**
     * Cells in display order, always a multiple of seven long, with row r covering indices 7r to
     * 7r + 6; null until initMonth runs.
     */
    private ArrayList<Entry> dateEntries;

    private Paint dayPaint;
    private Paint numberPaint;
    private Paint whitePaint;
    private Paint streakPaint;
    private Paint imagePaint;
    private Paint emptyBackgroundPaint;

    private final Bitmap checkBitmap;
    private final Bitmap minusBitmap;
    private StaticLayout emptyTextView;

    /**
     * True after addEntryStates finds no logged cell. It starts false, so dates draw in normal
     * colours before any states arrive.
     */
    private boolean isEmpty;
    private JournalType journalType;

    public JournalCalendar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        initPaints(context, displayMetrics);
        DAYS_PADDING_BOTTOM = (int) (8 * displayMetrics.density);
        STREAK_CONNECTOR_HEIGHT = (int) (14.47 * displayMetrics.density);
        CIRCLE_RADIUS = (int) (15.83 * displayMetrics.density);
        EMPTY_VIEW_CORNER_RADIUS = (int) (3 * displayMetrics.density);
        EMPTY_VIEW_MARGIN = (int) (4 * displayMetrics.density);
        daysOfWeekStrings = new String[7];
        calendar = Calendar.getInstance();
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        // This only sets a default. initMonth must still run before the first draw, because onDraw
        // reads dateEntries and the weekday names that it fills.
        month = calendar.get(Calendar.MONTH);
        checkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.calendar_check);
        minusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.calendar_minus);
        // Turn off hardware acceleration so the clipping for the circle works
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Appends a cell for whatever date the shared calendar holds at that moment; callers advance
     * the calendar afterwards.
     */
    private void addNewEntry() {
        final Entry entry = new Entry();
        entry.day = calendar.get(Calendar.DAY_OF_MONTH);
        entry.month = calendar.get(Calendar.MONTH);
        entry.year = calendar.get(Calendar.YEAR);
        entry.logState = LogState.NONE;
        dateEntries.add(entry);
    }

    /**
     * Setting DAY_OF_WEEK_IN_MONTH to 1 lands on the first occurrence of the first weekday inside
     * the month. If that is not the 1st, the month began mid-week, so stepping back seven days
     * starts the grid in the previous month. Example with Sunday first and the 1st on a Wednesday:
     * the first Sunday is the 5th, so the grid starts on the previous month's last Sunday, giving
     * three leading cells.
     */
    private void createDateEntriesList() {
        dateEntries = new ArrayList<Entry>();
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
        if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            calendar.add(Calendar.DATE, -7);
        }

        final long startTime = calendar.getTimeInMillis();
        final int startEpochSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(startTime);

        // Add 7 days worth of entries for the row of days of the week
        for (int i = 0; i < 7; i++) {
            addNewEntry();
            daysOfWeekStrings[i] = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                    Locale.getDefault()).toUpperCase(Locale.getDefault());
            calendar.add(Calendar.DATE, 1);
        }

        // Add all the days for the month
        while (calendar.get(Calendar.MONTH) == month) {
            addNewEntry();
            calendar.add(Calendar.DATE, 1);
        }

        // Add all the days for the row after the last week of the month
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            addNewEntry();
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Centres the label in column dayIndex: the column's left edge plus half a cell, minus half
     * the measured text width. y is the text baseline.
     */
    private void drawDayOfWeek(final Canvas canvas, final int dayIndex, final int y) {
        final String dayOfWeek = daysOfWeekStrings[dayIndex];
        dayPaint.getTextBounds(daysOfWeekStrings[dayIndex], 0, daysOfWeekStrings[dayIndex].length(), rekt);
        canvas.drawText(dayOfWeek, getPaddingLeft() + squareDim * dayIndex + squareDim / 2 - rekt.width() / 2, y, dayPaint);
    }

    /**
     * Centres the bitmap in the cell whose left edge is x and whose bottom edge is y, matching the
     * coordinates onDraw passes. The size is scaled to the canvas density.
     */
    private void drawImageBitmap(final Canvas canvas, final int x, final int y, final Bitmap bitmap) {
        canvas.drawBitmap(bitmap, x + squareDim / 2 - bitmap.getScaledWidth(canvas) / 2, y - squareDim / 2 - bitmap.getScaledHeight(canvas) / 2, imagePaint);
    }

    /**
     * Adds bars to mPath from the cell centre toward each neighbour in dateEntries that also has a
     * log. Neighbours are found by list index, so a row's first cell links to the previous row's
     * last cell; those bars run to the view's edges so the streak continues across the wrap. Each
     * bar is STREAK_CONNECTOR_HEIGHT tall and vertically centred on the circle.
     */
    private void drawStreakConnector(final int index, final int x, final int y) {
        final int streakConnectorTop = y - squareDim / 2 - STREAK_CONNECTOR_HEIGHT / 2;
        if (index - 1 >= 0 && dateEntries.get(index - 1).logState != LogState.NONE) {
            // Left streak connector
            final int streakConnectorRight = x + squareDim / 2;
            // In the first column, start the connector at the left edge of the view
            final int streakConnectorLeft = x == getPaddingLeft() ? 0 : x;
            mPath.addRect(streakConnectorLeft, streakConnectorTop, streakConnectorRight, streakConnectorTop + STREAK_CONNECTOR_HEIGHT, Path.Direction.CCW);
        }
        if (index + 1 < dateEntries.size() && dateEntries.get(index + 1).logState != LogState.NONE) {
            // Right streak connector
            final int streakConnectorLeft = x + squareDim / 2;
            int streakConnectorRight = x + squareDim;
            // Stretch streak connector to the right edge of the view if this column
            // is the last column
            if ((index + 1) % 7 == 0) {
                streakConnectorRight = getMeasuredWidth();
            }
            mPath.addRect(streakConnectorLeft, streakConnectorTop, streakConnectorRight, streakConnectorTop + STREAK_CONNECTOR_HEIGHT, Path.Direction.CCW);
        }
    }

    /**
     * Builds every paint and the empty-month message layout, which wraps at 246 dp and centres
     * each line. numberPaint gets no colour here because onDraw sets it per cell.
     */
    private void initPaints(final Context context, final DisplayMetrics displayMetrics) {
        dayPaint = new Paint();
        dayPaint.setTextSize(11.21f * displayMetrics.density);
        dayPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.black));
        dayPaint.setAntiAlias(true);
        CustomFontHelper.setTypefaceFromName(dayPaint, Font.OPEN_SANS_SEMI_BOLD.getName(), context);
        numberPaint = new Paint();
        numberPaint.setTextSize(16.66f * displayMetrics.density);
        numberPaint.setAntiAlias(true);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        CustomFontHelper.setTypefaceFromName(numberPaint, Font.OPEN_SANS.getName(), context);
        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        streakPaint = new Paint();
        streakPaint.setColor(ContextCompat.getColor(getContext(), R.color.calendar_streak));
        streakPaint.setAntiAlias(true);
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        final TextPaint textPaint = new TextPaint();
        CustomFontHelper.setTypefaceFromName(textPaint, Font.OPEN_SANS.getName(), context);
        textPaint.setTextSize(18.f * displayMetrics.density);
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        final String emptyText = getResources().getString(R.string.JOURNAL_CALENDAR_MONTH_EMPTY);
        emptyTextView = new StaticLayout(emptyText, textPaint, (int) (246 * displayMetrics.density), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        emptyBackgroundPaint = new Paint();
        emptyBackgroundPaint.setAntiAlias(true);
        emptyBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.journal_primary));
        // An alpha of 127 out of 255 draws the message box at about half opacity over the grid.
        emptyBackgroundPaint.setAlpha(127);
    }

    /**
     * Steps one day at a time from the end of startTime's day to the end of endTime's day, and
     * gives each matching cell the state of the last entry logged by that day's end. Both indices
     * only move forward, so entries must be sorted by ascending epoch seconds, and all entries
     * before startTime are counted on the first day. initMonth must run first, because this method
     * uses dateEntries and journalType.
     */
    public void addEntryStates(final LogEntry[] entries, final long startTime, final long endTime) {
        final Calendar calendar = Calendar.getInstance();
        // Move the endTime to the end of its day to make sure we get all the entries from that day
        // as well
        calendar.setTime(new Date(endTime));
        DateUtil.setToEndOfDay(calendar);
        final long endTimeEndOfDay = calendar.getTimeInMillis();
        calendar.setTime(new Date(startTime));
        DateUtil.setToEndOfDay(calendar);

        int logIndex = 0;
        int dateEntriesIndex = 0;
        boolean isEmpty = true;

        while (calendar.getTimeInMillis() <= endTimeEndOfDay) {
            // Reset for each day, so a day with no entries stays NONE; when a day has several
            // entries, the last one wins.
            LogState logState = LogState.NONE;
            final int endOfDayTimestamp = (int) TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
            while (logIndex < entries.length && entries[logIndex].getEpochSeconds() <= endOfDayTimestamp) {
                if (journalType.hasNegative()) {
                    logState = entries[logIndex].getValue() > 0.0 ? LogState.POSITIVE : LogState.NEGATIVE;
                } else {
                    logState = LogState.POSITIVE;
                }
                logIndex++;
            }
            // Days outside the grid fall through, so their entries are consumed but not stored. A
            // cell matches only when it is the next one in order, so the range must begin on or
            // before the grid's first cell, or no cell ever matches.
            if (dateEntriesIndex < dateEntries.size()
                    && calendar.get(Calendar.YEAR) == dateEntries.get(dateEntriesIndex).year
                    && calendar.get(Calendar.MONTH) == dateEntries.get(dateEntriesIndex).month
                    && calendar.get(Calendar.DAY_OF_MONTH) == dateEntries.get(dateEntriesIndex).day) {
                dateEntries.get(dateEntriesIndex).logState = logState;
                dateEntriesIndex++;
                // If any of our entries are positive or negative, we want to draw the date itself since
                // we know we have data
                if (logState != LogState.NONE) {
                    isEmpty = false;
                }
            }
            calendar.add(Calendar.DATE, 1);
        }
        // The field is updated only after the walk; the local variable shadows it during the loop.
        this.isEmpty = isEmpty;
        invalidate();
    }

    /**
     * Rebuilding the cells resets every state to NONE, so addEntryStates must be called again
     * after this.
     */
    public void initMonth(final int month, final int year, final JournalType journalType) {
        this.month = month;
        // Setting day 1 together with month and year keeps the start inside the target month, even
        // when today's day number exceeds that month's length, such as the 31st and a 30-day
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        this.journalType = journalType;
        createDateEntriesList();
    }

    /**
     * Draws the header, then the cells row by row, and last the empty-month overlay on top. It
     * depends on squareDim from onMeasure and on dateEntries from initMonth.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // Draw the row of days of the week
        // Use the height of the first day label as the text height
        dayPaint.getTextBounds(daysOfWeekStrings[0], 0, daysOfWeekStrings[0].length(), rekt);
        final int textHeight = rekt.height();
        // Header baseline: labels drawn here sit just below the top padding.
        final int dayOfWeekY = getPaddingTop() + textHeight;
        for (int i = 0; i < daysOfWeekStrings.length; i++) {
            drawDayOfWeek(canvas, i, dayOfWeekY);
        }

        // Draw the rest of the calendar
        int y = dayOfWeekY + DAYS_PADDING_BOTTOM;
        for (int index = 0; index < dateEntries.size(); index += 7) {
            // y is advanced before drawing, so within a row y is the cells' bottom edge and y -
            // squareDim is their top.
            y += squareDim;
            int x = getPaddingLeft();
            final int getDateEntriesSize = Math.min(index + 7, dateEntries.size());
            for (int row = index; row < getDateEntriesSize; row++) {
                final Entry entry = dateEntries.get(row);
                final String day = String.valueOf(entry.day);
                // Only days of the shown month get a white square; neighbouring months' days keep
                // the view's background.
                if (entry.month == month) {
                    canvas.drawRect(x, y - squareDim, x + squareDim, y, whitePaint);
                }
                // Draw all logs that have logged data on them
                if (entry.logState != LogState.NONE) {
                    // mPath holds only this cell's shapes: the circle plus any connectors. All are
                    // wound the same way and filled in one drawPath, so overlaps render as a
                    // single shape.
                    mPath.reset();
                    mPath.addCircle(x + squareDim / 2, y - squareDim / 2, CIRCLE_RADIUS, Path.Direction.CCW);
                    // Draw streak connectors
                    drawStreakConnector(row, x, y);
                    // Draw circle
                    canvas.clipPath(mPath, Region.Op.UNION);
                    canvas.drawPath(mPath, streakPaint);
                }
                numberPaint.getTextBounds(day, 0, day.length(), rekt);
                // Draw day of the month
                // If we don't have any entries for this month, make all the dates gray
                if (isEmpty) {
                    // Grey at alpha 216. In the other branch, setColor replaces the alpha with the
                    // colour's own.
                    numberPaint.setColor(ContextCompat.getColor(getContext(), R.color.calendar_past_date));
                    numberPaint.setAlpha(216);
                } else {
                    // Today and future dates are black, past dates are calendar_past_date
                    if (entry.year > currentYear || (entry.year == currentYear && (entry.month > currentMonth
                            || (entry.month == currentMonth && entry.day >= currentDay)))) {
                        // Today or later is decided by comparing year, then month, then day. For
                        // example, on the 10th of this month, the 10th and 11th are black and the
                        // 9th is grey.
                        numberPaint.setColor(Color.BLACK);
                    } else {
                        numberPaint.setColor(ContextCompat.getColor(getContext(), R.color.calendar_past_date));
                    }
                }
                // Align.CENTER positions x; adding half the text height to the cell centre places
                // the baseline so the digits sit vertically centred.
                canvas.drawText(day, x + squareDim / 2, y - squareDim / 2 + rekt.height() / 2, numberPaint);
                // Draw Success check or failure minus sign
                if (entry.logState == LogState.NEGATIVE) {
                    drawImageBitmap(canvas, x, y, minusBitmap);
                } else if (entry.logState == LogState.POSITIVE) {
                    drawImageBitmap(canvas, x, y, checkBitmap);
                }
                x += squareDim;
            }
        }
        // The box is the layout's size plus EMPTY_VIEW_MARGIN on every side, centred in the view.
        // For example, a 600 px wide layout with a 12 px margin gives a 624 px box. The canvas is
        // then translated so the layout, which draws from its own origin, lands inside the box.
        if (isEmpty) {
            rektF.set(0, 0, emptyTextView.getWidth() + EMPTY_VIEW_MARGIN * 2, emptyTextView.getHeight() + EMPTY_VIEW_MARGIN * 2);
            rektF.offset(getMeasuredWidth() / 2 - emptyTextView.getWidth() / 2 - EMPTY_VIEW_MARGIN, getMeasuredHeight() / 2 - emptyTextView.getHeight() / 2 - EMPTY_VIEW_MARGIN);
            canvas.drawRoundRect(rektF, EMPTY_VIEW_CORNER_RADIUS, EMPTY_VIEW_CORNER_RADIUS, emptyBackgroundPaint);
            canvas.translate(getMeasuredWidth() / 2 - emptyTextView.getWidth() / 2, getMeasuredHeight() / 2 - emptyTextView.getHeight() / 2);
            emptyTextView.draw(canvas);
        }
    }

    /**
     * With an exact width, squareDim is the inner width divided by seven, rounded down (1080 px
     * with no padding gives 154). Otherwise a cell is twice the number text size, and the width is
     * fixed to fit seven cells.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fill space in the x
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            squareDim = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()) / 7;
        } else {
            squareDim = (int) (2 * numberPaint.getTextSize());
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getPaddingLeft() + 7 * squareDim + getPaddingRight(), MeasureSpec.EXACTLY);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Number of week rows
            final int numDays = dateEntries != null ? (dateEntries.size() / 7) : 5;
            int height = (int)(numDays * squareDim + dayPaint.getTextSize() + DAYS_PADDING_BOTTOM);
            height += getPaddingBottom() + getPaddingTop();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
