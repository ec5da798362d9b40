/*
 * Handles each intent on the IntentService worker thread by deleting the Firebase instance id, a
 * blocking call made off the main thread.
 */
package com.briratec.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class DeletePushTokenService extends IntentService {
    private static final String TAG = "DeletePushTokenService";

    public DeletePushTokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            Crashlytics.getInstance().core.logException(new IOException("Problem deleting firebase instance id."));
            Log.e(TAG, "Problem deleting firebase instance id.", new IOException("Problem deleting firebase instance id."));
        }
    }
}
