/*
 * Text view whose attribute-taking constructors pass the view, context and attributes to
 * CustomFontHelper.setCustomFont.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceTextView extends TextView {
    private static final LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

    /**
     * No attributes are available here, so the font helper is not called.
     */
    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }



}
