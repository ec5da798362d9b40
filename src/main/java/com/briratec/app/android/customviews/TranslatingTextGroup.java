/*
 * Draws the texts of its child TextViews itself instead of laying the children out, so that one
 * line of text can slide from beneath an anchor line to its right as a progress percentage goes
 * from 0 to 100. onFinishInflate picks the anchor, moving and optional alternate children and
 * copies their typefaces. onMeasure reads their current text and sizes, computes the moving text's
 * x position and a bottom padding, and sizes the group. onDraw reuses those fields, so it relies
 * on a measure pass having run first. updateProgress and any child text change request a new
 * measure.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;

public class TranslatingTextGroup extends ViewGroup {

    public static final int BELOW_ANCHOR_TEXT_PERCENT = 0;
    public static final int TO_RIGHT_OF_ANCHOR_TEXT_PERCENT = 100;

    private final Paint anchorPaint;
    private final Paint movingPaint;
    private final Paint alternatePaint;

    private final Rect anchorRect;
    private final Rect movingRect;
    private final Rect commaRect;
    private final Rect alternateRect;

    /**
     * When set, the moving text fades out as progress rises, instead of staying opaque or fading
     * in.
     */
    private boolean shouldHideMovingViewIfCollapsed;

    /**
     * Extra height below the baselines, recomputed on every onMeasure and read by onDraw and
     * calculateBadgeHeightOffset to place the moving text's baseline.
     */
    private int commaPadding = 0;
    private int xMovingPosition;

    private TextView anchorView;
    private TextView movingView;
    private TextView alternateView;

    /**
     * Taken from the alternate view's last non-null compound drawable, which must be a
     * BitmapDrawable because onFinishInflate casts it.
     */
    private Bitmap alternateBitmap;

    /**
     * Set by updateProgress and used as given; 0 and 100 match the two public constants.
     */
    private int translationPercent;

    public TranslatingTextGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        anchorPaint = new Paint();
        anchorPaint.setAntiAlias(true);

        movingPaint = new Paint();
        movingPaint.setAntiAlias(true);

        alternatePaint = new Paint();
        alternatePaint.setAntiAlias(true);

        anchorRect = new Rect();
        movingRect = new Rect();
        commaRect = new Rect();
        alternateRect = new Rect();

        translationPercent = BELOW_ANCHOR_TEXT_PERCENT;
        // ViewGroups skip onDraw by default, and all visible output of this class comes from
        // onDraw.
        setWillNotDraw(false);

        shouldHideMovingViewIfCollapsed = false;
    }

    private void addBasicTextChangedListener(TextView view) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The measured size depends on each child's text bounds, so any text change has to
                // re-run onMeasure.
                requestLayout();
            }
        });
    }

    /**
     * Returns how far half the badge height exceeds half of the moving text height plus
     * commaPadding. For example, a 48 px bitmap with 30 px text and 4 px padding gives 24 - 17 =
     * 7. The result can be negative.
     */
    private int calculateBadgeHeightOffset() {
        int movingBaseliness = movingRect.height() + commaPadding;
        int halfBottomIconHeight = alternateBitmap.getHeight() / 2;
        return halfBottomIconHeight - movingBaseliness / 2;
    }

    private boolean showAlternateTextView() {
        return alternateView != null && alternateView.getVisibility() == View.VISIBLE && translationPercent < 100;
    }

    public void hideMovingViewWhenCollapsed() {
        shouldHideMovingViewIfCollapsed = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Paints are resized on every measure so that the text bounds below match the children's
        // current text sizes.
        anchorPaint.setTextSize(anchorView.getTextSize());
        movingPaint.setTextSize(movingView.getTextSize());
        if (alternateView != null) {
            alternatePaint.setTextSize(alternateView.getTextSize());
        }

        String anchorText = anchorView.getText().toString();
        String movingText = movingView.getText().toString();

        anchorPaint.getTextBounds(anchorText, 0, anchorText.length(), anchorRect);
        movingPaint.getTextBounds(movingText, 0, movingText.length(), movingRect);

        if (showAlternateTextView()) {
            // Measured with one extra digit appended
            String alternateText = alternateView.getText().toString() + "0";
            alternatePaint.getTextBounds(alternateText, 0, alternateText.length(), alternateRect);
        }

        int rightMargin = anchorView.getPaddingEnd();
        // Example: a 200 px anchor with 10 px end padding gives initialOffset 210, and at 50
        // percent the moving text starts at x = 105.
        double percentOfTheWay = (double)translationPercent / 100;
        int initialOffset = anchorRect.width() + rightMargin;
        double midOfTheWay =  initialOffset * percentOfTheWay;
        xMovingPosition = (int)midOfTheWay;
        int baseline = movingRect.height();

        if (showAlternateTextView()) {
            // The baseline grows only when half the badge plus half the moving text is taller than
            // the moving text alone.
            int alternateBaseline = alternateBitmap.getHeight() / 2 + (movingRect.height() / 2);
            if (alternateBaseline > baseline) {
                baseline = alternateBaseline;
            }
        }

        baseline += anchorView.getPaddingBottom();

        // Scale the vertical offset by the cube root of the remaining distance
        double squaredOffset = Math.cbrt(initialOffset - midOfTheWay) / Math.cbrt(initialOffset);
        int height = (int)(baseline * squaredOffset);
        height += anchorRect.height();

        // If either view dissapears... don't let it disappear completely
        if (height == 0) {
            height = movingRect.height();
        }

        // Get the full width of moving view, or anchor if its bigger
        int width = xMovingPosition + movingRect.width();
        width = Math.max(width, anchorRect.width() + rightMargin);

        // Get additional padding from comma space
        commaPadding = 0;
        // Stripping commas and "p" removes the glyphs that reach below the baseline, so the height
        // difference approximates their descent. The larger of the anchor's and the moving text's
        // difference wins.
        if (translationPercent > 50 && anchorRect.height() > 0) {
            // Measure the anchor text without commas and "p" characters
            String textWithoutComma = anchorText.replace(",", "");
            textWithoutComma = textWithoutComma.replace("p", "");

            anchorPaint.getTextBounds(textWithoutComma, 0, textWithoutComma.length(), commaRect);

            int commaHeightOfMovingView = movingRect.height() - commaRect.height();
            int commaHeightOfAnchor = anchorRect.height() - commaRect.height();
            commaPadding = Math.max(commaHeightOfAnchor, commaHeightOfMovingView);
        }

        // Fall back to the padding measured on sample digits
        if (commaPadding <= 0) {
            // Used when the rule above is skipped or yields nothing. "1000" has no descender, so
            // the difference is whatever the moving text extends beyond plain digits.
            int movingTextHeight = movingRect.height();
            String sampleText = "1000";
            movingPaint.getTextBounds(sampleText, 0, sampleText.length(), commaRect);
            commaPadding = movingTextHeight - commaRect.height();
        }

        if (commaPadding > 0) {
            height += commaPadding;
        }

        // Add the height of the extra animating to alternate text view
        if (showAlternateTextView()) {
            // calculateBadgeHeightOffset reads commaPadding, so this must follow the padding step.
            // One offset lowers the anchor in onDraw, and the other leaves room below the moving
            // text.
            height += calculateBadgeHeightOffset() * 2;
            // Starts a full bitmap width right of the moving text at 0 percent and moves left to
            // the moving text's own x as progress nears 100.
            int alternateXPosition = xMovingPosition + (int) (alternateBitmap.getWidth() * (1 - percentOfTheWay));
            int alternateWidth = alternateXPosition + alternateRect.width();
            width = alternateWidth > width ? alternateWidth : width;
        }

        // onDraw subtracts this extra pixel again when placing the moving text's baseline.
        setMeasuredDimension(width + 1, height + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int anchorTextColor = anchorView.getCurrentTextColor();
        anchorPaint.setColor(anchorTextColor);

        int movingTextColor = movingView.getCurrentTextColor();
        movingPaint.setColor(movingTextColor);

        if (alternateView != null) {
            int alternateTextColor = alternateView.getCurrentTextColor();
            alternatePaint.setColor(alternateTextColor);
        }

        double percentOfTheWay = (double)translationPercent / 100;

        // Draw the anchor text, lowered by the badge offset when the alternate view shows
        String anchorText = anchorView.getText().toString();
        int xPos = 0;
        // The anchor's baseline sits at its measured bounds height, so its top is near y = 0.
        int yPos = anchorRect.height();
        if (showAlternateTextView()) {
            int bottomIconHeight = calculateBadgeHeightOffset();
            yPos += bottomIconHeight;
        }
        canvas.drawText(anchorText, xPos, yPos, anchorPaint);

        String movingText = movingView.getText().toString();
        xPos = xMovingPosition;
        // Places the moving text's baseline above the bottom padding reserved during measure.
        yPos = getMeasuredHeight() - commaPadding - 1;

        if (showAlternateTextView()) {
            // Make space for the animating bottom icon
            int bottomIconHeight = calculateBadgeHeightOffset();
            yPos -= bottomIconHeight;

            // Change position of moving view too, so it doesnt overlap when expanding/collapsing
            xPos += (int) (alternateBitmap.getWidth() * (1 - percentOfTheWay));
        }

        // Compute and set alpha. Handle if moving view should dissapear when collapsing
        if (shouldHideMovingViewIfCollapsed) {
            // Example: at 25 percent the alpha is 255 - 63 = 192, and at 100 percent it is 0.
            int movingAlpha = 255 - (int) (255 * percentOfTheWay);
            movingPaint.setAlpha(movingAlpha);
        } else if (alternateView != null && alternateView.getVisibility() == View.VISIBLE) {
            // Fades the moving text in while the alternate text fades out below, so both reach
            // about half opacity at 50 percent.
            int movingAlpha = (int)(255 * percentOfTheWay);
            movingPaint.setAlpha(movingAlpha);
        } else {
            movingPaint.setAlpha(0xFF);
        }

        canvas.drawText(movingText, xPos, yPos, movingPaint);

        if (showAlternateTextView()) {

            int alpha = 255 - (int) (translationPercent * 255.0 / 100.0);
            alternatePaint.setAlpha(alpha);

            // The badge sits just left of the shared text x and is aligned to the bottom edge. The
            // alternate text is then drawn at the same point as the moving text.
            int xAlternatePos = xPos - alternateBitmap.getWidth();
            int yAlternatePos = getMeasuredHeight() - alternateBitmap.getHeight();
            canvas.drawBitmap(alternateBitmap, xAlternatePos, yAlternatePos, alternatePaint);

            String alternateText = alternateView.getText().toString();
            canvas.drawText(alternateText, xPos, yPos, alternatePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are not laid out; their text is drawn in onDraw
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Grab the textviews so that we can read attributes such as colors and fonts
        // from the text views
        for (int i = 0, len = getChildCount(); i < len; i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                // The first TextView child becomes the anchor and the second the moving view. The
                // child with id tileAlternateGoal also becomes the alternate view, even if it was
                // already taken as one of those two.
                if (anchorView == null) {
                    anchorView = (TextView)child;
                    addBasicTextChangedListener(anchorView);
                }
                else if (movingView == null) {
                    movingView = (TextView)child;
                    addBasicTextChangedListener(movingView);
                }

                if (child.getId() == R.id.tileAlternateGoal) {
                    alternateView = (TextView)child;
                    addBasicTextChangedListener(alternateView);

                    Drawable[] drawables = alternateView.getCompoundDrawablesRelative();
                    // When several compound drawables are set, the last non-null one is kept.
                    for (int y = 0; y < drawables.length; y++) {
                        if (drawables[y] != null) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawables[y];
                            alternateBitmap = bitmapDrawable.getBitmap();
                        }
                    }
                }
            }
        }

        // These calls need both an anchor and a moving view, so the layout must hold at least two
        // TextView children.
        anchorPaint.setTypeface(anchorView.getTypeface());
        movingPaint.setTypeface(movingView.getTypeface());

        if (alternateView != null) {
            alternatePaint.setTypeface(alternateView.getTypeface());
        }
    }

    /**
     * A new percentage changes both the size and the drawing, hence both a layout and a redraw
     * request.
     */
    public void updateProgress(int percentage) {
        translationPercent = percentage;
        requestLayout();
        invalidate();
    }
}
