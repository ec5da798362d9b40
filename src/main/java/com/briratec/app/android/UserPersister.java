/*
 * Keeps the signed-in user and their login in the user SharedPreferences, each encrypted by the
 * one Encrypter owned by a lazily created singleton, and keeps the user cached in memory. saveUser
 * and loadUser turn the user into JSON and back with Gson, using the same date pattern both ways.
 * When the stored value fails to decrypt, loadUser passes it to fromOldUser, which rebuilds a User
 * from an older JSON layout by reflection and saves it again in the current form. autoRelogin logs
 * in again with both stored values, and sendKickOut erases them and broadcasts a logout.
 */
package com.briratec.app.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.Extra;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.DefaultUser;
import com.briratec.rest.Goal;
import com.briratec.rest.Motion;
import com.briratec.rest.RestResult;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;
import com.briratec.rest.data.FwSettings;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.data.HeartRateMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPersister {
    private static final String TAG = "UserPersister";
    private static final String USER_KEY = "user";
    // Preference key holding the encrypted login.
    private static final String LOGIN_KEY = "LOGIN_KEY";
    /**
     * Used by both loadUser and saveUser, so dates written by one parse back in the other.
     */
    private static final String GSON_DATE_FORMAT = "MMM dd, yyyy HH:mm:ss a";
    private static UserPersister instance;
    /**
     * Null means either nothing has been loaded yet or no user is stored; getUser cannot tell
     * these apart and reloads in both cases.
     */
    private User cachedUser;

    private Encrypter encrypter;

    /**
     * Failing to build the encrypter throws instead of leaving the field null, so every later
     * encrypt or decrypt call can assume it exists.
     */
    private UserPersister() {
        try {
            encrypter = new Encrypter("tv8yUpmcOB");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Encryption engine failed to initialize, killing app to prevent writing insecure data.");
        }
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance, and with
     * it only one encrypter.
     */
    public synchronized static UserPersister getInstance() {
        if (instance == null) {
            instance = new UserPersister();
        }
        return instance;
    }

    /**
     * Log a user back in. Accesses the login also provided by the user at log in.
     *
     * @param destination Service intent started after a successful relogin.
     * @param callback Callback to execute if auto-relogin failed.
     */
    public void autoRelogin(final Context context,
                            final Intent destination,
                            Runnable callback) {
        User savedUser = getUser(context);
        String savedPass = getPass(context);
        // Both the user and the login must be present; if either is missing, the user is logged
        // out at once and the failure callback is not run.
        if (savedUser != null && savedPass != null) {
            User.login(context,
                       savedUser.getUsername(),
                       savedPass,
                       (user, output, exception) -> {
                           Log.d("UserPersister", "auto-relogin result " + output);
                           // The success and failure paths run while holding the
                           // ExtendedResultReceiver class lock, so they do not interleave with
                           // other code that locks on that class.
                           synchronized (ExtendedResultReceiver.class) {
                               if (output == RestResult.SUCCESS) {
                                   saveUser(context, user);
                                   BriratecRestService.addUserFields(destination, user);
                                   context.startService(destination);
                               } else {
                                   Log.w(TAG, "User auto-relogin failed on service call. URL: " + (destination != null ? destination.getStringExtra("serviceUrl") : " unknown"));
                                   // The failure callback is posted to a Handler before the stored
                                   // data is erased and the logout is broadcast.
                                   new Handler().post(callback);
                                   UserPersister.getInstance().sendKickOut(context);
                               }
                           }
                       });
        } else {
            sendKickOut(context);
        }
    }

    /**
     * Returns null when no login is stored or when it fails to decrypt; the decryption error is
     * only logged.
     */
    synchronized String getPass(Context context) {
        String encrypted = SharedPreferencesUtil.getUserPrefs(context).getString(LOGIN_KEY, null);
        if (encrypted != null) {
            try {
                return encrypter.decrypt(encrypted);
            } catch (IOException | GeneralSecurityException e) {
                Log.e(TAG, "Problem de-serializing user login.", e);
            }
        }
        return null;
    }

    /**
     * Reads preferences only when the cache is empty, so a saved user is normally decrypted once
     * per process.
     */
    public synchronized User getUser(Context context) {
        if (cachedUser == null) {
            loadUser(context);
        }
        return cachedUser;
    }

    /**
     * Always reads storage, bypassing the cache, and then replaces the cache with whatever it
     * found.
     */
    public synchronized User loadUser(Context context) {
        String encrypted = SharedPreferencesUtil.getUserPrefs(context).getString(USER_KEY, null);
        User ret;
        Gson gson = new GsonBuilder().setDateFormat(GSON_DATE_FORMAT).create();
        if (encrypted != null) {
            try {
                String userStr = encrypter.decrypt(encrypted);
                ret = gson.fromJson(userStr, User.class);
            } catch (IOException | GeneralSecurityException|IllegalArgumentException e) {
                // A value that does not decrypt, or that raises IllegalArgumentException, is
                // treated as the older format and passed on in its raw stored form.
                Log.e(TAG, "Problem de-serializing user, attempting legacy conversion.", e);
                ret = fromOldUser(context, gson, encrypted);
            } catch (JsonSyntaxException e) {
                // JSON that decrypts but does not parse is dropped, which forces a fresh login.
                Log.e(TAG, "There was a problem parsing user from shared pref. User must log back in.");
                ret = null;
            }
        } else {
            ret = null;
        }
        // The cache is overwritten even with null, so after a failed load getUser tries the load
        // again on its next call.
        cachedUser = ret;
        return ret;
    }

    /**
     * Reads the JSON with getX calls for required keys, which throw JSONException when a key is
     * missing, and with has or optString for optional keys. Any failure, including a reflection
     * failure, makes it return null. Runs inside loadUser's lock on the same monitor.
     */
    private synchronized User fromOldUser(Context context, Gson gson, String userStr) {
        User ret;
        try {
            // Create the user through the private legacy factory
            JSONObject jUser = new JSONObject(userStr);
            // The legacy factory is private and static, so it is made accessible for the call and
            // invoked with a null target.
            Method oldGetInstance = User.class.getDeclaredMethod("getInstance", long.class);
            oldGetInstance.setAccessible(true);
            long userId = jUser.getLong("briratecUserId");
            ret = (User)oldGetInstance.invoke(null, userId);
            oldGetInstance.setAccessible(false);
            // Fit parameters come from a separate preference; when none is stored, null is passed
            // to the profile builder.
            String fitParams = SharedPreferencesUtil.getFitParameters(context);
            JSONObject jFitParams = fitParams != null ? new JSONObject(fitParams) : null;
            // Extraction
            JSONObject jProfile = jUser.getJSONObject("profile");
            JSONObject jFwSettings = jUser.getJSONObject("firmwareSettings");
            // A stored gender of 1 becomes FEMALE and any other value MALE; units of 1 become
            // IMPERIAL and any other value METRIC.
            BriratecUserProfile profile = new BriratecUserProfile.Builder()
                    .firstName(jUser.getString("firstName"))
                    .lastName(jUser.getString("lastName"))
                    .weight(jProfile.getDouble("weight"))
                    .height(jProfile.getDouble("height"))
                    .strideLength(jProfile.getDouble("strideLength"))
                    .gender(jProfile.getInt("gender") == 1 ? User.Gender.FEMALE : User.Gender.MALE)
                    .units(jProfile.getInt("units") == 1 ? User.Units.IMPERIAL : User.Units.METRIC)
                    .fitSettings(jFitParams)
                    .heartRateMode(HeartRateMode.fromServiceName(jFwSettings.getString("heartRateMode")))
                    .build();
            // Fields are written by reflection, and each call names the class that declares the
            // field, because setField looks only at that exact class.
            setField(User.class, ret, "profile", profile);
            FwSettings fwSettings = new FwSettings.Builder()
                    .affirmations(jFwSettings.getBoolean("affirmationsEnabled"))
                    .build();
            setField(User.class, ret, "firmwareSettings", fwSettings);
            setField(User.class, ret, "username", jUser.getString("username"));
            setField(User.class, ret, "userAccessToken", jUser.getString("userAccessToken"));
            setField(User.class, ret, "expires", jUser.getLong("expires"));
            setField(User.class, ret, "isLoggedOut", jUser.getBoolean("isLoggedOut"));
            setField(User.class, ret, "trackerId", jUser.optString("pebbleId", null));
            setField(DefaultUser.class, ret, "briratecUserId", jUser.getLong("briratecUserId"));
            setField(User.class, ret, "snid", jUser.optString("snid", null));
            setField(DefaultUser.class, ret, "facebookId", jUser.optString("facebookId", null));
            if (jProfile.has("birthday")) {
                setField(User.class, ret, "birthday", jProfile.getString("birthday"));
            }
            // The login is moved out of the user record and into its own encrypted preference.
            if (jUser.has("password")) {
                // Put into correct location.
                setPass(context, jUser.getString("password"));
            }
            if (jUser.has("motionState")) {
                Motion motion = gson.fromJson(jUser.getJSONObject("motionState").toString(),
                        Motion.class);
                setField(DefaultUser.class, ret, "motionState", motion);
            }
            if (jUser.has("extras")) {
                HashMap<String,Extra> extras = (HashMap<String, Extra>) gson.fromJson(jUser.getJSONObject("extras").toString(),
                        new TypeToken<HashMap<String, Extra>>(){}.getType());
                setField(DefaultUser.class, ret, "extras", extras);
            }
            if (jUser.has("goalsMap")) {
                HashMap<Goal.Category,Double> goals = (HashMap<Goal.Category, Double>) gson.fromJson(
                        jUser.getJSONObject("goalsMap").toString(),
                        new TypeToken<HashMap<Goal.Category,Double>>(){}.getType());
                setField(User.class, ret, "goalsMap", goals);
            }
            // Journals and child users are not set as fields; each is wrapped in an Extra and
            // stored under its own key.
            if (jUser.has("enabledJournals")) {
                Extra e = new Extra();
                BriratecAlarm[] arr = gson.fromJson(jUser.getJSONArray("enabledJournals").toString(),
                        new TypeToken<BriratecAlarm[]>(){}.getType());
                e.putValue("enabledJournals", arr);
                ret.putExtra("enabledJournals", e);
            }
            if (jUser.has("childUsers")) {
                Extra e = new Extra();
                List<ChildUser> childUsers = gson.fromJson(jUser.getJSONArray("childUsers").toString(),
                    new TypeToken<List<ChildUser>>(){}.getType());
                e.putValue("childUsers", childUsers);
                ret.putExtra("childUsers", e);
            }
            saveUser(context, ret); // overwrites serialized version with JSON conversion
        } catch (JSONException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException | NoSuchFieldException | JsonSyntaxException e) {
            Log.e(TAG, "Old user parse fail.", e);
            // Only the length of the failed string is logged, not its content.
            Log.e(TAG, "User string length was " + userStr.length());
            Crashlytics.getInstance().core.logException(e);
            ret = null;
        }
        return ret;
    }

    /**
     * getDeclaredField finds only fields declared directly on clazz, never inherited ones, so
     * callers must pass the declaring class. Access is switched off again after the write.
     */
    private void setField(Class clazz, Object object, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {
        Field f = clazz.getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(object, value);
        f.setAccessible(false);
    }

    /**
     * The cache is updated before encryption, so if encryption fails the in-memory user is still
     * the new one while storage keeps the old value.
     */
    public synchronized void saveUser(Context context, User u) {
        cachedUser = u;
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        if (u != null) {
            try {
                Gson gson = new GsonBuilder().setDateFormat(GSON_DATE_FORMAT).create();
                String serialized = gson.toJson(u);
                String encrypted = encrypter.encrypt(serialized);
                prefs.edit().putString(USER_KEY, encrypted).apply();
            } catch (IOException | GeneralSecurityException e) {
                Log.e(TAG, "Problem serializing user.", e);
                Crashlytics.getInstance().core.logException(e);
            }
        } else {
            // Saving null erases both the user and the login, and this is how logging out clears
            // the stored data.
            prefs.edit().remove(USER_KEY).apply();
            prefs.edit().remove(LOGIN_KEY).apply();
        }
    }

    // Clears the saved user and login, then broadcasts a logout.
    public void sendKickOut(Context context) {
        saveUser(context, null);
        // The logout goes out as a local broadcast with the action string "loggedout", so only
        // receivers in this app registered for it get it.
        Intent intent = new Intent("loggedout");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If encryption fails, the error is logged and reported, and any login stored before stays in
     * place.
     */
    public synchronized void setPass(Context context, String pass) {
        try {
            String encrypted = encrypter.encrypt(pass);
            SharedPreferencesUtil.getUserPrefs(context)
                    .edit()
                    .putString(LOGIN_KEY, encrypted)
                    .apply();
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "Problem serializing user login.", e);
            Crashlytics.getInstance().core.logException(e);
        }
    }
}
