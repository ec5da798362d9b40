package com.briratec.app.android.receivers;

import android.os.Bundle;

/**
 * Callback for the daily heart rate fetched from the server.
 */
public interface HeartRateReceiver {
    /**
     * Invoked when today's heart rate is received
     * @param info the raw result bundle of the request
     * @param data "lastupdate" (epoch ms of the day) and "value" (bpm)
     */
    void onReceiveHeartRateData(Bundle info, Bundle data);
}
