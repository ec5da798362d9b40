/*
 * Declares a single callback for completing a sign-out.
 */
package com.briratec.app.android.features.settings;

public interface SignOutListener {
    void finishSignOut();
}
