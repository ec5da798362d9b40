/*
 * Edit text that reads a font name from the first attribute of the TypefaceTextView styleable and,
 * outside edit mode, loads fonts/<name>.ttf from the app assets as its typeface.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.briratec.app.android.R;

public class TypefaceEditTextView extends AppCompatEditText {

    public TypefaceEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        String typefaceName;
        Theme theme = context.getTheme();
        // The attribute array is recycled in the finally block so it is returned even if loading
        // the font throws.
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, 0, 0);
        try {
            // First attribute of the TypefaceTextView styleable holds the font name
            typefaceName = array.getString(0);

            // Font loading is skipped in the layout editor and when the attribute is absent or
            // empty.
            if (!isInEditMode() && !TextUtils.isEmpty(typefaceName)) {
                setTypefaceFromName(typefaceName);
            }
        } finally {
            array.recycle();
        }
    }

    private void setTypefaceFromName(String typefaceName) {
        AssetManager manager = getContext().getAssets();
        String assetPath = String.format("fonts/%s.ttf", typefaceName);
        // A new Typeface is created on every construction. Typeface.createFromAsset throws if no
        // such asset exists.
        Typeface typeface = Typeface.createFromAsset(manager, assetPath);
        setTypeface(typeface);
    }
}
