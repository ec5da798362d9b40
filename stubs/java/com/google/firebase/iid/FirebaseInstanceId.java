// Stand-in for Firebase's FirebaseInstanceId: no push service is reached here, so no token is ever issued and there is no id to delete.
package com.google.firebase.iid;

import android.util.Log;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The push token, or null while none has been issued; without a push service none is. */
    public String getToken() {
        return null;
    }

    public void deleteInstanceId() throws IOException {
        Log.d(TAG, "deleteInstanceId: no instance id was issued");
    }
}
