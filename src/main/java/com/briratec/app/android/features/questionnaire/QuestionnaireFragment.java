/*
 * Shows the questionnaire web pages in a WebView and sends the finished answers to the server
 * through a JavaScript bridge that page scripts reach as `briratec`. onCreateView installs a
 * WebViewClient that keeps questionnaire URLs inside the WebView and opens any other URL with an
 * ACTION_VIEW intent. After each questionnaire page finishes loading, the client writes the user's
 * auth header values into `window.authHeaders`. onActivityCreated creates the main-thread handler
 * and registers the bridge. The bridge shows progress, posts the result string as a service
 * request, and on success calls the activity's goBack. Pressing back asks the user to confirm
 * before leaving.
 */
package com.briratec.app.android.features.questionnaire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.android.fragments.BriratecWebViewFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QuestionnaireFragment extends BriratecWebViewFragment implements BackableFragment{

    /**
     * Bound to the main thread in onActivityCreated. JavascriptInterface methods run on a WebView
     * thread, so the bridge routes UI work and the result receiver through this handler.
     */
    private Handler mainThreadHandler;
    /**
     * Set in onPageFinished from the auth header map and written into the page. Each finished
     * questionnaire page overwrites it.
     */
    private String authToken;
    private String appBundleId;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mainThreadHandler = new Handler();
        // Page scripts see the bridge as `window.briratec`. WebView only exposes it to pages
        // loaded after this call.
        getWebView().addJavascriptInterface(new JSInterface(), "briratec");

    }

    @Override
    public boolean onBackPressed(BriratecMainActivity activity) {
        final BriratecAlertDialog dialog = new BriratecAlertDialog(getContext());
        dialog.setTitle(R.string.WEBAUTH_CANCEL_TITLE);
        dialog.setMessage(R.string.WEBAUTH_CANCEL_MESSAGE);
        dialog.setNegativeButtonAndText(R.string.WEBAUTH_RESUME_BUTTON, v -> dialog.dismiss());
        dialog.setPositiveButtonAndText(R.string.WEBAUTH_QUIT_BUTTON, v -> {
            dialog.dismiss();
            activity.goBack();
        });
        dialog.show();
        return true;
    }

    class JSInterface {
        @JavascriptInterface
        public void sendQuestionnaireResult(String resultString) {
            // Without an attached activity the later casts and startService have nothing to act
            // on, so the call is dropped.
            if (QuestionnaireFragment.this.getActivity() == null) {
                return;
            }
            // Posted because this method is not on the main thread. The receiver dismisses the
            // dialog whatever the result.
            mainThreadHandler.post(() -> getProgressDialog().show());
            ExtendedResultReceiver receiver = new ExtendedResultReceiver(mainThreadHandler, getContext()) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    QuestionnaireFragment.this.getProgressDialog().dismiss();
                    // A code of 0 is reported as offline and 200 as success; any other code, such
                    // as 500, takes the default branch and shows the generic error.
                    switch (resultCode){
                        case 0:
                            Log.e("fragment_WEB_VIEW", "error sending questionnaire result: " + resultCode +
                                ", body: "+BriratecRestService.getResponseStringFromBundle(resultData));
                            BriratecInfoDialog infoDialog = new BriratecInfoDialog(QuestionnaireFragment.this.getContext());
                            infoDialog.setMessage(R.string.error_offline);
                            infoDialog.setWarningMode();
                            infoDialog.show();
                            break;
                        case 200:
                            // The fragment may have been detached while the request was in flight.
                            if(QuestionnaireFragment.this.getActivity() != null) {
                                ((BriratecMainActivity) QuestionnaireFragment.this.getActivity()).goBack();
                            }
                            break;
                        default:
                            Log.e("fragment_WEB_VIEW", "error sending questionnaire result: " + resultCode +
                                    ", body: "+BriratecRestService.getResponseStringFromBundle(resultData));
                            BriratecInfoDialog errorDialog = new BriratecInfoDialog(QuestionnaireFragment.this.getContext());
                            errorDialog.setMessage(R.string.error);
                            errorDialog.setWarningMode();
                            errorDialog.show();
                            break;
                    }
                }
            };

            // Holds a single entry, the programme. It is passed with null as the second urlParams
            // argument.
            List<String> urlParams = new ArrayList<>();
            urlParams.add(APIAccessUtil.getProgramme());
            User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
            Intent resultIntent = BriratecRestService.buildPostIntent(
                    new IntentParams.Builder(getContext(), 
                                             AppUrl.POST_QUESTIONNAIRE.key(), receiver)
                            .cls(BriratecRestService.class).payload(resultString)
                            .requestBodyContentType(BaseRestService.ContentType.STRING).user(user)
                            .urlParams(urlParams, null).build());

            // The request runs in the started service. The receiver was built with
            // mainThreadHandler, so its callback can touch dialogs.
            getActivity().startService(resultIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final WebView webView = getWebView();
        // The same dialog instance is shown on every page start and dismissed on every page
        // finish.
        BriratecProgressDialog progressDialog = getProgressDialog();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("fragment_WEB_VIEW", "OverrideUrlLoading:" + url);
                // Only the questionnaire's own pages load here, beside the native bridge; other
                // links open in the browser.
                if (getActivity() != null && !isQuestionnairePage(url,
                        ((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.GET_QUESTIONNAIRE))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("fragment_WEB_VIEW", "onPageStarted:" + url);
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("fragment_WEB_VIEW", "onPageFinished:" + url);
                progressDialog.dismiss();
                // when the user is redirected to the Questionnaire result page we inject the authentication information on the global window object
                if(getActivity() != null) {
                    AppUrlResolver urlResolver = ((DependencyInjector) getActivity()).getUrlResolver();

                    if (isQuestionnairePage(url, urlResolver.getUrl(AppUrl.GET_QUESTIONNAIRE))) {
                        User user = UserPersister.getInstance().getUser(QuestionnaireFragment.this.getContext());

                        // The map is raw, so the values are cast to String. A missing key yields
                        // null, which the concatenation below writes as the text null.
                        Map headers =
                                urlResolver.getAuthHeader(QuestionnaireFragment.this.getContext(), user, Locale.getDefault());
                        authToken = (String) headers.get("Authorization");
                        appBundleId = (String) headers.get("appBundleId");

                        // Runs on every finished questionnaire page, including in-scope
                        // navigations, so page scripts can read `window.authHeaders.authToken`
                        // after load.
                        webView.loadUrl("javascript:window.authHeaders = {\n" +
                                "    authToken: \"" + authToken + "\",\n" +
                                "    appBundleId: \"" + appBundleId + "\"\n" +
                                "};");
                    }
                }
            }
        });
        return view;
    }

    private static boolean isQuestionnairePage(String url, String questionnaireUrl) {
        if (url == null || questionnaireUrl == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri expected = Uri.parse(questionnaireUrl);
        if (page.getScheme() == null || !page.getScheme().equalsIgnoreCase(expected.getScheme())
                || page.getHost() == null || !page.getHost().equalsIgnoreCase(expected.getHost())
                || page.getPort() != expected.getPort()) {
            return false;
        }
        // A missing path counts as empty. An expected URL with no path therefore accepts every
        // path on that origin.
        String expectedPath = expected.getPath() == null ? "" : expected.getPath();
        String pagePath = page.getPath() == null ? "" : page.getPath();
        return pagePath.startsWith(expectedPath);
    }
}
