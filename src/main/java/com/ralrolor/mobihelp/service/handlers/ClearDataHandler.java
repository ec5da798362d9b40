/*
 * Clears one kind of stored user state chosen by the request's clear type: 200 clears all user
 * data, 201 breadcrumbs and 202 custom data; any other value does nothing.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.util.Log;

import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.UserDataStore;

public class ClearDataHandler extends BaseRequestHandler {

  @Override
  public void init() {

  }

  @Override
  public void execute(ServiceRequest request) {
    String logTag = "MOBIHELP";
    ClearDataRequest clr = (ClearDataRequest) request;
    switch(clr.getClearType()){
        case 200:
            MobihelpUtils.clearUserData(getContext(),getSettings());
            Log.d(logTag,"Cleared User Data");
            break;
        case 201:
            UserDataStore store = UserDataStore.getInstance(getContext());
            store.clearBreadcrumbs();
            Log.d(logTag,"Cleared Breadcrumbs");
            break;
        case 202:
            // store was declared in the 201 branch, and all case labels share one switch scope, so
            // this branch reuses the name and must assign it before use.
            store = UserDataStore.getInstance(getContext());
            store.clearCustomData(getSettings());
            Log.d(logTag,"Cleared CustomData");
            break;
        default:
            break;
    }
  }

}
