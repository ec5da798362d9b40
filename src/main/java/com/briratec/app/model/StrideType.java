/*
 * Pairs the walking and running stride kinds with the string resource id used as each one's
 * settings entry title.
 */
package com.briratec.app.model;

import com.briratec.app.android.R;

public enum StrideType {
    WALKING(R.string.USER_SETTINGS_WALKING_STRIDE_LENGTH),
    RUNNING(R.string.USER_SETTINGS_RUNNING_STRIDE_LENGTH);



    private int entryTitle;

    StrideType(int resId) {
        entryTitle = resId;
    }

    public int getEntryTitle() {
        return entryTitle;
    }
}
