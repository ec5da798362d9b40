/*
 * Button whose attribute-taking constructors pass the view, context and attributes to
 * CustomFontHelper.setCustomFont.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class TypefaceButton extends AppCompatButton {
    /**
     * The context-only constructor has no attributes, so it skips CustomFontHelper.
     */
    public TypefaceButton(Context context) {
        super(context);
    }

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }

    public TypefaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }

}
