/*
 * Initializes the client from an InitializeRequest: it points the shared ApiClient at the given
 * host and credentials, stores the request's config entries in settings, and queues follow-up
 * work. The service is flagged uninitialized for the duration and flagged initialized once config
 * is stored, before the optional solution prefetch, the retry and the periodic sync are queued.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.util.Log;

import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.codec.DeviceRegistrar;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.request.InitializeRequest;
import com.ralrolor.mobihelp.service.request.ResetRequest;
import com.ralrolor.mobihelp.service.request.RetryRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to process {@code InitializeRequest}.
 *
 */
public class ConfigSyncHandler extends BaseRequestHandler {

  @Override
  public void init() {

  }

  /**
   * Each value is stored as its string form, so 5 becomes "5" and a nested object becomes its JSON
   * text; a key whose read fails is logged and skipped.
   */
  private void storeConfigEntries(JSONObject jsonBody) {
    MobihelpSettings settings = getSettings();
    Iterator iterator = jsonBody.keys();
    while(iterator.hasNext()) {
      String key = (String)iterator.next();
      try {
        String value = String.valueOf(jsonBody.get(key));
        settings.putConfig(key, value);
      } catch (JSONException e) {
        Log.e("MOBIHELP","Exception occured",e);
      }
    }
  }

  @Override
  public void execute(ServiceRequest request) {

    MobihelpService.setInitialized(false);
    InitializeRequest initRequest = (InitializeRequest) request;

    ApiClient.INSTANCE.setHost(initRequest.getDomain());
    ApiClient.INSTANCE.setAppId(initRequest.getAppId());
    ApiClient.INSTANCE.setAppSecret(initRequest.getAppSecret());

    DeviceRegistrar registrar = new DeviceRegistrar(getContext(), getSettings());
    // A changed configuration queues a ResetRequest before the new entries are stored.
    if(!registrar.isConfigUnchanged(initRequest)) {
      ServiceUtils.enqueueRequest(getContext(), new ResetRequest());
    }

    storeConfigEntries(initRequest.getConfigJson());
    MobihelpUtils.clearUserData(getSettings());
    MobihelpService.setInitialized(true);
    if(getSettings().getPrefetchSolutions()) {
      ServiceUtils.enqueueRequest(getContext(), new FetchSolutionsRequest());
    }
    ServiceUtils.enqueueRequest(getContext(), new RetryRequest());
    // Passes 300000 ms, five minutes, to the sync scheduler.
    MobihelpUtils.scheduleSync(getContext(),300000L);
  }

}
