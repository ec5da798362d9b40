/*
 * Passes the value carried by an AnalyticsRequest to the UserDataStore instance as user info; no
 * network call is made here.
 */
package com.ralrolor.mobihelp.service.handlers;

import com.ralrolor.mobihelp.service.request.AnalyticsRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.UserDataStore;

public class UserInfoHandler extends BaseRequestHandler {

  @Override
  public void init() {

  }

  @Override
  public void execute(ServiceRequest request) {
    AnalyticsRequest userRequest = (AnalyticsRequest) request;
    UserDataStore userStore = UserDataStore.getInstance(getContext());
    userStore.setUserInfo(userRequest.getValue());
  }

}
