/*
 * Runs the sign-in and registration screen. It shows a main fragment, and the user's choice
 * arrives in onRegistrationSelected, which swaps in the email sign-in or registration fragment or
 * starts a Facebook login. The completion callbacks store the password, start the matching User or
 * FacebookUser request with the shared loginCallback, show a progress dialog and set which home
 * fragment opens next. loginCallback dismisses that dialog, then either saves the user and opens
 * the main activity or shows an error dialog. The framework is started in onStart and stopped in
 * onStop, so it runs only while the activity is visible.
 */
package com.briratec.app.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.briratec.BriratecFramework;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.datastructures.SavvySherpaFitParameters;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.fragments.FacebookRegistrationFragment;
import com.briratec.app.android.fragments.RegistrationFragment;
import com.briratec.app.android.fragments.RegistrationMainFragment;
import com.briratec.app.android.fragments.SignInFragment;
import com.briratec.app.android.pairing.PairingManager;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.WebViewLoginManager;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.FacebookUser;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.User;
import com.briratec.rest.UserLoginCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class RegistrationSignInActivity extends FragmentActivity
        implements RegistrationFragment.OnRegistrationEntryCompleteListener,
        RegistrationMainFragment.OnRegistrationSelectedListener,
        SignInFragment.OnSignInPressed,
        FacebookRegistrationFragment.OnFacebookRegistrationEntryCompleteListener,
        DependencyInjector,
        WebViewLoginManager.WebViewSignIn {

    private static final String TAG = "RegistrationSignIn";

    public enum RegistrationPath {
        FACEBOOK_SIGN_IN,
        EMAIL_SIGN_IN,
        REGISTER_NEW_USER
    }

    /**
     * Created non-cancelable in onCreate; shown while a request runs and dismissed by
     * loginCallback or in onStop.
     */
    private BriratecProgressDialog dialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also handed to FacebookUser, the class that starts the Facebook
        // login in onRegistrationSelected.
        FacebookUser.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.registration_signin);

        OpenUDID_manager.sync(this);

        // if there is a logout intent, logout properly
        final Intent currentIntent = getIntent();
        // A "logout" extra set to true signs out of Facebook before the main fragment is shown.
        if (currentIntent.getBooleanExtra("logout", false)) {
            FacebookUser.logoutFacebook(this);
        }

        // Added without a back stack entry, so pressing back from a later sign-in or registration
        // fragment returns to this fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.registration_content_frame, new RegistrationMainFragment()).commit();

        this.dialog = new BriratecProgressDialog(this);
        this.dialog.setCancelable(false);

        final Intent intent = getIntent();
        // Launched with this extra, the activity goes straight to registration; the registration
        // fragment is committed after the main fragment, so it lands on top of it.
        if (intent.getBooleanExtra("fromAgreementsRegistration", false)) {
            onRegistrationSelected(RegistrationPath.REGISTER_NEW_USER);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // The two-argument overload passes a null RestInitCallback, so no auth status is reported
        // back here.
        BriratecFramework.startFramework("YOUR_SHARED_SECRET", this);

    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();
        // The dialog is dismissed so it does not outlive the visible activity; stopping the
        // framework then releases the Bluetooth manager fetched in onStart.
        dialog.dismiss();
        BriratecFramework.stopFramework(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
    }

    @Override // RegistrationFragment.OnRegistrationEntryCompleteListener
    public void onRegistrationEntryComplete(User.UserParams params) {
        // perform actual registration via web call
        dialog.setMessage(R.string.registering_with_briratec, getString(R.string.briratec));
        dialog.show();

        // The password is stored before the result is known, so it is kept even if registration
        // fails.
        UserPersister.getInstance().setPass(RegistrationSignInActivity.this, params.getPassword());
        User.loginNewUser(RegistrationSignInActivity.this, params, this.loginCallback);
        // Sets pairing as the next home screen at once, before loginCallback runs, so a successful
        // registration opens pairing.
        showPairingScreenAfterSignIn(true);
    }

    @Override // FacebookRegistrationFragment.OnFacebookRegistrationEntryCompleteListener
    public void onFacebookRegistrationEntryComplete(double weight, double height_inch, double age,
                                            User.Units units) {
        Log.i(TAG, "Facebook Registration Complete");
        // Shows the profile update dialog and routes the next home screen to pairing, as for an
        // email registration.
        dialog.setMessage(R.string.updating_your_profile);
        dialog.show();
        showPairingScreenAfterSignIn(true);
    }

    @Override // RegistrationMainFragment.OnRegistrationSelectedListener
    public void onRegistrationSelected(RegistrationPath path) {

        // Back stack name for the registration fragment; popping to it later needs this exact
        // string.
        final String REG_FRAG_STACK_TAG = "registrationFragment";
        switch (path) {
            case EMAIL_SIGN_IN:
                Log.i(TAG, "Begin Email Sign In flow.");
                // The email and register paths disable the main buttons; the Facebook path leaves
                // them enabled.
                setButtonsEnabled(false);
                // commitAllowingStateLoss is used because a plain commit throws
                // IllegalStateException once the activity's state has been saved.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_content_frame, new SignInFragment())
                        .addToBackStack("SignInFragment").commitAllowingStateLoss();
                break;
            case REGISTER_NEW_USER:
                Log.i(TAG, "Begin Create New User flow.");
                setButtonsEnabled(false);
                LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_EMAIL_START_SIGNUP);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registration_content_frame, new RegistrationFragment())
                        .addToBackStack(REG_FRAG_STACK_TAG).commitAllowingStateLoss();
                break;
            case FACEBOOK_SIGN_IN:
                Log.i(TAG, "begin Facebook Sign In flow.");
                LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_FB_START_LOGIN);
                FacebookUser.loginWithFacebook(this, this.loginCallback);
                break;
            // All three constants are handled; a null path throws NullPointerException at the
            // switch before reaching here.
            default:
                throw new IllegalArgumentException("Unrecognized registration path: " + path.name());
        }
    }

    @Override // SignInFragment.OnSignInPressed
    public void onSignInPressed(String username, String password) {
        Log.i(TAG, "Auth: onSignInPressed");
        // Stored before the request, as for registration; the outcome reaches loginCallback.
        UserPersister.getInstance().setPass(RegistrationSignInActivity.this, password);
        User.login(this, username, password, this.loginCallback);

        dialog.setMessage(R.string.authenticating);
        dialog.show();
        // An existing user returns to the default home fragment type, not pairing.
        showPairingScreenAfterSignIn(false);
    }

    // Web view sign-in needs no handling here; no buttons are enabled or disabled for it.
    @Override
    public void onWebViewSignInComplete(String userName) {
    }

    /**
     * Enable or disable the sign-in-with-facebook, sign-in-with-email, and
     * sign-up buttons.
     * <p/>
     * The buttons are set as disabled when the user starts any interaction
     * in one of those flows.
     *
     * @param doEnable - flag to enable or disable
     */
    private void setButtonsEnabled(boolean doEnable) {
        // The email button is looked up by id across the whole layout, but the other two only by
        // tag inside the content frame, so they are found only while a fragment holding them is
        // shown; any button not found is skipped.
        final View emailButton = findViewById(R.id.buttonLoginEmail);
        final View fbButton = findViewById(R.id.registration_content_frame).findViewWithTag("buttonLoginFacebook");
        final View signupButton = findViewById(R.id.registration_content_frame).findViewWithTag("buttonLoginSignup");

        if (emailButton != null) {
            emailButton.setEnabled(doEnable);
        }
        if (fbButton != null) {
            fbButton.setEnabled(doEnable);
        }
        if (signupButton != null) {
            signupButton.setEnabled(doEnable);
        }
    }

    /**
     * This is the Briratec homepage handler.
     * When a user logs in successfully the homepage for said user is shown.
     */
    private void saveUserAndShowHomePage(User user) {
        // The user is persisted before the main activity starts; finish then removes this screen,
        // so back from the main activity does not return to sign-in.
        UserPersister.getInstance().saveUser(this, user);
        final Intent intent = new Intent();
        intent.setClass(this, BriratecMainActivity.class);
        intent.putExtra("from_login", true);
        startActivity(intent);
        finish();
    }

    /**
     * Shared by the email sign-in, registration and Facebook paths, so each one ends in the same
     * success or error handling.
     */
    private final UserLoginCallback loginCallback = new UserLoginCallback() {
        /**
         * This callback gets the result of a login attempt.  If
         * successful, the user is saved and the homepage
         * is loaded; otherwise an error dialog is shown.
         */
        @Override
        public void onResult(User user, RestResult result, RestError[] errors) {
            // Dismissed first on every result; the error dialog is built each time but shown only
            // on failure.
            dialog.dismiss();
            final BriratecInfoDialog errorDialog = new BriratecInfoDialog(RegistrationSignInActivity.this);
            switch (result) {
                case BAD_INPUT:
                    // An already registered e-mail is reported as bad input with an auth_id detail
                    if (errors.length > 0 && errors[0].getDetail().contains("Could not create user because: auth_id")) {
                        errorDialog.setMessage(R.string.EMAIL_EXISTS_ERROR);
                    } else {
                        errorDialog.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                    }
                    break;
                case NO_NETWORK:
                    errorDialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                    break;
                case SUCCESS:
                    saveUserAndShowHomePage(user);
                    break;
                default:
                    errorDialog.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                    break;
            }
            // Every result except SUCCESS, including the default case, shows the error dialog in
            // warning mode.
            if (result != RestResult.SUCCESS) {
                errorDialog.setWarningMode();
                errorDialog.show();
            }
        }
    };

    @Override
    public JournalManager getJournalManager() {
        // This screen has no journal, pairing, chart or feedback component, so these getters
        // return null and callers must not rely on them here.
        return null;
    }

    @Override
    public PairingManager getPairingManager() {
        return null;
    }

    @Override
    public ChartUtil getChartUtil() {
        return null;
    }

    @Override
    public AppUrlResolver getUrlResolver() {
        // A new resolver is created on each call; nothing is cached.
        return new AppUrlResolver();
    }

    @Override
    public Feedback getFeedback() {
        return null;
    }

    /**
     * Reads one integer per SavvySherpaFitParameters constant from the response's "attributes"
     * object and saves it wrapped as {"data":{"attributes":{...}}}. For example,
     * {"attributes":{"k":3}} with a single parameter key "k" saves
     * {"data":{"attributes":{"k":3}}}. A missing key or a value that is not an integer throws
     * JSONException before the save, so nothing is stored and the error is logged.
     */
    private void saveFitParameters(JSONObject jsonResponse) {
        try {
            final JSONObject jsonAttributes = jsonResponse.getJSONObject("attributes");
            final HashMap<String, Integer> hashMapParams = new HashMap<String, Integer>();

            for (SavvySherpaFitParameters param : SavvySherpaFitParameters.values()) {
                hashMapParams.put(param.getParamKey(), jsonAttributes.getInt(param.getParamKey()));
            }

            final HashMap<String, JSONObject> hashMapAttrs = new HashMap<String, JSONObject>();
            hashMapAttrs.put("attributes", new JSONObject(hashMapParams));

            final HashMap<String, JSONObject> hashMapData = new HashMap<String, JSONObject>();
            hashMapData.put("data", new JSONObject(hashMapAttrs));

            SharedPreferencesUtil.setFitParameters(this, new JSONObject(hashMapData).toString());
        } catch (JSONException je) {
            Crashlytics.getInstance().core.logException(je);
            Log.e(TAG, "Error parsing savvySherpa response", je);
        }
    }

    /**
     * Called as soon as a request starts, before its result. A new user gets pairing as the home
     * fragment and the tutorial flag reset to false; an existing user gets the default home type.
     */
    private void showPairingScreenAfterSignIn(boolean isNewUser) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (isNewUser) {
            SharedPreferencesUtil.setHomeFragmentTag(pref, BriratecMainActivity.FragmentType.PAIRING.getTag());
            SharedPreferencesUtil.setHasSeenTutorial(this, false);
        } else {
            SharedPreferencesUtil.setHomeFragmentTag(pref, BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());
        }
    }

}  // close RegistrationSignInActivity class
