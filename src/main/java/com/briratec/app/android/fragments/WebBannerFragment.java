/*
 * Shows a remote banner page in a WebView that this fragment creates itself, and reveals it only
 * after a load finishes without an error. Calls must come in order: onCreateView builds the view,
 * then onActivityCreated reads the current user and installs the WebViewClient, then each onResume
 * reloads the banner through loadView and getUrl. The client and the banner state share the
 * loadingError flag: it is cleared when a page starts, set on an error, and checked when the page
 * finishes. Links using the custom redirect scheme are opened outside the WebView through an
 * ACTION_VIEW intent.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.HeaderBar;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecBluetoothManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBannerFragment extends Fragment {

    private static final String TAG = "WebBannerFragment";

    private User user;
    private WebView webView;
    /**
     * Decides whether onPageFinished may unhide the view; only the WebViewClient callbacks read or
     * write it.
     */
    private boolean loadingError = false;

    private static final String REDIRECT_SCHEMA_BASE = "striivredirect";
    private static final String REDIRECT_SCHEMA = REDIRECT_SCHEMA_BASE + "://";
    // for [striivredirects] type schema
    private static final String REDIRECT_SCHEMA_S = REDIRECT_SCHEMA_BASE + "s://";

    public WebBannerFragment() {
    }

    private void determineLoadBanner() {
        loadView();
    }

    /**
     * Builds the query by plain string concatenation with no URL encoding. For an en_US locale the
     * result ends "?app_bundle_id=com.briratec.app.android&language_locale=en_US&brand=<vendor
     * name>&device=". The device value is appended only when the user has a tracker id, so
     * otherwise "device=" stays empty.
     */
    private String getUrl() {
        String url = new AppUrlResolver().getUrl(AppUrl.URL_TIPS_BANNER);
        url += "?app_bundle_id=com.briratec.app.android";
        Locale defaultLocale = Locale.getDefault();
        url += "&language_locale=" + defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
        url += "&brand=" + EnabledFeaturesUtil.getVendor().getName();
        url += "&device=";

        if(user != null && user.hasTrackerId()) {
            url += EnabledFeaturesUtil.getDeviceType().getShName();
            if(BriratecBluetoothManager.getInstance(getActivity()).getPeripheral(user.getTrackerId()) != null) {
            }
        }
        Log.v(TAG, "returning " + url);
        return url;
    }

    private WebView getWebView() {
        return webView;
    }

    /**
     * Opens the questionnaire for the current programme by passing "<questionnaire
     * url>/<programme>" as "bundle_uri" to the main activity. The header's left button is switched
     * to cancel after the fragment switch. A null or empty programme only logs a warning.
     */
    private void loadQuestionnaire() {
        String programme = APIAccessUtil.getProgramme();
        if(programme != null && !programme.equals("")) {
            String bundleIdUrl = new AppUrlResolver().getUrl(AppUrl.GET_QUESTIONNAIRE)
                    + "/" + programme;
            Bundle bundle = new Bundle();
            bundle.putString("bundle_uri", bundleIdUrl);
            ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.QUESTIONNAIRE, bundle);
            HeaderBar headerBar = (HeaderBar) getActivity().findViewById(R.id.header_bar);
            headerBar.setLeftView(HeaderBar.LeftButton.CANCEL);
        } else {
            Log.w(TAG, "There was a problem loading questionnaire, because program does not exist.");
        }
    }

    /**
     * Does nothing before onCreateView has created the view. The view is hidden here and made
     * visible again only by onPageFinished, so a failed load never shows a half-rendered page.
     */
    private void loadView() {
        WebView webView = getWebView();
        if(webView != null) {
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVisibility(View.GONE);
            webView.loadUrl(getUrl());
        }
    }

    /**
     * Loads the banner only when the JSON has "show_banner" true. For example,
     * {"show_banner":false} does nothing, while malformed JSON or a missing key throws
     * JSONException, which is caught and logged.
     */
    private void showQuestionnaireBannerIfApplicable(String questionnaireStatusJson) {
        try {
            JSONObject questionnaireStatus = new JSONObject(questionnaireStatusJson);
            if(questionnaireStatus.getBoolean("show_banner")) {
                loadView();
            }
        } catch (JSONException ignore) {
            Log.e(TAG, "problem parsing quesitonnaire status:\n" + questionnaireStatusJson);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The user must be read here, before onResume calls getUrl, which reads it. The activity
        // is assumed to be BriratecMainActivity, and the WebView already exists because
        // onCreateView runs before this method.
        user = ((BriratecMainActivity) getActivity()).getCurrentUser();
        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public synchronized void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(!loadingError) {
                    WebView webView = getWebView();
                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    Log.w(TAG, "error loading banner, skipping unhide");
                }
                // Cleared after every finish, so the next load starts without a leftover error.
                loadingError = false;
            }

            @Override
            public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared at each start, so an error from an earlier load cannot keep this page
                // hidden.
                loadingError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public synchronized void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "onReceivedError " + errorCode + " " + description);
                loadingError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w(TAG, "onReceivedSslError " + error);
                // The SSL error is only logged; the decision is left to the default WebViewClient
                // handling.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning true stops the WebView from loading redirect-scheme URLs itself. The
                // isAdded check keeps startActivity from running while the fragment is detached,
                // but the URL is still consumed in that case.
                boolean overrideUrl = url.startsWith(REDIRECT_SCHEMA)
                        || url.startsWith(REDIRECT_SCHEMA_S);
                if(overrideUrl && isAdded()) {
                    // replace schema
                    String pUrl = url.replaceFirst(REDIRECT_SCHEMA_BASE, "http");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
                    startActivity(intent);
                }
                return overrideUrl;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The height wraps the page content, so the banner takes up only the space it needs.
        webView = new WebView(getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(lp);
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is reloaded, with a cleared cache, every time the fragment resumes.
        determineLoadBanner();
    }
}
