/*
 * Static helpers that keep a local table of per-app notification toggles in step with the
 * installed packages and with the server's list of enabled apps. populateGeneralNotificationTable
 * merges the device's launchable apps with a server JSON of the form {"enabled_apps":[{packageId,
 * appName}]} and rewrites the whole table, while the package add and remove hooks edit single
 * rows. updateGeneralNotificationSettingsTable stores user changes and, when any are given, reads
 * back the enabled rows and posts them through the main activity. Database work runs in AsyncTask
 * background threads, and the activity calls run in onPostExecute; the Context passed to those
 * methods must be a BriratecMainActivity or the cast throws.
 */
package com.briratec.app.android.notifications;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.model.database.table.GeneralNotificationSettingsTable;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralNotificationSettingsUtil {

  private static final String TAG = "GeneralNotifications";
  /**
   * Keys shared by toJSONObject, fromJSONobject and the server payloads.
   */
  private static final String PACKAGE_ID = "packageId";
  private static final String APP_NAME = "appName";
  private static final String TOGGLE_STATE = "toggleState";
  private static final String LOCALLY_INSTALLED = "locallyInstalled";

  /**
   * Returns {title, text}. When there is text, the title gets a trailing colon, e.g. name "Mail"
   * and text "hi" give {"Mail:", "hi"}; null or empty text gives {"Mail", ""}.
   */
  public static String[] buildGeneralNotification(GeneralNotificationSettings settings, String text) {
    String appName;
    if (text == null || text.length() <= 0) {
      appName = settings.getAppName();
      text = "";
    } else {
      appName = String.format("%s:", settings.getAppName());
    }
    return new String[]{appName, text};
  }

  /**
   * Reads the shape toJSONObject writes; a missing or mistyped key throws JSONException instead of
   * keeping the constructor defaults.
   */
  public static GeneralNotificationSettings fromJSONobject(JSONObject json) throws JSONException {
    GeneralNotificationSettings settings = new GeneralNotificationSettings();
    settings.setPackageId(json.getString(PACKAGE_ID));
    settings.setAppName(json.getString(APP_NAME));
    settings.setToggleState(json.getInt(TOGGLE_STATE));
    settings.setLocallyInstalled(json.getBoolean(LOCALLY_INSTALLED));
    return settings;
  }

  /**
   * Packages with no launch intent never get a row from the scans or from onPackageAdded.
   */
  private static boolean isLaunchable(PackageManager packageManager, String packageName) {
    return packageManager.getLaunchIntentForPackage(packageName) != null;
  }

  public static boolean isNotificationAccessOn(Context context) {
    ContentResolver contentResolver = context.getContentResolver();
    String thisPackageName = context.getPackageName();
    // The secure setting is a string of enabled listener components; a substring match on this
    // package name counts as access granted, and a null setting counts as off.
    String notificationListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners");
    return notificationListeners != null && notificationListeners.contains(thisPackageName);
  }

  /**
   * True only when the string parses as an object whose "enabled_apps" holds an array; a non-array
   * makes getJSONArray throw, so valid stays false and the error is logged. Null returns false
   * without logging.
   */
  private static boolean isValidEnabledAppJSON(String currentEnabledAppJSON) {
    boolean valid = false;
      if (currentEnabledAppJSON != null) {
        try {
          JSONObject json = new JSONObject(currentEnabledAppJSON);
          if (json.has("enabled_apps")) {
            json.getJSONArray("enabled_apps");
            valid = true;
          }
        } catch (JSONException e) {
          Log.e(TAG, "exception in isValidEnabledAppJSON() with input " + currentEnabledAppJSON, e);
          Crashlytics.getInstance().core.logException(e);
        }
      }
    return valid;
  }

  /**
   * For a launchable package, stores a row with the NEW toggle state and sets the new-app flag
   * before the background write. getApplicationInfo runs on the caller's thread, and if it throws
   * NameNotFoundException nothing is stored.
   */
  public static void onPackageAdded(final Context context, String packageName) throws PackageManager.NameNotFoundException {
    PackageManager packageManager = context.getPackageManager();

    if (isLaunchable(packageManager, packageName)) {
      //Get Package Information
      final GeneralNotificationSettings settings = new GeneralNotificationSettings();
      settings.setPackageId(packageName);
      android.content.pm.ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
      settings.setAppName(applicationInfo.loadLabel(packageManager).toString());
      settings.setToggleState(AndroidConstants.TOGGLE_STATE_NEW);
      settings.setLocallyInstalled(true);

      SharedPreferencesUtil.setNewAppInstalled(context, true);

      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {
          GeneralNotificationSettingsTable.addOrUpdateGeneralNotificationSettings(context, settings);
          return null;
        }
      }.execute();
    }
  }

  public static void onPackageRemoved(final Context context, final String packageName) {
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          // Only flips the install flag to false; this method deletes no row.
          GeneralNotificationSettingsTable.setLocallyInstalled(context, packageName, false);
          return null;
        }
      }.execute();
  }

  private static void persistSettingsToServer(final Context context) {
    // Reads the enabled rows off the UI thread, then posts {"enabled_apps":[{packageId,
    // appName}]}, the shape populateGeneralNotificationTable reads. The toggle state and install
    // flag are not sent.
    new AsyncTask<Void, Void, List<GeneralNotificationSettings>>() {
      @Override
      protected List<GeneralNotificationSettings> doInBackground(Void... params) {
        return GeneralNotificationSettingsTable.getEnabledGeneralNotificationSettings(context);
      }

      @Override
      protected void onPostExecute(List<GeneralNotificationSettings> enabledApps) {
        JSONObject postJSON = new JSONObject();

        try {
          JSONArray enabledAppsArray = new JSONArray();

          for (GeneralNotificationSettings app : enabledApps) {
            JSONObject appJSON = new JSONObject();
            appJSON.put(PACKAGE_ID, app.getPackageId());
            appJSON.put(APP_NAME, app.getAppName());
            enabledAppsArray.put(appJSON);
          }
          postJSON.put("enabled_apps", enabledAppsArray);
        } catch (JSONException e) {
          Log.e(TAG, "exception in onPostExecute()", e);
          Crashlytics.getInstance().core.logException(e);
        }
        ((BriratecMainActivity) context).sendGeneralNotificationPostRequest(postJSON.toString());
      }
    }.execute();
  }

  /**
   * Loads the sorted rows in the background. When the table is empty, the activity sends the GET
   * request for the server list; otherwise the rows go straight to the settings fragment callback.
   */
  public static void populateGeneralNotificationSettingsListFromTable(final Context context) {
    Log.i(TAG, "listing installed apps from table");
      new AsyncTask<Void, Void, ArrayList<GeneralNotificationSettings>>() {
      @Override
      protected ArrayList<GeneralNotificationSettings> doInBackground(Void... params) {
        return GeneralNotificationSettingsTable.getSortedGeneralNotificationSettings(context);
      }

      @Override
      protected void onPostExecute(ArrayList<GeneralNotificationSettings> result) {
        if (result.isEmpty()) {
          ((BriratecMainActivity) context).sendGeneralNotificationGetRequest();
        } else {
          ((BriratecMainActivity) context).setUpGeneralNotificationSettingsFragmentCallback(result);
        }
      }
    }.execute();
  }

  /**
   * The package scan runs on the caller's thread; only the clear-and-insert runs in the
   * background.
   */
  public static void populateGeneralNotificationTable(final Context context, String currentEnabledAppJSON) {
    Log.i(TAG, "fetching list of installed apps from package manager");
    PackageManager packageManager = context.getPackageManager();

    //get a list of installed apps.
    List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    final List<GeneralNotificationSettings> ret = new ArrayList<>();
    // Maps each server-listed package id to whether it was found among launchable installed apps.
    // Each entry starts false and is set to true in the scan below.
    Map<String, Boolean> enabledApps = new HashMap<>();
    Map<String, String> enabledAppNames = new HashMap<>();

    // Null or invalid JSON leaves both maps empty, which makes this app the only one turned ON
    // below.
    if(isValidEnabledAppJSON(currentEnabledAppJSON)) {
      try {
        JSONObject enabledAppObject = new JSONObject(currentEnabledAppJSON);
        JSONArray enabledAppsArray = enabledAppObject.getJSONArray("enabled_apps");

        for (int i = 0; i < enabledAppsArray.length(); i++) {
          JSONObject app = enabledAppsArray.getJSONObject(i);
          enabledApps.put(app.getString(PACKAGE_ID), false);
          enabledAppNames.put(app.getString(PACKAGE_ID), app.getString(APP_NAME));
        }
      } catch (JSONException e) {
        Log.e(TAG, "exception in populateGeneralNotificationTable() with input " + currentEnabledAppJSON, e);
        Crashlytics.getInstance().core.logException(e);
      }
    }
    for (ApplicationInfo app : packages) {
      if (isLaunchable(packageManager, app.packageName)) {
        int toggleState = AndroidConstants.TOGGLE_STATE_OFF;
        if (enabledApps.containsKey(app.packageName)) {
          toggleState = AndroidConstants.TOGGLE_STATE_ON;
          enabledApps.put(app.packageName, true);
        }
        // This app defaults to ON only when the server list is empty. For example, if the server
        // lists only package A, then A is ON when installed and this app is OFF.
        if (app.packageName.equals(context.getPackageName()) && enabledApps.isEmpty()) {
          toggleState = AndroidConstants.TOGGLE_STATE_ON;
        }
        GeneralNotificationSettings settings = new GeneralNotificationSettings();
        settings.setPackageId(app.packageName);
        settings.setAppName(app.loadLabel(packageManager).toString());
        settings.setToggleState(toggleState);
        settings.setLocallyInstalled(true);
        ret.add(settings);
      }
    }
    // enabled apps from the server that are not installed on this device
    for (String key : enabledApps.keySet()) {
      // Server-listed apps still marked false get an ON row flagged as not installed, named as the
      // server named them. This includes apps that are installed but have no launch intent.
      if (!enabledApps.get(key)) {
        GeneralNotificationSettings settings = new GeneralNotificationSettings();
        settings.setPackageId(key);
        settings.setAppName(enabledAppNames.get(key));
        settings.setToggleState(AndroidConstants.TOGGLE_STATE_ON);
        settings.setLocallyInstalled(false);
        ret.add(settings);
      }
    }
    // The table is cleared and refilled as a whole, so earlier rows, including NEW states from
    // onPackageAdded, are replaced by ret.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        GeneralNotificationSettingsTable.clearAll(context);
        GeneralNotificationSettingsTable.addGeneralNotificationSettingsList(context, ret);
        return null;
      }
    }.execute();
  }

  /**
   * Writes all four fields, unlike the server post, which sends only the id and name.
   */
  public static JSONObject toJSONObject(GeneralNotificationSettings settings) throws JSONException {
    JSONObject json = new JSONObject();
    json.put(PACKAGE_ID, settings.getPackageId());
    json.put(APP_NAME, settings.getAppName());
    json.put(TOGGLE_STATE, settings.getToggleState());
    json.put(LOCALLY_INSTALLED, settings.isLocallyInstalled());
    return json;
  }

  /**
   * The collection is written first, and the enabled rows are read and posted only after that
   * completes, so the post reflects the update. An empty collection skips the post.
   */
  public static void updateGeneralNotificationSettingsTable(final Context context, final Collection<GeneralNotificationSettings> list) {
    Log.i(TAG, "updating general notification settings");
      new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        GeneralNotificationSettingsTable.updateGeneralNotificationSettingsCollection(context, list);
        return null;
      }

      @Override
      protected void onPostExecute(Void none) {
        if (list.size() > 0) {
          GeneralNotificationSettingsUtil.persistSettingsToServer(context);
        }
      }
    }.execute();
  }
}
