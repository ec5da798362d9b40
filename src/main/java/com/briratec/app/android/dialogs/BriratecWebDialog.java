/*
 * Shows a web page inside a dialog. The private constructor means only the static show methods
 * create one. Each show method loads the URL, reveals the web frame and attaches a client that
 * shows the progress view when a page starts and hides it when the page finishes. The two
 * setWebView variants differ only in also setting a content description.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briratec.app.android.R;

public class BriratecWebDialog extends BriratecAbstractDialog {
    private BriratecWebDialog(Context context) {
        super(context, R.layout.briratec_web_dialog_layout);
        // Every web dialog gets the default positive button to close it.
        setPositiveButton(getDefaultButtonListener(this));
    }

    private void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    private void setWebView(String url) {
        WebView webView = (WebView) findViewById(R.id.web_view);
        findViewById(R.id.web_view_frame).setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same WebView and returns true, so navigation stays inside
                // the dialog; the new page fires onPageStarted again and shows the progress view.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void setWebView(String url, String contentDescription) {
        WebView webView = (WebView) findViewById(R.id.web_view);
        findViewById(R.id.web_view_frame).setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        // The content description is the text that accessibility services announce for the web
        // view.
        webView.setContentDescription(contentDescription);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Builds, loads and shows the dialog in one call; callers keep no reference to it.
     */
    public static void show(Context context, String webpage) {
        BriratecWebDialog dialog = new BriratecWebDialog(context);
        dialog.setWebView(webpage);
        dialog.show();
    }

    public static void show(Context context, String webpage, String contentDescription) {
        BriratecWebDialog dialog = new BriratecWebDialog(context);
        dialog.setWebView(webpage, contentDescription);
        dialog.show();
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }
}
