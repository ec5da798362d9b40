package com.briratec.app.manager;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class WebViewLoginManager {
  private final String TAG = "WebViewLoginManager";

  /**
   * Returns the URL-decoded text after the first '=' in the fragment, but only when the fragment
   * contains "token". For example "access_token=ab%3D" gives "ab=". Any other fragment, or none,
   * gives null.
   */
  public String getAccessToken(URL url) {
    String token = null;
    String ref = url.getRef();
    // the fragment carries the access token, so it is left out of the log
    Log.d(TAG, "url = " + url.getHost() + url.getPath());

    try {
      if (ref != null && ref.contains("token")) {
        String data = ref.substring(ref.indexOf("=") + 1);
        token = URLDecoder.decode(data, "UTF-8");
      } else if (ref != null && ref.contains("error")) {
        // sign-in failed: no token is returned
      }
    } catch (UnsupportedEncodingException e) {
      // The decode failure is only reported, and the method then returns null.
      Crashlytics.getInstance().core.logException(e);
    }

    return token;
  }

  public interface WebViewSignIn {
    /**
     * Called when the web view sign-in completes.
     */
    void onWebViewSignInComplete(String accessToken);
  }
}
