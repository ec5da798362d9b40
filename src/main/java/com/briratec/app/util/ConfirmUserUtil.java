/*
 * Decides whether there is a usable signed-in user and runs one of two callbacks. It reports the
 * user's id, age and gender to Flurry analytics before the valid-user callback. When no user is
 * passed in, it falls back to the user stored by UserPersister and also requires an
 * account-created value. A user that is passed in is only checked for being logged out.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.briratec.app.android.UserPersister;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecUserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConfirmUserUtil {

    private static final String TAG = "ConfirmUserUtil";

    /**
     * Exactly one of the two callbacks runs, synchronously on the calling thread, after any Flurry
     * reporting has finished.
     */
    public static void checkValidUserAndSession(Context context, User user, SharedPreferences pref,
                                                Runnable onConfirmValidUser, Runnable onConfirmInvalidUser) {

        if (user == null) {
            user = UserPersister.getInstance().getUser(context);
            // A stored user must pass all three checks; a missing account-created value alone is
            // enough to treat it as invalid.
            if (user == null || user.getAccountCreated() == null || user.isLoggedOut()) {
                onConfirmInvalidUser.run();
            } else {
                // Stored user has an account and is not logged out
                logFlurryUser(user);
                onConfirmValidUser.run();
            }
        } else if (user.isLoggedOut()) {
            onConfirmInvalidUser.run();
        } else {
            logFlurryUser(user);
            onConfirmValidUser.run();
        }
    }

    /**
     * Sets the Flurry user id from the Briratec user id in every case. Age and gender are set only
     * when a profile exists.
     */
    private static void logFlurryUser(User user) {
        FlurryAgent.setUserId(String.valueOf(user.getBriratecUserId()));
        BriratecUserProfile profile = user.getProfile();
        if(profile != null) {
            // The birthday must be "yyyy-MM-dd". For example, a string of that form parses, and
            // DateUtil.getAge turns it into whole years.
            if (user.getBirthday() != null) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = formatter.parse(user.getBirthday());
                    if (date != null) {
                        FlurryAgent.setAge(DateUtil.getAge(date));
                    }

                } catch (ParseException e) {
                    Log.e(TAG, "Exception in logFlurryUser(), " + e.getMessage());
                    Crashlytics.getInstance().core.logException(e);
                }
            }

            // Flurry gender codes: 0 female, 1 male, -1 unknown
            switch (profile.getGender()) {
                case MALE:
                    FlurryAgent.setGender((byte) 1);
                    break;
                case FEMALE:
                    FlurryAgent.setGender((byte) 0);
                    break;
                // Any gender value other than MALE or FEMALE is reported as unknown.
                default:
                    FlurryAgent.setGender((byte) -1);
                    break;
            }
        }
    }
}
