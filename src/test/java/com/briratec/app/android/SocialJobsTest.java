package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Service;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briratec.app.android.SettingsJobsTest.Screens;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.tiles.LeaderboardTile;
import com.briratec.serverstub.Catalog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 24 (friends and leaderboard) and 25 (chat), between two accounts on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Job 24: Alma finds Bea from the Friends screen and asks her; Bea sees the request first on the leaderboard she
     * opens from its tile, accepts it, and Alma is then ranked there as her friend.
     */
    @Test
    public void friendRequestIsAcceptedFromTheLeaderboard() {
        BriratecMainActivity bea = befriend("alma@example.com", "bea@example.com");
        View friend = rowNamed(bea, "Alma");
        assertEquals(View.GONE, friend.findViewById(R.id.request_layout).getVisibility());
        assertEquals(View.VISIBLE, friend.findViewById(R.id.leaderboardRank).getVisibility());
        assertTrue(names(bea).contains(bea.getString(R.string.TILES_LEADERBOARD_YOU)));
    }

    /**
     * Job 25: Bea starts a chat with her new friend from Chat, compose; the message goes out with post_message and
     * shows in the conversation and in her thread list; a second message goes on in the same thread.
     */
    @Test
    public void chatMessageStartsAThreadThatListsIt() {
        BriratecMainActivity bea = befriend("alma.chat@example.com", "bea.chat@example.com");
        Screens.drawer(host, bea, R.string.MAIN_MENU_CHAT);
        Screens.click(host, bea.findViewById(R.id.composeButton));
        ListView friends = Screens.list(bea);
        int alma = -1;
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            if (Screens.text(Screens.row(bea, i), R.id.user).startsWith("Alma")) {
                alma = i;
            }
        }
        assertTrue(alma >= 0);
        friends.performItemClick(null, alma, friends.getAdapter().getItemId(alma));
        host.pump();

        ((EditText) bea.findViewById(R.id.new_message)).setText("Walk at noon?");
        Screens.click(host, bea.findViewById(R.id.send));
        assertEquals(Arrays.asList("Walk at noon?"), messages(bea));
        ((EditText) bea.findViewById(R.id.new_message)).setText("Bring water");
        Screens.click(host, bea.findViewById(R.id.send));
        assertEquals(Arrays.asList("Walk at noon?", "Bring water"), messages(bea));

        Screens.drawer(host, bea, R.string.MAIN_MENU_CHAT);
        assertEquals(1, Screens.list(bea).getAdapter().getCount());
        assertEquals("Bring water", Screens.text(Screens.row(bea, 0), R.id.message));
    }

    /**
     * Feature gates of jobs 24-26: when the server's feature set lacks "leaderboard", "find friends", "chat" and
     * "app gallery", the leaderboard tile and the Friends, Chat and App Gallery drawer rows are not offered.
     */
    @Test
    public void socialScreensFollowTheServersFeatureSet() {
        Catalog catalog = host.backend.getCatalog();
        catalog.setVendor(Catalog.DEFAULT_VENDOR, new String[] {"heartrate", "vibrating alarm", "hydration journal"},
                new String[0]);
        try {
            BriratecMainActivity main = host.newUserSignedIn("no-social@example.com");
            List<String> rows = Screens.drawerLabels(main);
            assertTrue(rows.contains(main.getString(R.string.MAIN_MENU_HELP)));
            assertFalse(rows.contains(main.getString(R.string.MAIN_MENU_FRIENDS)));
            assertFalse(rows.contains(main.getString(R.string.MAIN_MENU_CHAT)));
            assertFalse(rows.contains(main.getString(R.string.MAIN_MENU_GALLERY)));
            assertNull(Screens.find(main.findViewById(R.id.content_frame), LeaderboardTile.class));
        } finally {
            // The default set of Catalog.
            catalog.setVendor(Catalog.DEFAULT_VENDOR, new String[] {"team up", "chat", "leaderboard", "find friends",
                    "app gallery", "myland", "sms alert", "incoming call alert", "heartrate", "vibrating alarm",
                    "sleep journal", "sleep headers", "hydration journal", "diet journal", "weight journal",
                    "medication journal", "support tile"}, new String[0]);
        }
    }

    /**
     * Alma (new account) finds Bea (new account) from the Friends screen and asks her, signs out; Bea signs in, opens
     * the leaderboard from its tile, sees the request first and accepts it. Returns Bea's main screen.
     */
    private BriratecMainActivity befriend(String almaEmail, String beaEmail) {
        host.backend.createAccount(almaEmail, "secret12", "Alma", "Stone");
        host.backend.createAccount(beaEmail, "secret12", "Bea", "Lark");
        BriratecMainActivity alma = host.signIn(almaEmail, "secret12");

        Screens.drawer(host, alma, R.string.MAIN_MENU_FRIENDS);
        ((EditText) alma.findViewById(R.id.searchBox)).setText(beaEmail);
        Screens.click(host, alma.findViewById(R.id.searchButton));
        View found = Screens.row(alma, 0);
        assertEquals("Bea Lark", Screens.text(found, R.id.searchResultName));
        assertEquals(alma.getString(R.string.add_friend), Screens.text(found, R.id.statusButton));
        Screens.click(host, found.findViewById(R.id.statusButton));
        assertEquals(alma.getString(R.string.request_sent), Screens.text(Screens.row(alma, 0), R.id.statusButton));

        BriratecMainActivity bea = switchUser(alma, beaEmail);
        Screens.tapTile(host, bea, LeaderboardTile.class);
        View request = Screens.row(bea, 0);
        assertEquals("Alma", Screens.text(request, R.id.leaderboardName));
        assertEquals(View.VISIBLE, request.findViewById(R.id.request_layout).getVisibility());
        Screens.click(host, request.findViewById(R.id.acceptButton));
        return bea;
    }

    /** The texts of the shown conversation, oldest first. */
    private static List<String> messages(BriratecMainActivity main) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < Screens.list(main).getAdapter().getCount(); i++) {
            texts.add(Screens.text(Screens.row(main, i), R.id.message));
        }
        return texts;
    }

    /** Signs the shown user out from User Settings and signs the other account in. */
    private BriratecMainActivity switchUser(BriratecMainActivity main, String email) {
        Screens.drawer(host, main, R.string.MAIN_MENU_USER);
        Screens.click(host, Screens.entry(main, R.string.USER_SETTINGS_LOGOUT));
        Screens.ok(host, ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
        // Android ends the finished screen, and then the background service, which stopped itself at sign-out and
        // is no longer bound; the next start gets a new one (AppHost keeps started services, hence the new host).
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        android.callActivityOnDestroy(main);
        ServiceController<? extends Service> service = host.service(BackgroundService.class);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            host = new AppHost();
        }
        return host.signIn(email, "secret12");
    }

    private static View rowNamed(BriratecMainActivity main, String name) {
        ListView list = Screens.list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = Screens.row(main, i);
            if (name.equals(Screens.text(row, R.id.leaderboardName))) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names(main));
    }

    private static List<String> names(BriratecMainActivity main) {
        List<String> names = new ArrayList<>();
        ListView list = Screens.list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(Screens.text(Screens.row(main, i), R.id.leaderboardName));
        }
        return names;
    }
}
