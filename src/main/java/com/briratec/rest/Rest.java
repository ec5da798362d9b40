package com.briratec.rest;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.openudid.OpenUDID_manager;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class Rest
{
    private static final String TAG = "Rest";

    /**
     * Shared formatter that uses the device's default time zone, unlike getCurrentTimeUTC.
     */
    private static final SimpleDateFormat dateWithoutTimeFormatter =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private Rest() {}

    /**
     * Initializes the root URL map and the shared secret.
     * 
     * @param context current context
     * 
     */
    public static void startRest(String sharedSecret, Context context, RestInitCallback callback) {
        // Syncs the OpenUDID first, then starts the root URL request, then sets the shared secret
        // used for authorization headers.
        OpenUDID_manager.sync(context);
        RootUrl.getInstance().getRootUrlMapFromServer(context, null, callback);
        AuthorizationHeaderUtil.setSharedSecret(sharedSecret);
    }
    
    /**
     * Builds a new UTC formatter on each call, giving text such as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String getCurrentTimeUTC() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date());
        return utcTime;
    }
    
    /**
     * Returns a new instance each time, so callers can change it without affecting one another.
     */
    static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Deprecated
    static String getCurrentDateAsString() {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        return dateWithoutTimeFormatter.format(timestamp);
    }
    
    //////
    ////// MiniPlist
    //////
    
    /**
     * Start a service to ask for the MiniPlist version of the miniplist types.
     *
     * @param context               The context of the current application.
     * @param plist_type            The type of MiniPlist we want.
     * @param ids                   A list of patch ids to check for the MiniPlist chunk.
     * @param versionReceiver  The version result handler, which must handle any resultCodes from the MiniPlist.
     * */
    public static void plistCall(Context context, String plist_type, List<String> ids,
                                 final ResultReceiver versionReceiver) {
        // Builds the type followed by ":id" for each id and stops at the first null id. For
        // example, type "t" with ids ["a", "b"] gives "t:a:b", and an empty list gives just "t".
        StringBuilder patchIds = new StringBuilder(plist_type);
        for (Iterator<String> i = ids.iterator(); i.hasNext();) {
            String id = i.next();
            if (id == null) {
                break;
            }
            patchIds.append(":");
            patchIds.append(id);
        }

        //search variables
        List<String> searchParams = new ArrayList<>();
        // Search parameters are name/value pairs and must stay in this order.
        Map<String, Object> queryParams = new HashMap<>();
        searchParams.add("patch-types");
        searchParams.add(plist_type);
        searchParams.add("patches");
        searchParams.add(patchIds.toString());
        queryParams.put("patch_response_type", "merged");

        //perform the service call using an intent.
        //The result is delivered to versionReceiver.
        Intent intent = BaseRestService.buildGetIntent(new IntentParams.Builder(context, "plist_v2", versionReceiver)
                .urlParams(searchParams, queryParams)
                .cls(BriratecRestService.class)
                .build());
        context.startService(intent);
    }
}
