/*
 * Lays out a settings entry with its title and detail text side by side, and moves the detail text
 * below the title when both do not fit the row's width. onFinishInflate finds the detail view.
 * onMeasure compares the space inside the padding with both views' widths plus margins. When the
 * needed layout differs from the current one, changeRules swaps the RelativeLayout rules and the
 * row is measured again.
 */
package com.briratec.app.android.features.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.briratec.app.android.R;

public class SettingsEntryLayout extends RelativeLayout {
    private View entryDescription;
    /**
     * Flipped by every changeRules call, so it stays in step only because changeRules runs just
     * when the wanted layout differs.
     */
    private boolean repositioned = false;

    public SettingsEntryLayout(Context context) {
        super(context);
    }

    public SettingsEntryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsEntryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void changeRules(boolean repositionEntryDescription, View title, View description) {
        RelativeLayout.LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
        RelativeLayout.LayoutParams descriptionParams = (LayoutParams) description.getLayoutParams();

        if (repositionEntryDescription) {
            titleParams.removeRule(CENTER_VERTICAL);
            descriptionParams.removeRule(CENTER_VERTICAL);
            descriptionParams.addRule(BELOW, title.getId());
        } else {
            titleParams.addRule(CENTER_VERTICAL);
            descriptionParams.addRule(CENTER_VERTICAL);
            descriptionParams.removeRule(BELOW);
        }

        title.setLayoutParams(titleParams);
        description.setLayoutParams(descriptionParams);
        repositioned = !repositioned;
    }

    private View findEntryTitleView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The title is the first visible child other than the detail text, so an icon placed
            // first would be picked instead.
            if (child.getVisibility() == View.VISIBLE && child.getId() != entryDescription.getId()) return child;
        }
        throw new IllegalStateException("all Settings Entries must have an entry title or icon view set");
    }

    private int getTotalWidth(View view) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        int width = view.getMeasuredWidth();
        width += params.rightMargin;
        width += params.leftMargin;
        return width;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        entryDescription = findViewById(R.id.detail_text);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View entryTitle = findEntryTitleView();
        // With width 400, padding 16 on each side, detail 150 plus 10 margin and title 200,
        // 400-32-160-200 = 8 leaves room; a title of 210 gives -2, so the detail moves below.
        boolean repositionDescription = getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                - getTotalWidth(entryDescription) - getTotalWidth(entryTitle) <= 0;

        if (repositionDescription != repositioned) {
            changeRules(repositionDescription, entryTitle, entryDescription);
            // The new rules take effect only after a second measure pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
