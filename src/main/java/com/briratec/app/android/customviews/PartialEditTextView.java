/*
 * Restricts editing in a text field to the first match of a regular expression read from the
 * PartialEditTextView styleable. Each selection change is pulled back inside that match, and the
 * delete key is swallowed when the selection ends at or before where the match starts.
 * onSelectionChanged stores that start in lastEditableStart, which onKeyDown then checks.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.briratec.app.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartialEditTextView extends TypefaceEditTextView {
    private String regex;
    private int lastEditableStart = 0;

    public PartialEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs
                    , R.styleable.PartialEditTextView, 0, 0);
            // Index 0 of the styleable holds the pattern; without it regex stays null, selection
            // is left alone and getTextMatchingPattern returns null.
            regex = typedArray.getString(0);
            typedArray.recycle();
        }
    }

    public String getTextMatchingPattern() {
        if (regex != null) {
            String editText = getText().toString();
            // The pattern is compiled on each call, and only the first match is returned, or null
            // when nothing matches.
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(editText);
            if (matcher.find()) {
                return getText().toString().substring(matcher.start(), matcher.end());
            }
        }

        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && getSelectionEnd() <= lastEditableStart) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (regex != null) {
            String editText = getText().toString();
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(editText);
            if (matcher.find()) {
                lastEditableStart = matcher.start();
                // If the match is "Bob" at 3 to 6 in "Hi Bob!", a caret at 7 becomes 6 to 6, and a
                // selection of 1 to 2 becomes 3 to 3 through the next branch.
                if (selEnd > matcher.end()) {
                    setSelection(Math.max(Math.min(selStart, matcher.end()), matcher.start()), matcher.end());
                } else if (selStart < matcher.start()) {
                    setSelection(matcher.start(), Math.max(selEnd, matcher.start()));
                } else  {
                    super.onSelectionChanged(selStart, selEnd);
                }
            } else {
                // With no match, the caret returns to the last known start, kept within the text.
                lastEditableStart = Math.min(lastEditableStart, editText.length());
                setSelection(lastEditableStart, lastEditableStart);
            }
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }
}
