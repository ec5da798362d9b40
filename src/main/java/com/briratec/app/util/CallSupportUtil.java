/*
 * Opens the phone dialer prefilled with a support number from string resources, and swaps in a
 * tag-specific number when EnabledFeaturesUtil reports one of two tags.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.briratec.app.android.R;

public class CallSupportUtil {
    public static void callSupport(Context context) {
        String number = context.getString(R.string.support_phone_number);
        // The tags are checked in order, so when both are present the first tag's number is used.
        if (EnabledFeaturesUtil.hasTag("lyrica")) {
            number = context.getString(R.string.support_phone_number_lyrica);
        } else if (EnabledFeaturesUtil.hasTag("xeljanz")) {
            number = context.getString(R.string.support_phone_number_xeljanz);
        }
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        context.startActivity(intent);
    }
}
