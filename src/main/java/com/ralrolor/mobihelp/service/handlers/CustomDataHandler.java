/*
 * Stores one custom key/value pair from an AddCustomDataRequest in the UserDataStore instance,
 * passing along whether the value is marked sensitive.
 */
package com.ralrolor.mobihelp.service.handlers;

import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.UserDataStore;

public class CustomDataHandler extends BaseRequestHandler {

  @Override
  public void init() {

  }

  @Override
  public void execute(ServiceRequest request) {
    AddCustomDataRequest customDataRequest = (AddCustomDataRequest) request;
    UserDataStore userStore = UserDataStore.getInstance(getContext());
    userStore.addCustomData(customDataRequest.getKey(),customDataRequest.getValue(),customDataRequest.isSensitive());
  }

}
