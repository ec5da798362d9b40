/*
 * Tile that, when tapped with a network connection, fetches the user's dashboard links from the
 * backend REST service and opens the returned FAQ address in a web view fragment. inflate records
 * the user in a static field used later by onClick, so inflate must come first, and the most
 * recent user passed is shared by every SupportTile. The request is sent as a service intent, and
 * an ExtendedResultReceiver bundled into it gets the reply and launches the fragment. With no
 * network an info dialog appears instead.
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
import com.briratec.app.android.datastructures.ListBuilder;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.Tile;
import com.briratec.app.util.NetworkUtil;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportTile extends Tile {

    private final static String TAG = "SupportTile";
    /**
     * One value for all instances, written only by inflate; onClick reads its id, so it must be
     * set before a tap.
     */
    private static User me;

    public SupportTile(Context context, AttributeSet attrs) {
        super(context, attrs, readTileAttribute(context, attrs));
        setTileSaveType(DraggableTileView.TileSaveType.TILE_SUPPORT);
    }

    /**
     * Has to be static because its result is the size passed to super(); when the first styleable
     * attribute is absent the size is 2, and the finally block recycles the array whatever
     * happens.
     */
    private static int readTileAttribute(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TileAttributes, 0, 0);
        try {
            return a.getInteger(0, 2);
        } finally {
            a.recycle();
        }
    }

    public static SupportTile inflate(Context context, ViewGroup root, User user) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        me = user;
        return (SupportTile) layoutInflater.inflate(R.layout.support_tile_layout, root, false);
    }

    @Override
    public void onClick(final TilesFragment.FragmentLauncher fragmentLauncher,
                        final int x, final int y) {
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            // Creating the Handler here ties result delivery to the looper of the thread handling
            // the click.
            ExtendedResultReceiver extResultRecv = new ExtendedResultReceiver(new Handler(),
                    getContext()) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    // Anything other than code 200 is only logged along with its body, and no
                    // fragment opens.
                    switch (resultCode) {
                        case 200:
                            String responseBody = BriratecRestService.getResponseStringFromBundle
                                    (resultData);
                            Log.d(TAG, "responseBody: " + responseBody);
                            try {
                                // The reply must look like {"data":{"attributes":{"faq":"..."}}};
                                // if parsing fails or a key is absent, the JSONException is logged
                                // to Crashlytics and the tap ends with nothing shown.
                                JSONObject jsonBody = new JSONObject(responseBody);
                                String faqUrl = jsonBody.getJSONObject("data")
                                        .getJSONObject("attributes").getString("faq");
                                Log.d(TAG, "faqUrl = " + faqUrl);
                                // The FAQ address goes into the bundle as bundle_uri, and the
                                // launcher receives both bundle and WEB_VIEW type before run
                                // starts it.
                                Bundle bundle = new Bundle();
                                bundle.putString("bundle_uri", faqUrl);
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

            // URL path segments in order: the word "user", then the stored user's numeric id.
            final List<String> urlParams = new ListBuilder<String>()
                    .add("user")
                    .add(String.valueOf(me.getBriratecUserId()))
                    .build();
            // The endpoint is picked by the string key here, and the receiver is carried in the
            // intent so the service can send its result back.
            Intent rest_service_intent = BriratecRestService
                    .buildGetIntent(new IntentParams
                            .Builder(getContext(), "get_dashboard_faq_urls",
                            extResultRecv)
                            .cls(BriratecRestService.class)
                            .urlParams(urlParams, null)
                            .build());
            // The request runs in BriratecRestService, and its reply reaches extResultRecv.
            getContext().startService(rest_service_intent);
        } else {
            // The positive button is the only one given an action, and that action closes the
            // dialog.
            final BriratecInfoDialog dialog = new BriratecInfoDialog(getContext());
            dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
            dialog.setNegativeButton(null);
            dialog.setPositiveButton(v -> dialog.dismiss());
            dialog.show();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All children share the top-left padding corner, each at its measured size, so they
        // overlap rather than stack.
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

        // For an unbounded height the tile copies the height of its first child, so the layout
        // resource must contain at least one.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        }
    }

}
