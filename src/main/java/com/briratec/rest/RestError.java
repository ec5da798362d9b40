package com.briratec.rest;

import android.util.Log;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable record of one entry from an "errors" array.
 */
public final class RestError {
    private static final String TAG = "RestError";

    private final int status;
    private final String title;
    private final String detail;

    public RestError(int status, String title, String detail) {
        this.status = status;
        this.title = title;
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return status + ": " + title + " - " + detail;
    }

    /**
     * Get an array of errors from a raw JSON body, e.g. from a rest response. If there is no
     * error or the body cannot be parsed, the array has 0 elements. If the detail of any of these
     * fields cannot be parsed, the detail has a string saying it could not find the detail.
     *
     * @param body The body of the rest response. This may be null.
     * @return An array of 0 or more errors.
     */
    public static RestError[] getErrors(String body) {
        // A null body, a body without "errors", or a body that fails to parse all give an empty
        // array, except for the auth message matched below.
        if (body != null) {
            try {
                JSONObject errorObj = new JSONObject(body);
                if (errorObj.has("errors")) {
                    JSONArray errors = errorObj.getJSONArray("errors");
                    // A non-object element throws and is handled by the outer catch, so no partial
                    // array is ever returned.
                    RestError[] ret = new RestError[errors.length()];
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject e = errors.getJSONObject(i);

                        // Defaults stand in for missing fields. The status stays -1 when it is
                        // missing or not an integer.
                        int status = -1;
                        String title = "Internal Error";
                        String detail = "Could not retrieve error description.";

                        if (e.has("status")) {
                            String statusStr = e.getString("status");
                            try {
                                status = Integer.parseInt(statusStr);
                            }
                            catch (NumberFormatException ex) {
                                Log.e(TAG, "Non-integer status code in error.");
                            }

                        }
                        if (e.has("title")) {
                            title = e.getString("title");
                        }
                        if (e.has("detail")) {
                            detail = e.getString("detail");
                        }

                        RestError error = new RestError(status, title, detail);
                        Log.e(TAG, "Network Error: " + error);
                        ret[i] = error;
                    }
                    return ret;
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "JSONException processing REST error. Response body: " + body, e);
                // Pattern.matches must match the whole body, so this applies only when the body is
                // exactly this text.
                if (Pattern.matches("Invalid authorization header and app bundle ID", body)) {
                    return new RestError[] {new RestError(
                            400,
                            "Auth Error",
                            "Invalid authorization header and app bundle ID. User may not be logged in.")};
                }
            }
        }
        return new RestError[0];
    }
}
