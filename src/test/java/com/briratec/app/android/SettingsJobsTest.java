/*
 * Drives the signed-in main activity under Robolectric through the user and app settings screens,
 * then checks the results both on screen and in the profile that the host's backend holds. Each
 * test gets a fresh AppHost from setUp and signs in a new account. It opens a drawer row, then
 * clicks settings rows and dialog buttons through the nested Screens helpers, pumping the host
 * after each action before it reads views. Profile edits are read back from the backend only after
 * the test has gone to the home screen. tearDown clears the static debug-mode flag that the
 * version-row test can turn on.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briratec.app.android.fragments.BriratecNavigationFragment;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.tiles.LeaderboardTile;
import com.briratec.rest.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 14 (user settings and profile) and 15 (app settings), from the drawer of the signed-in main screen against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Created anew before each test, so no test reuses the host, backend or account of the one
     * before.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Debug mode is a static flag on the application class, so it outlives the test that sets
        // it. The unlock test leaves it on, and without this reset later tests would start in
        // debug mode.
        BriratecApplication.setDebugMode(false);
    }

    /**
     * Job 14: name, height, weight and units edited on the user settings screen reach post_profile when the screen is
     * left.
     */
    @Test
    public void userSettingsEditsArePostedWhenLeavingTheScreen() {
        BriratecMainActivity main = host.newUserSignedIn("settings-edit@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_USER);

        Screens.click(host, Screens.entry(main, R.string.SETTINGS_NAME));
        Dialog name = ShadowDialog.getLatestDialog();
        List<EditText> fields = Screens.fields(name);
        fields.get(0).setText("Grace");
        fields.get(1).setText("Hopper");
        Screens.ok(host, name);

        Screens.click(host, Screens.entry(main, R.string.USER_SETTINGS_HEIGHT));
        Dialog height = ShadowDialog.getLatestDialog();
        Screens.fields(height).get(0).setText("182");
        Screens.ok(host, height);

        Screens.click(host, Screens.entry(main, R.string.USER_SETTINGS_WEIGHT));
        Dialog weight = ShadowDialog.getLatestDialog();
        Screens.fields(weight).get(0).setText("82");
        Screens.ok(host, weight);

        Screens.click(host, Screens.entry(main, R.string.APP_SETTINGS_UNITS));
        Dialog units = ShadowDialog.getLatestDialog();
        units.findViewById(R.id.radio_left).performClick();
        Screens.ok(host, units);
        // The units label is checked on screen straight after OK. The profile itself is only read
        // once the screen has been left.
        assertEquals(main.getString(R.string.LOGIN_US_UNITS), Screens.value(main, R.string.APP_SETTINGS_UNITS));

        // Going to the home screen leaves the settings screen, which is when the edits are
        // expected to reach the backend. The profile is read only after this step.
        Screens.drawer(host, main, R.string.HOMESCREEN_TITLE);
        JsonObject profile = Screens.profile(host, "settings-edit@example.com");
        assertEquals("Grace", profile.get("firstName").getAsString());
        assertEquals("Hopper", profile.get("lastName").getAsString());
        assertEquals(182.0, profile.get("height").getAsDouble(), 0.01);
        assertEquals(82.0, profile.get("weight").getAsDouble(), 0.01);
        // radio_left on the units dialog is the US-units choice, which the backend must store as
        // the imperial service id.
        assertEquals(User.Units.IMPERIAL.serviceId(), profile.get("units").getAsInt());
    }

    /**
     * Job 14 rules: a name with a blank part, an out-of-range height, mismatching or short new passwords are refused
     * on the screen and none of them reaches the server, while a valid edit made beside them does.
     */
    @Test
    public void userSettingsRefuseBlankNamesBadHeightsAndBadPasswords() {
        BriratecMainActivity main = host.newUserSignedIn("settings-rules@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_USER);

        Screens.click(host, Screens.entry(main, R.string.SETTINGS_NAME));
        Dialog name = ShadowDialog.getLatestDialog();
        // A blank first name beside a filled last name. The latest dialog, whether a separate
        // error dialog or the same one, must carry the blank-name message.
        Screens.fields(name).get(0).setText("");
        Screens.fields(name).get(1).setText("Reyes");
        Screens.ok(host, name);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.blank_name)));

        Screens.click(host, Screens.entry(main, R.string.USER_SETTINGS_HEIGHT));
        Dialog height = ShadowDialog.getLatestDialog();
        // 300 is refused as a height, and the refusal shows the number-format message. The stored
        // height must stay at 170, as checked at the end.
        Screens.fields(height).get(0).setText("300");
        Screens.ok(host, height);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog())
                .contains(main.getString(R.string.number_format_exception)));

        Screens.click(host, Screens.entry(main, R.string.SETTINGS_PASSWORD));
        Dialog password = ShadowDialog.getLatestDialog();
        List<EditText> pw = Screens.fields(password);
        // The field order comes from the depth-first walk in fields: current password, new
        // password, then the repeat. The current password here is the one the password-change test
        // shows is accepted.
        pw.get(0).setText("secret12");
        pw.get(1).setText("longenough1");
        pw.get(2).setText("longenough2");
        Screens.ok(host, password);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog())
                .contains(main.getString(R.string.error_new_password_mismatch)));
        // Reuses the still-open dialog's fields. The two new entries now match, but at five
        // characters they must be refused as too short. The dialog must still be showing
        // afterwards, and its negative button closes it.
        pw.get(1).setText("abc12");
        pw.get(2).setText("abc12");
        Screens.ok(host, password);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog())
                .contains(main.getString(R.string.SETTINGS_PASSWORD_LENGTH_INCORRECT)));
        assertTrue(password.isShowing());
        Screens.click(host, password.findViewById(R.id.negative_button));

        // A valid gender change made after all the refusals. The final profile must hold it, while
        // first name, last name and height keep the account's starting values, showing that none
        // of the refused edits was posted.
        Screens.click(host, Screens.entry(main, R.string.USER_SETTINGS_GENDER));
        Dialog gender = ShadowDialog.getLatestDialog();
        gender.findViewById(R.id.radio_left).performClick();
        Screens.ok(host, gender);

        Screens.drawer(host, main, R.string.HOMESCREEN_TITLE);
        JsonObject profile = Screens.profile(host, "settings-rules@example.com");
        assertEquals(User.Gender.MALE.serviceId(), profile.get("gender").getAsInt());
        assertEquals("Ada", profile.get("firstName").getAsString());
        assertEquals("Walker", profile.get("lastName").getAsString());
        assertEquals(170.0, profile.get("height").getAsDouble(), 0.01);
    }

    /** Job 14: a password change is accepted by post_change_pw and the app goes on with the new session. */
    @Test
    public void passwordChangeKeepsTheSessionWorking() {
        BriratecMainActivity main = host.newUserSignedIn("settings-pw@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_USER);

        Screens.click(host, Screens.entry(main, R.string.SETTINGS_PASSWORD));
        Dialog password = ShadowDialog.getLatestDialog();
        List<EditText> pw = Screens.fields(password);
        pw.get(0).setText("secret12");
        pw.get(1).setText("fresh-pass9");
        pw.get(2).setText("fresh-pass9");
        Screens.ok(host, password);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog())
                .contains(main.getString(R.string.saved_new_password)));
        // On success the password dialog closes, and the saved-password text appears in the latest
        // dialog.
        assertFalse(password.isShowing());

        // The next call after the change still carries a valid session: the name edit arrives.
        Screens.click(host, Screens.entry(main, R.string.SETTINGS_NAME));
        Dialog name = ShadowDialog.getLatestDialog();
        Screens.fields(name).get(0).setText("Lin");
        Screens.ok(host, name);
        Screens.drawer(host, main, R.string.HOMESCREEN_TITLE);
        assertEquals("Lin", Screens.profile(host, "settings-pw@example.com").get("firstName").getAsString());
        assertFalse(main.isFinishing());

        // Once the tokens expire, a restart signs in again with the new password and opens the tiles.
        host.backend.expireTokens("settings-pw@example.com");
        // A new activity is built and set up after the host's fresh process, then pumped. The test
        // tells a successful sign-in from a forced one by two checks: the TILES fragment must be
        // present, and the latest dialog must not carry the force-sign-out text.
        host.freshProcess();
        main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        host.pump();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(BriratecMainActivity.FragmentType.TILES.getTag()));
        assertFalse(Screens.texts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.force_sign_out_message)));
    }

    /**
     * Job 14: my profile, opened from my own row of the leaderboard, shows my name; a photo picked for its avatar goes
     * up with post_profile_picture.
     */
    @Test
    public void myProfileShowsMeAndUploadsAPickedAvatar() throws IOException {
        BriratecMainActivity main = host.newUserSignedIn("settings-avatar@example.com");
        Screens.tapTile(host, main, LeaderboardTile.class);
        // Row 0 of the leaderboard list is expected to be the signed-in user's own row. Clicking
        // it opens MY_PROFILE, whose name is read from the content frame.
        Screens.click(host, Screens.row(main, 0));
        assertEquals("Ada Walker", Screens.text(main.findViewById(R.id.content_frame), R.id.profileName));

        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(
                BriratecMainActivity.FragmentType.MY_PROFILE.getTag());
        // The avatar is a child fragment of the profile fragment, found by its container id.
        // Clicking its view must start a chooser for a result, which
        // peekNextStartedActivityForResult reads without consuming it.
        Fragment avatar = profile.getChildFragmentManager().findFragmentById(R.id.profileAvatar);
        avatar.getView().performClick();
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A small file in the cache directory acts as the picked photo. receiveResult returns its
        // file URI as RESULT_OK for the chooser request, and after pumping, the backend profile
        // must have gained profile_picture_url.
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        host.pump();
        assertTrue(Screens.profile(host, "settings-avatar@example.com").has("profile_picture_url"));
    }

    /** Job 15: a sandbox account unlocks debug mode with ten taps on the version row; the restarted app shows Test. */
    @Test
    public void versionRowUnlocksDebugModeForSandboxAccounts() {
        BriratecMainActivity main = host.newUserSignedIn("tester@briratec.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_APP);
        // Before any taps, the version row's value shows the build's version name.
        assertEquals(BuildConfig.VERSION_NAME, Screens.value(main, R.string.APP_SETTINGS_VERSION));

        View version = Screens.entry(main, R.string.APP_SETTINGS_VERSION);
        // The ten clicks go straight to the row with no pumping between them. The host is pumped
        // once, after all ten, and for a sandbox account the activity must then be finishing.
        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        host.pump();
        assertTrue(main.isFinishing());
        // Android ends the finished screen while it starts the new one.
        Instrumentation android = new Instrumentation();
        // Pause, stop and destroy are called on the finishing activity in that order before the
        // restarted one is opened. The new activity's drawer must then list the test entry.
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        android.callActivityOnDestroy(main);
        BriratecMainActivity restarted = host.open(BriratecMainActivity.class);
        assertTrue(Screens.drawerLabels(restarted).contains(restarted.getString(R.string.test)));
    }

    /** Job 15 rule: for an ordinary account the version row does nothing, however often it is tapped. */
    @Test
    public void versionRowRefusesDebugModeForOrdinaryAccounts() {
        // The same ten taps as the unlock test, on an ordinary account. The activity must not
        // finish, the static flag must stay off, and the drawer must have no test entry.
        BriratecMainActivity main = host.newUserSignedIn("tester@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_APP);
        View version = Screens.entry(main, R.string.APP_SETTINGS_VERSION);
        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        host.pump();
        assertFalse(main.isFinishing());
        assertFalse(BriratecApplication.isDebugMode());
        assertFalse(Screens.drawerLabels(main).contains(main.getString(R.string.test)));
    }

    /** Job 15: the foreground toggle puts the background service in the foreground, and back, and is remembered. */
    @Test
    public void foregroundToggleMovesTheServiceAndIsRemembered() {
        BriratecMainActivity main = host.newUserSignedIn("settings-fg@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_APP);
        // The shadow is taken once, before any toggle, so the foreground start and the later stop
        // are both read from the same service instance.
        ShadowService service = shadowOf(host.service(BackgroundService.class).get());

        // on and off are radio buttons on the app settings screen. on must produce a foreground
        // notification without a foreground stop.
        main.findViewById(R.id.on).performClick();
        host.pump();
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isForegroundStopped());
        Screens.drawer(host, main, R.string.HOMESCREEN_TITLE);

        // After leaving and reopening the app settings screen, on must still be checked; only then
        // is off clicked, which must stop the foreground.
        Screens.drawer(host, main, R.string.MAIN_MENU_APP);
        assertTrue(((RadioButton) main.findViewById(R.id.on)).isChecked());
        main.findViewById(R.id.off).performClick();
        host.pump();
        assertTrue(service.isForegroundStopped());
    }

    /** Small steps on the app's screens, shared by the job tests of this package. */
    static final class Screens {
        private Screens() {
        }

        static void click(AppHost host, View view) {
            view.performClick();
            host.pump();
        }

        static void ok(AppHost host, Dialog dialog) {
            // Presses the app's own positive_button view inside the dialog, not a platform dialog
            // button.
            dialog.findViewById(R.id.positive_button).performClick();
            host.pump();
        }

        /** Clicks the drawer row with the given label. */
        static void drawer(AppHost host, BriratecMainActivity main, int label) {
            // Compares the label's string with each row's title, in adapter order, and clicks the
            // first match. The adapter's item id is passed to performItemClick so the list's
            // item-click listener gets the id a real tap would give. On no match, the error lists
            // every label found.
            ListView list = drawerList(main);
            String text = main.getString(label);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(rowTitle(list, i))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    host.pump();
                    return;
                }
            }
            throw new AssertionError("no drawer row " + text + " in " + drawerLabels(main));
        }

        static List<String> drawerLabels(BriratecMainActivity main) {
            ListView list = drawerList(main);
            // Titles come back in adapter order; the list is empty when the adapter has no rows.
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                labels.add(rowTitle(list, i));
            }
            return labels;
        }

        private static ListView drawerList(BriratecMainActivity main) {
            // The navigation fragment is looked up by its tag in the activity's fragment manager,
            // and its list view is returned.
            BriratecNavigationFragment nav = (BriratecNavigationFragment) main.getSupportFragmentManager()
                    .findFragmentByTag(BriratecNavigationFragment.FRAGMENT_TAG);
            return nav.getListView();
        }

        private static String rowTitle(ListView list, int i) {
            // Asks the adapter for a fresh row view, with a null convert view, instead of reading
            // laid-out children. Rows that are not on screen can still be read this way.
            View row = list.getAdapter().getView(i, null, list);
            return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
        }

        /** The settings row with the given title on the shown settings screen. */
        static View entry(BriratecMainActivity main, int title) {
            // Only the direct children of the container inside the content frame are checked.
            // Children without a header_text view are skipped, and the first whose header equals
            // the title is returned.
            ViewGroup container = main.findViewById(R.id.content_frame).findViewById(R.id.container);
            String text = main.getString(title);
            for (int i = 0; i < container.getChildCount(); i++) {
                TextView header = container.getChildAt(i).findViewById(R.id.header_text);
                if (header != null && text.equals(header.getText().toString())) {
                    return container.getChildAt(i);
                }
            }
            throw new AssertionError("no settings row " + text);
        }

        static String value(BriratecMainActivity main, int title) {
            // Reads the row's detail_text. After the US-units choice, for example, the units row
            // must read the US-units label.
            return ((TextView) entry(main, title).findViewById(R.id.detail_text)).getText().toString();
        }

        /** Taps the home screen tile of the given class, as a finger would. */
        static void tapTile(AppHost host, BriratecMainActivity main, Class<? extends View> cls) {
            // The touch events go to the tile's parent, because getLeft and getTop are in the
            // parent's coordinates. A tile at left 100 with width 200 gives x = 200. A down at
            // time 0 and an up at 10 ms make a short tap, which the grid's own touch handling must
            // turn into a tile click. If find returns null, tile.getParent throws a
            // NullPointerException.
            View tile = find(main.findViewById(R.id.content_frame), cls);
            ViewGroup grid = (ViewGroup) tile.getParent();
            float x = tile.getLeft() + tile.getWidth() / 2f;
            float y = tile.getTop() + tile.getHeight() / 2f;
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            host.pump();
        }

        static View find(View view, Class<? extends View> cls) {
            // Searches depth-first, checking a view before its children, and returns the first
            // match. With two tiles of one class, the earlier child wins; null comes back when
            // nothing matches.
            if (cls.isInstance(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), cls);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** The list of the shown screen. */
        static ListView list(BriratecMainActivity main) {
            // Prefers the standard list id inside the content frame and falls back to the
            // leaderboard's list when that id is absent.
            View frame = main.findViewById(R.id.content_frame);
            View list = frame.findViewById(android.R.id.list);
            return (ListView) (list != null ? list : frame.findViewById(R.id.leaderboardPullToRefreshListview));
        }

        /** Row i of the shown list, as its adapter makes it. */
        static View row(BriratecMainActivity main, int i) {
            // As in rowTitle, the row is a fresh adapter view that is not attached to the list.
            // Clicking it runs listeners the adapter set on the row itself, not the list's
            // item-click listener.
            ListView list = list(main);
            return list.getAdapter().getView(i, null, list);
        }

        static String text(View view, int id) {
            return ((TextView) view.findViewById(id)).getText().toString();
        }

        static List<EditText> fields(Dialog dialog) {
            List<EditText> found = new ArrayList<>();
            // Fields come in depth-first order from the decor view. The tests rely on this when
            // they index them, with 0 as first name and 1 as last name.
            collect(dialog.getWindow().getDecorView(), found, EditText.class);
            return found;
        }

        static List<String> texts(Dialog dialog) {
            List<TextView> views = new ArrayList<>();
            // Collects every TextView, and EditText and Button are subclasses of it. So entered
            // values and button labels are in the list too, alongside messages.
            collect(dialog.getWindow().getDecorView(), views, TextView.class);
            List<String> texts = new ArrayList<>();
            for (TextView view : views) {
                texts.add(view.getText().toString());
            }
            return texts;
        }

        private static <T extends View> void collect(View view, List<T> found, Class<T> cls) {
            // A view is added before its children, which keeps the order depth-first and
            // pre-order.
            if (cls.isInstance(view)) {
                found.add(cls.cast(view));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), found, cls);
                }
            }
        }

        static JsonObject profile(AppHost host, String email) {
            // Parses the profile JSON the backend keeps for that email; the assertions then read
            // single fields from it.
            return JsonParser.parseString(host.backend.getProfileJson(email)).getAsJsonObject();
        }
    }
}
