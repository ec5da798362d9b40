/*
 * Tile that, when tapped with a network connection, asks the backend REST service for the user's
 * dashboard links and opens the returned dashboard URL in a web view fragment. inflate stores the
 * user in a static field that onClick later reads, so inflate must run before any click, and the
 * last user passed applies to every FitTile instance. The request goes out as a service intent and
 * the reply comes back through an ExtendedResultReceiver, whose callback launches the fragment.
 * Without a network an info dialog is shown instead.
 */
package com.briratec.app.tiles.savvySherpaTiles;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.Tile;
import com.briratec.app.util.NetworkUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FitTile extends Tile {

    private final static String TAG = "FitTile";
    /**
     * Shared by all instances and set only by inflate; it must be non-null before onClick builds
     * the URL.
     */
    private static User me;

    public FitTile(Context context, AttributeSet attrs) {
        super(context, attrs, readTileAttribute(context, attrs));
        setTileSaveType(DraggableTileView.TileSaveType.TILE_FIT);
    }

    /**
     * Static so it can compute the size argument before super() runs; the styleable's first
     * attribute falls back to 2, and recycle in finally releases the array even on failure.
     */
    private static int readTileAttribute(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TileAttributes, 0, 0);
        try {
            return a.getInteger(0, 2);
        } finally {
            a.recycle();
        }
    }

    public static FitTile inflate(Context context, ViewGroup root, User user) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        me = user;
        return (FitTile) layoutInflater.inflate(R.layout.fit_tile_layout, root, false);
    }

    @Override
    public void onClick(final TilesFragment.FragmentLauncher fragmentLauncher,
                        final int x, final int y) {
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            // The Handler is created on the clicking thread, so the result callback is posted back
            // to that thread's looper.
            ExtendedResultReceiver extResultRecv = new ExtendedResultReceiver(new Handler(),
                    getContext()) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    // Only result code 200 leads anywhere; any other code is logged with its body
                    // and nothing is launched.
                    switch (resultCode) {
                        case 200:
                            String responseBody = BriratecRestService.getResponseStringFromBundle
                                    (resultData);
                            Log.d(TAG, "responseBody: " + responseBody);
                            try {
                                // Expects a body shaped like
                                // {"data":{"attributes":{"dashboard":"..."}}}; malformed JSON or a
                                // missing key throws JSONException, which goes to Crashlytics, and
                                // the tap then has no visible effect.
                                JSONObject jsonBody = new JSONObject(responseBody);
                                String dashboardUrl = jsonBody.getJSONObject("data")
                                        .getJSONObject("attributes").getString("dashboard");
                                Log.d(TAG, "dashboardUrl = " + dashboardUrl);
                                // The URL is passed under the bundle_uri key, and the bundle and
                                // the WEB_VIEW fragment type are both set before run, which
                                // launches with them.
                                Bundle bundle = new Bundle();
                                bundle.putString("bundle_uri", dashboardUrl);
                                fragmentLauncher.setBundle(bundle);
                                fragmentLauncher.setFragmentType(BriratecMainActivity.FragmentType
                                        .WEB_VIEW);
                                fragmentLauncher.run();
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "FAQ URLs call failed with result " + resultCode
                                    + ", body " + BriratecRestService.getResponseStringFromBundle
                                    (resultData));
                            break;
                    }
                }
            };


            // Path segments for the request URL: the literal "user" followed by the stored user's
            // numeric id.
            final List<String> urlParams = new ArrayList<>();
            urlParams.add("user");
            urlParams.add(String.valueOf(me.getBriratecUserId()));

            // The receiver travels inside the intent together with the endpoint key, so the
            // service knows both which URL to call and where to deliver the result.
            Intent rest_service_intent = BriratecRestService
                    .buildGetIntent(new IntentParams
                            .Builder(getContext(), AppUrl.GET_DASHBOARD_FAQ_URLS.key(),
                            extResultRecv)
                            .cls(BriratecRestService.class)
                            .urlParams(urlParams, null)
                            .build());
            // BriratecRestService performs the request, and the answer arrives through
            // extResultRecv.
            getContext().startService(rest_service_intent);
        } else {
            // The only handler given is on the positive button, and it just dismisses the dialog.
            final BriratecInfoDialog dialog = new BriratecInfoDialog(getContext());
            dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
            dialog.setNegativeButton(null);
            dialog.setPositiveButton(v -> dialog.dismiss());
            dialog.show();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is laid out at the top-left padding corner at its measured size, so children
        // overlap instead of stacking.
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + getChildAt(index).getMeasuredWidth(),
                    getPaddingTop() + getChildAt(index).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // When height is unbounded the tile takes its first child's height, which requires the
        // inflated layout to supply at least one child.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        }
    }

}
