/*
 * Keeps a status bar for the paired tracker in step with events the host forwards. onOpStateChange
 * drives the information text and progress bar, while setConnected, setBatteryPercent and
 * showSpecificIcon toggle icons. onScanStopped, onSearching and setConnected each finish by
 * rechecking pairing through updatePaired. View fields are bound in onCreateView, and
 * onActivityCreated then sets the alarm icon and attaches the progress animator's listeners, so
 * the public methods need those views in place. Sync progress animates from currentProgress, which
 * the animator listeners and onOpStateChange share.
 */
package com.briratec.app.android.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.SimpleProgressView;
import com.briratec.app.android.customviews.battery.VerticalBatteryLayout;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.sdk.data.BriratecOperationStatus;

import java.util.Locale;

/**
 * load design for tracker settings tab
 */
public class TrackerSettingBarFragment extends Fragment  {

    /**
     * Bar showing tracker connection, battery, alarm and update icons, plus sync and update
     * progress. Its methods assume the host activity is a BriratecMainActivity.
     */
    private static final String TAG = "TrackerSettingBar";

    private LinearLayout mTrackerSettingsBarIcons;
    private TextView mBatteryPercentageText;
    private VerticalBatteryLayout mBatteryImage;
    private TextView mTrackerSettingsBarInformation;
    private ImageView mAlarmIcon;
    private ImageView mUpdateNotificationIcon;
    private ImageView mConnectedIcon;
    private SimpleProgressView mProgressBar;
    private Animation blinkAnim;

    /**
     * Last progress value drawn. The animator's first listener updates it frame by frame, so a new
     * sync animation starts where the previous one stopped.
     */
    private int currentProgress = 0;

    /**
     * A single animator reused for every sync step; its listeners and its 5000 ms duration are set
     * once in onActivityCreated.
     */
    private final ValueAnimator progressBarAnimator = new ValueAnimator();

    public TrackerSettingBarFragment() {}

    // tracker bar
    public enum TrackerSettingBarIcons {
        ALARM_ICON,
        UPDATE_NOTIFICATION_ICON,
    }


    /**
     * When the user has no tracker id, replaces the text with the pairing prompt and hides the
     * icon row. With a tracker it changes nothing, so its callers run it last to let the unpaired
     * state override what they just set.
     */
    private void updatePaired() {
        boolean paired = ((BriratecMainActivity) this.getActivity()).getCurrentUser().hasTrackerId();
        if(!paired) {
            mTrackerSettingsBarInformation.setText(R.string.TRACKER_BAR_PAIR_TRACKER);
            mTrackerSettingsBarIcons.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any running animation first, so its listeners stop writing while a new target is
     * set. Rising progress animates from currentProgress to the new value. For example, if an
     * animation toward 60 is cancelled at 45 by a call with 80, the bar animates from 45 to 80.
     * Equal or lower progress is drawn at once, without animating.
     */
    private void updateProgress(int newProgress) {
        progressBarAnimator.cancel();

        if (newProgress > currentProgress) {
            progressBarAnimator.setIntValues(currentProgress, newProgress);
            progressBarAnimator.start();
            // getAnimation is non-null while the text is blinking, so repeated sync updates don't
            // restart the blink.
            if (mTrackerSettingsBarInformation.getAnimation() == null) {
                mTrackerSettingsBarInformation.startAnimation(blinkAnim);
            }
        } else {
            mProgressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView runs before onActivityCreated, so the views exist and the alarm icon can be
        // set.
        onAlarmsUpdated();

        // Listeners run in the order they were added: this one draws the frame and records it in
        // currentProgress, and the next one can then reset both.
        progressBarAnimator.addUpdateListener(animation -> {
            int progress = (int)animation.getAnimatedValue();
            mProgressBar.setProgress(progress);
            currentProgress = progress;
        });

        progressBarAnimator.addUpdateListener(animation -> {
            int progress = (int)animation.getAnimatedValue();
            // Only the exact value 100 empties the bar and resets currentProgress. An animation
            // that ends below 100 leaves the bar filled to that point.
            if (progress == 100) {
                mProgressBar.setProgress(0);
                currentProgress = 0;
            }
        });

        // Every rising sync update takes 5 s to animate, whatever the size of the jump.
        progressBarAnimator.setDuration(5000);
    }

    public void onAlarmsUpdated() {
        // Asks the alarm table whether any alarm is set, and shows or hides the alarm icon to
        // match.
        boolean showAlarmIcon = AlarmTable.getInstance().isAnyAlarmSet(getContext());
        showSpecificIcon(TrackerSettingBarIcons.ALARM_ICON, showAlarmIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Creating tracker setting bar fragment view");
        super.onCreateView(inflater, container, savedInstanceState);

        View TrackerSettingBarcustomView = inflater.inflate(R.layout.tracker_settings_bar, container, false);

        // initiate the icons
        mConnectedIcon = (ImageView) TrackerSettingBarcustomView.findViewById(R.id.connected_icon);
        mAlarmIcon = (ImageView) TrackerSettingBarcustomView.findViewById(R.id.alarm_icon);
        mUpdateNotificationIcon = (ImageView) TrackerSettingBarcustomView.findViewById(R.id.update_notification_icon);
        mBatteryPercentageText = (TextView) TrackerSettingBarcustomView.findViewById(R.id.battery_percentage_text);
        mBatteryImage = (VerticalBatteryLayout) TrackerSettingBarcustomView.findViewById(R.id.battery_image);
        mTrackerSettingsBarIcons = (LinearLayout) TrackerSettingBarcustomView.findViewById(R.id.tracker_settings_bar_icons);
        mTrackerSettingsBarInformation = (TextView) TrackerSettingBarcustomView.findViewById(R.id.tracker_settings_bar_information_text);
        // Runs after the text and the icon row are bound, because updatePaired writes to both.
        updatePaired();

        // Loaded here, before any progress update can start it.
        blinkAnim = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        mProgressBar = (SimpleProgressView) TrackerSettingBarcustomView.findViewById(R.id.progress_bar);

        // Tapping the bar opens pairing when no tracker is paired and the options screen
        // otherwise; pairing is rechecked at tap time.
        TrackerSettingBarcustomView.findViewById(R.id.goto_settings).setOnClickListener((view) -> {
            boolean paired = ( (BriratecMainActivity) this.getActivity()).getCurrentUser().hasTrackerId();
            if(!paired) {
                ((BriratecMainActivity) this.getActivity()).switchToFragment(BriratecMainActivity.FragmentType.PAIRING, null);
            } else {
                ((BriratecMainActivity) this.getActivity()).switchToFragment(OptionsFragment.getOptionsFragmentType(), null);
            }
        });

        return TrackerSettingBarcustomView;
    }

    public void onOpStateChange(BriratecOperationStatus status) {
        // SYNC animates the progress and blinks the text. UPDATE jumps straight to the reported
        // value without animation. Any other type cancels the animation, clears the text and the
        // blink, and empties the bar.
        switch (status.type()){
            case BRIRATEC_OPERATION_SYNC:
                mTrackerSettingsBarInformation.setText(R.string.TRACKER_BAR_SYNCING);
                updateProgress(status.progress());
                break;
            case BRIRATEC_OPERATION_UPDATE:
                mTrackerSettingsBarInformation.setText(R.string.TRACKER_BAR_UPDATING);
                // Cancels first so that a sync animation still running cannot overwrite the update
                // value on its next frame.
                progressBarAnimator.cancel();
                currentProgress = status.progress();
                mProgressBar.setProgress(currentProgress);
                break;
            default:
                progressBarAnimator.cancel();
                mTrackerSettingsBarInformation.setText(null);
                mProgressBar.setProgress(0);
                currentProgress = 0;
                mTrackerSettingsBarInformation.clearAnimation();
        }
    }

    public void onScanStopped(boolean showTapHint) {
        // The tap hint is shown only when requested, and updatePaired may still replace it with
        // the pairing prompt.
        if (showTapHint) {
            mTrackerSettingsBarInformation.setText(R.string.tap_bar_to_connect);
        }
        updatePaired();
    }

    public void onSearching() {
        mTrackerSettingsBarInformation.setText(R.string.TRACKER_BAR_DOUBLE_TAP);
        updatePaired();
    }

    public void setBatteryPercent(int batteryPercent) {
        // Zero or a negative percent hides both views, and INVISIBLE keeps their space in the
        // layout. For 75 the text reads "75%" (%% prints a literal percent sign) and the image
        // gets 0.75.
        if (batteryPercent > 0) {
            mBatteryPercentageText.setText(String.format(Locale.getDefault(), "%d%%", batteryPercent));
            mBatteryImage.setBatteryPercent((double)batteryPercent / 100.0);

            mBatteryPercentageText.setVisibility(View.VISIBLE);
            mBatteryImage.setVisibility(View.VISIBLE);
        } else {
            mBatteryPercentageText.setVisibility(View.INVISIBLE);
            mBatteryImage.setVisibility(View.INVISIBLE);
        }
    }

    public void setConnected(boolean connected) {
        // The connected icon and the icon row both follow the flag; connecting also clears the
        // information text.
        mConnectedIcon.setVisibility( connected ? View.VISIBLE : View.GONE);
        mTrackerSettingsBarIcons.setVisibility( !connected ? View.GONE : View.VISIBLE);
        if (connected) {
            mTrackerSettingsBarInformation.setText(null);
        }
        // Runs last, so an unpaired user sees the pairing prompt with the icon row hidden even
        // when connected is true.
        updatePaired();
    }

    public void setLastSync() {
        mTrackerSettingsBarInformation.setText(null);
    }

    /**
     * Changes only the requested icon. Hidden icons use GONE, so the row closes up around them.
     */
    public void showSpecificIcon(TrackerSettingBarIcons trackerSettingBarIcon,
                                 boolean shouldBeVisible) {
        switch (trackerSettingBarIcon) {
            case ALARM_ICON:
                if (shouldBeVisible) {
                    mAlarmIcon.setVisibility(View.VISIBLE);
                } else {
                    mAlarmIcon.setVisibility(View.GONE);
                }
                break;
            case UPDATE_NOTIFICATION_ICON:
                if (shouldBeVisible) {
                    mUpdateNotificationIcon.setVisibility(View.VISIBLE);
                } else {
                    mUpdateNotificationIcon.setVisibility(View.GONE);
                }
                break;
        }
    }
}
