package com.briratec.app.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Util class for setting a typeface font to a textview
 */
public class CustomFontHelper {

    /**
     * This lru caches the typefaces. A limited number of typefaces are used which should make
     * this small enough to not be a memory problem.
     */
    private static final LruCache<String, Typeface> sTypefaceCache = new LruCache<>(12);
    
    /**
     * On a miss, loads assets/fonts/<name>.ttf; for example, "Foo" gives "fonts/Foo.ttf". Later
     * calls reuse the cached Typeface.
     */
    private static Typeface getTypeface(String name, Context context) {
        Typeface typeface = sTypefaceCache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.ttf", name));
            sTypefaceCache.put(name, typeface);
        }
        return typeface;
    }
    
    public static void setCustomFont(TextView view, Context context, AttributeSet attrs){
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, 0, 0);
        try {
            // Index 0 is the first attribute of the TypefaceTextView styleable.
            String name = a.getString(0);
            // Skipped in the layout editor and when no font name is given, so the view keeps its
            // default typeface.
            if (!view.isInEditMode() && !TextUtils.isEmpty(name)) {
                setTypefaceFromName(view, name, context);
            }
            
        } finally {
            // Recycled in finally, so the TypedArray is returned even if loading the font throws.
            a.recycle();
        }
    }

    public static void setTypefaceFromName(Paint paint, String name, Context context) {
        paint.setTypeface(getTypeface(name, context));
    }

    public static void setTypefaceFromName(TextView textView, String name, Context context) {
        textView.setTypeface(getTypeface(name, context));
    }
}
