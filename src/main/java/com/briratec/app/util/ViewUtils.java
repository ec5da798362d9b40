/*
 * Static helpers for custom drawing and simple view work: dp-to-pixel conversion by display
 * density, drawing a StaticLayout at an offset, reading the theme accent color, tinting drawables,
 * building a TextPaint, finding the Activity behind a wrapped Context, and fixing a view's drawn
 * alpha at 1 or 0. The nested builder collects text, paint and layout options, and its build()
 * measures a width when none was given. makeTextPaint can supply its paint, and drawStaticLayout
 * draws the layout it returns.
 */
package com.briratec.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.facebook.R;
import com.briratec.app.android.customviews.CustomFontHelper;

/**
 * Utility class for layout-related methods
 */
public class ViewUtils {

    /**
     * Multiplies by the display density and rounds to the nearest pixel, e.g. 5dp at density 1.5
     * gives 7.5, rounded to 8.
     */
    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * Same rounding for fractional dp, e.g. 0.5dp at density 3.0 gives 1.5, rounded to 2.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    public static void drawStaticLayout(StaticLayout staticLayout, Canvas c, float left, float top) {
        // StaticLayout draws from the canvas origin, so the canvas is shifted to (left, top)
        // first; save and restore keep that shift from affecting later drawing on the same canvas.
        c.save();
        c.translate(left, top);
        staticLayout.draw(c);
        c.restore();
    }

    public static int getThemeAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so a color given as a reference is followed to its value; if the
        // attribute is not found, data keeps its initial 0.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public static Drawable getTintedDrawable(Resources resources, int drawableRes, int colorRes) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableRes, null);

        // The wrapped drawable, not the original, must receive the tint and be returned, so
        // setTint also works on older platform versions.
        drawable = DrawableCompat.wrap(drawable);

        int color = ResourcesCompat.getColor(resources, colorRes, null);

        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static TextPaint makeTextPaint(Context context, int colorsRes, String fontName, int textSizePx) {
        TextPaint textPaint = new TextPaint();
        // The size is in pixels, not dp; stroke width 1 only matters if the paint is later given a
        // stroke style.
        textPaint.setTextSize(textSizePx);
        textPaint.setColor(ContextCompat.getColor(context, colorsRes));
        CustomFontHelper.setTypefaceFromName(textPaint, fontName, context);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);

        return textPaint;
    }

    public static Activity scanForActivity(Context cont) {
        // Walks the base contexts one wrapper at a time, e.g. a ContextWrapper around an Activity
        // returns that Activity; null, or a context that is neither an Activity nor a wrapper,
        // ends with null.
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return(Activity)cont;
        else if
                    (cont instanceof ContextWrapper) return scanForActivity (((ContextWrapper)cont).getBaseContext());
        return null;
    }

    public static void setAlphaToOne(View viewToFade) {
        // A zero-length animation with fillAfter keeps its final alpha applied after it ends; it
        // changes what is drawn, not the view's alpha property.
        AlphaAnimation animAlpha = new AlphaAnimation(0.0f, 1.0f);
        animAlpha.setDuration(0);
        animAlpha.setFillAfter(true);
        viewToFade.startAnimation(animAlpha);
    }

    public static void setAlphaToZero(View viewToFade) {
        AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.0f);
        animAlpha.setDuration(0);
        animAlpha.setFillAfter(true);
        viewToFade.startAnimation(animAlpha);
    }


    /**
     * Fluent builder for creating StaticLayout objects in a cleaner and easier-to-read way
     */
    public static class StaticLayoutBuilder {
        private CharSequence source = null;
        private TextPaint paint = null;
        /**
         * -1 means unset; build() then measures the text and stores the result here.
         */
        private int width = -1;

        private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
        private float spacingmult = 1;
        private float spacingadd = 0;
        private boolean includepad = false;

        // constructor
        public StaticLayoutBuilder() {

        }

        public StaticLayoutBuilder alignment(Layout.Alignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public StaticLayout build() {
            // Both are needed to measure the text and to create the layout.
            if (source == null || paint == null) {
                throw new NullPointerException("Missing source and paint for StaticLayoutBuilder");
            }

            // If the width hasn't been set by the user, assume that we should set it to a proper value.
            // Programmatically find the longest line and set that as the width.
            if (width < 0) {
                // Splits on newlines and keeps the widest line, rounded up, e.g. lines measuring
                // 20.3 and 40.6 become 21 and 41, so width is 41. The result is stored in the
                // field, so later builds on this builder reuse it rather than measuring again.
                String[] splitStrings = source.toString().split("\n");
                for (String line : splitStrings) {
                    int fLineWidth = (int) Math.ceil(paint.measureText(line));
                    width = Math.max(width, fLineWidth);
                }

                // If the width is still undefined...
                if (width < 0) {
                    // No line breaks. Use the whole string
                    width = (int) Math.ceil(paint.measureText(source.toString()));
                }
            }

            return new StaticLayout(source, paint, width, alignment, spacingmult, spacingadd, includepad);
        }

        public StaticLayoutBuilder paint(TextPaint paint) {
            this.paint = paint;
            return this;
        }

        public StaticLayoutBuilder source(CharSequence source) {
            this.source = source;
            return this;
        }

        public StaticLayoutBuilder width(int width) {
            this.width = width;
            return this;
        }
    }
}
