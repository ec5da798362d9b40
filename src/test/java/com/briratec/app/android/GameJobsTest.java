package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.InternalStorageUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 27, the MyLand game: the MyLand tile opens CCMyLandActivity, and the Java side the game engine calls spends
 * and earns gems (get_gems, post_gems) and saves the land (post_myland). The game's own native library ("game")
 * can't be had, so CCMyLandActivity's System.loadLibrary("game") fails under Robolectric (UnsatisfiedLinkError);
 * this test stands in for the native game with a shadow that records the calls the Java side makes into it, and
 * calls the Java side's statics as the game would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameJobsTest.NativeGame.class)
public class GameJobsTest {

    /** The native half of the game: records what the Java side tells it (an activity's shadow, as the class is one). */
    @Implements(CCMyLandActivity.class)
    public static class NativeGame extends ShadowActivity {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void activityUpdated() {
            calls.add("activityUpdated");
        }

        @Implementation
        protected static void dataSynced(boolean success) {
            calls.add("dataSynced " + success);
        }

        @Implementation
        protected static void gemsReceived(boolean success) {
            calls.add("gemsReceived " + success);
        }

        @Implementation
        protected static void writeMyLand() {
            calls.add("writeMyLand");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NativeGame.calls.clear();
    }

    /** Taps the home screen tile of the given type. */
    private static void tapTile(AppHost host, BriratecMainActivity main, TileSaveType type) {
        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        Point at = grid.getTileFromType(type).getTargetPoint();
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x + 5, at.y + 5, 0));
        grid.performClick();
        host.pump();
    }

    @Test
    public void myLandTileOpensGameThatSyncsGemsAndLand() throws Exception {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("game@example.com");
        tapTile(host, main, TileSaveType.TILE_CONTENT_MYLAND);
        CCMyLandActivity game = host.open(CCMyLandActivity.class);
        // Bound to the service, which sent the step energy.
        assertEquals("activityUpdated", NativeGame.calls.get(0));

        // The game asks for its gems, earns 12 and spends 2, saves the land and syncs.
        CCMyLandActivity.requestGems();
        host.pump();
        assertTrue(NativeGame.calls.contains("gemsReceived true"));
        CCMyLandActivity.addGems(12);
        CCMyLandActivity.removeGems(2);
        assertEquals(10, CCMyLandActivity.getGems());
        InternalStorageUtil.storeStringToFile(game, "mylandsave.json", "{\"dataVersion\":3,\"houses\":[1,4]}");
        CCMyLandActivity.syncData();
        host.pump();
        assertEquals("dataSynced true", NativeGame.calls.get(NativeGame.calls.size() - 1));

        // The server holds the gems.
        final String[] reply = new String[1];
        app.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(app, "get_gems",
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        reply[0] = BriratecRestService.getResponseStringFromBundle(resultData);
                    }
                }).cls(BriratecRestService.class).user(main.getCurrentUser()).build()));
        host.pump();
        JSONObject gems = new JSONObject(reply[0]).getJSONObject("gems");
        assertEquals(12, gems.getInt("accumulated"));
        assertEquals(2, gems.getInt("spent"));

        CCMyLandActivity.leaveMyLand();
        assertTrue(game.isFinishing());
    }
}
