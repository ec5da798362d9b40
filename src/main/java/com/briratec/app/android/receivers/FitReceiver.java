package com.briratec.app.android.receivers;

import org.json.JSONObject;

/**
 * Callbacks for Fit data
 */
public interface FitReceiver {
    /**
     * Invoked when the user's Fit parameters are received
     * @param fitParameters user's Fit parameters as JSON
     */
    void onFitParametersReceived(JSONObject fitParameters);

    /**
     * Invoked when the user's Fit earnings data is received
     */
    void onFitEarningsReceived();
}
