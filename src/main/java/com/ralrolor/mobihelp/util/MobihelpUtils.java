package com.ralrolor.mobihelp.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.cache.BaseStore;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.request.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.request.InitializeRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Helpers shared by the help-desk screens, handlers and stores.
 */
public class MobihelpUtils {

	// Largest attachment sent with a ticket or note, in bytes.
	private static final long ATTACHMENT_SIZE_LIMIT = 15L * 1024 * 1024;

	// Dates as the stores keep them: UTC, in a form SQLite's datetime() reads.
	private static final String STORE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String[] SERVER_DATE_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", STORE_DATE_FORMAT };

	private static final List<WeakReference<Activity>> registeredActivities = new ArrayList<WeakReference<Activity>>();

	/*
	 * Logging
	 */
	public static void logDebug(String message) {
		if (Constants.enabled) {
			Log.d("MOBIHELP", message);
		}
	}

	public static void logJson(String json) {
		if (Constants.enabled) {
			Log.d("MOBIHELP", json);
		}
	}

	/*
	 * Device
	 */
	public static boolean isNetworkAvailable(Context context, boolean wifiOnly) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isOnline(Context context, boolean wifiOnly) {
		return isNetworkAvailable(context, wifiOnly);
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return "";
	}

	public static long getAttachmentSizeLimit(Context context) {
		return ATTACHMENT_SIZE_LIMIT;
	}

	/*
	 * Dates and JSON
	 */

	/**
	 * A server date (ISO 8601 with offset) in the stores' UTC form; text it can't read is kept.
	 */
	public static String formatDate(String serverDate) {
		if (serverDate == null) {
			return null;
		}
		for (String pattern : SERVER_DATE_FORMATS) {
			SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
			in.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date date = in.parse(serverDate);
				return toStoreDate(date);
			} catch (ParseException e) {
				// try the next form
			}
		}
		Log.d("MOBIHELP", "Unknown date format " + serverDate);
		return serverDate;
	}

	public static String parseDate(String serverDate) {
		return formatDate(serverDate);
	}

	/**
	 * The given time in the stores' UTC form.
	 */
	public static String toStoreDate(Date date) {
		SimpleDateFormat out = new SimpleDateFormat(STORE_DATE_FORMAT, Locale.US);
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		return out.format(date);
	}

	public static List<String> toStringList(JSONArray array) {
		List<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				if (!array.isNull(i)) {
					list.add(array.optString(i));
				}
			}
		}
		return list;
	}

	/*
	 * Tickets
	 */
	public static int countUnreadTickets(TicketStore ticketStore, MobihelpSettings settings) {
		int count = 0;
		Cursor cursor = ticketStore.getUnreadCountCursor();
		try {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		settings.setUnreadCount(count);
		return count;
	}

	/**
	 * Records in settings whether tickets exist and how many notes are unread.
	 */
	public static void updateTicketCache(TicketStore ticketStore, MobihelpSettings settings) {
		settings.setTicketsCreated(!ticketStore.getTicketIds().isEmpty());
		countUnreadTickets(ticketStore, settings);
	}

	/*
	 * Clearing
	 */

	/**
	 * Empties the database and forgets the registration, so the device registers again.
	 */
	public static void clearCache(Context context, MobihelpSettings settings) {
		new BaseStore(context).clearAllTables();
		settings.clearApiKey();
		settings.remove("CONFIG_REGISTERED");
		settings.remove("CONFIG_LAST_UPDATE_TIME");
		settings.remove("TICKET_LAST_UPDATED_TIME");
		settings.remove("SOLUTIONS_LAST_UPDATED_TIME");
		settings.remove("ARTICLE_VOTES");
		settings.setTicketsCreated(false);
		settings.setUnreadCount(0);
	}

	/**
	 * Forgets the user's name and email.
	 */
	public static void clearUserData(MobihelpSettings settings) {
		settings.remove("USER_NAME");
		settings.remove("USER_EMAIL");
	}

	/**
	 * Forgets everything about the user: name, email, custom data, breadcrumbs, user info and the
	 * cached tickets.
	 */
	public static void clearUserData(Context context, MobihelpSettings settings) {
		clearUserData(settings);
		UserDataStore.getInstance(context).clearAll();
		clearCache(context, settings);
	}

	/*
	 * Background work
	 */
	private static PendingIntent serviceIntent(Context context, int requestCode, ServiceRequest request) {
		Intent intent = new Intent(context, MobihelpService.class);
		intent.putExtra("MobihelpServiceRequest", ServiceUtils.toJson(request));
		return PendingIntent.getService(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Repeats a SyncRequest (config and tickets) every interval ms.
	 */
	public static void scheduleSync(Context context, long interval) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
					interval, serviceIntent(context, 1, new SyncRequest()));
		}
	}

	/**
	 * Refreshes the solutions once more after delay ms.
	 */
	public static void scheduleSolutionsSync(Context context, long delay) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			FetchSolutionsRequest request = new FetchSolutionsRequest();
			request.setForceLoad(true);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
					serviceIntent(context, 2, request));
		}
	}

	/**
	 * Fetches the tickets now.
	 */
	public static void scheduleTicketSync(Context context) {
		ServiceUtils.enqueueRequest(context, new FetchTicketsRequest());
	}

	/**
	 * Runs the initialization again from the stored credentials when the app config is missing
	 * (or always, when forced).
	 */
	public static void refreshAppConfig(Context context, boolean force) {
		MobihelpSettings settings = new MobihelpSettings(context);
		if (!settings.isConfigured() || (!force && settings.getAppConfig() != null)) {
			return;
		}
		InitializeRequest request = new InitializeRequest();
		request.setAppId(settings.getAppId());
		request.setAppSecret(settings.getAppSecret());
		request.setDomain(settings.getDomain());
		ServiceUtils.startRequest(context, request);
	}

	/*
	 * Screens
	 */

	/**
	 * Notes a root help-desk screen. When the last launch asked to clear the task, the screens
	 * registered before are finished.
	 */
	public static void registerActivity(Activity activity) {
		MobihelpSettings settings = new MobihelpSettings(activity);
		synchronized (registeredActivities) {
			if (settings.isClearTask()) {
				for (WeakReference<Activity> ref : registeredActivities) {
					Activity previous = ref.get();
					if (previous != null && previous != activity && !previous.isFinishing()) {
						previous.finish();
					}
				}
				registeredActivities.clear();
				settings.setClearTask(false);
			}
			registeredActivities.add(new WeakReference<Activity>(activity));
		}
	}

	public static void setActivityTitle(Activity activity, int titleResId) {
		activity.setTitle(titleResId);
	}

	/**
	 * 0 leaves the title to the caller.
	 */
	public static void setActionBarTitle(AppCompatActivity activity, int titleResId) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null && titleResId != 0) {
			actionBar.setTitle(titleResId);
		}
	}

	/**
	 * Shows Up in the action bar.
	 */
	public static void setupActionBar(AppCompatActivity activity) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public static void configureActionBar(AppCompatActivity activity) {
		setupActionBar(activity);
	}

	public static void initActivity(AppCompatActivity activity) {
		setupActionBar(activity);
	}

	public static void showAppDisabledMessage(Activity activity) {
		Toast.makeText(activity, R.string.mobihelp_error_support_section_disabled, Toast.LENGTH_LONG).show();
	}

	/**
	 * Tells the user support is disabled and closes the screen.
	 */
	public static void handleAccountSuspended(Activity activity) {
		showAppDisabledMessage(activity);
		activity.finish();
	}
}
