package com.briratec.app.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RadioButton;

import com.briratec.app.android.R;
import com.briratec.app.util.ScaleUtil;

/**
 * This is a custom {@link RadioButton} that draws its own checked and unchecked icon followed by
 * its text.
 */
public class BriratecRadioButton extends RadioButton {

    private static final String TAG = "BriratecRadioButton";

    // For measuring the text.
    private final TextPaint textPaint;
    private final Rect rect = new Rect();
    // The padding on the left side of the drawable.
    private int left_padding_px;
    // The padding between the text and the drawable.
    private int drawable_padding_px;
    // The text that is being drawn on the custom canvas.
    private String text;

    // Drawable that shows whether the RadioButton is check or not.
    private final Drawable buttonDrawableChecked;
    private final Drawable buttonDrawableNotChecked;

    public BriratecRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Determine the typeface from the TypefaceTextView styleable
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);

        // Determine the text color from the Android default textColor styleable.
        int textColorAttr = android.R.attr.textColor;
        TypedArray textColorAttributes = context.obtainStyledAttributes(attrs, new int[] { textColorAttr });

        textPaint = new TextPaint();
        textPaint.setTextSize(getTextSize());

        // Icons for the checked and unchecked states.
        buttonDrawableChecked = ResourcesCompat.getDrawable(getResources(), R.drawable.checked_icon, null);
        buttonDrawableNotChecked = ResourcesCompat.getDrawable(getResources(), R.drawable.not_checked_icon, null);

        textPaint.setAntiAlias(true);

        // If the font attribute is absent, getText(0) returns null and the NullPointerException is
        // caught. The paint then keeps its default typeface.
        try {
            final int defaultColor = ContextCompat.getColor(getContext(), R.color.black);

            textPaint.setColor(textColorAttributes.getColor(0, defaultColor));
            text = getText().toString();

            // Index 0 is the first attribute of the TypefaceTextView styleable; the font file is
            // read from assets as fonts/<name>.ttf.
            String fontName = attributes.getText(0).toString();
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", fontName));
            textPaint.setTypeface(typeface);
            textPaint.setAntiAlias(true);
        } catch(NullPointerException nullPointerException) {
            Log.e(TAG, nullPointerException.getMessage(), nullPointerException);
        } finally {
            // Both arrays are recycled whether or not the font lookup threw.
            attributes.recycle();
            textColorAttributes.recycle();
        }

        // Padding is captured once here, so later padding changes do not move the drawn icon or
        // text.
        left_padding_px = getPaddingLeft();
        drawable_padding_px = getCompoundDrawablePadding();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // This is the text that is drawn on this custom view.
        text = getText().toString();

        // This is the rectangle that the text resides in.
        textPaint.getTextBounds(text, 0, text.length(), rect);

        // Holds the view's height; the square icon and the text are both centred vertically on it.
        final int width = getMeasuredHeight();

        final Drawable buttonDrawable;
        if (isChecked()) {
            buttonDrawable = buttonDrawableChecked;
        } else {
            buttonDrawable = buttonDrawableNotChecked;
        }

        final int dimension = ScaleUtil.getScaledDimension(width, 21, 12.0f);
        final int left = left_padding_px;
        final int top = width / 2 - (dimension / 2);
        final int right = left_padding_px + dimension;
        final int bottom = top + dimension;
        final int maxWidth = getMeasuredWidth() - left - dimension - drawable_padding_px;
        final int marginLeft = left_padding_px + dimension + drawable_padding_px;
        // Setting the baseline to half the text bounds' height below the middle centres the text
        // vertically.
        final int marginTop = width / 2 + rect.height() / 2;

        // Text is cut with an ellipsis to fit the space right of the icon and its padding.
        final CharSequence trimmedText = TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END);

        buttonDrawable.setBounds(left, top, right, bottom);
        buttonDrawable.draw(canvas);

        canvas.drawText((String) trimmedText, marginLeft, marginTop, textPaint);
    }

    @Override
    public void toggle() {
        super.toggle();

        // This is asking to force the onDraw method to be called
        invalidate();
    }
}
