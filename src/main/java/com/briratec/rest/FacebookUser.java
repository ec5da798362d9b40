/*
 * Public entry point for Facebook login. It starts the SDK login, checks that the profile carries
 * the needed fields, and passes the profile and token to User.loginBriratecWithFacebook, reporting
 * results through one UserLoginCallback. Each public method fetches the shared FacebookManager and
 * throws NullPointerException when none can be had, which happens only if no instance exists yet
 * and the context is null.
 */
package com.briratec.rest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Map;

public class FacebookUser {
    private static final String TAG = "FacebookUser";

    /**
     * The context must be an Activity because it is cast for the SDK login, and any other context
     * type throws ClassCastException. That activity must also forward onActivityResult to
     * handleActivityResult, or none of these callbacks run.
     */
    public static void loginWithFacebook(final Context context, final UserLoginCallback callback) {
        final FacebookManager fbManager = FacebookManager.getInstance(context);
        if (fbManager == null) {
            throw new NullPointerException("FacebookManager was not instantiated properly.");
        }
        fbManager.startFbLogin((Activity) context, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                confirmPermissionsAccepted(context, fbManager, loginResult.getAccessToken(), callback);
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "the fb login request has been cancelled");
                callback.onResult(null, RestResult.INTERNAL_ERROR);
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "the fb login request has encountered an error", e);
                callback.onResult(null, RestResult.NETWORK_ERROR);
                if (e instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
            }
        });
    }

    /**
     * Login continues to the Briratec backend only if the profile fetch returns every field. A
     * missing field reports BAD_INPUT with a null user.
     */
    private static void confirmPermissionsAccepted(final Context context, final FacebookManager fbManager, final AccessToken fbAccessToken, final UserLoginCallback callback) {
        fbManager.getUser(fbAccessToken, new FacebookManager.GetUserCallback() {
            @Override
            public void success(Map<String, String> fbUser) {
                User.loginBriratecWithFacebook(context, fbUser, fbAccessToken.getToken(), callback);
            }

            @Override
            public void failure(String missingField) {
                // Both known values only choose the log line, and every failure ends in BAD_INPUT
                // with a null user.
                switch (missingField) {
                    case "email":
                        Log.e(TAG, "Callback from facebook failed due to missing email.");
                        break;
                    case "birthday":
                        Log.e(TAG, "Callback from facebook failed due to missing birthday.");
                        break;
                }
                callback.onResult(null, RestResult.BAD_INPUT);
            }
        });

    }

    /**
     * Must be called from the activity's onActivityResult so the SDK can finish a login started by
     * loginWithFacebook.
     */
    public static void handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        FacebookManager fbManager = FacebookManager.getInstance(context);
        if (fbManager == null) {
            throw new NullPointerException("FacebookManager was not instantiated properly.");
        }
        fbManager.handleActivityResult(requestCode, resultCode, data);
    }

    public static void logoutFacebook(Context context) {
        FacebookManager fbManager = FacebookManager.getInstance(context);
        if (fbManager == null) {
            throw new NullPointerException("FacebookManager was not instantiated properly.");
        }
        fbManager.logoutFacebook();
    }
}
