/*
 * Shows the terms of service and privacy policy in a WebView and, when opened without a page
 * request, runs a two-step consent flow that ends on the sign-in screen. onCreate inflates the
 * layout, stores the WebView and starts the framework before initAgreementsActivity runs, because
 * showToS and showPP load into that field. With the STRING_SHOW_PAGE extra the screen is
 * read-only: decline is hidden and accept just closes it. Without the extra, the first accept
 * shows the privacy policy and swaps in a listener that records acceptance and opens sign-in. The
 * DependencyInjector methods return a feedback object built by reflection and null for everything
 * else.
 */
package com.briratec.app.android.agreements;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.briratec.BriratecFramework;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.RegistrationSignInActivity;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.pairing.PairingManager;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.util.NetworkUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.AppUrlResolver;

public class AgreementsActivity extends Activity implements DependencyInjector {

    /**
     * Any value other than the two page constants loads no page, but the screen still switches to
     * read-only mode.
     */
    public static final String STRING_SHOW_PAGE = "string_show_page";   // Name of webpage to show
    public static final String PAGE_TERMS_OF_SERVICE = "terms_of_service";
    public static final String PAGE_PRIVACY_POLICY = "privacy_policy";
    /**
     * Serves both as the SharedPreferences file name and as the boolean key inside it; only the
     * second accept tap writes it as true.
     */
    public static final String AGREEMENTS_ACCEPTED = "agreementsAccepted";

    /**
     * Assigned in onCreate before initAgreementsActivity runs, so both page loaders can rely on
     * it.
     */
    private WebView webView;

    private void initAgreementsActivity() {

        final TypefaceTextView btn_decline = (TypefaceTextView) findViewById(R.id.declineButton);
        final View btn_accept = findViewById(R.id.acceptButton);

        //take them directly to the page that was asked for
        if (getIntent().hasExtra(STRING_SHOW_PAGE)) {

            String whatPage = getIntent().getStringExtra(STRING_SHOW_PAGE);

            if (whatPage.equals(PAGE_TERMS_OF_SERVICE)) {
                showToS();
            } else if (whatPage.equals(PAGE_PRIVACY_POLICY)) {
                showPP();
            }

            btn_decline.setVisibility(View.GONE);

            // In read-only mode accept only closes the screen, and its label is swapped for a
            // check mark.
            btn_accept.setOnClickListener(v -> finish());
            btn_accept.findViewById(R.id.accept_button_text).setVisibility(View.GONE);
            btn_accept.findViewById(R.id.accept_button_check).setVisibility(View.VISIBLE);

        } else {

            SharedPreferences agreementsData = getSharedPreferences(AGREEMENTS_ACCEPTED, MODE_PRIVATE);

            if (agreementsData.getBoolean(AGREEMENTS_ACCEPTED, false)) {
                // Don't do anything right now
            }

            // The consent flow always starts on the terms of service, whatever the stored flag
            // holds.
            showToS();

            // Declining stores nothing and opens sign-in without the extra that the accept path
            // adds.
            btn_decline.setOnClickListener(v -> {
                Intent loginIntent = new Intent();
                loginIntent.setClass(AgreementsActivity.this, RegistrationSignInActivity.class);
                startActivity(loginIntent);
                finish();
            });

            // First accept shows the privacy policy, second accept records the agreement
            btn_accept.setOnClickListener(v -> {

                // The network is checked before advancing; when offline the page stays on the
                // terms and the error dialog closes the activity.
                if (NetworkUtil.isNetworkAvailable(AgreementsActivity.this)) {

                    showPP();
                    // Replacing the listener turns the second tap into the confirmation step; this
                    // inner listener does no network check.
                    btn_accept.setOnClickListener(v1 -> {

                        SharedPreferences agreementsData1 = getSharedPreferences(AGREEMENTS_ACCEPTED, MODE_PRIVATE);
                        // apply updates the in-memory preferences at once and writes to disk
                        // asynchronously, so the value is already visible when sign-in starts.
                        agreementsData1.edit().putBoolean(AGREEMENTS_ACCEPTED, true).apply();

                        Intent loginIntent1 = new Intent();
                        // Marks this launch as coming after accepted agreements; the decline path
                        // never sets it.
                        loginIntent1.putExtra("fromAgreementsRegistration", true);
                        loginIntent1.setClass(AgreementsActivity.this, RegistrationSignInActivity.class);
                        startActivity(loginIntent1);
                        finish();
                    });
                } else {
                    displayNetworkErrorDialog();
                }
            });
        }
    }

    /**
     * Dismissing this dialog through its negative button also finishes the activity, so the user
     * has to reopen the screen to try again.
     */
    private void displayNetworkErrorDialog() {

        BriratecInfoDialog errorDialog = new BriratecInfoDialog(AgreementsActivity.this);

        errorDialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
        // Set warning mode
        errorDialog.setWarningMode();
        errorDialog.setNegativeButton(v2 -> {
            errorDialog.dismiss();
            finish();
        });

        errorDialog.show();
    }

    private void showToS() {

        // Uses the resolver's URL when it has one and falls back to the bundled string resource
        // when it returns null.
        String urlToS = new AppUrlResolver().getUrl(AppUrl.URL_TERMS_OF_SERVICE);

        if (urlToS == null) {
            urlToS = getString(R.string.terms_of_service_url);
        }
        webView.loadUrl(urlToS);
    }

    private void showPP() {

        // Same null fallback as showToS, for the privacy policy.
        String urlPP = new AppUrlResolver().getUrl(AppUrl.URL_PRIVACY_POLICY);

        if (urlPP == null) {
            urlPP = getString(R.string.privacy_policy_url);
        }
        webView.loadUrl(urlPP);
    }

    /**
     |  Dependency Injection
     |_________________________________________________________________ */

    @Override
    public ChartUtil getChartUtil() {
        return null;
    }

    @Override
    public Feedback getFeedback() {
        Feedback feedbackManager;

        try {
            // The class is looked up by name at run time; every reflection failure is rethrown
            // unchecked, so this method either returns an instance or throws.
            feedbackManager = (Feedback) Class.forName("com.briratec.app.feedback.MobiFeedback").newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Selected Mobihelp feedback but MobiFeedback.java doesn't exist", e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        return feedbackManager;
    }

    @Override
    public JournalManager getJournalManager() {
        return null;
    }

    @Override
    public AppUrlResolver getUrlResolver() {
        return null;
    }

    @Override
    public PairingManager getPairingManager() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.agreements_layout);
        webView = (WebView) findViewById(R.id.web_view);
        // Renders the WebView through a software layer instead of hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Init the Briratec SDK.
        BriratecFramework.startFramework("YOUR_BRIRATEC_FRAMEWORK_KEY", this);

        // Has to run after setContentView and the webView lookup, since it finds the buttons and
        // loads a page into webView.
        initAgreementsActivity();
    }
}
