package com.briratec.app.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briratec.app.constants.MobihelpConstants;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.rest.User;
import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.InitializeRequest;
import com.ralrolor.mobihelp.service.request.UpdateUserInfoRequest;
import com.ralrolor.mobihelp.util.SolutionFilterLauncher;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Customer support through the help-desk client (com.ralrolor.mobihelp). Its server is named by the
 * system property briratec.helpdesk.domain (a host, with or without a scheme); the app id is the
 * app's package name.
 */
public class MobiFeedback implements Feedback {

    public static final String DOMAIN_PROPERTY = "briratec.helpdesk.domain";

    private static final String DEFAULT_DOMAIN = "https://helpdesk.example";

    /**
     * Custom data waits here until a call with a context hands it to the help desk. It is static
     * because the app makes a new instance for every call.
     */
    private static final Map<String, String> pendingCustomData = new LinkedHashMap<String, String>();

    private static void sendUserInfo(Context context, User user) {
        UpdateUserInfoRequest request = new UpdateUserInfoRequest();
        request.setEmail(user.getUsername());
        if (user.getProfile() != null) {
            request.setName(user.getProfile().getFirstName() + " " + user.getProfile().getLastName());
        }
        ServiceUtils.startRequest(context, request);
    }

    private static void sendCustomData(Context context) {
        for (Map.Entry<String, String> entry : pendingCustomData.entrySet()) {
            AddCustomDataRequest request = new AddCustomDataRequest();
            request.setKey(entry.getKey());
            request.setValue(entry.getValue());
            ServiceUtils.startRequest(context, request);
        }
        pendingCustomData.clear();
    }

    @Override
    public void init(Context context, User user) {
        MobihelpConfig config = new MobihelpConfig(System.getProperty(DOMAIN_PROPERTY, DEFAULT_DOMAIN),
                context.getPackageName(), "");
        ServiceUtils.startRequest(context, new InitializeRequest(config));
        sendUserInfo(context, user);
        addCustomData(MobihelpConstants.USER_ID.getValue(), Long.toString(user.getBriratecUserId()));
        addCustomData(MobihelpConstants.DEVICE_PAIRED.getValue(), Boolean.toString(user.hasTrackerId()));
        addCustomData(MobihelpConstants.DEVICE_TYPE.getValue(), EnabledFeaturesUtil.getDeviceType().getName());
        addCustomData(MobihelpConstants.DEVICE_ID.getValue(), user.getTrackerId());
        addCustomData(MobihelpConstants.SYSTEM_VERSION.getValue(), Build.VERSION.RELEASE);
        addCustomData(MobihelpConstants.PHONE_MODEL.getValue(), Build.MODEL);
        sendCustomData(context);
    }

    @Override
    public void showSupport(Activity activity, User user) {
        sendUserInfo(activity, user);
        sendCustomData(activity);
        // Without filter tags the article list opens on its categories.
        new SolutionFilterLauncher(activity).launch();
    }

    @Override
    public void showFeedback(Context context, User user, String subject) {
        if (user != null) {
            sendUserInfo(context, user);
        }
        sendCustomData(context);
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("subject", subject);
        context.startActivity(intent);
    }

    @Override
    public void addCustomData(String label, String value) {
        pendingCustomData.put(label, value);
    }

    @Override
    public void end(Context context) {
        pendingCustomData.clear();
        // 200 clears all the user's data in the help desk.
        ClearDataRequest request = new ClearDataRequest();
        request.setClearType(200);
        ServiceUtils.startRequest(context, request);
    }
}
