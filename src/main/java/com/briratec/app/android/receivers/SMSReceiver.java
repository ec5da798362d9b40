/*
 * Decodes each PDU in an incoming SMS broadcast, then logs the sender and body and shows them in a
 * long toast. Any exception while decoding is logged, and the remaining PDUs are skipped.
 */
package com.briratec.app.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

/**
 * SMS BroadCast Receiver to read SMS from Smartphone
 */
public class SMSReceiver extends BroadcastReceiver {

    private static final String TAG = "SMSReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.i(TAG, "SMSReceiver's on resume has been called!");

        // An intent without extras carries no message to read.
        if (bundle != null) {
            try {
                // "pdus" is the standard extra that holds the raw message PDUs, each as a byte
                // array.
                Object[] pdus = (Object[]) bundle.get("pdus");
                for (Object pdu : pdus) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                    String sender = smsMessage.getDisplayOriginatingAddress();
                    String msg = smsMessage.getDisplayMessageBody();
                    Log.i(TAG, "senderNum: "+ sender + "; message: " + msg);

                    Toast.makeText(context,"senderNum: "+ sender + ", message: " + msg, Toast.LENGTH_LONG).show();
                }
            } catch(Exception e) {
                Log.e("SmsReceiver", "Exception smsReceiver" +e);
            }
        }
    }
}
