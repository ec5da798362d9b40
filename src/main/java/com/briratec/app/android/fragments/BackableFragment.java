package com.briratec.app.android.fragments;

import com.briratec.app.android.BriratecMainActivity;

/**
 * A fragment shown in the main activity's content frame that may handle the back press itself.
 */
public interface BackableFragment {

    /**
     * @return true when the fragment consumed the back press, false to let the activity go back.
     */
    public boolean onBackPressed(BriratecMainActivity activity);
}
