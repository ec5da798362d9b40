/*
 * Keeps one shared object that turns endpoint alias keys into full URLs, using a host map (host
 * key to base URL) and an endpoint map (alias to a JSON entry). getRootUrlMapFromServer first
 * loads both maps from the "user" shared preferences and fires the init callback early if both are
 * cached. It then requests the host map from the plist service and, only after that response
 * parses, the endpoint map; each parsed map is persisted and swapped into its field. getUrlFromMap
 * reads these fields, and endpointsMap stays null until getRootUrlMapFromServer has run, so that
 * call must come first.
 */
package com.briratec.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rest service Root URL class used for centralized storage and retrieval of endpoint alias URLs.
 */
class RootUrl {

    private static final String TAG = "RootUrl";
    /**
     * Returned for the "plist" and "plist_v2" keys unless the base URL system property is set.
     */
    private static final String PLIST_URL =  "https://plist-service.example/plist";
    private static final String PLIST_V2_URL =  "https://plist-service.example/v2/plist";
    // Setting: this system property (a base such as http://127.0.0.1:8080), when set, replaces the plist host above
    private static final String PLIST_BASE_URL_SETTING = "briratec.plist_base_url";
    // Shared Prefs Keys
    private static final String ENDPOINT_MAP = "endpoint_map";
    /**
     * HOST_MAP and ENDPOINT_MAP are the shared preference keys under which each map's raw JSON is
     * stored.
     */
    private static final String HOST_MAP = "host_map";
    /**
     * HOST and ENDPOINTS are passed as the second argument of Rest.plistCall for the host request
     * and the endpoint request.
     */
    private static final String HOST = "host";
    private static final String ENDPOINTS = "endpoints";

    // Plist defaults
    private static final String DEFAULT_HOST_KEY = "briratec_api";

    /**
     * Alias to the JSON text of its endpoint entry ("path", optional "host_key" and "host_url");
     * null until getRootUrlMapFromServer assigns it.
     */
    private Map<String, String> endpointsMap;
    /**
     * Host key to base URL; starts empty so lookups before loading log instead of failing.
     */
    private Map<String, String> hostMap = new HashMap<String, String>();
    private static RootUrl instance = null;

    private RootUrl(){}

    /**
     * Lazily creates the single instance; the private constructor leaves this as the only way to
     * get one.
     */
    static RootUrl getInstance(){
        if( instance == null){ instance = new RootUrl(); }
        return instance;
    }

    /**
     * Here we download the Rest service's data from the plist service.
     * @param context calling context
     */
	public void getRootUrlMapFromServer(final Context context, User user, final RestInitCallback restInitCallback){
        Log.d(TAG, "Getting RootUrls from service...");

        // Fetch map from local cache if it exists
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Cached maps are loaded first so lookups work before the network calls finish; a missing
        // preference yields an empty map.
        hostMap = getUrlMapFromSharedPrefs(prefs, HOST_MAP);
        endpointsMap = getUrlMapFromSharedPrefs(prefs, ENDPOINT_MAP);

        // Call back to initiate while we wait for remote call since we loaded our map from shared preferences
        RestInitCallback restInitCallbackTemp = restInitCallback;
        // The callback fires early only when both maps are cached, and is then nulled so the
        // network path cannot call onInit a second time.
        if(restInitCallbackTemp != null && hasRootUrlMap(context)){
            restInitCallbackTemp.onInit();
            restInitCallbackTemp = null;
        }

		String tempEnvType;
		String version = null;
		try {
			tempEnvType = "staging";
			PackageManager manager;
			if( (manager = context.getPackageManager()) != null ) {
				version = manager.getPackageInfo(context.getPackageName(), 0).versionName;
				// A version name such as "2.3.1p" selects production; "2.3.1" or a null version
				// stays staging.
				if (version != null && version.endsWith("p")) {
					tempEnvType = "production";
				}
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e(TAG, "package NameNotfoundException thrown when getting package name for retrieving root url. " +
					"Service components may not function correctly.", nnfe);
			// If the package lookup fails, version stays null and is still sent in the host
			// request.
			tempEnvType = "staging";
		}
		final String envType = tempEnvType;

        final RestInitCallback listener = restInitCallbackTemp;
		// The no-argument Handler binds to the calling thread's Looper, so both results are
		// delivered on that thread.
		final ResultReceiver subResultReceiver = new ResultReceiver(new Handler()) {
			@Override public void onReceiveResult(int resultCode, Bundle resultData) {
				String result = BriratecRestService.getResponseStringFromBundle(resultData);
				switch (resultCode) {
					case 200:
                        Map<String, String> hostMap;
                        // saveMap returns null on a parse failure; then the endpoint request is
                        // never made and the callback never fires.
                        if ((hostMap = saveMap(context, result, HOST_MAP)) != null) {
                            RootUrl.this.hostMap = hostMap;
                            // Request the endpoint map once the host map is stored
                            List<String> list = Arrays.asList(context.getPackageName(), envType);

                            // The endpoint request sends only package name and environment,
                            // without the version the host request includes.
                            Rest.plistCall(context, ENDPOINTS, list, new ResultReceiver(new Handler()) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    String result = BriratecRestService.getResponseStringFromBundle(resultData);
                                    Map<String, String> endpointMap;
                                    switch(resultCode){
                                        case 200:
                                            // A failed parse leaves the earlier cached endpoint
                                            // map in place.
                                            if((endpointMap = saveMap(context, result, ENDPOINT_MAP)) != null){
                                                RootUrl.this.endpointsMap = endpointMap;

                                                // call back with results
                                                if (listener != null) {
                                                    // listener is null when the callback already fired
                                                    // from cache, so onInit runs at most once per call.
                                                    listener.onInit();
                                                }
                                            }else{
                                                Log.e(TAG, "error parsing root URL plist " + ENDPOINT_MAP + ", body: " + result);
                                            }
                                            break;
                                        default:
                                            // Non-200 results only log; both maps keep their
                                            // previous values.
                                            Log.e(TAG, "error getting root URL plist " + ENDPOINT_MAP +
                                                    ", result: " + resultCode + ", body: " + result);
                                    }
                                }
                            });
                        } else {
                            Log.e(TAG, "error parsing root URL plist " + HOST_MAP);
                        }
						break;
					default:
						Log.e(TAG, "error getting root URL plist " + HOST_MAP + ", result: " + resultCode + ", body: " + result);
				}
			}

		};

        // Fetch the host map first; the endpoint map is requested once it arrives
            List<String> hostList = Arrays.asList(context.getPackageName(), envType, version);
            Rest.plistCall(context, HOST, hostList, subResultReceiver);
    }

    // HELPER METHODS

	private Map<String, String> saveMap(Context context, String result, String mapType) {
		try {
			// Expects {"data":{"attributes":{"merged_patches":{...}}}}; any missing level throws
			// JSONException, so nothing is saved and null is returned.
			JSONObject root = new JSONObject(result).getJSONObject("data");
			JSONObject content = root.getJSONObject("attributes").getJSONObject("merged_patches");
			// parse urls into map
			Map<String, String> urlMap = new HashMap<String, String>();
			String key;
			for (Iterator<String> iter = content.keys(); iter.hasNext(); ) {
				key = iter.next();
				try {
					// Values are stringified, so a nested endpoint object is kept as JSON text and
					// parsed again in getUrlFromMap.
					urlMap.put(key, content.get(key).toString());
				} catch(JSONException jse){
					Log.e(TAG, "JSONException thrown when populating root url map.", jse);
				}
			}
			// Save root url content as json so that it persists
			context.getSharedPreferences(
					"user",
					Context.MODE_PRIVATE
			).edit().putString(mapType, content.toString()).apply();
			// The stored string is the whole merged_patches object, the same shape
			// getUrlMapFromSharedPrefs reads back.
			Log.d(TAG, "Rest service Root URL map '" + mapType + "' initialized, " + urlMap.size() + " elements.");
			return urlMap;
		} catch (JSONException e) {
			Log.e(TAG, "JSONException thrown when getting root url map from server.", e);
		}
		return null;
	}

    private HashMap<String, String> getUrlMapFromSharedPrefs(SharedPreferences prefs, String prefsKey){
        Log.d(TAG, "Getting Root URLs map " + prefsKey + " from local cache...");
        HashMap<String, String> urlMap = new HashMap<String, String>();
        JSONObject json = null;
        try{
            // The "{}" default makes a missing key produce an empty map rather than an exception.
            json = new JSONObject(prefs.getString(prefsKey, "{}"));
        }catch(JSONException e){
            Log.e(TAG, "JSONException thrown when creating new JSON object from root url map from shared prefs.", e);
        }
        if(json != null){
            String key;
            for (Iterator<String> iter2 = json.keys(); iter2.hasNext(); ) {
                key = iter2.next();
                try {
                    urlMap.put(key, json.get(key).toString());
                } catch(JSONException jse){
                    Log.e(TAG, "JSONException thrown when iterating through root url JSON keys.", jse);
                }
            }
            // Both returns give the same map, which is empty when the stored text did not parse.
            return urlMap;
        }
        return urlMap;
    }

    private static boolean hasRootUrlMap(Context context){
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "user",
                        Context.MODE_PRIVATE
                );
        // Only the presence of both keys is checked, not whether the stored maps are non-empty.
        return prefs.contains(HOST_MAP) && prefs.contains(ENDPOINT_MAP);
    }

    String getUrlFromMap(String key) {
		// Lookups are serialized on the instance.
		synchronized (this) {
            // Key is a hard-coded pointer to a url
            String plistBase = System.getProperty(PLIST_BASE_URL_SETTING);
            if (key.equals("plist")) {
                return plistBase == null ? PLIST_URL : plistBase + "/plist";
            } else if (key.equals("plist_v2")) {
                return plistBase == null ? PLIST_V2_URL : plistBase + "/v2/plist";
            } else if (endpointsMap.get(key) != null) {
                try {
                    JSONObject data = new JSONObject(endpointsMap.get(key));

                    // Get endpoint
                    String endPoint = data.getString("path");

                    // Default host key
                    String hostKey = data.optString("host_key", null);
                    // Override with host url if present
                    String hostUrl = data.optString("host_url", null);
                    if (hostUrl == null) {
                        if (hostKey == null) {
                            hostKey = DEFAULT_HOST_KEY;
                        }
                        hostUrl = hostMap.get(hostKey);
                    }
                    if (hostUrl != null) {
                        return hostUrl + endPoint;
                    } else if(!hostMap.isEmpty()){
                        Log.e(TAG, "Root URL returned null for host key " + key + "!");
                    }else{
                        Log.e(TAG, "Root URL not initialized, could not retrieve host key " + key + ".");
                    }
                } catch (JSONException e) {
                    // Entries that are not valid JSON or lack "path" land here.
                    Log.e(TAG, "Problem parsing endpoint " + key + ".", e);
                }
            }else if(!endpointsMap.isEmpty()){
                // map was loaded/initialized, this must be an unknown alias key
                Log.e(TAG, "Root URL returned null for path key " + key + "!");
            }else{
                Log.e(TAG, "Root URL not initialized, could not retrieve path key " + key + ".");
            }
		}
		// Every unresolved case, whether an unknown alias, a missing host or a bad entry, returns
		// null.
		return null;
	}

}
