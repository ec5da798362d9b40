package com.briratec.app.android.fragments;

import android.os.Bundle;

/**
 * A fragment that is reused when it is switched to again and takes the new arguments in place of
 * being rebuilt.
 */
public interface UpdatableFragment {

    public void setNewArguments(Bundle bundle);
}
