/*
 * Shows a web page from fragment arguments inside a full-size WebView, with a progress dialog
 * shown while pages load. The lifecycle order matters. onCreate stores the arguments, builds the
 * dialog and sets the window to resize for the keyboard. onCreateView builds the WebView and its
 * client. onActivityCreated, which uses all of these, sets the title and starts the load.
 * onDestroy dismisses the dialog and resets the soft input mode. Links stay inside the view, while
 * mailto links go either to in-app feedback or to an external mail app.
 */
package com.briratec.app.android.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.feedback.Feedback;

import java.util.Map;

public class BriratecWebViewFragment extends Fragment implements UpdatableFragment {

    public static final String FRAGMENT_TAG = "fragment_WEB_VIEW";
    /**
     * These keys are read in onActivityCreated. BUNDLE_HEADERS must hold a Serializable Map of
     * String to String, such as a HashMap.
     */
    public static final String BUNDLE_URI = "bundle_uri";
    public static final String BUNDLE_HEADERS = "bundle_headers";
    public static final String BUNDLE_TITLE_STRING = "bundle_title_string";

    /**
     * Starts as getArguments() and can be merged by setNewArguments; onActivityCreated
     * dereferences it, so the fragment must be created with arguments.
     */
    private Bundle arguments;
    private BriratecProgressDialog progressDialog;
    private WebView webView;

    protected BriratecProgressDialog getProgressDialog() {
        return progressDialog;
    }

    protected WebView getWebView() { return  webView; }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(FRAGMENT_TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        String title = arguments.getString(BUNDLE_TITLE_STRING);
        // Without a title argument, the activity's current title is left as it is.
        if (title != null)
        {
            final BriratecMainActivity activity = (BriratecMainActivity)getActivity();
            activity.setFragmentTitle(title);
        }

        // Shown before loading starts; the client's onPageStarted shows it again and
        // onPageFinished dismisses it.
        progressDialog.show();
        final String uri = arguments.getString(BUNDLE_URI);
        @SuppressWarnings("unchecked") Map<String, String> headers = (Map<String, String>)arguments.getSerializable(BUNDLE_HEADERS);
        // Extra headers go only with this first request; links followed later through
        // shouldOverrideUrlLoading are loaded without them.
        if (headers != null) {
            webView.loadUrl(uri, headers);
        } else {
            webView.loadUrl(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments = getArguments();

        progressDialog = new BriratecProgressDialog(getActivity());
        progressDialog.setMessage(R.string.loading);
        // Adjust-resize keeps page input fields above the keyboard; onDestroy sets the mode back
        // to unspecified.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(FRAGMENT_TAG, "onCreateView");

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView = new WebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.d(FRAGMENT_TAG, "onPageFinished:" + url);
                progressDialog.dismiss();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(FRAGMENT_TAG, "onPageStarted:" + url);
                progressDialog.show();
            }

            // Returning true for every URL means the view never navigates on its own: mailto links
            // are handed off, and any other URL is loaded again in this same WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(FRAGMENT_TAG, "OverrideUrlLoading:" + url);
                if (url.startsWith("mailto:")) {
                    //Handle mail to urls here
                    handleMailToUrl(url);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            private void handleMailToUrl(String url) {
                Context context = getContext();
                // Feedback comes from the context, which must implement DependencyInjector;
                // otherwise any mailto link throws IllegalStateException.
                if (context instanceof DependencyInjector)
                {
                    final DependencyInjector dependencyInjector = (DependencyInjector)context;
                    final Feedback feedback = dependencyInjector.getFeedback();

                    // General contact address opens the in-app feedback
                    if (url.equalsIgnoreCase("mailto:" + getContext().getString(R.string.PAIRING_CONTACT_GENERAL)))
                    {
                        // The current user is passed only when the host is the main activity; any
                        // other host gets null.
                        if (getContext() instanceof BriratecMainActivity)
                        {
                            final BriratecMainActivity mainActivity = (BriratecMainActivity)getContext();
                            feedback.showFeedback(getContext(), mainActivity.getCurrentUser(), null);
                        }
                        else
                        {
                            feedback.showFeedback(getContext(), null, null);
                        }
                    }
                    else
                    {
                        // Other mail addresses go to an external app through ACTION_SENDTO.
                        // If no app handles it, the link is logged and ignored.
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        try {
                            getContext().startActivity(sendIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(FRAGMENT_TAG, "No app to handle mailto link", e);
                        }
                    }
                }
                else
                {
                    throw new IllegalStateException("Cannot retrieve dependency 'Feedback'.");
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        frameLayout.addView(webView);

        return frameLayout;
    }

    @Override
    public void onDestroy() {
        Log.d(FRAGMENT_TAG, "onDestroy");
        progressDialog.dismiss();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        super.onDestroy();
    }

    @Override
    public void setNewArguments(Bundle newArguments) {
        // When both bundles exist, keys in newArguments overwrite matching ones and the rest are
        // kept. A null newArguments changes nothing, and a null current bundle takes newArguments
        // as it is. The new values are only loaded when onActivityCreated runs again.
        if ((arguments != null) && (newArguments != null)) {
            arguments.putAll(newArguments);
        } else if (newArguments != null) {
            arguments = newArguments;
        }
    }

}
