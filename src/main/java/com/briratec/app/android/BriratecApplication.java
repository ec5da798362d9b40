/*
 * Application subclass that, at process start, initializes the Facebook SDK, Crashlytics with NDK
 * crash reporting, Flurry and Google Analytics, and exposes the analytics instance, a tracker and
 * a debug flag through static accessors. The analytics and tracker fields are filled only in
 * onCreate, so their getters return null until the application has been created.
 */
package com.briratec.app.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class BriratecApplication extends Application {
  public static final boolean STRICTMODE_ENABLED = false;
  public static final boolean CRASHLYTICS_ENABLED = true;

  private static final String TAG = "BriratecApplication";
  private static GoogleAnalytics analytics;
  private static Tracker tracker;
  /**
   * Process-wide flag that starts false and is changed only through setDebugMode.
   */
  private static boolean debugMode = false;

  public static GoogleAnalytics getAnalytics() {
    return analytics;
  }

  public static Tracker getTracker() {
    return tracker;
  }

  public static boolean isDebugMode() {
    return debugMode;
  }

  public static void setDebugMode(boolean debugMode) {
    BriratecApplication.debugMode = debugMode;
  }
  
  /** return our version */
  public String getVersion() {
    // Stays empty when the package manager cannot find this package's info.
    String ver = "";
    try {
      final PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      ver = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "problem getting version number", e);
    }
    return ver;
  }
  
  /**
   * @see android.app.Application#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // The two literals differ, so this check always passes and the Facebook SDK is initialized on
    // every launch.
    if (!"briratec".equalsIgnoreCase("sbw")) {
      FacebookSdk.sdkInitialize(getApplicationContext());
    }
    
    if (CRASHLYTICS_ENABLED) {
      Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    }

    FlurryAgent.init(this, getResources().getString(R.string.flurry_key));
    
    // The tracker is built from this instance, so this assignment must come first.
    BriratecApplication.analytics = GoogleAnalytics.getInstance(this);
    BriratecApplication.tracker = BriratecApplication.analytics.newTracker(R.xml.global_tracker_config);
    BriratecApplication.tracker.enableAutoActivityTracking(true);
  }
}
