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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 27, the MyLand game: the MyLand tile opens CCMyLandActivity, and the Java side the game engine calls spends
 * and earns gems (get_gems, post_gems) and saves the land (post_myland). The game's native library is the stand-in
 * of stubs/ (StandInGame), which logs each call the Java side makes into it; this test calls the Java side's
 * statics as the game would.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The calls the Java side made into the game's native library, in order. */
    private static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StandInGame")) {
            calls.add(item.msg);
        }
        return calls;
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

    /** The gems the server holds for the signed-in user (get_gems). */
    private JSONObject serverGems(AppHost host, BriratecMainActivity main) throws Exception {
        final String[] reply = new String[1];
        app.startService(BriratecRestService.buildGetIntent(new IntentParams.Builder(app, "get_gems",
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        reply[0] = BriratecRestService.getResponseStringFromBundle(resultData);
                    }
                }).cls(BriratecRestService.class).user(main.getCurrentUser()).build()));
        host.pump();
        return new JSONObject(reply[0]).getJSONObject("gems");
    }

    @Test
    public void myLandTileOpensGameThatSyncsGemsAndLand() throws Exception {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("game@example.com");
        tapTile(host, main, TileSaveType.TILE_CONTENT_MYLAND);
        CCMyLandActivity game = host.open(CCMyLandActivity.class);
        // Bound to the service, which sent the step energy.
        assertEquals("activityUpdated", nativeCalls().get(0));

        // The game asks for its gems, earns 12 and spends 2, saves the land and syncs.
        CCMyLandActivity.requestGems();
        host.pump();
        assertTrue(nativeCalls().contains("gemsReceived true"));
        CCMyLandActivity.addGems(12);
        CCMyLandActivity.removeGems(2);
        assertEquals(10, CCMyLandActivity.getGems());
        InternalStorageUtil.storeStringToFile(game, "mylandsave.json", "{\"dataVersion\":3,\"houses\":[1,4]}");
        CCMyLandActivity.syncData();
        host.pump();
        List<String> calls = nativeCalls();
        assertEquals("dataSynced true", calls.get(calls.size() - 1));

        // The server holds the gems.
        JSONObject gems = serverGems(host, main);
        assertEquals(12, gems.getInt("accumulated"));
        assertEquals(2, gems.getInt("spent"));

        // Spent again after that sync: the whole spend reaches the server and the balance stays.
        CCMyLandActivity.removeGems(8);
        CCMyLandActivity.syncData();
        host.pump();
        assertEquals(10, serverGems(host, main).getInt("spent"));
        assertEquals(2, CCMyLandActivity.getGems());

        CCMyLandActivity.leaveMyLand();
        assertTrue(game.isFinishing());
    }
}
