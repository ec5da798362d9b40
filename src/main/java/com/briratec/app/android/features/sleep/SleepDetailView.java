/*
 * Draws one sleep session as a horizontal timeline: coloured legend boxes across the top, a bar
 * split into coloured segments (one per detail row), start, middle and end time labels under the
 * bar, and a popup that follows a touch. The constructors run initWithData and then build, which
 * sets up the paints, dimensions and fixed text layouts that onDraw and Entry rely on.
 * setSleepSessionDetailRows parses the session and row timestamps into fractions of the session
 * length, stores them as entries, builds the time labels and requests a redraw. onTouchEvent
 * stores the touched position and builds the popup's time text, and onDraw reads that shared state
 * to place the popup.
 */
package com.briratec.app.android.features.sleep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.datastructures.Font;
import com.briratec.app.util.ViewUtils;
import com.briratec.rest.SleepType;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SleepDetailView extends View {
    private SimpleDateFormat valueParserFormat;
    private final RectF rectF = new RectF();
    private final Rect rect = new Rect();
    /**
     * Formats every visible time; setSleepSessionDetailRows replaces its time zone with the
     * session's offset, so labels and popup times use the session's local clock.
     */
    private DateFormat displayFormat;
    /**
     * Fraction of the view width where the middle hour label is centred; onDraw draws that label
     * only when this is strictly between 0 and 1.
     */
    private double middleStringProgress;

    private TextPaint blackTextPaint;
    private TextPaint whiteThinPaint;

    private Paint colorPaint;
    private Paint popupPaint;

    private StaticLayout deepLayout;
    private StaticLayout lightLayout;
    private StaticLayout awakeLayout;

    private StaticLayout startLayout;
    private StaticLayout middleLayout;
    private StaticLayout endLayout;
    private StaticLayout deepSleepLayout;
    private StaticLayout lightSleepLayout;
    private StaticLayout awakeSleepLayout;
    private StaticLayout defaultSleepLayout;
    /**
     * Starts as the empty default layout and is rebuilt on every press or move, so the popup never
     * reads a null layout.
     */
    private StaticLayout popupTimeLayout;

    private int deepColor;
    private int lightColor;
    private int awakeColor;
    private int defaultColor;
    private int legendSize;
    /**
     * The dimension fields below hold pixel values converted from dp in build; onMeasure and
     * onDraw both add topMargin, legendSize, legendFromBarMargin and largeBarHeight to find the
     * bar's position.
     */
    private int topMargin;
    private int smallRectMargin;
    private int legendFromBarMargin;
    private int largeBarHeight;
    private int timeFromBarMargin;
    private int bottomTimeHeight;
    private int roundRectCornerRadius;
    private int popupLineWidth;
    private int popupLineHeight;
    private int popupMargin;

    /**
     * A value of -1 means no touch is active; onDraw shows the popup only while both coordinates
     * are non-negative.
     */
    private float selectX;
    private float selectY;

    /**
     * Each entry's segment runs from its own progress to the next entry's progress, and the last
     * one runs to 1.0, so the array order decides the bar layout.
     */
    private Entry[] entries;

    private long startTimeMillis;
    private long endTimeMillis;

    public SleepDetailView(Context context) {
        super(context);
        initWithData();
        build(context);
    }

    public SleepDetailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initWithData();
        build(context);
    }

    public SleepDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWithData();
        build(context);
    }

    /**
     * An empty entries array makes onDraw draw no segments until data arrives.
     */
    private void initWithData() {
        entries = new Entry[]{};
        valueParserFormat = SleepSessionTable.getSimpleDateFormatParser();

        this.selectX = -1;
        this.selectY = -1;

        middleStringProgress = 0.5f;
    }

    /**
     * Must run before any drawing, because it creates every paint, dimension and legend or popup
     * layout that onDraw and Entry dereference.
     */
    private void build(Context context) {
        // With an English-language locale and a 12-hour system setting, times are shown as, for
        // example, "10:30pm" with lowercase markers; every other case uses the system's time
        // format.
        if (Locale.US.getLanguage().equals(Locale.getDefault().getLanguage()) && !android.text.format.DateFormat.is24HourFormat(context)) {
            displayFormat = new SimpleDateFormat("h:mmaa", Locale.getDefault());
            final DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[]{"am", "pm"});
            ((SimpleDateFormat) displayFormat).setDateFormatSymbols(symbols);
        } else {
            displayFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        }
        deepColor = ContextCompat.getColor(context, R.color.sleep_deep);
        lightColor = ContextCompat.getColor(context, R.color.sleep_light);
        awakeColor = ContextCompat.getColor(context, R.color.sleep_awake);
        defaultColor = ContextCompat.getColor(context, R.color.sleep_default);

        legendSize = ViewUtils.dpToPx(context, 14.3f);
        topMargin = ViewUtils.dpToPx(context, 20);
        smallRectMargin = ViewUtils.dpToPx(context, 6.4f);
        legendFromBarMargin = ViewUtils.dpToPx(context, 14.2f);
        largeBarHeight = ViewUtils.dpToPx(context, 43.8f);
        timeFromBarMargin = ViewUtils.dpToPx(context, 9.9f);
        roundRectCornerRadius = ViewUtils.dpToPx(context, 3);

        popupLineWidth = ViewUtils.dpToPx(context, 1);
        popupLineHeight = ViewUtils.dpToPx(context, 49.5f);
        popupMargin = ViewUtils.dpToPx(context, 6);

        colorPaint = new Paint();
        colorPaint.setStyle(Paint.Style.FILL);
        colorPaint.setAntiAlias(true);

        popupPaint = new Paint();
        popupPaint.setColor(ContextCompat.getColor(context, R.color.sleep_overlay));
        popupPaint.setStyle(Paint.Style.FILL);
        popupPaint.setAntiAlias(true);

        blackTextPaint = ViewUtils.makeTextPaint(
                context,
                R.color.black,
                Font.OPEN_SANS_BOLD.getName(),
                ViewUtils.dpToPx(context, 11.3f));
        TextPaint sleepTypeTextPaint = ViewUtils.makeTextPaint(
                context,
                R.color.sleep_overlay_text,
                Font.OPEN_SANS_BOLD.getName(),
                ViewUtils.dpToPx(context, 10.4f));
        whiteThinPaint = ViewUtils.makeTextPaint(
                context,
                R.color.sleep_overlay_text,
                Font.OPEN_SANS.getName(),
                ViewUtils.dpToPx(context, 10.4f));

        // Legend labels are laid out at their measured text width, capped at 115dp.
        int maxLegendWidth = ViewUtils.dpToPx(context, 115);

        String deepString = context.getString(R.string.sleep_deep);
        int deepWidth = Math.min(maxLegendWidth, (int) Math.ceil(blackTextPaint.measureText(deepString)));
        deepLayout = new ViewUtils.StaticLayoutBuilder().source(deepString)
                .paint(blackTextPaint).width(deepWidth).build();

        String lightString = context.getString(R.string.sleep_light);
        int lightWidth = Math.min(maxLegendWidth, (int) Math.ceil(blackTextPaint.measureText(lightString)));
        lightLayout = new ViewUtils.StaticLayoutBuilder().source(lightString)
                .paint(blackTextPaint).width(lightWidth).build();

        String awakeString = context.getString(R.string.sleep_awake);
        int awakeWidth = Math.min(maxLegendWidth, (int) Math.ceil(blackTextPaint.measureText(awakeString)));
        awakeLayout = new ViewUtils.StaticLayoutBuilder().source(awakeString)
                .paint(blackTextPaint).width(awakeWidth).build();

        String deepDescription = context.getString(R.string.sleep_deep_sleep);
        String lightDescription = context.getString(R.string.sleep_light_sleep);
        String awakeDescription = context.getString(R.string.sleep_awake_sleep);

        // All three state descriptions share the widest one's width, so the popup box keeps the
        // same width as the finger moves between states.
        int sleepTypeWidth = (int) Math.ceil(Math.max(
                sleepTypeTextPaint.measureText(deepDescription),
                Math.max(
                        sleepTypeTextPaint.measureText(lightDescription),
                        sleepTypeTextPaint.measureText(awakeDescription))));
        deepSleepLayout = new ViewUtils.StaticLayoutBuilder().source(deepDescription)
                .paint(sleepTypeTextPaint).width(sleepTypeWidth).build();
        lightSleepLayout = new ViewUtils.StaticLayoutBuilder().source(lightDescription)
                .paint(sleepTypeTextPaint).width(sleepTypeWidth).build();
        awakeSleepLayout = new ViewUtils.StaticLayoutBuilder().source(awakeDescription)
                .paint(sleepTypeTextPaint).width(sleepTypeWidth).build();
        // The empty layout serves as the popup text for states without a description and as the
        // placeholder before any touch.
        defaultSleepLayout = new ViewUtils.StaticLayoutBuilder().source("")
                .paint(sleepTypeTextPaint).build();

        popupTimeLayout = defaultSleepLayout;

        // Measures the height of one line of time text in blackTextPaint; onMeasure uses it so the
        // view's height does not depend on the loaded data.
        String testTimeText = "10:30pm";
        StaticLayout testLayout = new ViewUtils.StaticLayoutBuilder().source(testTimeText)
                .paint(blackTextPaint).build();
        bottomTimeHeight = testLayout.getHeight();
    }

    /**
     * Draws a square of legendSize at topMargin starting at left, then places the label
     * smallRectMargin to its right, centred vertically on the square.
     */
    private void drawLegendBoxAndText(
            Canvas canvas,
            int left,
            StaticLayout desc,
            int color) {
        rectF.set(left, topMargin, left + legendSize, topMargin + legendSize);
        colorPaint.setColor(color);
        canvas.drawRoundRect(rectF, roundRectCornerRadius, roundRectCornerRadius, colorPaint);
        ViewUtils.drawStaticLayout(
                desc,
                canvas,
                left + (int) rectF.width() + smallRectMargin,
                (int) (rectF.top + rectF.height() / 2 - desc.getHeight() / 2));

    }

    /**
     * Rounds the session midpoint to a whole hour in the display time zone, stores where that hour
     * falls as middleStringProgress and returns it formatted; e.g. 22:00 to 06:40 gives midpoint
     * 02:20, which becomes 02:00.
     */
    private String findMiddleHour(long startTimeMillis, long endTimeMillis) {
        long middleTimeMillis = (startTimeMillis + endTimeMillis) / 2;
        Calendar calendar = Calendar.getInstance(displayFormat.getTimeZone());
        calendar.setTimeInMillis(middleTimeMillis);
        int minute = calendar.get(Calendar.MINUTE);
        int offset = 0;
        // Minutes past 30 round up; exactly 30 rounds up only when the 12-hour HOUR field is odd,
        // so 01:30 becomes 02:00 while 02:30 becomes 02:00 as well.
        if (minute > 30 || (minute == 30 && calendar.get(Calendar.HOUR) % 2 == 1)) {
            offset = 1;
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR, offset);
        long itemMillis = calendar.getTimeInMillis();
        // For 22:00 to 06:00 with a middle hour of 02:00 this is 4h / 8h = 0.5; if start equals
        // end, the division yields NaN and onDraw's range check skips the label.
        middleStringProgress = (double) (itemMillis - startTimeMillis) / (double) (endTimeMillis - startTimeMillis);
        return displayFormat.format(calendar.getTime());
    }

    /**
     * Draws in layers: legend, bar segments, time labels, then the popup last so that it covers
     * everything beneath it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        StaticLayout desc = defaultSleepLayout;
        drawLegendBoxAndText(canvas, 0, deepLayout, deepColor);
        // Centres the whole light legend group (box, gap and text) on the view's middle by
        // subtracting half of each part's width from the centre.
        drawLegendBoxAndText(canvas, (getMeasuredWidth() / 2) - (lightLayout.getWidth() / 2) - (legendSize / 2) - (smallRectMargin / 2), lightLayout, lightColor);
        // Right-aligns the awake legend so its text ends at the view's right edge.
        drawLegendBoxAndText(canvas, getMeasuredWidth() - awakeLayout.getWidth() - legendSize - smallRectMargin, awakeLayout, awakeColor);

        rect.top = topMargin + legendSize + legendFromBarMargin;
        rect.bottom = rect.top + largeBarHeight;

        // While drawing the segments, also picks the description of the segment under selectX;
        // where two segments share an edge, the later one wins because the loop keeps going.
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            double endProgress = 1.0;
            if (i + 1 < entries.length) {
                Entry endEntry = entries[i + 1];
                endProgress = endEntry.progressPercent;
            }
            // For example, progress 0.25 in a 400px view gives a left edge of 100px.
            rect.left = (int) (entry.progressPercent * getMeasuredWidth());
            rect.right = (int) ((endProgress) * getMeasuredWidth());
            if (rect.left <= selectX && rect.right >= selectX) {
                desc = entry.popupLayout;
            }
            colorPaint.setColor(entry.color);
            canvas.drawRect(rect, colorPaint);
        }

        // Time labels sit timeFromBarMargin below the bar's bottom edge, which is left in rect by
        // the segment loop or set just above it when entries is empty.
        int timeTop = rect.bottom + timeFromBarMargin;
        if (startLayout != null) {
            ViewUtils.drawStaticLayout(startLayout, canvas, 0.0F, timeTop);
        }
        if (middleStringProgress > 0 && middleStringProgress < 1.0 && middleLayout != null) {
            // The label is centred on the hour's x position; e.g. progress 0.5, width 400 and
            // label width 60 give left 170.
            int left = (int) (getMeasuredWidth() * middleStringProgress) - (middleLayout.getWidth() / 2);
            rect.set(left, timeTop, left + middleLayout.getWidth(), timeTop + middleLayout.getHeight());
            // Only draw the middle label when it overlaps neither the start nor the end label
            if (!(rect.intersects(
                    0,
                    timeTop,
                    startLayout.getWidth(),
                    timeTop + startLayout.getHeight())
                    |
                    rect.intersects(
                            getMeasuredWidth() - endLayout.getWidth(),
                            timeTop,
                            getMeasuredWidth(),
                            timeTop + endLayout.getHeight()))
            ) {
                ViewUtils.drawStaticLayout(middleLayout, canvas, left, timeTop);
            }
        }
        if (endLayout != null) {
            int left = getMeasuredWidth() - endLayout.getWidth();
            ViewUtils.drawStaticLayout(endLayout, canvas, left, timeTop);
        }
        // The popup is a thin line rising from the bar's bottom, extended upward by the corner
        // radius so it meets the rounded box, plus a box above it holding the state description
        // and the touched time.
        if (selectX >= 0 && selectY >= 0 && selectX <= getMeasuredWidth()) {
            int line = (int) (selectX - (popupLineWidth / 2));
            int bottom = topMargin + legendSize + legendFromBarMargin + largeBarHeight;
            int lineTop = bottom - popupLineHeight;
            rect.set(line, lineTop - roundRectCornerRadius, line + popupLineWidth, lineTop + popupLineHeight);
            canvas.drawRect(rect, popupPaint);

            // The box is as wide as the wider of the two texts plus popupMargin on each side, and
            // as tall as both texts stacked plus popupMargin above and below.
            int overlayWidth = Math.max(desc.getWidth(), popupTimeLayout.getWidth());
            int overlayHeight = desc.getHeight();
            overlayWidth += popupMargin * 2;
            overlayHeight += popupTimeLayout.getHeight();
            overlayHeight += popupMargin * 2;

            int overlayBottom = bottom - popupLineHeight;
            int overlayTop = overlayBottom - overlayHeight;
            // overlayRight actually holds the box's left edge and overlayLeft its right edge; the
            // box is centred on the touch but clamped to [0, width - overlayWidth], e.g. touch 390
            // in 400px with box width 80 gives 320.
            float overlayRight = Math.min(getMeasuredWidth() - overlayWidth, Math.max(0, selectX - (overlayWidth / 2)));
            float overlayLeft = overlayRight + overlayWidth;
            rectF.set(overlayRight, overlayTop, overlayLeft, overlayTop + overlayHeight);
            canvas.drawRoundRect(rectF, roundRectCornerRadius, roundRectCornerRadius, popupPaint);
            ViewUtils.drawStaticLayout(
                    desc,
                    canvas,
                    (int) ((rectF.left + rectF.width() / 2) - (desc.getWidth() / 2)),
                    overlayTop + popupMargin);
            ViewUtils.drawStaticLayout(
                    popupTimeLayout,
                    canvas,
                    (int) ((rectF.left + rectF.width() / 2) - (popupTimeLayout.getWidth() / 2)),
                    overlayTop + popupMargin + desc.getHeight());
        }
    }

    /**
     * The width follows the parent's spec, while the height is forced to exactly the legend, bar
     * and time-label stack, so the layout parameters cannot change it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = topMargin
                + legendSize
                + legendFromBarMargin
                + largeBarHeight
                + timeFromBarMargin
                + bottomTimeHeight;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press reports a click for accessibility and then falls through to record the
                // position like a move.
                performClick();
                // fall through: a press also selects the touched position
            case MotionEvent.ACTION_MOVE:
                selectX = event.getX();
                selectY = event.getY();
                // Clamping keeps the popup line and the computed time inside the view and the
                // session.
                if (selectX < 0) {
                    selectX = 0;
                } else if (selectX > getMeasuredWidth()) {
                    selectX = getMeasuredWidth();
                }
                // Maps x linearly onto the session; e.g. x 200 of 400 for 22:00 to 06:00 gives
                // 02:00.
                long currentTime = startTimeMillis + (long) (selectX / getMeasuredWidth() * (endTimeMillis - startTimeMillis));
                String displayDate = displayFormat.format(new Date(currentTime));
                popupTimeLayout = new ViewUtils.StaticLayoutBuilder().alignment(Layout.Alignment.ALIGN_CENTER).paint(whiteThinPaint).source(displayDate).build();
                invalidate();
                break;
            // Lifting or cancelling clears the selection so the next draw hides the popup.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                selectX = -1;
                selectY = -1;
                invalidate();
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }

        // Returning true for press and move keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Session times define the 0 to 1 range, and each row's timestamp becomes its fraction of that
     * range; e.g. a row at 00:00 in a 22:00 to 06:00 session gives 0.25.
     */
    void setSleepSessionDetailRows(SleepSessionRow sleepSessionRow, SleepSessionDetailRow[] rows) throws ParseException {
        // entries is replaced only after every row parses, and any unparseable timestamp throws
        // ParseException.
        Entry[] newEntries = new Entry[rows.length];
        final TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // The offset is read as hours and converted to milliseconds through whole minutes; e.g.
        // 5.5 gives 330 minutes, that is 19,800,000 ms.
        timeZone.setRawOffset((int) (sleepSessionRow.getTimezoneOffset() * 60.0) * 60 * 1000);
        // The zone must be set before the start, end and middle strings are formatted, because
        // findMiddleHour also takes its calendar zone from displayFormat.
        displayFormat.setTimeZone(timeZone);
        Date start = valueParserFormat.parse(sleepSessionRow.getDatetimeStart());
        Date end = valueParserFormat.parse(sleepSessionRow.getDatetimeEnd());
        startTimeMillis = start.getTime();
        endTimeMillis = end.getTime();
        long totalTimeMillis = endTimeMillis - startTimeMillis;

        for (int i = 0; i < rows.length; i++) {
            SleepSessionDetailRow row = rows[i];
            Date date = valueParserFormat.parse(row.getTimestamp());
            long timeMillis = date.getTime() - startTimeMillis;
            double percent = (double) timeMillis / (double) totalTimeMillis;
            newEntries[i] = new Entry(row, percent);
        }
        entries = newEntries;
        String startString = displayFormat.format(start);
        String endString = displayFormat.format(end);
        // Besides returning the label, this call sets middleStringProgress for onDraw.
        String middleString = findMiddleHour(startTimeMillis, endTimeMillis);

        startLayout = new ViewUtils.StaticLayoutBuilder()
                .paint(blackTextPaint)
                .source(startString)
                .build();
        endLayout = new ViewUtils.StaticLayoutBuilder()
                .paint(blackTextPaint)
                .source(endString)
                .build();
        middleLayout = new ViewUtils.StaticLayoutBuilder()
                .paint(blackTextPaint)
                .source(middleString)
                .build();
        // Unlike invalidate, postInvalidate may be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * Ties one detail row to its position on the bar, its segment colour and its popup
     * description. As an inner class, it reads the colours and layouts from the enclosing view, so
     * build must already have run.
     */
    private class Entry {
        SleepSessionDetailRow row;
        int color;
        double progressPercent;
        StaticLayout popupLayout;


        private Entry(SleepSessionDetailRow row, double progressPercent) {
            this.row = row;
            this.progressPercent = progressPercent;
            // Enum valueOf throws IllegalArgumentException for a state name with no matching
            // constant, which leaves the previous entries in place.
            SleepType sleepType = SleepType.valueOf(row.getState());
            switch (sleepType) {
                case AWAKE:
                    popupLayout = awakeSleepLayout;
                    color = awakeColor;
                    break;
                case DEEP:
                    popupLayout = deepSleepLayout;
                    color = deepColor;
                    break;
                case LIGHT:
                    popupLayout = lightSleepLayout;
                    color = lightColor;
                    break;
                // Any other state is drawn in the default colour with an empty popup description.
                default:
                    popupLayout = defaultSleepLayout;
                    color = defaultColor;
            }
        }
    }
}
