/*
 * Restarts the background service after the device finishes booting, but only when a user is still
 * persisted from an earlier session; other broadcasts do nothing beyond the log line.
 */
package com.briratec.app.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briratec.app.android.UserPersister;
import com.briratec.app.services.BackgroundService;

public class BootReceiver extends BroadcastReceiver {
    private final static String TAG = "BootReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(TAG, "Starting Briratec on reboot");
        // Only the boot-completed action is acted on, compared without regard to case, and a null
        // intent is ignored.
        if (intent != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            context.getSharedPreferences("user", 0);

            // if we found a user (thus they were previously logged in)
            if (UserPersister.getInstance().getUser(context) != null) {
                // The service is started with a plain intent that carries no extras.
                context.startService(new Intent(context, BackgroundService.class));
            }
        }
    }
}
