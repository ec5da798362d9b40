/*
 * Holds one app's notification setting as a database table Row: package id, display label, an int
 * toggle state from AndroidConstants, and whether the app is installed on this device. The
 * constructor defaults to empty strings, toggle off and installed, so the JSON parser and the
 * package scans only overwrite the fields they know.
 */
package com.briratec.app.android.notifications;

import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.model.database.table.row.Row;

import java.io.Serializable;
import java.util.Locale;

public class GeneralNotificationSettings extends Row implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String appName;
    private String packageId;
    private int toggleState;
    private boolean locallyInstalled;

    public GeneralNotificationSettings(){
        setPackageId("");
        setAppName("");
        setToggleState(AndroidConstants.TOGGLE_STATE_OFF);
        setLocallyInstalled(true);
    }

    public String getAppName() {
        return appName;
    }
    public String getPackageId() {
        return packageId;
    }
    public int getToggleState() {
        return toggleState;
    }
    public boolean isLocallyInstalled() {
        return locallyInstalled;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public void setLocallyInstalled(boolean locallyInstalled) {
        this.locallyInstalled = locallyInstalled;
    }
    public void setPackageId(String mPackageId) {
        this.packageId = mPackageId;
    }
    public void setToggleState(int toggleState) {
        this.toggleState = toggleState;
    }

    @Override
    public String toString() {
        // Locale.US keeps the toggle state printed in ASCII digits whatever the device locale.
        return String.format(Locale.US, "package Id: %s appName: %s toggleState: %d locallyInstalled: %s", packageId, appName, toggleState, Boolean.toString(locallyInstalled));
    }
}
