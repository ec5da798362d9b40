// Stand-in for the Facebook SDK's CallbackManager: routes activity results to Facebook callbacks; no Facebook activity is started here, so no result is ever one of its own.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Returns true when the result belonged to a Facebook request; never the case here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
