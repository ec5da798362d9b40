package com.briratec.rest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the root URL map, kept in memory and cached as JSON text under
 * "root_url_map" in the "user" shared preferences.
 */
@Deprecated
class LegacyRootUrl
{
    private static LegacyRootUrl instance;
    private static final String ROOT_URL_MAP = "root_url_map";
    public static final String TAG = "RootUrl";
    private static final String FRAMEWORK_PACKAGE_NAME = "com.briratec.framework";
    private static final String PLIST_URL = "https://briratec-plist.appspot.com/plist";
    private static final String PLIST_V2_URL = "https://briratec-plist.appspot.com/v2/plist";

    private HashMap<String, String> rootUrlMap;


    private LegacyRootUrl() {
        rootUrlMap = new HashMap<>();
    }

    /**
     * Creates the single instance lazily on the first call; later calls return that same object.
     */
    static LegacyRootUrl getInstance() {
        if (instance == null) {
            instance = new LegacyRootUrl();
        }
        return instance;
    }

    /**
     * Start a service to retrieve the RootUrl
     *  @param context   The current application context.
     * @param user      The current user
     * @param retries   number of retries if the service fails.
     * @param callback  A callback invoking activity method when the Root URL Map is properly initialized. Can be null.*/
    public void getRootUrlMapFromServer(final Context context, final User user, final int retries,
                                        RestInitCallback callback)
    {
        Log.d(TAG, "Getting RootUrls from service...");
        SharedPreferences settings = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Replaces the in-memory map with the cached copy, so a previous session's URLs are usable
        // before the server answers.
        loadUrlMapFromSharedPrefs(settings);

        //check if we already have a root url map, and if so call the callback
        if (callback != null && rootUrlMap.size() > 0) {
            callback.onInit();
            callback = null;
        }
        final RestInitCallback listener = callback;

        //create result handler
        final int remainingRetries = retries - 1;
        // The no-argument Handler binds to the calling thread's Looper, so results and retries run
        // on that thread, which must have a Looper.
        ResultReceiver rootUrlReceiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                String responseString = BriratecRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    case 200:
                        try {
                            JSONObject result = new JSONObject(responseString);
                            //set new 'current' version of root map, once the answer parses.
                            rootUrlMap.clear();
                            removeUrlMapFromSharedPrefs(context);
                            populateUrlMap(result);
                            // Stores the re-serialized parsed object, which
                            // getUrlMapFromSharedPrefs reads back on the next start.
                            putUrlMapIntoSharedPrefs(context, result.toString());
                            Log.d(TAG, "Rest service URL map initialized.");
                            //run the callback if available
                            if (listener != null) {
                                listener.onInit();
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "JSONException thrown when getting root url map from server.", e);
                        }

                        break;

                    //retry the call after a delay while retries remain
                    default:
                        Log.e(TAG, "error getting root URL plist on try: " + retries);
                        if  (remainingRetries > 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getRootUrlMapFromServer(context, user, remainingRetries, listener);
                                }
                            }, 2000);
                        }
                        else if (listener != null) {
                            Log.e(TAG, "RootUrl failed");
                        }
                        break;
                }
            }
        };

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("type", "URL");
        // This literal is sent only when the package info lookup below fails.
        String versionName = "2.4.32.<95e9e18>.dirty";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package NameNotfoundException thrown when getting package name for retrieving root url.", e);
        }

        queryParams.put("app_bundle_id", context.getPackageName());
        queryParams.put("app_version", versionName);
        // user_id is sent only for a known, non-zero user, and device_id only together with it.
        if (user != null && user.getBriratecUserId() != 0) {
            queryParams.put("user_id", String.valueOf(user.getBriratecUserId()));
            if (user.hasTrackerId()) {
                queryParams.put("device_id", user.getTrackerId());
            }
        }
        //perform the service call. The result is delivered to rootUrlReceiver.
        Intent intent = BaseRestService.buildGetIntent(new IntentParams.Builder(context, "plist", rootUrlReceiver)
                .cls(BriratecRestService.class)
                .urlParams(null, queryParams)
                .build());
        context.startService(intent);
    }

    /**
     * Puts the rootUrl JSON map into the 'current' hashmap
     * @param rootUrls  The JSON object returned from the plist call.
     *
     * @return          The size of the hashmap.
     * */
    private int populateUrlMap(JSONObject rootUrls) {
        //clear the 'current' hashmap if initialized
        if (rootUrlMap.size() > 0) {
            rootUrlMap.clear();
        }
        String key;
        for (Iterator<String> iter = rootUrls.keys(); iter.hasNext(); ) {
            key = iter.next();
            try {
                rootUrlMap.put(key, (rootUrls.get(key).toString()));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException thrown when populating root url map.", e);
            }
        }
        return rootUrlMap.size();
    }

    /**
     * Loads url map from shared prefs.
     * @param prefs The SharedPreferences object with the data.
     * */
    private void loadUrlMapFromSharedPrefs(SharedPreferences prefs) {
        // Swaps in a new map object rather than merging into the existing one.
        rootUrlMap = getUrlMapFromSharedPrefs(prefs);
    }

    private void putUrlMapIntoSharedPrefs(Context context, String urlMapString) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply() writes asynchronously, so the stored text may lag the in-memory map briefly.
        editor.putString(ROOT_URL_MAP, urlMapString).apply();
    }

    /**
     * Retrieves the url map from the shared pref.
     * @param prefs The SharedPreferences object with the data.
     * @return      A new hashmap with the url map.
     * */
    private HashMap<String, String> getUrlMapFromSharedPrefs(SharedPreferences prefs) {
        Log.d(TAG, "Getting Root URLs from local cache...");
        HashMap<String, String> urlMap = new HashMap<>();
        JSONObject rootUrlJSON = null;
        try {
            // A missing entry defaults to "{}" and so to an empty map. Unparseable text is logged
            // and also gives an empty map.
            rootUrlJSON = new JSONObject(prefs.getString(ROOT_URL_MAP, "{}"));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException thrown when creating new JSON object from root url map from shared prefs.", e);
        }
        if (rootUrlJSON != null) {
            String key;
            for (Iterator<String> iter = rootUrlJSON.keys(); iter.hasNext();) {
                key = iter.next();

                try {
                    urlMap.put(key, rootUrlJSON.get(key).toString());
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException thrown when iterating through root url JSON keys.", e);
                }
            }
        }
        return urlMap;
    }

    void removeUrlMapFromSharedPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        if (hasRootUrlMap(context)) {
            prefs.edit().remove(ROOT_URL_MAP).apply();
        }
    }

    private static boolean hasRootUrlMap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return prefs.contains(ROOT_URL_MAP);
    }

    /**
     * Gets a root Url from the HashMap in memory.
     * @param key The key we are looking for.
     * @return    The URL if present, otherwise null.
     *
     */
    String getUrlFromMap(String key) {
        // The plist keys resolve to fixed URLs without the map, so the request that fetches the
        // map works before the map is loaded.
        if (key.equals("plist")) {
            return PLIST_URL;
        }
        if (key.equals("plist_v2")) {
            return PLIST_V2_URL;
        }
        String url = rootUrlMap.get(key);
        // A missing key returns null. The log tells an unloaded map apart from a key absent in a
        // loaded map.
        if (url == null) {
            if (!rootUrlMap.isEmpty()) {
                Log.e(TAG, "Root URL returned null for key " + key + "!");
            }
            else {
                Log.e(TAG, "Root URL not initialized, could not retrieve key " + key + ".");
            }
        }
        return url;
    }
}
