/*
 * Outcome categories for REST calls; getDefaultResult maps a status code to one of them and logs
 * it with the call name.
 */
package com.briratec.rest;

import android.util.Log;

public enum RestResult {
    SUCCESS,
    NO_NETWORK,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    BUSY,
    BAD_INPUT,
    AUTHENTICATION_ERROR,
    AUTHENTICATION_EXPIRED;

    public static RestResult getDefaultResult(int resultCode, String resultMessage, String callName) {
        RestResult result;
        switch (resultCode) {
            case 200:
            case 204:
                Log.d(TAG, "Success on call " + callName + ".");
                result = SUCCESS;
                break;
            // A code of 0 is read as the request never reaching the network.
            case 0:
                Log.e(TAG, "No network on " + callName + ".");
                result = NO_NETWORK;
                break;
            // For a 400, resultMessage must not be null. A message containing "1500" means the
            // token has expired; any other 400 falls through into the 406 case and gives
            // BAD_INPUT.
            case 400:
                if (resultMessage.contains("1500")) {
                    Log.e(TAG, "User access token has expired on " + callName + ", relogin is necessary.");
                    result = AUTHENTICATION_EXPIRED;
                    break;
                }
            case 406:
                Log.e(TAG, "Bad input on " + callName + ".");
                result = BAD_INPUT;
                break;
            case 401:
            case 403:
                Log.e(TAG, "Problem with user authentication on " + callName + ", relogin may be necessary");
                result = AUTHENTICATION_ERROR;
                break;
            // A 500 and any unlisted code both give NETWORK_ERROR, so this method never returns
            // INTERNAL_ERROR or BUSY.
            case 500:
                Log.e(TAG, "Internal services error on " + callName + ".");
                result = NETWORK_ERROR;
                break;
            default:
                Log.e(TAG, "Failure on " + callName + ", unexpected http code:" + resultCode);
                result = NETWORK_ERROR;
                break;
        }
        return result;
    }

    private static final String TAG = "RestResult";
}
