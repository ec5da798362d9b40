/*
 * Shows a help page in a JavaScript-enabled web view. onCreateView creates the view, and
 * onActivityCreated picks the URL, loads it and wires the activity's refresh button to reload it.
 * onBackPressed walks the page history before letting the activity handle back, and onDestroy
 * tears the web view down.
 */
package com.briratec.app.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.BriratecWebView;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.AppUrlResolver;

import java.util.Locale;

public class TipsFragment extends Fragment implements BackableFragment {
    public static final String FRAGMENT_TAG = "fragment_TIPS";
    private static final String GA_SCREEN_NAME = "Tips";

    private BriratecWebView tipsWebView;
    private String tipsURL;

    /**
     * Gets the URL to load the tips from.
     */
    private String getTipsURLFromRootUrl() {
        // Tries three sources in order, each used only if the one before returned null: the
        // resolver URL for a matching feature tag, the resolver URL with an empty feature, then
        // the tutorial_fusion_url string resource.
        String url = null;
        // The host activity must implement DependencyInjector, or this cast throws
        // ClassCastException.
        AppUrlResolver urlResolver = ((DependencyInjector)getActivity()).getUrlResolver();

        // Tries the feature-flavored URL depending on the brand.
        String feature = null;
        if (EnabledFeaturesUtil.hasTag("lyrica")) {
            feature = "lyrica";
        } else if (EnabledFeaturesUtil.hasTag("xeljanz")) {
            feature = "xeljanz";
        }

        if (feature != null) {
            url = getTipsUrlWithLanguage(urlResolver, feature);
        }

        // Otherwise fallback to the url without a feature.
        if (url == null) {
            url = getTipsUrlWithLanguage(urlResolver, "");
        }

        // Otherwise fallback to the defaultUrl.
        if(url == null) {
            url = getString(R.string.tutorial_fusion_url);
        }

        return url;
    }

    /**
     * Returns the URL the resolver maps to URL_HELP; a null from the resolver sends the caller to
     * its next fallback.
     */
    private String getTipsUrlWithLanguage(AppUrlResolver urlResolver, String feature) {
        Locale locale = Locale.getDefault();
        String url = urlResolver.getUrl(AppUrl.URL_HELP);
        return url;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tipsWebView.setDialogTitle(R.string.status);
        tipsWebView.setDialogMessage(R.string.getting_tips);

        // The refresh button is looked up in the activity's layout, not this fragment's view. The
        // listener reads tipsURL when clicked, so it reloads the URL assigned just below.
        final ImageButton refreshButton = (ImageButton) getActivity().findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(view -> tipsWebView.loadUrl(tipsURL));

        // Stored in tipsURL so that refresh reloads this first page, not whatever page the user
        // has navigated to.
        tipsURL = getTipsURLFromRootUrl();
        tipsWebView.loadUrl(tipsURL);
    }

    @Override
    public boolean onBackPressed(BriratecMainActivity mainActivity) {
        // Returns true when the web view consumed back by going to its previous page, and false to
        // let the activity handle it.
        if (tipsWebView.canGoBack()) {
            tipsWebView.goBack();

            return true;
        }

        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
        View view = inflater.inflate(R.layout.tips_view, container, false);
        tipsWebView = (BriratecWebView) view.findViewById(R.id.tipsWebview);

        WebSettings tipsSettings = tipsWebView.getSettings();
        tipsSettings.setJavaScriptEnabled(true);

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops loading and destroys the web view before the fragment is torn down; tipsWebView
        // must not be used after this.
        tipsWebView.stopLoading();
        tipsWebView.destroy();

        super.onDestroy();
    }
}
