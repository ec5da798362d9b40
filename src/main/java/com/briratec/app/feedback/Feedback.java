package com.briratec.app.feedback;

import android.app.Activity;
import android.content.Context;

import com.briratec.rest.User;

/**
 * Customer support as the app sees it. The implementation is loaded by class name
 * (com.briratec.app.feedback.MobiFeedback), and a new instance is made for every call.
 */
public interface Feedback {

    /**
     * Starts support for the signed-in user; called once the main screen has a user.
     */
    void init(Context context, User user);

    /**
     * Opens the support screens (help articles first).
     */
    void showSupport(Activity activity, User user);

    /**
     * Opens the contact form. The user may be null; a non-null subject becomes the ticket's subject.
     */
    void showFeedback(Context context, User user, String subject);

    /**
     * Adds a labelled value (labels from MobihelpConstants) that goes along with the user's tickets.
     */
    void addCustomData(String label, String value);

    /**
     * Ends support at sign-out, dropping what the help desk keeps about the user.
     */
    void end(Context context);
}
