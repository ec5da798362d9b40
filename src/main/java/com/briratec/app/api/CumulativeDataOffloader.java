/*
 * Acknowledges a cumulative-data offload by sending result code 200 with an empty Bundle to
 * callbackReceiver at once. The context, data, device info and user are accepted but not read, and
 * a null receiver throws NullPointerException.
 */
package com.briratec.app.api;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.briratec.rest.User;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.BriratecCumulativeActivityData;

public class CumulativeDataOffloader {
    public static void offloadCumulativeData(Context context,
                                       final BriratecCumulativeActivityData[] data,
                                       final DeviceInfo devInfo,
                                       final User user,
                                       final ResultReceiver callbackReceiver) {
        Bundle resultData = new Bundle();
        callbackReceiver.send(200, resultData);
    }
}
