/*
 * Draws a horizontal scale for a journal type: a line with a tick and an optional image at every
 * even option, a number label under each option, and the selected label in a larger font.
 * setJournalType fills the label, bitmap and hit-rectangle lists from the journal's minimum and
 * maximum values and resource ids. onMeasure fixes the height from the tallest bitmap and the
 * label size, and onDraw spaces the options evenly between insets of half the widest bitmap.
 * onDraw also records where each image lands, and onTouchEvent uses those rectangles to report a
 * tapped option index to the listener.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.datastructures.Font;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A custom view that is used to show a scale to go along with a seek bar.
 */
public class SeekBarScaleView extends View {

    private static final String TAG = "SeekBarScaleView";
    // Debugging purposes
    private static final String ARRAY_INDEX_OUT_OF_BOUND_INDEX_MESSAGE = "Index is: ";
    private static final String ARRAY_INDEX_OUT_OF_BOUND_LIST_SIZE_MESSAGE = " but list size is: ";

    // The size of the text
    private static final int TEXT_SIZE_DP = 18;
    private static final int BIG_TEXT_SIZE_DP = 30;
    // This is the height of each of the vertical line on the x-axis
    private static final int LINE_HEIGHT_DP = 10;
    // This is the buffer between the images and the lines.
    private static final int HEIGHT_BUFFER_DP = 6;

    /**
     * One label per option; bitmapList and bitmapLocations below are parallel lists with one entry
     * per journal drawable, and all three are indexed by option index.
     */
    private final List<String> stringValueList = new ArrayList<>();
    private final List<Bitmap> bitmapList = new ArrayList<>();
    private final List<RectF> bitmapLocations = new ArrayList<>();
    /**
     * onMeasure only ever raises this value, so a previous journal type's taller image still sets
     * the height after a switch.
     */
    private int tallestBitmap;
    /**
     * Reset in every onMeasure to twice the width of a large "10" label, then raised to the widest
     * bitmap; half of it is the horizontal inset on each side of the scale.
     */
    private int widestBitmap;

    /**
     * Option index drawn with bigTextPaint; starts at 0.
     */
    private int selectedValue;
    // For debugging purposes, make sure we have a non-null ArrayIndexOutOfBoundsException
    private ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException;

    private Paint linePaint;
    private Paint textPaint;
    private Paint bigTextPaint;
    private Rect rectTextBound;
    /**
     * Maximum minus minimum plus one; it stays 0 until setJournalType runs, so before then onDraw
     * draws only the line.
     */
    private int totalOptions;
    private JournalType journalType;

    private SeekBarScaleInterface listener;

    public interface SeekBarScaleInterface {
        void onValueSelected(int index);
    }

    public SeekBarScaleView(Context context) {
        super(context);
        build(context);
    }

    public SeekBarScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context);
    }

    public SeekBarScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context);
    }

    /**
     * Create the Paint objects that will be used to draw the line and the texts.
     *
     * @param context The current Context.
     */
    private void build(final Context context) {
        linePaint = new Paint();
        linePaint.setColor(ViewUtils.getThemeAccentColor(context));
        // The stroke is 1 dp wide; onDraw uses half of it to extend each end of the line.
        linePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1));

        textPaint = initTextPaint(context);
        bigTextPaint = initTextPaint(context);
        // Shares every setting of textPaint except the larger size; it draws the selected label
        // and is used for measuring in onMeasure.
        bigTextPaint.setTextSize(ViewUtils.dpToPx(getContext(), BIG_TEXT_SIZE_DP));

        rectTextBound = new Rect();
        selectedValue = 0;
    }

    private Paint initTextPaint(final Context context) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(ViewUtils.dpToPx(getContext(), TEXT_SIZE_DP));
        textPaint.setColor(ContextCompat.getColor(context, R.color.journal_primary));
        CustomFontHelper.setTypefaceFromName(textPaint, Font.OPEN_SANS.getName(), context);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);

        return textPaint;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // For reference: (0, 0) is top left of the view.
        // This padding is for the division mark halfway between the two bitmaps on the outside
        int paddingLeft = widestBitmap / 2;
        int paddingRight = widestBitmap / 2;

        // Example: a view 1000 px wide with widestBitmap 100 gives startX 50 and stopX 950.
        int startX = paddingLeft;
        // The line sits below the tallest image plus a buffer, so images drawn from y 0 never
        // overlap it.
        int startY = tallestBitmap + ViewUtils.dpToPx(getContext(), HEIGHT_BUFFER_DP);
        int stopY = tallestBitmap + ViewUtils.dpToPx(getContext(), HEIGHT_BUFFER_DP);
        int stopX = this.getMeasuredWidth() - paddingRight;

        // If we do not offset this line, then then the width of the line will be right
        // in the middle of the first and last bitmaps.
        canvas.drawLine(startX - ((int) linePaint.getStrokeWidth() / 2),
                startY, stopX + ((int) linePaint.getStrokeWidth() / 2), stopY,
                linePaint);

        // With 11 options, the 900 px span gives 90 px per step, so option 4 sits at x 410.
        float lineSpaceBetweenTickMarks = (float) (stopX - startX) / (totalOptions - 1);

        int tickWidth = ViewUtils.dpToPx(getContext(), LINE_HEIGHT_DP);
        int tickMargin = ViewUtils.dpToPx(getContext(), HEIGHT_BUFFER_DP);

        for (int currentIndex = 0; currentIndex < totalOptions; currentIndex++) {
            float currentX = startX + (currentIndex * lineSpaceBetweenTickMarks);

            /* Draw the vertical tick marks under the line. */
            // Only mark the even units.
            if (currentIndex % 2 == 0) {
                // Bitmaps are looked up by option index, so only even-indexed entries of
                // bitmapList are ever drawn; with no drawables only the tick is drawn.
                if (bitmapList.size() > 0) {
                    if (currentIndex < bitmapList.size()) {
                        Bitmap bitmap = bitmapList.get(currentIndex);
                        // The image is centred on its tick: its left edge sits half its width to
                        // the left of currentX.
                        float bitmapWidth = currentX - (bitmap.getWidth() / 2);
                        // Offset the left margin by the width of the bitmap
                        canvas.drawBitmap(bitmap, bitmapWidth, 0, null);
                        // The drawn rectangle becomes this option's touch target; entries that are
                        // never drawn keep an empty RectF, which contains no point.
                        bitmapLocations.get(currentIndex)
                                .set(bitmapWidth, 0, bitmapWidth + bitmap.getWidth(),
                                        bitmap.getHeight());
                    } else {
                        // The exception was built in setJournalType with both list sizes and is
                        // only logged, so the rest of the scale still draws.
                        Crashlytics.logException(arrayIndexOutOfBoundsException);
                        Log.e(TAG,
                                ARRAY_INDEX_OUT_OF_BOUND_INDEX_MESSAGE + currentIndex +
                                        ARRAY_INDEX_OUT_OF_BOUND_LIST_SIZE_MESSAGE +
                                        bitmapList.size(),
                                arrayIndexOutOfBoundsException);
                    }
                }

                canvas.drawLine(currentX, startY, currentX, startY + tickWidth, linePaint);
            }

            // Draw the text below the line.
            String text = stringValueList.get(currentIndex);
            Paint paint = textPaint;

            // The selected option uses the big paint, so its label is both measured and drawn at
            // the larger size.
            if (currentIndex == selectedValue) {
                paint = bigTextPaint;
            }

            // Bounds are taken before the colour and typeface change below, and the label is then
            // centred on currentX using this width.
            paint.getTextBounds(text, 0, text.length(), rectTextBound);

            // Set the proper color of the text
            ArrayList<Integer> colors = journalType.getSeekBarScaleColorIds();
            // Colours are also picked by option index. The two paints are shared across options,
            // so an index with no colour keeps whatever colour that paint got for an earlier
            // option.
            if (colors != null && colors.size() > 0) {
                if (currentIndex < colors.size()) {
                    paint.setColor(ContextCompat.getColor(getContext(), colors.get(currentIndex)));
                } else {
                    Crashlytics.logException(arrayIndexOutOfBoundsException);
                    Log.e(TAG,
                            ARRAY_INDEX_OUT_OF_BOUND_INDEX_MESSAGE + currentIndex +
                                    ARRAY_INDEX_OUT_OF_BOUND_LIST_SIZE_MESSAGE +
                                    bitmapList.size(),
                            arrayIndexOutOfBoundsException);
                }
            } else {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.journal_primary));
            }

            // The bold typeface stays on both shared paints, so after the first draw every bounds
            // measurement here and in onMeasure is for bold text.
            CustomFontHelper.setTypefaceFromName(paint, Font.OPEN_SANS_BOLD.getName(),
                    getContext());

            // The baseline sits at the line plus the tick length, the margin and the label height,
            // which places labels below the ticks.
            canvas.drawText(text, currentX - rectTextBound.width() / 2.0F, startY + tickWidth +
                    tickMargin + rectTextBound.height(), paint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Use the bounds of a two-digit label to size the text row.
        bigTextPaint.getTextBounds("10", 0, 2, rectTextBound);
        // The text row is as tall as a large "10" plus 16 dp.
        int textHeight = rectTextBound.height() + ViewUtils.dpToPx(getContext(), 16);

        widestBitmap = rectTextBound.width() * 2;

        // Null bitmaps, which BitmapFactory returns for a resource it cannot decode, are skipped.
        for (Bitmap bitmap : bitmapList) {
            if (bitmap != null) {
                if (bitmap.getHeight() > tallestBitmap) {
                    tallestBitmap = bitmap.getHeight();
                }
                if (bitmap.getWidth() > widestBitmap) {
                    widestBitmap = bitmap.getWidth();
                }
            }
        }

        // The height is forced to exactly the text row plus the tallest bitmap plus twice the
        // buffer, while the width spec passes through. Example: a 40 px text row, a 60 px bitmap
        // and an 18 px buffer give 118 px.
        int pxHeight =
                textHeight + tallestBitmap + ViewUtils.dpToPx(getContext(), HEIGHT_BUFFER_DP * 2);
        int height = MeasureSpec.makeMeasureSpec(pxHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, height);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // No touch is consumed without a listener. Every event type, not only a release, is tested
        // against the stored rectangles, and the first match reports its option index.
        if (listener != null) {
            for (int i = 0; i < bitmapLocations.size(); i++) {
                if (bitmapLocations.get(i).contains(event.getX(), event.getY())) {
                    performClick();
                    listener.onValueSelected(i);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Update the values in this seek bar given a journalType.
     *
     * @param journalType The current journal.
     */
    public void setJournalType(final JournalType journalType) {
        // Set our journal type so that we can use it when re-draw
        this.journalType = journalType;

        // All three lists are cleared together so bitmapList and bitmapLocations keep the same
        // length.
        bitmapList.clear();
        bitmapLocations.clear();
        stringValueList.clear();

        int drawablesSize = 0;
        int colorsSize = 0;

        ArrayList<Integer> drawables = journalType.getSeekBarScaleDrawableIds();
        if (drawables != null && drawables.size() > 0) {
            // Each drawable id is decoded right away into a bitmap and paired with an empty
            // rectangle that onDraw fills in.
            Iterator<Integer> iterator = journalType.getSeekBarScaleDrawableIds().iterator();
            while (iterator.hasNext()) {
                int drawableId = iterator.next();
                bitmapList.add(BitmapFactory.decodeResource(getResources(), drawableId));
                bitmapLocations.add(new RectF());
            }
            drawablesSize = journalType.getSeekBarScaleDrawableIds().size();
        }

        ArrayList<Integer> colors = journalType.getSeekBarScaleColorIds();
        if (colors != null && colors.size() > 0) {
            colorsSize = journalType.getSeekBarScaleColorIds().size();
        }

        // Minimum and maximum are cast to int before subtracting; a minimum of 1 and a maximum of
        // 10 give 10 options labelled 1 to 10.
        totalOptions = (int) journalType.getMaxValue() - (int) journalType.getMinValue() + 1;
        for (int i = 0; i < totalOptions; i++) {
            int value = i + (int) journalType.getMinValue();
            stringValueList.add(String.valueOf(value));
        }

        // Built once per journal type with both list sizes, so onDraw can log a size mismatch with
        // its context.
        arrayIndexOutOfBoundsException = new ArrayIndexOutOfBoundsException(
                "Color list size: " + colorsSize + " and Drawable list size: " + drawablesSize);

        // re-draw the entire scale view.
        postInvalidate();
    }

    public void setListener(final SeekBarScaleInterface listener) {
        this.listener = listener;
    }

    /**
     * The index is not range checked; a value outside 0 to totalOptions minus 1 leaves every label
     * at the normal size.
     */
    public void updateSelectedValue(final int index) {
        selectedValue = index;

        postInvalidate();
    }
}
