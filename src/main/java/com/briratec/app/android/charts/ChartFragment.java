/*
 * Shows one chart type at a time in a WebView, loading each chart's HTML from the app's files
 * directory and writing the page's edited HTML back to that file. onCreate reads the chart type
 * and dependencies, and onCreateView sets up the web view and dialogs before calling
 * loadUrlForChartType. When the charts are not yet marked available, loadUrlForChartType polls for
 * them through a Handler and gives up after a few tries. The WebClient serves the CSS and JS
 * bundles from disk, fetches other URLs through AppUrlResolver, and times out slow loads. Once a
 * page finishes, startCaching is set, so that switching charts or destroying the view makes the
 * page call back into HtmlOutInterface.cacheHtml.
 */
package com.briratec.app.android.charts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.ChartPopupMenu;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.User;
import com.briratec.sdk.data.HeartRateMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * ChartFragment is responsible for displaying the charts screen in the main activity.
 */
public class ChartFragment extends Fragment implements ChartPopupMenu.OptionClickListener {

    public static final String FRAGMENT_TAG = "fragment_CHART";
    private static final String GA_SCREEN_NAME = "ChartFragment";
    /**
     * Delay in milliseconds before each availability check while waiting for charts to download.
     */
    private static final int CHECK_FOR_CHARTS_INTERVAL = 7500;  // set to 7.5 seconds between tries
    /**
     * Declared here; no shown code reads it.
     */
    private static final String INTENT_TYPE = "webchart_type";
    /**
     * Chart currently shown, used as the cache key by cacheChart and reloaded by requestReload;
     * set only once a load is started online.
     */
    private ChartActivityType curMenuType;
    private WebView webChartsView;
    private ChartUtil chartUtil;
    /**
     * Section string id of the requested chart; onCreateView matches it against ChartActivityType
     * constants.
     */
    private int chartTypeResId; // resId of the chart title
    private File filesDir;
    private BriratecInfoDialog errorDialog;
    private BriratecProgressDialog loadingChartsDialog;
    private BriratecProgressDialog waitingForChartsDialog;
    private Handler checkForChartsHandler;
    /**
     * True after a page finishes loading; consumed, and reset, by the next chart swap or
     * onDestroyView.
     */
    private boolean startCaching;
    /**
     * Response of the last remote request, held so cacheHtml can close it after the fragment is
     * detached.
     */
    private InputStream responseInputStream;
    private HttpURLConnection urlConnection;
    private User user;
    /**
     * Set by handleError and never cleared, so no later cacheChart call writes a failed page.
     */
    private boolean errorWhileLoading = false;

    /**
     * Called when charts are leaving the foreground
     * record any changes to the charts and commit to cache
     */
    private void cacheChart() {
        // Nothing to cache before a chart is chosen, or once a load has failed.
        if (webChartsView == null || curMenuType == null || errorWhileLoading) {
            return;
        }
        // Injects JavaScript that calls window.extractHtml() in the page and passes the result to
        // the "HtmlOut" bridge along with the metric key, which becomes the cache file name.
        webChartsView.loadUrl("javascript:window.HtmlOut.cacheHtml"
                + "(window.extractHtml(), " + "\"" + curMenuType.getServiceChartMetricKey() + "\"" + ");");
    }

    /**
     * Utility to place the passed in enum in a bundle to be used as input parameter
     * for this fragment.
     *
     * @param type which fragment to display
     * @return the bundle to be used for input parameters
     */
    public static Bundle getBundleForChart(ChartActivityType type) {
        // Key "chart_type" is read back in onCreate and overwritten by onOptionClicked.
        Bundle b = new Bundle();
        b.putSerializable("chart_type", type);
        return b;
    }

    /**
     * Marks the load as failed and shows the charts error dialog, which leaves the screen.
     */
    private void handleError() {
        // Flag is set before the guard, so caching is disabled even when the dialog cannot be
        // shown.
        errorWhileLoading = true;
        if (getActivity() == null || errorDialog == null || errorDialog.isShowing()) {
            return;
        }
        webChartsView.setVisibility(View.GONE);
        errorDialog.setMessage(R.string.error_handling_loading);
        errorDialog.setNegativeButton(null);
        // Not cancelable; the only way out is the button, which dismisses the dialog and leaves
        // the screen through onBackPressed.
        errorDialog.setCancelable(false);
        errorDialog.setPositiveButton(view -> {
                    errorDialog.dismiss();
                    getActivity().onBackPressed();
                });
        errorDialog.show();
    }

    /**
     * Function to check whether internet is available or connected to server
     * Update the layout depending on connectivity
     */
    private void loadUrlForChartType(ChartActivityType activityType) {
        // cache the previous chart before swapping it out
        if (startCaching) {
            // Runs while the web view still holds the previous chart, so that chart's HTML is
            // written under its own key.
            cacheChart();
            startCaching = false;
        }

        // Offline branch: closes any loading spinner and shows a dialog whose button leaves the
        // screen; curMenuType is not updated here.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            if (loadingChartsDialog != null && loadingChartsDialog.isShowing()) {
                loadingChartsDialog.dismiss();
            }
            BriratecInfoDialog infoDialog = new BriratecInfoDialog(getActivity());
            infoDialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
            infoDialog.setNegativeButton(null);
            infoDialog.setPositiveButton(view -> {
                                        infoDialog.dismiss();
                                        getActivity().onBackPressed();
                                    });
            infoDialog.show();
        } else {
            // The flavor's ChartUtil resolves the path; fileNameBuilder turns a key such as
            // "steps" into "webchartsteps.html".
            final File webChartsHtmlFile = chartUtil.getChartsHtmlFile(
                    getActivity(), ChartUtil.fileNameBuilder(
                            activityType.getServiceChartMetricKey()));
            // Flag kept in shared preferences that the chart files have been downloaded; when set,
            // the page loads straight from disk.
            if (SharedPreferencesUtil.getAllChartsAvailable(getActivity())) {
                Log.d(FRAGMENT_TAG, "Loading webchart from cache");
                final String uri = "file:///" + webChartsHtmlFile;
                webChartsView.loadUrl(uri);
            } else {
                waitingForChartsDialog.show();
                // poll until the charts have been downloaded, giving up after a few tries
                Runnable removeAndLoad = new Runnable() {
                    // Per-runnable counters; with a limit of 3, the checks run at 7.5, 15, 22.5
                    // and 30 seconds, and the fourth failed check reports the error.
                    int checkCounter = 0;
                    final int COUNT_CHART_LOAD_FAIL = 3;
                    @Override
                    public void run() {
                        if (SharedPreferencesUtil.getAllChartsAvailable(getActivity())) {
                            Log.d(FRAGMENT_TAG, "Loading webchart from cache");
                            checkForChartsHandler.removeCallbacksAndMessages(this);
                            webChartsView.loadUrl("file:///" + webChartsHtmlFile);
                        } else if (checkCounter < COUNT_CHART_LOAD_FAIL) {
                            // Reschedules this same runnable, so only one check is ever pending.
                            checkForChartsHandler.postDelayed(this,
                                                                CHECK_FOR_CHARTS_INTERVAL);
                            checkCounter++;
                        } else {
                            Log.e(FRAGMENT_TAG, "Checking for charts failed " +
                                    checkCounter + " times, timing out.");
                            // Waiting dialog is closed before the error dialog is shown, so the
                            // two never overlap.
                            waitingForChartsDialog.dismiss();
                            handleError();
                        }
                    }
                };
                // The first check also waits one interval rather than running right away.
                checkForChartsHandler.postDelayed(removeAndLoad, CHECK_FOR_CHARTS_INTERVAL);
            }
            // Recorded once loading has started, so a later cacheChart uses this chart's key.
            curMenuType = activityType;
        }
        // the title to display for the current charts tab
        if (activityType.getFragmentTitleId() != -1) {
            ((BriratecMainActivity) getActivity()).setFragmentTitle(
                                        getString(activityType.getFragmentTitleId()));
        } else {
            // A title id of -1 means no title; the problem is logged locally and to Crashlytics
            // instead of being thrown.
            Log.e(FRAGMENT_TAG, "Tried to load charts without fragment title string: "
                                + getString(activityType.getSectionStringId()));
            Crashlytics.getInstance().core.log("Tried to load charts without fragment title string: "
                    + getString(activityType.getSectionStringId()));
        }
    }

    /**
     * Configures the web view that displays the charts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebCharts(View rootView) {
        webChartsView = rootView.findViewById(R.id.tipsWebview);
        // JavaScript is needed for the injected calls and both bridge objects.
        webChartsView.getSettings().setJavaScriptEnabled(true); // to support javascript
        webChartsView.getSettings().setDomStorageEnabled(true);
        // do not use the web cache
        webChartsView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webChartsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webChartsView.setWebViewClient(new WebClient());
        // Lets the chart page, loaded from a file URL, make requests to other origins.
        webChartsView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // The bridge names "HtmlOut" and "briratec" must match the names the injected script and
        // chart pages call.
        webChartsView.addJavascriptInterface(new HtmlOutInterface(), "HtmlOut");
        webChartsView.addJavascriptInterface(new BriratecInterface(), "briratec");
        // Consumes long presses so no selection or context menu appears over the chart.
        webChartsView.setOnLongClickListener(v -> true);
        webChartsView.setLongClickable(false);
        webChartsView.setHapticFeedbackEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceStateBundle) {
        super.onCreate(savedInstanceStateBundle);
        // Arguments must contain "chart_type" (see getBundleForChart); only its section string id
        // is kept.
        this.chartTypeResId = ((ChartActivityType)getArguments().
                getSerializable("chart_type")).getSectionStringId();
        final FragmentActivity activity = getActivity();
        // The host must provide the ChartUtil and must also be a BriratecMainActivity, given the
        // cast below.
        if (!(activity instanceof DependencyInjector)) {
            throw new IllegalStateException("Cannot acquire dependencies");
        }
        chartUtil = ((DependencyInjector) activity).getChartUtil();
        // No page has finished yet, so there is nothing to cache.
        startCaching = false;
        // Root for cache files; also the directory that isInFilesDir compares against.
        filesDir = getContext().getFilesDir();
        user = ((BriratecMainActivity) activity).getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(FRAGMENT_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.tips_view, container, false);
        setUpWebCharts(rootView);
        // Created on the UI thread during view creation, so the polling runnables run there and
        // may touch the web view.
        checkForChartsHandler = new Handler();
        errorDialog = new BriratecInfoDialog(getActivity());
        loadingChartsDialog = new BriratecProgressDialog(getActivity());

        waitingForChartsDialog = new BriratecProgressDialog(getActivity());
        waitingForChartsDialog.setCanceledOnTouchOutside(false);
        // The back key closes the waiting dialog and still navigates back; returning true consumes
        // every key while the dialog is shown.
        waitingForChartsDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (waitingForChartsDialog != null && waitingForChartsDialog.isShowing()) {
                    waitingForChartsDialog.dismiss();
                }
                ((BriratecMainActivity) getActivity()).goBack();          //still want to go back w/o the dialog
            }
            return true;
        });

        loadingChartsDialog.setTitle(R.string.status);
        loadingChartsDialog.setMessage(R.string.loading_charts);

        waitingForChartsDialog.setTitle(R.string.status);
        waitingForChartsDialog.setMessage(R.string.initial_charts_load);

        // The profile's heart rate mode decides which heart rate chart replaces HEART_RATE below.
        final HeartRateMode heartRateMode = user.getProfile().getHeartRateSetting();
        for (int i = 0; i < ChartActivityType.values().length; i++) {
            // Finds the enum constant whose section string id matches the stored id.
            if (chartTypeResId == ChartActivityType.values()[i].getSectionStringId()) {
                ChartActivityType activityType = ChartActivityType.values()[i];
                // With continuous heart rate enabled and a known mode, EPISODIC keeps HEART_RATE
                // and any other mode switches to CONTINUOUS_HEART_RATE; a null mode keeps
                // HEART_RATE.
                if (EnabledFeaturesUtil.Feature.CONTINUOUS_HEARTRATE.isEnabled()
                    && activityType == ChartActivityType.HEART_RATE
                    && heartRateMode != null) {
                        if (heartRateMode == HeartRateMode.EPISODIC) {
                            activityType = ChartActivityType.HEART_RATE;
                        } else {
                            activityType = ChartActivityType.CONTINUOUS_HEART_RATE;
                        }
                }
                // The screen name combines the fragment name and the chart's section name, e.g.
                // "ChartFragment - <section>".
                BriratecApplication.getTracker()
                        .setScreenName(GA_SCREEN_NAME + " - " + getString(activityType.sectionNameStringId));
                BriratecApplication.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                loadUrlForChartType(activityType);
                return rootView;
            }
        }
        // Reached only when no constant has the stored id.
        throw new IllegalArgumentException("Invalid chartTypeResId: " + chartTypeResId);
    }

    @Override
    public void onDestroyView() {
        Log.d(FRAGMENT_TAG, "onDestroyView");
        // Caching must run before the dialogs and the view go away, while the page is still
        // present.
        if (this.startCaching) {
            cacheChart();
            this.startCaching = false;
        }
        // WebClient timers check these fields for null, so timer events that arrive later do
        // nothing.
        loadingChartsDialog = null;
        waitingForChartsDialog = null;
        errorDialog = null;
        // A null token clears every pending polling runnable on this handler.
        checkForChartsHandler.removeCallbacksAndMessages(null);
        ((BriratecMainActivity) getActivity()).dismissPopupMenu();
        ((BriratecMainActivity) getActivity()).swipeToOpenMenu(true);
        super.onDestroyView();
    }

    /**
     * Called when the user selects a menu option
     */
    @Override
    public void onOptionClicked(ChartPopupMenu.Option selectedOption) {
        // Sleep is shown by a separate fragment; any other new type reloads this web view.
        ChartActivityType chartActivityType = selectedOption.getChartActivityType();
        // Sleep charts screen is another fragment, not webview
        if (chartActivityType == ChartActivityType.SLEEP) {
            if (getActivity() != null) {
                Bundle args = new Bundle();
                // Passed to the sleep fragment switch so the back stack is cleared.
                args.putBoolean("bundle_clear_stack", true);
                ((BriratecMainActivity) getActivity()).switchToFragment(
                        BriratecMainActivity.FragmentType.SLEEP_SUMMARY, args);
            }
        } else if (chartActivityType != null && curMenuType != chartActivityType) {
            // Reselecting the current type does nothing; a different type caches the old page
            // first inside loadUrlForChartType.
            loadUrlForChartType(chartActivityType);
            chartTypeResId = curMenuType.getSectionStringId();
            // Arguments are updated so a recreated fragment opens the chart last chosen.
            getArguments().putSerializable("chart_type", chartActivityType);
        }
    }

    /**
     * Canonical paths resolve ".." and links; e.g. metric "../x" yields "webchart../x.html", whose
     * parent is filesDir/webchart.., not filesDir, so that file is refused.
     */
    private boolean isInFilesDir(File file) throws IOException {
        final File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(filesDir.getCanonicalFile());
    }

    /**
     * An interface used in conjuction with JavaScript to enable the caching
     * of a webview.  This is not a proper interface used by design decision, instead
     * it represents how the caching will be performed.
     */
    class HtmlOutInterface {
        // we will need to be able to cache edited html
        @JavascriptInterface
        public void cacheHtml(String html, String chartMetric) {
            // JavaScript bridge methods run on a WebView background thread, not the UI thread.
            final File cacheFile = new File(filesDir, ChartUtil.fileNameBuilder(chartMetric));
            try {
                // The metric string comes from page script, so the file must sit directly in
                // filesDir.
                if (!isInFilesDir(cacheFile)) {
                    Log.e(FRAGMENT_TAG, "Not caching chart outside of files dir: " + chartMetric);
                    return;
                }
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }
                Log.d(FRAGMENT_TAG, "Caching chart type: " + chartMetric);
                // FileWriter truncates the file, so each call replaces the whole cached page.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(cacheFile));
                try {
                    bufferedWriter.write(html);
                } finally {
                    bufferedWriter.close();
                }

                // When caching ran from onDestroyView and the fragment is no longer added, the web
                // view is destroyed on its own thread, and the open network response is released.
                if (!ChartFragment.this.isAdded()) {
                    ChartFragment.this.webChartsView.post(() -> {
                        ChartFragment.this.webChartsView.stopLoading();
                        ChartFragment.this.webChartsView.destroy();
                    });
                    try {
                        if (responseInputStream != null) {
                            responseInputStream.close();
                        }
                    } catch (IOException e) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

            } catch (IOException e) {
                Log.e(FRAGMENT_TAG, "Exception thrown when caching html.", e);
            }
        }
    }

    /**
     * This interface allows JavaScript to communicate with the Briratec application.
     */
    class BriratecInterface {
        // clears the cached charts, downloads them again and reloads the current chart
        @JavascriptInterface
        public void requestReload(String variable) {
            // Called from the bridge thread; deleting the cache, downloading again and reloading
            // all run on the UI thread.
            getActivity().runOnUiThread(() -> {
                // Deletes the CSS and JS bundles and every chart HTML file, so the next load waits
                // for a fresh download.
                ChartUtil.removeChartsCache(filesDir);
                ((BriratecMainActivity) getActivity()).downloadCharts();
                loadUrlForChartType(curMenuType);
            });
        }
    }

    /**
     * Web client used to display charts and opt for the more appropriate process
     * in certain circumstances.
     */
    private class WebClient extends WebViewClient {
        /**
         * Spinner is shown only if loading is still running after 1 second.
         */
        private static final int SPINNER_TIMEOUT = 1000;
        private static final int SPINNER_TIMEOUT_INTERVAL = 1000;
        /**
         * A load still incomplete after 21 seconds is treated as failed; progress is checked every
         * 3 seconds.
         */
        private static final int LOADING_TIMEOUT = 21000;
        private static final int LOADING_TIMEOUT_INTERVAL = 3000;
        /**
         * Starts true so the timers do nothing before the first page begins loading.
         */
        private boolean loadingComplete = true;
        private final CountDownTimer loadingTimeOutCounter = new CountDownTimer(LOADING_TIMEOUT, LOADING_TIMEOUT_INTERVAL) {
            public void onTick(long millisLeft) {
                // Stops the timeout at the first 3 s tick after a page has finished.
                if (loadingComplete) {
                    this.cancel();
                }
            }
            public void onFinish() {
                // Error is reported only if the page still hasn't finished and the view hasn't
                // been released.
                if (!loadingComplete && webChartsView != null) {
                    handleError();
                    webChartsView.stopLoading();
                    Log.e(FRAGMENT_TAG, "Webchart canceling load from timeout");
                }
            }
        };


       private final CountDownTimer spinnerDisplayTimer = new CountDownTimer(SPINNER_TIMEOUT, SPINNER_TIMEOUT_INTERVAL) {
            public void onTick(long millisLeft) {}
            public void onFinish() {
                // Waiting and loading dialogs are not shown together; a null dialog means the view
                // was destroyed.
                if ((loadingChartsDialog != null)
                        && (!loadingComplete)
                        && (waitingForChartsDialog != null)
                        && !waitingForChartsDialog.isShowing()) {
                    loadingChartsDialog.show();
                }
            }
        };

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the load done so both timers stand down, and enables caching of this page.
            loadingComplete = true;
            startCaching = true;
            spinnerDisplayTimer.cancel();

            //trigger js that the page has loaded
            webChartsView.loadUrl("javascript:console.log('android is calling js_ready'); $('body').trigger(\"js_ready\");");
            // Either spinner may be up depending on which path started the load, so both are
            // checked.
            if (loadingChartsDialog != null && loadingChartsDialog.isShowing()) {
                loadingChartsDialog.dismiss();
            }
            if (waitingForChartsDialog != null && waitingForChartsDialog.isShowing()) {
                waitingForChartsDialog.dismiss();
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page restarts both timers.
            loadingComplete = false;
            spinnerDisplayTimer.start();
            loadingTimeOutCounter.start();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(FRAGMENT_TAG, "Failed to load url with error code: " + errorCode + " description: " + description);
            // Any resource error fails the whole screen through the error dialog.
            handleError();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d(FRAGMENT_TAG, "url: " + url);

            // Bundle requests are served from filesDir; other CSS, JS or file URLs fall through to
            // null and load as usual.
            if (url.contains(".css") || url.contains(".js") || url.contains("file:///")) {
                InputStream responseStream = null;
                try {
                    // Matched by substring, so any URL containing the bundle name gets the local
                    // file.
                    if (url.contains(ChartUtil.bundleCssFileName)) {
                        final File cssBundle = new File(filesDir, ChartUtil.bundleCssFileName);
                        responseStream = new FileInputStream(cssBundle.getAbsoluteFile());
                        return new WebResourceResponse("text/css", "UTF-8", responseStream);
                    } else if (url.contains(ChartUtil.bundleJsFileName)) {
                        final File jsBundle = new File(filesDir, ChartUtil.bundleJsFileName);
                        responseStream = new FileInputStream(jsBundle.getAbsoluteFile());
                        return new WebResourceResponse("application/javascript", "UTF-8", responseStream);
                    }
                } catch (IOException e) {
                    Crashlytics.getInstance().core.logException(e);
                }
            } else {
                if (getContext() != null) {
                    try {
                        URL urlToFetch = new URL(url);
                        // Connection and stream are kept in fields so cacheHtml can release them
                        // after the fragment is detached.
                        urlConnection = (HttpURLConnection) urlToFetch.openConnection();
                        final AppUrlResolver urlResolver = new AppUrlResolver();

                        // AppUrlResolver performs the request with the current user, context and
                        // locale; the result is handed to the page as HTML.
                        responseInputStream = urlResolver.getSecureResourceResponse(urlConnection,
                                                                                    user,
                                                                                    getContext(),
                                                                                    Locale.getDefault());
                        return new WebResourceResponse("text/html", "UTF-8", responseInputStream);
                    } catch (IOException e) {
                        //swallow exception and return null
                    }
                }
            }
            // Null lets the WebView load the request itself.
            return null;
        }
    }
}
