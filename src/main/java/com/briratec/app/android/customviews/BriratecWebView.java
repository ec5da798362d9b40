/*
 * Extends WebView so that page loads show a progress dialog, mailto links open in-app feedback or
 * a mail app, and PDF links open inside an online document viewer. build creates the dialog for
 * the hosting activity and installs a WebViewClient whose callbacks share loadingFinished and
 * redirect to tell a real page finish apart from an intermediate redirect. goBack stores the URL
 * being left in escapeUrl, so onPageFinished can step back again if the back navigation lands on
 * that same URL. The hosting activity must implement DependencyInjector, or construction throws.
 */
package com.briratec.app.android.customviews;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.util.ViewUtils;

public class BriratecWebView extends android.webkit.WebView {
    private final String TAG = "BriratecWebView";
    private BriratecProgressDialog dialog;
    /**
     * loadingFinished is cleared when a load starts and set again only when a page finishes with
     * no redirect pending; redirect marks that a new URL was requested while a load was still
     * running.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;
    /**
     * Set when the first PDF URL is wrapped and not cleared anywhere in this class, so only that
     * first URL containing .pdf is wrapped.
     */
    private boolean pdfWrapped = false;
    private boolean showDialogWhenLoading = true;
    /**
     * The URL that was current at the last goBack call, compared with each finished URL in
     * onPageFinished.
     */
    private String escapeUrl = null;

    public BriratecWebView(Context context) {
        super(context);

        build(context);
    }

    public BriratecWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        build(context);
    }

    public BriratecWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        build(context);
    }

    private void build(Context context) {
        // Both the dialog and the Feedback dependency come from the activity found for this
        // context.
        Activity activity = ViewUtils.scanForActivity(context);

        dialog = new BriratecProgressDialog(activity);

        final Feedback feedback;
        if (activity instanceof DependencyInjector) {
            feedback = ((DependencyInjector) activity).getFeedback();
        } else {
            throw new IllegalStateException("Cannot retrieve dependency 'Feedback'.");
        }

        // Handles mailto links, wraps PDFs in a viewer and tracks redirects so the progress
        // dialog is shown while pages load.
        final WebViewClient webViewClient = new WebViewClient() {

            private void handleMailToUrl(String url) {
                // Only the general contact address from resources opens in-app feedback, with the
                // current user when the context is the main activity and null otherwise.
                if (url.equalsIgnoreCase("mailto:" + getContext().getString(R.string.PAIRING_CONTACT_GENERAL))) {
                    if (getContext() instanceof BriratecMainActivity) {
                        BriratecMainActivity mainActivity = (BriratecMainActivity) getContext();
                        feedback.showFeedback(getContext(), mainActivity.getCurrentUser(), null);
                    } else {
                        feedback.showFeedback(getContext(), null, null);
                    }
                } else {
                    // Any other mailto URL goes to an external mail app; if none is installed, the
                    // failure is only logged and the user sees nothing.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app found to handle mailto link", e);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A finish that arrives while redirect is set belongs to a page that is being
                // replaced, so the dialog stays up.
                if (!redirect) {
                    loadingFinished = true;

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                if (loadingFinished && !redirect) {
                    if (dialog != null) {
                        dialog.dismiss();

                        // Set to id 0 after each completed load, replacing whatever setDialogTitle
                        // and setDialogMessage supplied.
                        dialog.setTitle(0);
                        dialog.setMessage(0);
                    }

                    // Finishing on the URL that goBack just left means the previous entry sent the
                    // view forward again, so another goBack runs and records the URL anew; any
                    // other URL ends the back navigation.
                    if (url.equals(escapeUrl)) {
                        BriratecWebView.this.goBack();
                    } else {
                        escapeUrl = null;
                    }
                } else {
                    // Clearing the flag lets the redirect target's own finish count as the real
                    // end. Example: A starts, requests B before finishing, so redirect becomes
                    // true; A's finish only clears it, and B's finish dismisses the dialog.
                    redirect = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;

                if (dialog != null && showDialogWhenLoading) {
                    dialog.show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL is handled here and true is returned, so the WebView never navigates
                // on its own; non-mail URLs go through loadUrl.
                if (url.startsWith("mailto:")) {
                    handleMailToUrl(url);
                } else {
                    // A request made before the previous load has finished is treated as a
                    // redirect.
                    if (!loadingFinished) {
                        redirect = true;
                    }

                    // We handle pdf differently, we wrap it in google doc's viewer and then load the url.
                    if (url.contains(".pdf") && !pdfWrapped) {
                        // A URL containing .pdf anywhere, not only as its extension, is appended
                        // unencoded to the viewer address.
                        final String pdfRendererUrl = "https://docs.google.com/gview?embedded=true&url=";
                        url = pdfRendererUrl + url;
                        pdfWrapped = true;
                    }

                    // Cleared before loadUrl, so a further request that arrives before
                    // onPageStarted still counts as a redirect.
                    loadingFinished = false;
                    loadUrl(url);
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // We only want to log this if we still have a valid context
                if (getContext() != null) {
                    // The failure is only logged locally and reported as a non-fatal; nothing is
                    // shown to the user here.
                    String errorMessage = "In BriratecWebView, we failed to load " + failingUrl +
                            " for the following reason: errorCode:" + errorCode + ", and " +
                            "description:" + description;
                    Log.e(TAG, errorMessage);
                    // Logged as a non-fatal
                    Crashlytics.getInstance().core.logException(new IllegalStateException(errorMessage));
                }
            }
        };

        setWebViewClient(webViewClient);
    }

    @Override
    public void destroy() {
        // After destroy the dialog is null, which is why the client callbacks check it before use.
        super.destroy();

        dialog.dismiss();
        dialog = null;
    }

    @Override
    public void goBack() {
        // getUrl is read before navigating, so escapeUrl holds the page being left.
        escapeUrl = getUrl();
        super.goBack();
    }

    public void hideDialogWhenLoading() {
        // Only stops onPageStarted from showing the dialog; no method here turns it back on.
        showDialogWhenLoading = false;
    }

    public void setDialogMessage(int resId) {
        dialog.setMessage(resId);
    }

    public void setDialogTitle(int resId) {
        dialog.setTitle(resId);
    }
}
