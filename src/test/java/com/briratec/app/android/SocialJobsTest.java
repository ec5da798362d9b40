package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.SettingsJobsTest.Screens;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.tiles.LeaderboardTile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 24 (friends and leaderboard) and 25 (chat), between two accounts on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        Screens.freshProcess();
    }

    /**
     * Job 24: Alma finds Bea from the Friends screen and asks her; Bea sees the request first on the leaderboard she
     * opens from its tile, accepts it, and Alma is then ranked there as her friend.
     */
    @Test
    public void friendRequestIsAcceptedFromTheLeaderboard() {
        host.backend.createAccount("alma@example.com", "secret12", "Alma", "Stone");
        host.backend.createAccount("bea@example.com", "secret12", "Bea", "Lark");
        BriratecMainActivity alma = host.signIn("alma@example.com", "secret12");

        Screens.drawer(host, alma, R.string.MAIN_MENU_FRIENDS);
        ((EditText) alma.findViewById(R.id.searchBox)).setText("lark");
        Screens.click(host, alma.findViewById(R.id.searchButton));
        View found = row(alma, 0);
        assertEquals("Bea Lark", text(found, R.id.searchResultName));
        assertEquals(alma.getString(R.string.add_friend), text(found, R.id.statusButton));
        Screens.click(host, found.findViewById(R.id.statusButton));
        assertEquals(alma.getString(R.string.request_sent), text(row(alma, 0), R.id.statusButton));

        BriratecMainActivity bea = switchUser(alma, "bea@example.com");
        tapTile(bea, LeaderboardTile.class);
        View request = rowNamed(bea, "Alma");
        assertEquals(View.VISIBLE, request.findViewById(R.id.request_layout).getVisibility());
        Screens.click(host, request.findViewById(R.id.acceptButton));

        View friend = rowNamed(bea, "Alma");
        assertEquals(View.GONE, friend.findViewById(R.id.request_layout).getVisibility());
        assertEquals(View.VISIBLE, friend.findViewById(R.id.leaderboardRank).getVisibility());
        assertTrue(names(bea).contains(bea.getString(R.string.TILES_LEADERBOARD_YOU)));
    }

    /** Signs the shown user out from User Settings and signs the other account in. */
    private BriratecMainActivity switchUser(BriratecMainActivity main, String email) {
        Screens.drawer(host, main, R.string.MAIN_MENU_USER);
        Screens.click(host, Screens.row(main, R.string.USER_SETTINGS_LOGOUT));
        Screens.ok(host, ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
        // Android ends the finished screen, and then the background service, which stopped itself at sign-out and
        // is no longer bound; the next start gets a new one (AppHost keeps started services, hence the new host).
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        android.callActivityOnDestroy(main);
        assertTrue(shadowOf(host.service(BackgroundService.class).get()).isStoppedBySelf());
        host.service(BackgroundService.class).destroy();
        host = new AppHost();
        return host.signIn(email, "secret12");
    }

    /** Taps the home screen tile of the given class, as a finger would. */
    private void tapTile(BriratecMainActivity main, Class<? extends View> cls) {
        View tile = find(main.findViewById(R.id.content_frame), cls);
        ViewGroup grid = (ViewGroup) tile.getParent();
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        host.pump();
    }

    private static View find(View view, Class<? extends View> cls) {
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
    private static ListView list(BriratecMainActivity main) {
        View frame = main.findViewById(R.id.content_frame);
        View list = frame.findViewById(android.R.id.list);
        return (ListView) (list != null ? list : frame.findViewById(R.id.leaderboardPullToRefreshListview));
    }

    /** Row i of the shown list, as its adapter makes it. */
    private static View row(BriratecMainActivity main, int i) {
        ListView list = list(main);
        return list.getAdapter().getView(i, null, list);
    }

    private static View rowNamed(BriratecMainActivity main, String name) {
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(main, i);
            if (name.equals(text(row, R.id.leaderboardName))) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names(main));
    }

    private static List<String> names(BriratecMainActivity main) {
        List<String> names = new ArrayList<>();
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(main, i), R.id.leaderboardName));
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
