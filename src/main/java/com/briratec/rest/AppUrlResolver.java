package com.briratec.rest;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

/**
 * Resolves app url keys against the root url map. Also holds helper methods for loading secure resources
 * and generating authentication headers.
 */
public class AppUrlResolver {
    private final static String ACCEPT_LANGUAGE = "Accept-Language";

    private RootUrl rootUrl;

    public AppUrlResolver() {
        rootUrl = RootUrl.getInstance();
    }

    public String getUrl(AppUrl appUrl) {
        String result;
        if (appUrl == null) {
            result = null;
        } else {
            result = rootUrl.getUrlFromMap(appUrl.key());
        }
        return result;
    }

    /**
     * Resolve an AppUrl with a parameter
     * @param appUrl
     * @param paramSuffix
     * @return
     */
    public String getUrl(AppUrl appUrl, String paramSuffix) {
        String result;
        if (appUrl == null) {
            result = null;
        } else {
            result = rootUrl.getUrlFromMap(appUrl.key() + paramSuffix);
        }
        return result;
    }

    /**
     * Load the WebView on a secure resource. Helper method for loading a resource after adding in token.
     * @param appUrl The resource
     * @param webView The WebView to use
     * @param u The user requesting the resource
     * @param applicationContext The application context, used for acquiring the app bundle id of the requester
     * @param locale The locale desired for the returned resource
     */
    public void loadSecureUrl(AppUrl appUrl, WebView webView, User u, Context applicationContext, Locale locale) {
        AppUrlResolver appUrlR = new AppUrlResolver();
        webView.loadUrl(appUrlR.getUrl(appUrl), getAuthHeader(applicationContext, u, locale));
    }

    /**
     * Gets the Input Stream of an url, after adding in token
     *
     * @param connection
     * @param u user
     * @param applicationContext
     * @param locale if null, will not send in header
     * @return buffered input stream of the connection
     * @throws IOException
     */
    public InputStream getSecureResourceResponse(
            HttpURLConnection connection,
            User u,
            Context applicationContext,
            Locale locale
    ) throws IOException {
        HttpURLConnection finalConnection = getSecureConnection(connection, u, applicationContext, locale);
        return new BufferedInputStream(finalConnection.getInputStream());
    }

    /**
     * Gets HttpURLConnection to be used for getting input stream of an url, after adding in token
     *
     * @param connection
     * @param u user
     * @param applicationContext
     * @param locale if null, will not send in header
     * @return returns the connection with headers to be used for getting input stream
     * @throws IOException
     */
    public HttpURLConnection getSecureConnection(
            HttpURLConnection connection,
            User u,
            Context applicationContext,
            Locale locale
    ) throws IOException {
        final String authorization = AuthorizationHeaderUtil.getUserAuthorizationHeader(
                String.valueOf(u.getBriratecUserId()),
                u.getExpires(),
                u.getUserAccessToken(),
                null);

        // setup connection
        connection.setRequestMethod("GET");
        connection.setRequestProperty(BaseRestService.AUTHORIZATION, authorization);
        connection.setRequestProperty("appBundleId"
                , applicationContext.getPackageName());

        if (locale != null) {
            String loc = locale.getLanguage();
            if (loc != null && locale.getCountry() != null && !locale.getCountry().isEmpty()) {
                loc = loc + "-" + locale.getCountry();
            }
            connection.setRequestProperty(ACCEPT_LANGUAGE, loc);
        }

        return connection;
    }

    /**
     * User authorization header. Includes app bundleId and accept language in header if locale is not null.
     * @param applicationContext
     * @param u user
     * @param locale if null, will not send in header
     * @return Authorization header
     */
    public HashMap<String, String> getAuthHeader(Context applicationContext, User u, Locale locale) {
        HashMap<String, String> headerMap = new HashMap<String, String>();
        final String authorization = AuthorizationHeaderUtil.getUserAuthorizationHeader(
                String.valueOf(u.getBriratecUserId()),
                u.getExpires(),
                u.getUserAccessToken(),
                null);

        headerMap.put(BaseRestService.AUTHORIZATION, authorization);
        headerMap.put("appBundleId"
                , applicationContext.getPackageName());

        if (locale != null) {
            String loc = locale.getLanguage();
            if (loc != null && locale.getCountry() != null && !locale.getCountry().isEmpty()) {
                loc = loc + "-" + locale.getCountry();
            }
            headerMap.put(ACCEPT_LANGUAGE, loc);
        }

        return headerMap;
    }
}
