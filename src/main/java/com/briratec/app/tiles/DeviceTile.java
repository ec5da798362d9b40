/*
 * Shows the paired tracker as a dashboard tile: brand logo and product image, battery level as
 * text, gauge and ring, a connection icon, a firmware-update badge and a status line. After
 * inflation, onFinishInflate resolves the child views, most of them by tag and optional, which is
 * why the setters null-check them. Callers push state in: setSynced stores a formatted last-sync
 * string and then calls setConnected, which caches the flag, toggles the battery views and renders
 * the status line. onOpStateChange re-renders that line from the cached flag. Measuring gives
 * every child the tile's own size, and layout stacks all children at the top-left padding corner.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.customviews.RingCounterView;
import com.briratec.app.android.customviews.battery.BatteryLayout;
import com.briratec.app.android.listeners.OnDeviceUpdatedListener;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.data.BriratecOperationStatus;

import java.text.NumberFormat;
import java.util.Locale;

public class DeviceTile extends Tile implements OnDeviceUpdatedListener {
    private TextView statusTextView;
    private TextView deviceTextView;
    private ImageView deviceImageView;
    private ImageView deviceLogoView;
    private BatteryLayout batteryLayout;
    private TextView batteryTextView;
    private View connectedIconView;
    private View hasUpdateView;
    private NumberFormat percentFormat;
    private RingCounterView batteryPercentRing;
    /**
     * Null or empty means no sync time is known, and the disconnected status then reads "not
     * connected" instead of a last-synced time.
     */
    private String sLastSynced = null;
    /**
     * Cached so onOpStateChange can re-render the status line without the caller passing the
     * connection state again.
     */
    private boolean connected = false;

    public DeviceTile(Context context, AttributeSet attributeSet) {
        // The size has to be known before the superclass constructor runs, so it comes from a
        // static helper rather than an instance method.
        super(context, attributeSet, readSize(context, attributeSet));

        setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_PLAY);
        // Uses the default locale, so 0.85 is formatted as "85%" in English locales, but the
        // symbol and spacing can differ elsewhere.
        this.percentFormat = NumberFormat.getPercentInstance(Locale.getDefault());
    }

    /**
     * Reads index 0 of the TileAttributes styleable and falls back to 1 when the XML leaves it
     * unset. The recycle in finally releases the TypedArray even if the read throws.
     */
    private static int readSize(Context context, AttributeSet attributeSet) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TileAttributes, 0, 0);
        try {
            return a.getInteger(0, 1);
        } finally {
            a.recycle();
        }
    }

    /**
     * Inflates with no parent, and the cast requires the root element of device_tile_layout to be
     * this class.
     */
    public static DeviceTile inflate(Context context) {
        return (DeviceTile) View.inflate(context, R.layout.device_tile_layout, null);
    }

    private void setClickables() {
        if (this.hasUpdateView != null) {
            // The tile must live inside a BriratecMainActivity, because the click handler casts its
            // context to that class.
            this.hasUpdateView.setOnClickListener(view -> ((BriratecMainActivity) getContext()).checkFirmwareFile(true));
        }
    }

    /**
     * The logo view is optional, but the image view is not null-checked, so the layout must
     * contain device_image.
     */
    private void setLogoAndImage(int logoResId, int imageResId) {
        if (this.deviceLogoView != null) {
            this.deviceLogoView.setImageResource(logoResId);
        }

        this.deviceImageView.setImageResource(imageResId);
    }

    private void updateStatusText(boolean status) {
        String statusStr;

        if (this.deviceTextView != null) {
            // This text is the branded name of the build's device type, in upper case, and it does
            // not reflect the connection state.
            statusStr = getResources().getString(EnabledFeaturesUtil.getDeviceType().getBrandedName()).toUpperCase(Locale.getDefault());
            this.deviceTextView.setText(statusStr);

            // requestLayout is skipped while a layout pass is running, so it is not called from
            // inside layout.
            if (!isInLayout()) {
                this.deviceTextView.requestLayout();
            }
        }

        if (status) {
            User user = UserPersister.getInstance().getUser(getContext());

            // Returning here also skips invalidate and the status requestLayout, so the status
            // line keeps whatever text it showed before.
            if (user == null || !user.hasTrackerId()) {
                return;
            }

            BriratecOperationStatus opStat = BriratecBluetoothManager.getInstance(getContext()).getOperationStatus(
                    BriratecBluetoothManager.getInstance(getContext()).getPeripheral(user.getTrackerId()));
            String statusText;

            // With no operation status, or progress at 100 or above, the tile shows plain
            // "connected". For example, a sync at 42 formats op_sync with 42.
            if (opStat != null && opStat.progress() < 100) {
                switch (opStat.type()) {
                    case BRIRATEC_OPERATION_IDLE:
                    case BRIRATEC_OPERATION_UNKNOWN:
                        this.statusTextView.setText(R.string.TILES_DEVICE_CONNECTED);
                        break;

                    // Authentication is shown with the same text as an idle connection.
                    case BRIRATEC_OPERATION_AUTH:
                        this.statusTextView.setText(R.string.TILES_DEVICE_CONNECTED);
                        break;

                    case BRIRATEC_OPERATION_SYNC:
                        statusText = getContext().getString(R.string.op_sync, opStat.progress());
                        this.statusTextView.setText(statusText);
                        break;

                    case BRIRATEC_OPERATION_UPDATE:
                        statusText = getContext().getString(R.string.op_update, opStat.progress());
                        this.statusTextView.setText(statusText);
                        break;

                    default:
                        statusText = getContext().getString(R.string.op_unknown, opStat.progress());
                        this.statusTextView.setText(statusText);
                        break;
                }
            } else {
                this.statusTextView.setText(R.string.TILES_DEVICE_CONNECTED);
            }
        } else {
            // For a disconnected tracker, sLastSynced is inserted into the last_synced_colon
            // template. For example, a sync string of "5 min" fills that template, while an empty
            // string shows "not connected".
            if (this.sLastSynced == null || this.sLastSynced.equals("")) {
                this.statusTextView.setText(R.string.not_connected);
            } else {
                statusStr = String.format(getResources().getString(R.string.last_synced_colon), this.sLastSynced);
                this.statusTextView.setText(statusStr);
            }
        }

        invalidate();

        if (!isInLayout()) {
            this.statusTextView.requestLayout();
        }
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.DEVICE_SETTINGS;
    }

    @Override
    public void onDeviceUpdated(PeripheralUtil.Device newDevice) {
        // A null device, or any kind other than these three, leaves the current logo and image
        // unchanged.
        if (newDevice != null) {
            switch (newDevice) {
                case BAND:
                    setLogoAndImage(R.drawable.band, R.drawable.band_tile_image);
                    break;

                case PLAY:
                    setLogoAndImage(R.drawable.play, R.drawable.play_tile_image);
                    break;

                case TOUCH:
                    // TOUCH devices pick their artwork from the build's device type and vendor.
                    // SH03 swaps only the title for the vendor-specific one and keeps the same
                    // image.
                    switch (EnabledFeaturesUtil.getDeviceType()) {
                        case SH03:
                            setLogoAndImage(
                                    (EnabledFeaturesUtil.getVendor() != EnabledFeaturesUtil.Vendor.WALGREENS ? R.drawable.fusion_tile_title : R.drawable.walgreens_fusion_tile_title),
                                    R.drawable.fusion_tile_image
                            );
                            break;

                        case SH03P:
                            setLogoAndImage(R.drawable.fusion_lite_tile_title, R.drawable.fusion_lite_tile_image);
                            break;

                        case SH05_YF:
                            if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
                                setLogoAndImage(R.drawable.walgreens_fusion_bio_tile_title, R.drawable.walgreens_fusion_bio_tile_image);
                            } else {
                                setLogoAndImage(R.drawable.fusion_bio_tile_title, R.drawable.fusion_bio_tile_image);
                            }
                            break;

                        default:
                            if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
                                setLogoAndImage(R.drawable.walgreens_fusion_tile_title, R.drawable.fusion_tile_image);
                            } else {
                                setLogoAndImage(R.drawable.touch_tile_title, R.drawable.touch_tile_image);
                            }
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The status view is looked up by id and is used without null checks in updateStatusText,
        // so the layout must provide it.
        this.statusTextView = (TextView) findViewById(com.google.android.gms.R.id.status_text);
        this.connectedIconView = findViewWithTag("connected_icon");
        this.hasUpdateView = findViewWithTag("has_update_view");
        this.deviceImageView = (ImageView) findViewById(R.id.device_image);

        // These views are optional and are cast only when found. A view with the right tag but the
        // wrong type still throws ClassCastException.
        View deviceLogoView = findViewWithTag("device_logo");
        View batteryLayoutView = findViewWithTag("battery_layout");
        View batteryTextView = findViewWithTag("battery_text");
        View deviceTextView = findViewWithTag("device_text");
        View batteryPercentView = findViewWithTag("progress_view");

        if (deviceLogoView != null) {
            this.deviceLogoView = (ImageView) deviceLogoView;
        }

        if (batteryLayoutView != null) {
            this.batteryLayout = (BatteryLayout) batteryLayoutView;
        }

        if (batteryTextView != null) {
            this.batteryTextView = (TextView) batteryTextView;
        }

        if (deviceTextView != null) {
            this.deviceTextView = (TextView) deviceTextView;
        }

        if (batteryPercentView != null) {
            this.batteryPercentRing = (RingCounterView) batteryPercentView;
            // The ring starts full and white until the first battery reading narrows it.
            this.batteryPercentRing.setDegreesFilled(360);
            this.batteryPercentRing.setColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        // Must run after hasUpdateView is resolved above, or no click listener would be attached.
        setClickables();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The l, t, r and b bounds are ignored. Every child is placed at the same padded origin,
        // so the children overlap.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(
                    getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + getChildAt(i).getMeasuredWidth(),
                    getPaddingTop() + getChildAt(i).getMeasuredHeight()
            );
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The superclass first settles the tile's size, and then each child is forced to exactly
        // that width and height.
        super.onMeasure(widthSpec, heightSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        measureChildren(
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
        );
    }

    public void onOpStateChange() {
        updateStatusText(this.connected);
    }

    public void setBatteryPercent(int percent) {
        // Negative values are ignored entirely, and no upper limit is applied. For example, 75
        // gives "75%" and 75 * 360 / 100 = 270 degrees.
        if (percent >= 0) {
            if (this.batteryLayout != null) {
                this.batteryLayout.setBatteryPercent(percent);
            }

            String sPercent = this.percentFormat.format(((double) percent) / 100.0D);
            this.batteryTextView.setText(sPercent);

            if (!isInLayout()) {
                this.batteryTextView.requestLayout();
            }

            if (this.batteryPercentRing != null) {
                // Integer arithmetic truncates the result. For example, 33 * 360 = 11880, and
                // 11880 / 100 = 118 degrees.
                this.batteryPercentRing.setDegreesFilled(percent * 360 / 100);
            }
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;

        if (this.connectedIconView != null) {
            this.connectedIconView.setActivated(connected);
        }

        if (this.batteryLayout != null) {
            // INVISIBLE keeps the space the battery views take up, so the rest of the tile does
            // not shift when the connection changes.
            this.batteryLayout.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.batteryTextView != null) {
            this.batteryTextView.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        }

        updateStatusText(connected);
    }

    public void setHasUpdate(boolean hasUpdate) {
        if (this.hasUpdateView != null) {
            // GONE, unlike INVISIBLE, frees the badge's space when there is no update.
            this.hasUpdateView.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
        }
    }

    public void setSynced(boolean connected, long lastSynced) {
        // Both timestamps are converted from milliseconds to whole seconds before formatting.
        // Integer division truncates, so 1999 ms becomes 1 s.
        long currentTime = System.currentTimeMillis() / 1000;
        long lastSyncedSeconds = lastSynced / 1000;
        this.sLastSynced = DateUtil.timeStringFromTimeStamp(getContext(), lastSyncedSeconds, currentTime);
        // Called after sLastSynced is stored so that the status line rendered by setConnected uses
        // the new sync time.
        setConnected(connected);
    }
}
