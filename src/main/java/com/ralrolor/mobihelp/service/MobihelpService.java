package com.ralrolor.mobihelp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrolor.mobihelp.MobihelpCallbackStatus;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.UnreadUpdatesCallback;
import com.ralrolor.mobihelp.cache.RetryMessageStore;
import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.core.serialization.ClassRegistry;
import com.ralrolor.mobihelp.core.serialization.JsonMapper;
import com.ralrolor.mobihelp.core.serialization.JsonParserException;
import com.ralrolor.mobihelp.exception.InvalidAppException;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.handlers.BaseRequestHandler;
import com.ralrolor.mobihelp.service.handlers.RequestHandler;
import com.ralrolor.mobihelp.service.request.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.ActionLauncher;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.AsyncTaskRunner;
import com.ralrolor.mobihelp.util.ErrorMessage;
import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;

/**
 * Background service that processes serialized service requests. 
 *
 */
public class MobihelpService extends IntentService {

  private MobihelpSettings settings;

  //Flag to depict whether the Library was initialized properly. 
  private static boolean initialized = false;
  
  public MobihelpService() {
    super("MobihelpService");
  }
  
  
  private static int getUnreadCount(Context context, MobihelpSettings settings){
    TicketStore ticketStore = new TicketStore(context);
    return MobihelpUtils.countUnreadTickets(ticketStore, settings);
  }
  
  /**
   * The intent must carry the serialized request under the "MobihelpServiceRequest" extra. An
   * intent with no extras throws here, and onHandleIntent's generic catch logs it.
   */
  private ServiceRequest parseRequest(Intent intent) {
    ServiceRequest request = null;
    String message = null;
    JsonMapper serviceMapper = new JsonMapper();
    Bundle bundle = intent.getExtras();
    message = bundle.getString("MobihelpServiceRequest");
    request = (ServiceRequest) ServiceUtils.getObject(message);
    return request;
}

/**
 * Runs the fetch on the caller's thread, not through the service queue. The callback gets exactly
 * one status, except when the fetch throws; then the exception is only logged.
 */
public static void fetchUnreadUpdates(Context context, MobihelpSettings settings, UnreadUpdatesCallback callback) {
      FetchTicketsRequest mRequest = new FetchTicketsRequest();
      mRequest.setTimeOut(2 * 60 * 1000);
      // This empty Intent only goes to the handler factory and is never started.
      Intent mIntent = new Intent();
      if(!settings.isInvalidApp()) {
        if(!settings.hasTicketsCreated()) {
          notifyCallback(callback, MobihelpCallbackStatus.STATUS_NO_TICKETS_CREATED, 0);
        }
        else if(!MobihelpUtils.isNetworkAvailable(context, false)) {
          // When offline, report the last stored unread count rather than a fresh one.
          int unreadCount = 0;
          if(settings!= null) {
            unreadCount = settings.getUnreadCount();
          }
            notifyCallback(callback, MobihelpCallbackStatus.STATUS_NO_NETWORK_CONNECTION, unreadCount);
        } else {
          try {
            RequestHandler mHandler = BaseRequestHandler.createHandler(context,mIntent, mRequest, settings);
            mHandler.init();
            mHandler.execute(mRequest);
            int unreadCount = getUnreadCount(context, settings);
            notifyCallback(callback, MobihelpCallbackStatus.STATUS_SUCCESS, unreadCount);
          } catch(Exception e) {
            Log.e("MOBIHELP","Exception occured",e); 
          }
        }
      } else {
        notifyCallback(callback, MobihelpCallbackStatus.STATUS_INVALID_APP, 0);
      }
  }
  
  /**
   * The result is delivered through AsyncTaskRunner rather than inline. A null callback is
   * ignored.
   */
  private static void notifyCallback(UnreadUpdatesCallback callback, MobihelpCallbackStatus status, int unreadCount) {
    if (callback != null) {
      new AsyncTaskRunner().execute(new CallbackRunnable(callback, status, unreadCount));
    }
  }

  /**
   * Stores the serialized request with its registry name so it can be rebuilt and replayed later.
   * A request that fails to serialize is dropped with only a log entry.
   */
  private void retryRequest(ServiceRequest request) {
    
    RetryMessageStore messageStore = new RetryMessageStore(this);
    
    Class<? extends ServiceRequest> requestClass = request.getClass();
    String serializedString = ServiceUtils.serialize(request); 
    String annotationName = ClassRegistry.getAnnotationName(requestClass);
    if(serializedString == null) {
      Log.d("MOBIHELP","Failed Adding Message to retry "+requestClass.getName());
    } else {
      Log.d("MOBIHELP","Added Message to retry "+requestClass.getName());
      Log.d("MOBIHELP","Message result = "+messageStore.insertMessage(serializedString, annotationName));
    }
  }
  
  /**
   * Static, so the flag is shared process-wide by every caller.
   */
  public static void setInitialized(boolean initialized) {
    MobihelpService.initialized = initialized;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  @Override
  public void onCreate(){
    super.onCreate();
    settings = new MobihelpSettings(this);
    if(!settings.getAppId().isEmpty()) {
      ApiClient.INSTANCE.setAppId(settings.getAppId());
      ApiClient.INSTANCE.setAppSecret(settings.getAppSecret());
      ApiClient.INSTANCE.setHost(settings.getDomain());
      if(!settings.getApiKey().isEmpty()) {
        ApiClient.INSTANCE.setApiKey(settings.getApiKey());
      }
    }
  }
  
  @Override 
  public void onDestroy(){
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      Context context = this;
      ServiceRequest mRequest = parseRequest(intent);
      if(mRequest!=null) {
        try {
          RequestHandler mHandler = BaseRequestHandler.createHandler(context, intent, mRequest, settings);
          // No handler for this request type; the request is skipped.
          if(mHandler!=null) {
            mHandler.init();
            mHandler.execute(mRequest);
          }
        } catch(RequestException e) {
          // The request is kept in RetryMessageStore instead of being lost.
          retryRequest(mRequest);
        } catch(InvalidAppException e) {
          // Suspension and deletion are saved in settings; invalid credentials are only logged.
          // Every InvalidAppException, whatever its type, launches the suspension action.
          if(e.getErrorType()== ErrorMessage.ACCOUNT_SUSPENDED) {
            settings.setAccountSuspended(true);
            Log.w("MOBIHELP",ErrorMessage.ACCOUNT_SUSPENDED.getMessage());
          } else if(e.getErrorType()== ErrorMessage.APP_DELETED) {
            settings.setAppDeleted(true);
            Log.w("MOBIHELP",ErrorMessage.APP_DELETED.getMessage());
          } else if(e.getErrorType()== ErrorMessage.INVALID_APP_CREDENTIALS){
          	Log.w("MOBIHELP",ErrorMessage.INVALID_APP_CREDENTIALS.getMessage());
          }
          ActionLauncher.broadcastResource(context, "com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction", 
        		  R.string.mobihelp_error_support_section_disabled);
          Log.e("MOBIHELP", "Mobihelp App is invalid : ", e);
        }
      }
    } catch (JsonParserException ex) {
      Log.e("MOBIHELP", "Json parser exception : ", ex);
    } catch(Exception ex) {
      Log.e("MOBIHELP", "Unhandled Exception processing Request", ex);
    }
  }

}
