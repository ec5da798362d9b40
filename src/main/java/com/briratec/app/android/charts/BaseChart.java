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
import android.view.MotionEvent;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ViewUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

/**
 * A view that forms the foundations for a graph. It draws the Y-Axis with its goal line and labels
 * and the X-Axis labels; subclasses draw the values and decide where each entry lies on the X-Axis.
 *
 * @see com.briratec.app.android.charts.TouchHandler
 */
public abstract class BaseChart extends View {

    /**
     * Shared scratch rectangle. drawYAxis fills it with the goal box and drawXAxis with the
     * highlight box. It is then reset to the data bounds before drawValues and before touch
     * handling. Subclasses get this same instance, so any change they make lasts only until the
     * next reset.
     */
    private RectF rectF = new RectF();

    private float yAxisWidth, yLabelMargin;
    private float xAxisHeight, xAxisMargin;
    private float defaultHeight;
    private float boxPadding, boxCornerRadius;

    private Paint specialLinePaint, linePaint; //the special paint draws the goal line and the highlight boxes
    private TextPaint specialTextPaint, normalTextPaint;

    private StaticLayout goalLabel;
    private StaticLayout[] yAxisLabels;
    private StaticLayout[] xAxisLabels;
    /**
     * Index of the X label that falls on today, or -1 for none. It only holds a real value once
     * refreshXAxis has run, since the field starts at 0.
     */
    private int xAxisHighlightPos;

    private List<Entry> entries;
    private LabelFormatter labelFormatter;
    private TouchHandler touchHandler;
    private double goalValue;

    /**
     * Value step between Y-Axis rules. It must stay positive: zero makes the integer division in
     * compareMaxScale throw.
     */
    private int yAxisGranularity = 240;
    /**
     * Always a whole multiple of yAxisGranularity, set by refreshYAxis. It is zero when there are
     * no positive values and no goal.
     */
    private double maxValue;

    public BaseChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        build(context, attrs);
    }

    public BaseChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context, attrs);
    }

    /**
     * Configures custom view attributes and defaults. Should be called from all constructors.
     *
     * @param context runtime context necessary for resources
     * @param attrs   attributes passed to the constructor
     */
    private void build(Context context, AttributeSet attrs) {
        // The plain numeric indexes below are positions in the R.styleable.BaseChart array, so
        // they must follow the order the attributes are declared in. a.recycle() must come after
        // the last read.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BaseChart, 0, 0);

        yAxisWidth = a.getDimension(1, ViewUtils.dpToPx(context, 41f));
        yLabelMargin = a.getDimension(2, ViewUtils.dpToPx(context, 5.5f));
        xAxisHeight = a.getDimension(3, ViewUtils.dpToPx(context, 30f));
        xAxisMargin = a.getDimension(4, ViewUtils.dpToPx(context, 10.6f));
        defaultHeight = a.getDimension(5, ViewUtils.dpToPx(context, 180f));
        boxPadding = a.getDimension(13, ViewUtils.dpToPx(context, 2));
        boxCornerRadius = a.getDimension(14, ViewUtils.dpToPx(context, 1.5f));
        specialLinePaint = makeLinePaint(context, a.getResourceId(0, R.color.white_gray));
        linePaint = makeLinePaint(context, a.getResourceId(12, R.color.white_gray));
        normalTextPaint = ViewUtils.makeTextPaint(context,
                a.getResourceId(6, R.color.apocalypse_gray),
                a.getString(7),
                a.getDimensionPixelSize(8, ViewUtils.dpToPx(context, 11.3f)));
        specialTextPaint = ViewUtils.makeTextPaint(context,
                a.getResourceId(9, R.color.white),
                a.getString(10),
                a.getDimensionPixelSize(11, ViewUtils.dpToPx(context, 11.3f)));
        a.recycle();

        // Default formatter. Values show at most two decimals, e.g. 2.5 gives "2.5" and 240 gives
        // "240". Dates format to null, so no X labels are built until another formatter is set.
        labelFormatter = new LabelFormatter() {
            @Override
            public String formatValue(double value) {
                return new DecimalFormat("#.##").format(value);
            }

            @Override
            public String formatXDate(Calendar date, int position, int totalEntries) {
                return null;
            }
        };
    }

    /**
     * Sets the X label for the chart at the specified position. That is, the label used under the chart
     * at the specified data point. These are held in an array and cached because they are drawn every frame.
     * The specified label will be drawn with the special text paint if the entry shares the current period
     * with the current time.
     * However, if the label string is null, the entry will not be cached.
     *
     * @see #setEntries
     * @see BaseChart.Entry#date
     */
    private void buildXLabelForPosition(int position, String label) {
        if (label != null) {
            Entry entry = entries.get(position);
            // Compared by day of year against the current time. If several entries share today,
            // the last one becomes the highlight.
            boolean isCurrentPeriod = DateUtil.shareSamePeriod(Calendar.getInstance(), entry.date, Calendar.DAY_OF_YEAR);
            if (isCurrentPeriod) {
                xAxisHighlightPos = position;
            }
            xAxisLabels[position] = new ViewUtils.StaticLayoutBuilder()
                    .source(label)
                    .paint(isCurrentPeriod ? specialTextPaint : normalTextPaint)
                    .alignment(Layout.Alignment.ALIGN_CENTER)
                    .build();
        } else {
            // A null slot is skipped by drawXAxis and can never become the highlight.
            xAxisLabels[position] = null;
        }
    }

    /**
     * Compares the current maxScale (maxValue / yAxisGranularity) to a new one
     * based on a data point from our series. We use this because we need the maximum to
     * determine how to round it.
     *
     * @param comparisonValue data point value to compare scales of
     * @param maxScale        cached / previous maxScale
     * @return the number of sections on the Y-Axis required to chart this new maxScale
     */
    private int compareMaxScale(double comparisonValue, int maxScale) {
        // Rounds the value up to whole sections and keeps the larger count. The value is truncated
        // to int before dividing. With granularity 240, a value of 500 gives 500 / 240 = 2, plus
        // one for the remainder of 20, so 3 sections (max 720). Exactly 480 gives 2. Zero and
        // negative values never raise the count.
        int newScale = ((int) comparisonValue / yAxisGranularity);
        if (comparisonValue % yAxisGranularity > 0) {
            newScale++;
        }
        return Math.max(maxScale, newScale);
    }

    /**
     * Receives the data area: from yAxisWidth to the right padding, and from the top padding down
     * to the X-Axis band.
     */
    protected abstract void drawValues(Canvas canvas, RectF dataRect);

    /**
     * Draws the horizontal X-Axis labels along the bottom. If we have cached labels,
     * that is: an X-Axis label is not null, we render it. First, we render the highlight box.
     * Second, we do the labels.
     *
     * @param canvas our rendering canvas
     */
    private void drawXAxis(Canvas canvas) {
        //if we have an x axis:
        if (xAxisLabels != null) {

            //position the X-Axis along the Y direction
            float xAxisLabelY = getMeasuredHeight() - xAxisHeight + xAxisMargin;

            //first draw the highlight box for the highlighted label
            float rightMost = getMeasuredWidth() - yAxisWidth - getPaddingEnd();
            // A non-null xAxisLabels means refreshXAxis ran and reset this to -1. A highlight is
            // only ever set on a non-null label.
            if (xAxisHighlightPos >= 0) {
                StaticLayout labelLayout = xAxisLabels[xAxisHighlightPos];

                //entry x point minus half the label width (center aligned with entry) minus some padding (light padding on perimeter)
                float entryX = getXAxisPointForPosition(xAxisHighlightPos, rightMost) + yAxisWidth;
                float boxLeft = entryX - (labelLayout.getWidth() / 2) - boxPadding;
                rectF.set(boxLeft, xAxisLabelY - boxPadding, boxLeft + labelLayout.getWidth() + (boxPadding * 2), xAxisLabelY + labelLayout.getHeight() + boxPadding);
                canvas.drawRoundRect(rectF, boxCornerRadius, boxCornerRadius, specialLinePaint);
            } else {
                // A degenerate rect at -1 that no on-screen label can intersect, so every label
                // draws.
                rectF.set(-1, -1, -1, -1);
            }

            //next draw the labels
            for (int i = 0; i < xAxisLabels.length; i++) {

                //skip positions without a label
                StaticLayout staticLayout = xAxisLabels[i];
                if (staticLayout != null) {

                    //calculate the entry point and the left of the label to draw it
                    float entryX = getXAxisPointForPosition(i, rightMost) + yAxisWidth;
                    float left = entryX - (staticLayout.getWidth() / 2);

                    //an empty rect will not intersect with anything and return false
                    //otherwise the rect is the highlight box
                    //this will prevent labels overlapping the highlight box
                    if (!rectF.intersects(left, xAxisLabelY, left + staticLayout.getWidth(), xAxisLabelY + staticLayout.getHeight()) || i == xAxisHighlightPos) {
                        ViewUtils.drawStaticLayout(staticLayout, canvas, left, xAxisLabelY);
                    }
                }
            }
        }
    }

    /**
     * Draws the vertical Y-Axis labels along the left. If we have cached labels,
     * that is: a Y-Axis label is not null, we render it. Prior to doing those, we
     * draw the goal line and goal box, and skip Y-Axis labels that would overlap the goal box.
     *
     * @param canvas our rendering canvas
     */
    private void drawYAxis(Canvas canvas) {

        //create vertical spacing data
        int valueHeight = (int) (getMeasuredHeight() - xAxisHeight - getPaddingTop());

        //if we have a goal, then let's draw the goal box on top of the Y labels
        if (goalValue > 0) {

            // The goal sits proportionally up from the bottom of the value area. With valueHeight
            // 140, goal 300 and max 720 it sits 140 * 300 / 720 ≈ 58 px above the bottom. With no
            // scale (max 0) it goes to the top.
            float goalY;
            if (maxValue > 0) {
                //calculate the y position and draw the goal line
                goalY = getPaddingTop() + valueHeight;
                goalY -= (float) (valueHeight * (goalValue / (maxValue)));
            } else {
                goalY = getPaddingTop();
            }
            // goalLabel is non-null here, because goalValue only becomes positive through setGoal,
            // which builds it.
            float goalLineStartX = yAxisWidth - yLabelMargin;
            canvas.drawLine(goalLineStartX, goalY, getMeasuredWidth() - getPaddingEnd(), goalY, specialLinePaint);

            //if we have a goal then we should draw a goal box
            //left of the goal line start, but not past the left edge
            float dX = Math.max(0, goalLineStartX - (2 * boxPadding) - goalLabel.getWidth());
            float dY = goalY - boxPadding - (goalLabel.getHeight() / 2);
            // rectF now holds the goal box. Y labels below are skipped where they intersect it.
            rectF.set(dX,
                    dY,
                    dX + goalLabel.getWidth() + (boxPadding * 2),
                    dY + goalLabel.getHeight() + (boxPadding * 2));
            canvas.drawRoundRect(rectF, boxCornerRadius, boxCornerRadius, specialLinePaint);

            // The goal text is right-aligned against the start of the goal line, but never closer
            // than boxPadding to the left edge.
            dX = Math.max(boxPadding, yAxisWidth - goalLabel.getWidth() - boxPadding - yLabelMargin);
            dY = goalY - (goalLabel.getHeight() / 2);
            ViewUtils.drawStaticLayout(goalLabel, canvas, dX, dY);
        } else {
            // No goal: a degenerate rect, so every Y label draws.
            rectF.set(-1, -1, -1, -1);
        }

        //if we have a y (side) axis
        if (yAxisLabels != null && yAxisLabels.length > 0) {

            //next create the local y axis line spacing data
            int verticalDistanceBetweenLines = valueHeight / yAxisLabels.length;

            //draw in between rules and then labels
            for (int i = 0; i < yAxisLabels.length; i++) {

                //line position
                float lineY = getPaddingTop() + valueHeight - ((i + 1) * verticalDistanceBetweenLines);
                canvas.drawLine(yAxisWidth, lineY, getMeasuredWidth() - getPaddingEnd(), lineY, linePaint);

                StaticLayout staticLayout = yAxisLabels[i];

                //center the text vertically on the line, right of it against the axis
                float dX = yAxisWidth - (staticLayout.getWidth()) - yLabelMargin;
                float dY = lineY - (staticLayout.getHeight() / 2);

                //if the goal box doesn't intersect with the Y-Axis label, draw it
                if (!rectF.intersects(dX, dY, dX + staticLayout.getWidth(), dY + staticLayout.getHeight())) {
                    ViewUtils.drawStaticLayout(staticLayout, canvas, (int) dX, (int) dY);
                }
            }
        }

        //draw the zero line last
        float lineY = valueHeight + getPaddingTop();
        canvas.drawLine(yAxisWidth, lineY, getMeasuredWidth() - getPaddingEnd(), lineY, linePaint);
    }

    private Paint makeLinePaint(Context context, int colorRes) {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, colorRes));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(ViewUtils.dpToPx(context, 1));
        paint.setAntiAlias(true);
        return paint;
    }

    protected List<Entry> getEntries() {
        return entries;
    }

    protected double getGoal() {
        return goalValue;
    }

    protected double getMaxValue() {
        return maxValue;
    }

    public TouchHandler getTouchHandler() {
        return touchHandler;
    }

    /**
     * Obtains the x point on the horizontal axis for the specified position on the data set.
     *
     * <code>
     * float rightMost = getMeasuredWidth() - yAxisWidth - getPaddingEnd();
     * float xPoint = getXAxisPointForPosition(position, rightMost) + yAxisWidth;
     * </code>
     *
     * @param position  position on the horizontal axis to calculate point for
     * @param rightMost the right most measurement as this relates to how positions are shifted
     * @return the x axis point that corresponds to the position in the current coordinate system.
     */
    protected abstract float getXAxisPointForPosition(int position, float rightMost);

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both axis passes use rectF as scratch, so the data bounds must be set after them and
        // just before drawValues.
        drawYAxis(canvas);
        drawXAxis(canvas);

        prepRectForChartBounds();
        drawValues(canvas, rectF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY specs pass through unchanged. Otherwise the height becomes defaultHeight, capped
        // by the available size under AT_MOST.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.min(defaultHeight, heightSize), MeasureSpec.EXACTLY);
                break;
            case MeasureSpec.UNSPECIFIED:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) defaultHeight, MeasureSpec.EXACTLY);
                break;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The handler sees the same data bounds that drawValues gets. An unconsumed event falls
        // back to default View handling.
        if (touchHandler != null) {
            prepRectForChartBounds();
            return touchHandler.handleTouchEvent(this, event, rectF) || super.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Forcibly prepares the canvas data rect for the current chart bounds
     */
    private void prepRectForChartBounds() {
        rectF.set(
                yAxisWidth,
                getPaddingTop(),
                getMeasuredWidth() - getPaddingEnd(),
                getMeasuredHeight() - xAxisHeight);
    }

    /**
     * Sets the graph data points for this view
     *
     * @param entries Graph data points
     * @throws NullPointerException if the {@link LabelFormatter} has been set to null
     */
    public void setEntries(List<Entry> entries) {
        // The list is kept by reference. The Y scale is computed from it plus the current goal, so
        // setGoal must come first for the goal to count. A null list leaves the previous X labels
        // in place.
        this.entries = entries;

        refreshYAxis();
        refreshXAxis();

        invalidate();
    }

    /**
     * Updates the X Axis labels based on currently set size and data
     */
    private void refreshXAxis() {
        if (entries != null && labelFormatter != null) {
            // Sized to the entries, so a position indexes both arrays alike. The highlight is
            // reset before any label can set it.
            xAxisLabels = new StaticLayout[entries.size()];
            xAxisHighlightPos = -1;
            for (int i = 0; i < entries.size(); i++) {
                buildXLabelForPosition(i, labelFormatter.formatXDate(entries.get(i).date, i, entries.size()));
            }
        }
    }

    /**
     * Updates the Y Axis labels and calculates optimal granularity
     *
     * @throws NullPointerException if the {@link LabelFormatter} has been set to null
     */
    private void refreshYAxis() {
        // Section count. It stays zero with no positive values and no goal, leaving no Y labels.
        int optimalRoundedMax = 0;
        if (entries != null) {
            for (Entry ex : entries) {
                optimalRoundedMax = compareMaxScale(ex.value, optimalRoundedMax);
            }
        }
        optimalRoundedMax = compareMaxScale(goalValue, optimalRoundedMax);
        maxValue = yAxisGranularity * optimalRoundedMax;

        //calculate the labels and our new top point
        yAxisLabels = new StaticLayout[optimalRoundedMax];
        for (int i = 0; i < optimalRoundedMax; i++) {
            // Labels the top of each section, e.g. 240, 480 and 720 for three sections at the
            // default granularity.
            String label = labelFormatter.formatValue((i + 1) * yAxisGranularity);
            yAxisLabels[i] = new ViewUtils.StaticLayoutBuilder()
                    .source(label)
                    .paint(normalTextPaint)
                    .alignment(Layout.Alignment.ALIGN_NORMAL)
                    .build();
        }
    }

    /**
     * Loads the graph goal for this view
     *
     * @param goalValue Goal data point
     * @throws NullPointerException if the {@link LabelFormatter} has been set to null
     */
    public void setGoal(double goalValue) {
        // Only stores the goal and formats its label. Neither the scale nor the view is refreshed,
        // so the goal counts toward maxValue only from the next setEntries or setYAxisGranularity.
        this.goalValue = goalValue;

        //format and cache the goal label
        String goalLabel = labelFormatter.formatValue(goalValue);
        this.goalLabel = new ViewUtils.StaticLayoutBuilder()
                .source(goalLabel)
                .paint(specialTextPaint)
                .alignment(Layout.Alignment.ALIGN_NORMAL)
                .build();
    }

    /**
     * Loads the formatter for rendering labels outside your base chart class.
     *
     * @param labelFormatter label formatter to load
     */
    public void setLabelFormatter(LabelFormatter labelFormatter) {
        // Existing labels are not rebuilt. The formatter applies from the next setGoal, setEntries
        // or setYAxisGranularity.
        this.labelFormatter = labelFormatter;
    }

    public void setTouchHandler(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    /**
     * @param yAxisGranularity the value step between the levels on the Y axis
     */
    public void setYAxisGranularity(int yAxisGranularity) {
        // Rescales and redraws at once, but keeps the X labels as they are.
        this.yAxisGranularity = yAxisGranularity;

        refreshYAxis();
        invalidate();
    }

    /**
     * date picks the X label and the today highlight; value feeds the Y scale.
     */
    public static class Entry {
        protected final Calendar date;
        protected final double value;

        public Entry(Calendar date, double value) {
            this.date = date;
            this.value = value;
        }
    }
}
