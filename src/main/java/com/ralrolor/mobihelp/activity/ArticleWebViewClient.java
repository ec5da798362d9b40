package com.ralrolor.mobihelp.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reveals the article once its page has loaded.
 */
class ArticleWebViewClient extends WebViewClient {

    final SolutionArticleActivity activity;

    ArticleWebViewClient(SolutionArticleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Fades the web view in over the progress view.
        activity.crossFadeViews();
    }
}
