/*
 * Runs the app's account flows end to end under Robolectric. Each test builds real activities,
 * clicks their views and calls host.pump() after each action. It then checks fragments, dialogs,
 * started intents and the user held by the UserPersister singleton against the backend reached
 * through host. The UserPersister and User's static USER_MAP outlive a single test in this JVM, so
 * setUp and leaveNoUser bring them back in line with the preferences. restartProcess and
 * freshInstall model a process restart and a reinstall. Started activities come from the
 * application shadow's queue, which the helpers drain, so each check sees only starts since the
 * previous drain.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.fragments.RegistrationFragment;
import com.briratec.app.temp.AspirationalSlidesActivity;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecUserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 1–6 of jobs.md against the replacement backend: the start-up session gate and forced update, e-mail sign-up,
 * sign-in (wrong password, recover link), Facebook sign-in without a sign-in service, sign-out and forced sign-out
 * (1600, and the 1500 relogin), and the intro slides over sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The Robolectric application: the context for strings and preferences, and the shadow whose
     * started-activity queue the helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new AppHost for every test, created in setUp; the backend is used as host.backend.
     */
    private AppHost host;

    @Before
    public void setUp() {
        // host must exist before restartProcess, so nothing reaches it with a stale instance.
        host = new AppHost();
        // Each test starts with empty preferences; the process-wide user cache must agree with them.
        restartProcess();
    }

    @After
    public void leaveNoUser() {
        // The user cache outlives the test in this JVM; the next test's preferences are empty again.
        UserPersister.getInstance().saveUser(app, null);
        // Saving null first empties the stored user; restartProcess then reloads that empty state
        // into memory.
        restartProcess();
    }

    // ---- job 1: start-up, session gate, forced update ----

    @Test
    public void startGatesOnStoredSession() {
        // The account is made directly on the backend, and signIn then drives the app's sign-in.
        host.backend.createAccount("gate@example.com", "secret12", "Ada", "Walker");
        host.signIn("gate@example.com", "secret12");
        // A new process finds the session in the (encrypted) preferences and opens the tiles, not sign-in.
        restartProcess();
        // setup() takes the activity through create, start and resume; pump lets any queued work
        // finish before the checks.
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        host.pump();
        assertFalse(main.isFinishing());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentType.TILES.getTag()));
        assertEquals("gate@example.com", UserPersister.getInstance().getUser(app).getUsername());
        // assertNoStarted also drains the intents left from host.signIn above, so only a sign-in
        // start would fail here.
        assertNoStarted(RegistrationSignInActivity.class);
    }

    @Test
    public void obsoleteVersionForcesUpdate() throws Exception {
        // The running app's own version name is marked obsolete, so the start-up version check
        // must refuse it.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        host.backend.getCatalog().setObsolete(version, true);
        try {
            BriratecMainActivity main = host.newUserSignedIn("obsolete@example.com");
            // shownDialog matches by title and owner, so a dialog left over from sign-in can't
            // satisfy this.
            Dialog dialog = shownDialog(main, R.string.force_update_header);
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.findViewById(R.id.positive_button).performClick();
            assertTrue(main.isFinishing());
        } finally {
            // Undoes the mark even when an assertion above fails.
            host.backend.getCatalog().setObsolete(version, false);
        }
    }

    // ---- job 2: sign-up by e-mail ----

    @Test
    public void signUpFromTheScreensAndProfileComesBackOnNextSignIn() {
        // launch and open are AppHost helpers whose code is not shown here; open is used after the
        // app has started BriratecMainActivity itself.
        RegistrationSignInActivity signIn = host.launch(RegistrationSignInActivity.class);
        fillSignUp(signIn, "grace@example.com", "Grace", "Hopper", 2000);
        submitSignUp(signIn);
        BriratecMainActivity main = host.open(BriratecMainActivity.class);
        // A new user lands on pairing.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentType.PAIRING.getTag()));
        // Checks the raw profile the backend stored. The birthday is matched only by its year
        // prefix, while pickBirthday always picks 14 March.
        String stored = host.backend.getProfileJson("grace@example.com");
        assertTrue(stored, stored.contains("\"firstName\":\"Grace\"") && stored.contains("\"lastName\":\"Hopper\""));
        assertTrue(stored, stored.contains("\"height\":172") && stored.contains("\"weight\":68"));
        assertTrue(stored, stored.contains("\"birthday\":\"2000-"));

        // A fresh install signs in again: the profile comes from the server.
        freshInstall();
        // fillSignUp always sets the password secret12, so the same password works here.
        main = host.signIn("grace@example.com", "secret12");
        BriratecUserProfile profile = UserPersister.getInstance().getUser(app).getProfile();
        assertEquals("Grace", profile.getFirstName());
        assertEquals("Hopper", profile.getLastName());
        assertEquals(172.0, profile.getHeightCm(), 0.01);
        assertEquals(68.0, profile.getWeightKg(), 0.01);
        // METRIC follows from fillSignUp pressing buttonMetric.
        assertEquals(User.Units.METRIC, profile.getDisplayUnits());
        main.switchToFragment(FragmentType.USER_SETTINGS, null);
        host.pump();
        // host.show returns the visible texts of the screen; the label names that snapshot.
        List<String> texts = host.show(main, "settings-after-second-sign-in");
        assertTrue(texts.toString(), texts.contains("Grace Hopper") && texts.contains("172 cm"));
    }

    @Test
    public void signUpRefusesUnderAgeAndTakenEmail() {
        host.backend.createAccount("taken@example.com", "secret12", "Ada", "Walker");
        RegistrationSignInActivity signIn = host.launch(RegistrationSignInActivity.class);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // thisYear - 12 makes the user 12 on paper, below the limit of 13 named in the expected
        // message.
        fillSignUp(signIn, "young@example.com", "Tim", "Young", thisYear - 12);
        signIn.findViewById(R.id.submit_button).performClick();
        host.pump();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.LOGIN_ERROR_INVALID_DATA), text(refused, R.id.dialog_title));
        assertTrue(text(refused, R.id.message).contains(
                app.getString(R.string.LOGIN_ERROR_BELOW_13_AGES, 13, app.getString(R.string.app_name))));
        refused.dismiss();
        // -1 from getUserId shows that the backend made no account for the refused address.
        assertEquals(-1, host.backend.getUserId("young@example.com"));

        // Of age, but the e-mail already has an account: the server's auth_id answer names that.
        ((EditText) signIn.findViewById(R.id.email)).setText("taken@example.com");
        // Thirty years back passes the age check, so the only problem left is the taken e-mail.
        pickBirthday(signIn, thisYear - 30);
        submitSignUp(signIn);
        // submitSignUp has already confirmed the e-mail, so the latest dialog is the server's
        // refusal.
        assertEquals(app.getString(R.string.EMAIL_EXISTS_ERROR), text(ShadowDialog.getLatestDialog(), R.id.message));
        assertNoStarted(BriratecMainActivity.class);
    }

    // ---- job 3: sign-in, wrong password, recover link ----

    @Test
    public void signInRefusesWrongPasswordThenSignsIn() {
        host.backend.createAccount("ada@example.com", "secret12", "Ada", "Walker");
        RegistrationSignInActivity signIn = host.launch(RegistrationSignInActivity.class);
        // Switches the sign-in screen to its e-mail form, where the fields below live.
        signIn.findViewById(R.id.buttonLoginEmail).performClick();
        host.pump();

        // The recover link opens the server's recovery page with the app's id.
        TextView forgot = signIn.findViewById(R.id.forgot_password);
        // The first URLSpan in the text is taken as the recover link; clicking it fires an
        // ACTION_VIEW intent, which nextStarted returns.
        URLSpan[] links = ((Spanned) forgot.getText()).getSpans(0, forgot.getText().length(), URLSpan.class);
        links[0].onClick(forgot);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith(host.backend.getBaseUrl() + "/url_recover_password?ab_id="));

        ((EditText) signIn.findViewById(R.id.email_field)).setText("ada@example.com");
        ((EditText) signIn.findViewById(R.id.password_field)).setText("wrong-one");
        // The wrong password must yield the error dialog with no user stored and no main screen
        // started.
        signIn.findViewById(R.id.signin_button).performClick();
        host.pump();
        assertEquals(app.getString(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD),
                text(ShadowDialog.getLatestDialog(), R.id.message));
        assertNoStarted(BriratecMainActivity.class);
        assertNull(UserPersister.getInstance().getUser(app));

        ((EditText) signIn.findViewById(R.id.password_field)).setText("secret12");
        // The same screen is reused with the right password, so this also shows that a failed
        // attempt leaves it usable.
        signIn.findViewById(R.id.signin_button).performClick();
        host.pump();
        BriratecMainActivity main = host.open(BriratecMainActivity.class);
        assertTrue(signIn.isFinishing());
        // The signed-in user carries the backend's id for that e-mail.
        assertEquals(host.backend.getUserId("ada@example.com"), UserPersister.getInstance().getUser(app).getBriratecUserId());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FragmentType.TILES.getTag()));
    }

    // ---- job 4: Facebook sign-in (no sign-in service here) ----

    @Test
    public void facebookSignInFailureIsShownAndSignInStays() {
        RegistrationSignInActivity signIn = host.launch(RegistrationSignInActivity.class);
        // The button is found by its tag inside the content frame. With no sign-in service it
        // fails, and the app shows the wrong-name-or-password message.
        signIn.findViewById(R.id.registration_content_frame).findViewWithTag("buttonLoginFacebook").performClick();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD), text(dialog, R.id.message));
        assertFalse(signIn.isFinishing());
        assertNoStarted(BriratecMainActivity.class);
        assertNull(UserPersister.getInstance().getUser(app));
    }

    // ---- job 5: sign-out and forced sign-out ----

    @Test
    public void signOutFromUserSettings() {
        // newUserSignedIn yields a main screen already signed in as that address.
        BriratecMainActivity main = host.newUserSignedIn("leave@example.com");
        signOut(main);
        assertTrue(main.isFinishing());
        Intent next = lastStarted(RegistrationSignInActivity.class);
        // Sign-in is reopened with logout set to true.
        assertTrue(next.getBooleanExtra("logout", false));
        assertNull(UserPersister.getInstance().getUser(app));

        // A second account signs in in the same run and stays signed in.
        BriratecMainActivity second = host.newUserSignedIn("stay@example.com");
        assertFalse(second.isFinishing());
        assertNotNull(second.getSupportFragmentManager().findFragmentByTag(FragmentType.TILES.getTag()));
        assertEquals("stay@example.com", UserPersister.getInstance().getUser(app).getUsername());
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestReplayed() {
        BriratecMainActivity main = host.newUserSignedIn("expired@example.com");
        host.backend.expireTokens("expired@example.com");
        // post_logout gets 400/1500; the app signs in again with the stored login and sends it once more, and
        // only that second answer finishes the sign-out.
        signOut(main);
        // The outcome matches a plain sign-out, so the renewal and replay show only through this
        // result.
        assertTrue(main.isFinishing());
        assertTrue(lastStarted(RegistrationSignInActivity.class).getBooleanExtra("logout", false));
        assertNull(UserPersister.getInstance().getUser(app));
    }

    @Test
    public void endedSessionForcesSignOut() {
        host.newUserSignedIn("kicked@example.com");
        // The session is ended on the server only; the app's stored user is untouched until its
        // next call.
        host.backend.kickOut("kicked@example.com");
        // The app is opened again; its first calls get 400/1600 from the server.
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        host.pump();
        Dialog dialog = shownDialog(main, R.string.force_sign_out_title);
        assertFalse(shadowOf(dialog).isCancelable());
        // The user is already gone while the dialog shows, before its button is pressed.
        assertNull(UserPersister.getInstance().getUser(app));
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(main.isFinishing());
        assertTrue(lastStarted(RegistrationSignInActivity.class).getBooleanExtra("logout", false));
    }

    // ---- job 6: intro slides over sign-in ----

    @Test
    public void introSlidesShowOverSignInUntilSeen() {
        // setUp left no user, so the launcher hands off and finishes.
        Activity launcher = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        host.pump();
        assertTrue(launcher.isFinishing());
        // Sign-in first, the slides started after it, so they sit on top.
        assertEquals(Arrays.asList(RegistrationSignInActivity.class.getName(),
                AspirationalSlidesActivity.class.getName()), started());

        // Built directly, as the started intent was only recorded, not run.
        AspirationalSlidesActivity slides = Robolectric.buildActivity(AspirationalSlidesActivity.class).setup().get();
        List<String> first = host.show(slides, "slides-1");
        assertTrue(first.toString(), first.contains(app.getString(R.string.aspirational_slide_one_header)));
        assertNull("no button before the last slide", visibleButton(slides));
        ((ViewPager) slides.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        host.pump();
        View button = visibleButton(slides);
        assertNotNull("the last slide shows its button", button);
        button.performClick();
        assertTrue(slides.isFinishing());
        // Finishing the slides clears the flag, so the next start without a user below starts only
        // sign-in.
        assertFalse(SharedPreferencesUtil.needsShowAspirationalSlides(app));

        // Next start without a user: sign-in only.
        Robolectric.buildActivity(BriratecMainActivity.class).setup();
        host.pump();
        assertEquals(Collections.singletonList(RegistrationSignInActivity.class.getName()), started());
    }

    // ---- helpers ----

    private void signOut(BriratecMainActivity main) {
        // Opens the settings screen, clicks the first view whose content description is the
        // sign-out label, checks the confirmation text and confirms it.
        main.switchToFragment(FragmentType.USER_SETTINGS, null);
        host.pump();
        ArrayList<View> rows = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(rows, app.getString(R.string.sign_out_cont_desc),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_sign_out), text(confirm, R.id.message));
        confirm.findViewById(R.id.positive_button).performClick();
        host.pump();
    }

    /**
     * Opens the sign-up form through the tagged button and fills every field: a fixed password,
     * female, metric units, 172 cm, 68 kg and a birthday in birthYear.
     */
    private void fillSignUp(RegistrationSignInActivity signIn, String email, String first, String last, int birthYear) {
        signIn.findViewById(R.id.registration_content_frame).findViewWithTag("buttonLoginSignup").performClick();
        host.pump();
        assertTrue(signIn.getSupportFragmentManager().findFragmentById(R.id.registration_content_frame)
                instanceof RegistrationFragment);
        ((EditText) signIn.findViewById(R.id.firstName)).setText(first);
        ((EditText) signIn.findViewById(R.id.lastName)).setText(last);
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText("secret12");
        signIn.findViewById(R.id.radioFemale).performClick();
        signIn.findViewById(R.id.buttonMetric).performClick();
        enterDimension(signIn, R.id.height_display, "172");
        enterDimension(signIn, R.id.weight_display, "68");
        pickBirthday(signIn, birthYear);
    }

    /** Taps a height/weight row and types the value (metric) into the dialog it opens. */
    private void enterDimension(Activity activity, int rowId, String value) {
        // Each row opens its own dialog; the value goes in as typed text and is confirmed with the
        // positive button.
        activity.findViewById(rowId).performClick();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(value);
        dialog.findViewById(R.id.positive_button).performClick();
        host.pump();
    }

    /**
     * The date is set on the picker and then confirmed with its positive button.
     */
    private void pickBirthday(Activity activity, int year) {
        activity.findViewById(R.id.birthday).performClick();
        host.pump();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, Calendar.MARCH, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** Submits the sign-up form and confirms the e-mail in the dialog that follows. */
    private void submitSignUp(RegistrationSignInActivity signIn) {
        // The confirmation must contain the e-mail typed into the form before it is accepted.
        signIn.findViewById(R.id.submit_button).performClick();
        host.pump();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm, R.id.message), text(confirm, R.id.message).contains(
                ((EditText) signIn.findViewById(R.id.email)).getText().toString()));
        confirm.findViewById(R.id.positive_button).performClick();
        host.pump();
    }

    /**
     * Returns the first slide button that is both VISIBLE and shown (isShown also needs its
     * ancestors visible and attached), or null.
     */
    private static View visibleButton(Activity slides) {
        ArrayList<View> buttons = new ArrayList<>();
        collectById(slides.getWindow().getDecorView(), R.id.slide_button, buttons);
        for (View b : buttons) {
            if (b.getVisibility() == View.VISIBLE && b.isShown()) {
                return b;
            }
        }
        return null;
    }

    /**
     * Depth-first over the view tree, root included, collecting every view with that id.
     */
    private static void collectById(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectById(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** The showing dialog of this activity with this title. */
    private Dialog shownDialog(Activity owner, int titleId) {
        // ShadowDialog keeps every dialog ever shown, so a match must still be showing, be owned
        // by that activity and carry that exact title. Otherwise the test fails.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.dialog_title);
            if (d.isShowing() && activityOf(d) == owner && title != null && title.getText().toString().equals(app.getString(titleId))) {
                return d;
            }
        }
        throw new AssertionError("no dialog titled " + app.getString(titleId));
    }

    /**
     * A dialog's context may be a wrapper around the activity, such as a themed wrapper; wrappers
     * are peeled until an Activity or a plain context is reached.
     */
    private static Context activityOf(Dialog dialog) {
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c;
    }

    /**
     * The view must exist and be a TextView; otherwise the cast or the call throws.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The activities started since the last look, in the order they were started. */
    private List<String> started() {
        // Each intent from nextStarted is the most recent one left, so inserting at the front
        // restores start order. Example: starts A then B come back B, A and end as [A, B].
        List<String> names = new ArrayList<>();
        for (Intent next; (next = nextStarted()) != null; ) {
            names.add(0, next.getComponent().getClassName());
        }
        return names;
    }

    private Intent nextStarted() {
        // Removes the intent it returns, so each start is seen only once.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent lastStarted(Class<? extends Activity> cls) {
        // Drains the whole queue, keeps the last match it comes across and fails when there is
        // none.
        Intent found = null;
        for (Intent next; (next = nextStarted()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                found = next;
            }
        }
        assertNotNull("not started: " + cls.getName(), found);
        return found;
    }

    private void assertNoStarted(Class<? extends Activity> cls) {
        // Drains the whole queue and fails on the first intent for cls; intents for other classes
        // are dropped.
        for (Intent next; (next = nextStarted()) != null; ) {
            assertFalse("started " + cls.getName(),
                    next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()));
        }
    }

    /** A new process: what is in memory goes, what is in the preferences stays. */
    private void restartProcess() {
        // Reloads the user from the preferences, then empties User's private static USER_MAP
        // through reflection. Afterwards only what the preferences hold is left.
        UserPersister.getInstance().loadUser(app);
        try {
            Field users = User.class.getDeclaredField("USER_MAP");
            users.setAccessible(true);
            ((LongSparseArray<?>) users.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new install on the same server: no preferences, nothing in memory. */
    private void freshInstall() {
        // Clears the three preference files the app uses; restartProcess then brings memory in
        // line with them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        SharedPreferencesUtil.getUserPrefs(app).edit().clear().commit();
        app.getSharedPreferences("user", 0).edit().clear().commit();
        restartProcess();
    }
}
