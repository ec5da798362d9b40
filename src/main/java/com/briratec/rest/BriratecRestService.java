/*
 * Prepares request intents before the base service runs them. onHandleIntent calls
 * addAuthHeaderToIntent, which reads the body, the content type and the user extras from the
 * intent and computes an Authorization header. It then writes that header, the app package name
 * and any stored push token into the intent's headerValues extra. The static put helpers and
 * addUserFields write the user_id, expires and user_access_token extras that this step reads, so
 * callers must add them before the intent is sent.
 */
package com.briratec.rest;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * A REST service that adds the authorization and app headers to each request intent
 * before handing it on to {@link BaseRestService}.
 */
public final class BriratecRestService extends BaseRestService {

    private static final String TAG = BriratecRestService.class.getSimpleName();
    static final String APP_AUTH_REQUEST = "appAuthRequest";
    static final String OPEN_UDID = "openUDID";
    /**
     * Used as a header name, not as a preference key.
     */
    static final String FIREBASE_PUSH_TOKEN = "X-Firebase-Push-Token";

    public BriratecRestService() {
        super(TAG);
    }

    /**
     * Marks the request as authorized by the app alone; only the STRING branch below reads this
     * flag.
     */
    static Intent setAppAuthRequest(Intent intent) {
        return intent.putExtra(APP_AUTH_REQUEST, true);
    }

    static Intent putOpenUDID(Intent intent, String OpenUDID) {
        return intent.putExtra(OPEN_UDID, OpenUDID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged and dropped instead of being passed to the base handler.
        if(intent == null){
            Log.e(TAG, "Intent was null in onHandleIntent in the BriratecRestService.", new NullPointerException());
            return;
        }
        // Headers are written into the intent before the base class handles it, so they are
        // already in the extras when the base handler runs.
        addAuthHeaderToIntent(this, getTag(), intent);
        super.onHandleIntent(intent);
    }

    static void addAuthHeaderToIntent(Context context, String TAG, final Intent intent) {
        String authHeader = null;

        // A missing content type defaults to STRING only for GET requests; any other request
        // without one throws IllegalArgumentException.
        ContentType contentType = (ContentType)intent.getSerializableExtra("requestContentType");
        if (contentType == null) {
            if (RequestType.GET.equals(intent.getSerializableExtra("requestType"))) {
                contentType = ContentType.STRING;
            } else {
                throw new IllegalArgumentException("no INTENT_REQUEST_CONTENT_TYPE");
            }
        }

        boolean appAuthRequest = intent.getBooleanExtra(APP_AUTH_REQUEST, false);

        String userId = intent.getStringExtra("user_id");
        // Defaults to 0 when absent, which is also the value an app-only request passes.
        long expires = intent.getLongExtra("expires", 0);
        String userAccessToken = intent.getStringExtra("user_access_token");

        switch (contentType) {
        case STRING: {
            // The body comes from the named file when a filename extra is present, otherwise from
            // the requestBody extra.
            final String body = getStringBody(context, intent);
            if (appAuthRequest) {
                authHeader = AuthorizationHeaderUtil.getAuthorizationHeader(true, null, 0, null, body);  // app request without a user
            } else {
                if (userId != null && userAccessToken != null) {
                    authHeader = AuthorizationHeaderUtil.getAuthorizationHeader(false, userId, expires, userAccessToken, body);
                } else {
                    Log.w(TAG, "No user available, cannot add auth header to request.");
                }
            }
        } break;
        case BYTE_ARRAY: {
            // The byte branch has no app-only path: without both a user id and a token no header
            // is made, even when appAuthRequest is set.
            final byte[] body = getByteBody(context, intent);
            if (userId != null && userAccessToken != null) {
                authHeader = AuthorizationHeaderUtil.getByteAuthorizationHeader(userId,
                                expires, userAccessToken, body);
            } else {
                Log.w(TAG, "No user available, cannot add auth header to request.");
            }
        }   break;
        }

        // Headers the caller already set are kept and extended; a missing bundle starts empty.
        ContentValues headerValues = intent.getParcelableExtra("headerValues");
        if (headerValues == null) {
            headerValues = new ContentValues();
        }
        // When no header could be built, the Authorization key is left absent or as the caller set
        // it.
        if (authHeader != null) {
            headerValues.put("Authorization", authHeader);
        }
        headerValues.put("appBundleId", context.getPackageName());

        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing or empty stored token adds no push-token header.
        String pushToken = prefs.getString("fcm_push_token", "");
        if (!"".equals(pushToken)) {
            headerValues.put(FIREBASE_PUSH_TOKEN, pushToken);
        }

        // Writing the bundle back is needed because a newly created ContentValues is not yet part
        // of the intent.
        intent.putExtra("headerValues", headerValues);
    }

    private static byte[] getByteBody(Context context, Intent intent) {
        byte[] out;
        if (!intent.hasExtra("filename")) {
            out = intent.getByteArrayExtra("requestBody");
        } else {
            out = InternalStorageUtil.byteArrayFromFile(context, intent.getStringExtra("filename"));
        }
        return out;
    }

    private static String getStringBody(Context context, Intent intent) {
        String out;
        if (!intent.hasExtra("filename")) {
            out = intent.getStringExtra("requestBody");
        } else {
            out = InternalStorageUtil.stringFromFile(context, intent.getStringExtra("filename"));
        }
        return out;
    }

    /**
     * The long id is stored as a String because addAuthHeaderToIntent reads user_id with
     * getStringExtra.
     */
    private static Intent putUserId(Intent intent, long userId) {
        return intent.putExtra("user_id", String.valueOf(userId));
    }

    private static Intent putExpires(Intent intent, long expires) {
        return intent.putExtra("expires", expires);
    }

    private static Intent putUserAccessToken(Intent intent, String userAccessToken) {
        return intent.putExtra("user_access_token", userAccessToken);
    }

    /**
     * Adds the corresponding extras to the intent with authorization info for the provided user.
     * @param intent The intent to add the extras to.
     * @param user Object containing the user info.
     * @return The same Intent with the authorization information.
     */
    public static Intent addUserFields(Intent intent, User user) {
    	// With a null user no fields are added, so a later user request reaches the branch that
    	// logs that no user is available.
    	if (user != null) {
	        intent = putUserId(intent, user.getBriratecUserId());
	        intent = putExpires(intent, user.getExpires());
	        intent = putUserAccessToken(intent, user.getUserAccessToken());
    	}
        return intent;
    }

}
