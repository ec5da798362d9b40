/*
 * Custom chart view that draws one vertical bar per entry, colours today's bar differently, and on
 * touch shows a rounded popup above the touched bar holding a fixed heading, the entry's date and
 * its formatted value. setEntries precomputes the popup text layouts and decides whether every
 * value is zero. drawValues, the BaseChart drawing hook, then either centres a no-data message or
 * draws the bars. Bars are spaced evenly so the first starts at the left edge and the last ends at
 * the right edge. Styling comes from attributes read once in build.
 */
package com.briratec.app.android.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.briratec.app.android.R;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ViewUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BarChart extends BaseChart {

    /**
     * Popup date labels; setEntries sets it to UTC before each use, so dates print in UTC whatever
     * the device zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
    /**
     * Scratch rectangle reused for each bar, each touch area and the popup box, so drawing
     * allocates no rectangles.
     */
    private RectF rectF = new RectF();

    private float barWidth;
    private float boxPaddingLeftRight;
    private float boxPaddingTopBottom;
    private float boxCornerRadius;

    private Paint barPaint;
    private Paint barHighlightPaint;
    private Paint boxBackgroundPaint;

    private int primaryColor;
    private int secondaryColor;

    private GoalDrawer goalDrawer;
    private PopupFormatter popupFormatter;

    /**
     * One layout per entry, indexed like the entry list; they exist only after setEntries, which
     * drawPopup relies on.
     */
    private StaticLayout[] popupDateTexts;
    private StaticLayout[] popupValueTexts;

    private StaticLayout totalSleepTextLayout;
    private StaticLayout noDataLayout;
    private TextPaint popupTextPaint;
    private Calendar today;

    /**
     * True when every entry is 0, and also for an empty list, because it starts true and the loop
     * never clears it.
     */
    boolean hasNoData = false;

    public BarChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        build(context, attrs);
    }

    public BarChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context, attrs);
    }

    private void build(Context context, AttributeSet attrs) {
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeWidth(ViewUtils.dpToPx(context, 1));
        barPaint.setAntiAlias(true);

        barHighlightPaint = new Paint();
        barHighlightPaint.setStyle(Paint.Style.STROKE);
        barHighlightPaint.setStrokeWidth(ViewUtils.dpToPx(context, 0.5f));
        barHighlightPaint.setAntiAlias(true);

        boxBackgroundPaint = new Paint();
        boxBackgroundPaint.setStyle(Paint.Style.FILL);
        boxBackgroundPaint.setAntiAlias(true);

        final TypedArray baseAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BaseChart, 0, 0);
        // This resource id serves as the colour for today's bar and for the no-data text.
        int valueTextColor = baseAttrs.getResourceId(0, R.color.white_gray);
        baseAttrs.recycle();

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BarChart, 0, 0);

        barWidth = a.getDimension(1, ViewUtils.dpToPx(context, 5.4f));
        boxPaddingLeftRight = a.getDimension(2, 0);
        boxPaddingTopBottom = a.getDimension(3, 0);
        boxCornerRadius = a.getDimension(4, 0);

        int popupBackgroundResId = a.getResourceId(5, R.color.apocalypse_gray);
        barHighlightPaint.setColor(ContextCompat.getColor(context, popupBackgroundResId));
        boxBackgroundPaint.setColor(ContextCompat.getColor(context, popupBackgroundResId));

        int popupTextColor = a.getResourceId(10, R.color.white_gray);
        int valueTextSize = a.getDimensionPixelSize(9, ViewUtils.dpToPx(context, 10f));
        popupTextPaint = ViewUtils.makeTextPaint(context, popupTextColor, a.getString(6), valueTextSize);

        // The heading is built with the paint from attribute 6; popupTextPaint is then replaced,
        // and setEntries uses the replacement for dates and values, so reordering these lines
        // changes the heading's style.
        totalSleepTextLayout = new ViewUtils.StaticLayoutBuilder()
                .alignment(Layout.Alignment.ALIGN_CENTER)
                .paint(popupTextPaint)
                .source(a.getString(7))
                .build();

        popupTextPaint = ViewUtils.makeTextPaint(context, popupTextColor, a.getString(8), valueTextSize);

        primaryColor = ContextCompat.getColor(context, valueTextColor);

        int noDataTextSize = a.getDimensionPixelSize(13, ViewUtils.dpToPx(context, 10f));
        TextPaint noDataTextPaint = ViewUtils.makeTextPaint(context, valueTextColor, a.getString(11), noDataTextSize);

        noDataLayout = new ViewUtils.StaticLayoutBuilder()
                .paint(noDataTextPaint)
                .source(a.getString(12))
                .alignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        // Colour for every bar other than today's.
        secondaryColor = ContextCompat.getColor(context, a.getResourceId(0, R.color.white_gray));
        a.recycle();

        // Captured once here, not per draw, so "today" is the day the view was built.
        today = Calendar.getInstance();

        popupFormatter = value -> {
            DecimalFormat formatter = new DecimalFormat("#.##");
            return formatter.format(value);
        };
    }

    private void drawEmptyView(Canvas canvas, RectF rectF) {
        float centerX = rectF.left + rectF.width() / 2f;
        float centerY = rectF.top + rectF.height() / 2f;

        float textPosX = centerX - noDataLayout.getWidth() / 2;
        float textPosY = centerY - noDataLayout.getHeight() / 2;

        ViewUtils.drawStaticLayout(noDataLayout, canvas, textPosX, textPosY);
    }

    private void drawNormalView(Canvas canvas, RectF rectF) {

        List<Entry> entries = getEntries();
        if (entries == null) {
            return;
        }

        // Bar positions advance by barWidth plus this gap from rectF.left.
        float blankSpaceWidth = getBlankSpaceWidth(barWidth, rectF.width());
        float startX = rectF.left;

        float highlightX = -1;
        float highlightY = -1;
        int popupIndex = -1;
        for(int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);

            if (DateUtil.shareSamePeriod(today, entry.date, Calendar.DAY_OF_YEAR)) {
                barPaint.setColor(primaryColor);
            } else {
                barPaint.setColor(secondaryColor);
            }

            float top;
            // Height scales against the maximum: value 30 of max 60 in a 200 px box puts the top
            // 100 px down. With no positive maximum the bar has zero height.
            if (getMaxValue() > 0) {
                top = rectF.top + (int) ((1 - (entry.value / getMaxValue())) * rectF.height());
            } else {
                top = rectF.top + rectF.height();
            }

            this.rectF.set(startX, top, startX + barWidth, rectF.bottom);
            canvas.drawRect(this.rectF, barPaint);

            // A goal marker is drawn only for bars strictly above a positive goal and only when a
            // drawer is set.
            if (getGoal() > 0 && entry.value > getGoal() && goalDrawer != null) {
                goalDrawer.drawGoal(canvas, startX, top, barWidth, DateUtil.shareSamePeriod(today, entry.date, Calendar.DAY_OF_YEAR));
            }

            // The touch area runs from half a gap left of the bar to a full gap right of it.
            // Neighbouring areas overlap, so the last matching entry wins.
            this.rectF.set(startX - blankSpaceWidth/2, rectF.top, startX + blankSpaceWidth + barWidth, rectF.bottom);

            // The hit test uses y = bottom - 1, so only the touch x matters; zero-valued bars are
            // never selected.
            if (getTouchHandler() != null
                    && getTouchHandler().shouldDraw()
                    && this.rectF.contains(getTouchHandler().getTouchXPos(), this.rectF.bottom - 1)
                    && entry.value > 0) {

                highlightX = startX + barWidth / 2f;
                highlightY = top;
                popupIndex = i;
            }

            startX += barWidth + blankSpaceWidth;
        }

        // The highlight is drawn after the loop so it sits over every bar.
        if (popupIndex >= 0) {
            startX = highlightX - barWidth / 2f;

            this.rectF.set(startX, highlightY, startX + barWidth, rectF.bottom);
            canvas.drawRect(this.rectF, barHighlightPaint);

            // drawPopup returns the shared scratch rectangle, so rectF now holds the popup box and
            // the connector line runs from its bottom down to the bar top.
            rectF = drawPopup(canvas, rectF, highlightX, popupIndex);

            canvas.drawLine(highlightX, rectF.bottom, highlightX, highlightY, barHighlightPaint);
        }
    }

    /**
     * The box is as wide as the widest of the three texts plus padding, centred on center with its
     * top at 0, then shifted to stay inside container. For example, center 10 and width 60 give
     * left -20, which is moved right by 20 to 0.
     */
    private RectF drawPopup(Canvas canvas, RectF container, float center, int index) {

        int maxWidth = Math.max(
                totalSleepTextLayout.getWidth(),
                Math.max(
                        popupDateTexts[index].getWidth(),
                        popupValueTexts[index].getWidth()
                )
        );
        int popupWidth = (int) (maxWidth + boxPaddingLeftRight * 2);
        float popupHeight = boxPaddingTopBottom + totalSleepTextLayout.getHeight() + popupDateTexts[index].getHeight() + popupValueTexts[index].getHeight() + boxPaddingTopBottom;

        float popupLeft = center - popupWidth / 2;
        rectF.set(popupLeft, 0, popupLeft + popupWidth, popupHeight);

        if (rectF.left < container.left) {
            rectF.offset(container.left - rectF.left, 0);
        } else if (rectF.right > container.right) {
            rectF.offset(container.right - rectF.right, 0);
        }

        canvas.drawRoundRect(rectF, boxCornerRadius, boxCornerRadius, boxBackgroundPaint);

        float totalSleepTextTop = (int) rectF.top + boxPaddingTopBottom;
        float totalSleepTextLeft = (int) (rectF.left + rectF.width() / 2f - totalSleepTextLayout.getWidth() / 2);
        ViewUtils.drawStaticLayout(totalSleepTextLayout, canvas, totalSleepTextLeft, totalSleepTextTop);

        float popupTextTop = totalSleepTextTop + totalSleepTextLayout.getHeight();
        float popupTextLeft = (int) (rectF.left + rectF.width() / 2f - popupDateTexts[index].getWidth() / 2);
        ViewUtils.drawStaticLayout(popupDateTexts[index], canvas, popupTextLeft, popupTextTop);

        float popupValueTop = popupTextTop + popupDateTexts[index].getHeight();
        float popupValueLeft = (int) (rectF.left + rectF.width() / 2f - popupValueTexts[index].getWidth() / 2);
        ViewUtils.drawStaticLayout(popupValueTexts[index], canvas, popupValueLeft, popupValueTop);

        return rectF;
    }

    /**
     * Spreads the leftover width over the n-1 gaps: width 300 with 7 bars of 6 gives (300-42)/6 =
     * 43. Fewer than two entries gives 0.
     */
    private float getBlankSpaceWidth(float barWidth, float viewWidth) {
        if (getEntries() != null && getEntries().size() > 1) {
            return (viewWidth - getEntries().size()*barWidth) / (getEntries().size() - 1);
        }

        return 0;
    }

    @Override
    protected void drawValues(Canvas canvas, RectF rectF) {
        if (hasNoData && noDataLayout != null) {
            drawEmptyView(canvas, rectF);
        } else {
            drawNormalView(canvas, rectF);
        }
    }

    /**
     * Uses equal slices of the width, ignoring bar width and gaps: 7 entries over 350 px make 50
     * px slices, so x = left + 120 gives index 2. It returns -1 when x is outside the open
     * interval or there are no entries.
     */
    public int getEntryIndex(float x, RectF rectF) {
        if(getEntries() != null && x > rectF.left && x < rectF.right) {
            float barWidth = rectF.width() / getEntries().size();
            return (int)((x-rectF.left) / barWidth);
        } else {
            return -1;
        }
    }

    /**
     * Returns the bar's centre: with gap 43 and bar 6, position 2 gives 86 + 12 + 3 = 101.
     */
    @Override
    protected float getXAxisPointForPosition(int position, float chartWidth) {
        float barWidth = this.barWidth;
        float totalBlankSpaceWidth =  getBlankSpaceWidth(barWidth, chartWidth);
        return totalBlankSpaceWidth*position + barWidth*position + barWidth/2f;
    }

    /**
     * Takes effect on the next draw; nothing here requests one.
     */
    public void setBarWidthDp(float widthDp) {
        barWidth = ViewUtils.dpToPx(getContext(), widthDp);
    }

    /**
     * The list must be non-null. Layouts use whatever popupTextPaint and popupFormatter are
     * current at this call.
     */
    @Override
    public void setEntries(List<Entry> entries) {
        popupDateTexts = new StaticLayout[entries.size()];
        popupValueTexts = new StaticLayout[entries.size()];
        hasNoData = true;

        for(int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            hasNoData &= entry.value == 0;

            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            popupDateTexts[i] = new ViewUtils.StaticLayoutBuilder()
                    .alignment(Layout.Alignment.ALIGN_CENTER)
                    .paint(popupTextPaint)
                    .source(dateFormat.format(entry.date.getTime()))
                    .build();

            popupValueTexts[i] = new ViewUtils.StaticLayoutBuilder()
                    .alignment(Layout.Alignment.ALIGN_CENTER)
                    .paint(popupTextPaint)
                    .source(popupFormatter.formatValue(entry.value))
                    .build();
        }

        // The arrays are already filled before the list reaches BaseChart and line up with it
        // index for index.
        super.setEntries(entries);
    }

    public void setGoalDrawer(GoalDrawer goalDrawer) {
        this.goalDrawer = goalDrawer;
    }

    public void setPopupFormatter(PopupFormatter popupFormatter) {
        this.popupFormatter = popupFormatter;
    }

    /**
     * Turns an entry value into the popup's value text.
     */
    public interface PopupFormatter {
        String formatValue(double value);
    }
}
