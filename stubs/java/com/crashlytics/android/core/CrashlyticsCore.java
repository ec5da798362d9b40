// Stand-in for Crashlytics' core (crash reporting SDK): reports go to the Android log (tag "Crashlytics").
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    private String userIdentifier;
    private String userEmail;

    public void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal" + (userIdentifier != null ? " (user " + userIdentifier + ", " + userEmail + ")" : ""), throwable);
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Also written to the log in this stub; Crashlytics only attaches the identifier to later
     * crash reports.
     */
    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "user identifier: " + identifier);
    }

    public void setUserEmail(String email) {
        userEmail = email;
        Log.d(TAG, "user email: " + email);
    }
}
