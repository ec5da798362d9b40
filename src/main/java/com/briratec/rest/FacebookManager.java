/*
 * Wraps the Facebook SDK for login, profile fetch and logout behind one lazily created shared
 * instance. startFbLogin creates a fresh callback manager and starts a read-permission login for
 * email and birthday. The host activity must forward its results to handleActivityResult, which
 * feeds them to that manager so the registered callback fires. getUser then asks the Graph "me"
 * request for six profile fields and hands them to the caller as a string map, or names a missing
 * field on failure.
 */
package com.briratec.rest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookManager {
    private static final String TAG = "FacebookManager";

    /**
     * Created on the first getInstance call that has a non-null context, then kept in this static
     * field, so contexts passed on later calls are not used.
     */
    private static FacebookManager instance;
    private final String[] permissions = {"email", "user_birthday"};
    private CallbackManager callbackManager;


    FacebookManager(Context context) {
        // The SDK is initialised with the context from the first getInstance call that creates the
        // instance.
        FacebookSdk.sdkInitialize(context);
    }

    /**
     * Returns null only when no instance exists yet and the context is null. Once the instance
     * exists, every caller gets it, whatever context it passes.
     */
    static FacebookManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            } else {
                instance = new FacebookManager(context);
            }
        }
        return instance;
    }

    void startFbLogin(Activity activity, FacebookCallback<LoginResult> facebookCallback) {
        // Each login replaces the callback manager, so activity results that arrive after a new
        // login starts go to the new manager and its callback.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        LoginManager.getInstance().logInWithReadPermissions(activity, new ArrayList<>(Arrays.asList(permissions)));
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any login has started there is no manager, and activity results are dropped.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    interface GetUserCallback {
        void success(Map<String, String> fbUser);
        void failure(String errorMessage);
    }

    void getUser(final AccessToken fbAccessToken, final GetUserCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(fbAccessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null) {
                    // getString throws JSONException when any of the six keys is absent, so
                    // success is reported only when every field is present.
                    try {
                        Map<String, String> user = new HashMap<>();
                        user.put("facebookId", object.getString("id"));
                        user.put("email", object.getString("email"));
                        user.put("firstName", object.getString("first_name"));
                        user.put("lastName", object.getString("last_name"));
                        user.put("birthday", object.getString("birthday"));
                        user.put("gender", object.getString("gender"));
                        Log.i(TAG, "userId:" + object.getString("id") + "|email:" + object.getString("email"));
                        callback.success(user);
                    } catch (JSONException e) {
                        callback.failure(missingField(object));
                        Log.e(TAG, "problem getting user data in " + object, e);
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        // The requested fields match the keys read in onCompleted, and a field left out here would
        // come back absent and send the call to failure.
        parameters.putString("fields", "id,email,first_name,last_name,birthday,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Picks the field named in a failure: no email gives "email", email without birthday gives
     * "birthday", and with both present it gives "email".
     */
    private String missingField(JSONObject fbUser) {
        if (fbUser.has("email")) {
            return fbUser.has("birthday") ? "email" : "birthday";
        } else {
            return "email";
        }
    }

    void logoutFacebook() {
        LoginManager.getInstance().logOut();
        Log.i(TAG, "logout success");
    }
}
