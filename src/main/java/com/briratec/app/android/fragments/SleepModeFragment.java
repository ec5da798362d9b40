/*
 * Runs a sleep session switch with a live elapsed-time label. The session's start time is saved in
 * SharedPreferences, so a running timer is picked up again when the fragment is recreated.
 * onCreateView binds the views, onActivityCreated builds the ticking runnable and restores the
 * switch from any saved start time, and onResume and onPause attach and detach the switch
 * listener. Flipping the switch starts or ends the timer and tells the background service through
 * the activity, except when the change comes through setCurrentSleepState.
 */
package com.briratec.app.android.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;

public class SleepModeFragment extends Fragment {

    private static final String TAG = "SleepModeFragment";

    /**
     * Delay in milliseconds between label refreshes.
     */
    private final static int ONE_SECOND = 1000; // 1 second

    private SharedPreferences mPrefs;

    private SwitchCompat      mSleepSwitch;

    private TextView          mTimeView;

    private Handler           mTimeHandler;

    private Runnable          mUpdateTimeRunnable;

    /**
     * Static, so every instance of this fragment shares it and it outlives the view; -1 means no
     * session is running.
     */
    private static long       startTime              = -1;

    /**
     * True only while setCurrentSleepState calls setChecked, so the listener updates the timer but
     * sends no service message.
     */
    private boolean           sleepStateManually = false;

    /**
     * On sleep mode end, clear time data and remove runnables from queue
     */
    private void endSleepTimer() {

        eraseStartTime();

        // mTimeView is null before onCreateView, and this guard also skips removeCallbacks in that
        // case.
        if (mTimeView != null) {
            mTimeView.setVisibility(View.GONE);
            mTimeHandler.removeCallbacks(mUpdateTimeRunnable);
        }
    }

    /**
     * Clear out current start time and remove from SharedPreferences, if saved
     */
    private void eraseStartTime() {
        startTime = -1;

        if (mPrefs != null) {
            SharedPreferencesUtil.eraseSleepStartTime(mPrefs);
        }
    }

    /**
     * On sleep mode start, zero time data and start the sleep timer
     */
    private void beginSleepTimer() {

        // A start time saved earlier is reused, so the elapsed time carries on instead of
        // restarting; a non-positive value counts as no saved session.
        startTime = SharedPreferencesUtil.getSleepStartTime(mPrefs);

        if (startTime <= 0) {
            startTime = System.currentTimeMillis();
            SharedPreferencesUtil.setSleepStartTime(mPrefs, startTime);
        }

        resumeSleepTimer();
    }

    /**
     * Start the timer after being paused
     */
    private void resumeSleepTimer() {
        // Needs mTimeView and mTimeHandler, so it can only run after onActivityCreated. Clearing
        // the text keeps a stale value from showing before the first tick.
        mTimeView.setVisibility(View.VISIBLE);
        mTimeView.setText("");
        mTimeHandler.post(mUpdateTimeRunnable);
    }

    private void sendSleepEndMessage() {
        // Message.obtain takes a message from the shared pool; obj carries the command constant.
        Message toBackground = Message.obtain();
        toBackground.obj = Messages.SLEEP_MODE_MSG_END;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(toBackground);
    }

    private void sendSleepStartMessage() {
        Message toBackground = Message.obtain();
        toBackground.obj = Messages.SLEEP_MODE_MSG_START;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(toBackground);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrefs = SharedPreferencesUtil.getUserPrefs(getActivity());

        // Re-posts itself every second while a session runs. For example, start 10,000 and now
        // 75,000 gives 65,000 ms, which DateUtil formats for the label.
        mUpdateTimeRunnable = () -> {

            // The start time was erased, for example by setCurrentSleepState(false), so the label
            // is cleared and not re-posting ends the loop.
            if (startTime < 0) { // some issue, abort
                mTimeView.setText("");
                return;
            }

            // When the fragment is detached the runnable is not re-posted, which stops the
            // ticking.
            if (getActivity() != null) {

                if (mTimeView.getVisibility() != View.VISIBLE) {
                    mTimeView.setVisibility(View.VISIBLE);
                }

                long elapsedTime = System.currentTimeMillis() - startTime;
                mTimeView.setText(DateUtil.getElapsedTimeInHoursMinutesSeconds(getActivity(), elapsedTime));
                mTimeHandler.postDelayed(mUpdateTimeRunnable, ONE_SECOND);

            } // end if(getActivity()...
        };

        // A no-argument Handler is bound to the looper of the calling thread, here the one running
        // the lifecycle callback.
        mTimeHandler = new Handler();

        // mSleepSwitch already exists because onCreateView runs first. No listener is attached
        // until onResume, so these setChecked calls start no timer and send no message.
        if (SharedPreferencesUtil.getSleepStartTime(mPrefs) > -1) {
            startTime = SharedPreferencesUtil.getSleepStartTime(mPrefs);
            resumeSleepTimer();
            mSleepSwitch.setChecked(true);
        } else {
            mSleepSwitch.setChecked(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.d(TAG, "Creating sleepmode fragment view");

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.sleep_mode_bar, container, false);

        mTimeView = (TextView) view.findViewById(R.id.sleep_timer);
        mSleepSwitch = (SwitchCompat) view.findViewById(R.id.sleep_switch);
        mSleepSwitch.setTextOn(getString(R.string.on_all_caps));
        mSleepSwitch.setTextOff(getString(R.string.off_all_caps));

        return view;
    }

    @Override
    public void onDestroyView() {
        if (mTimeHandler != null) {
            mTimeHandler.removeCallbacks(mUpdateTimeRunnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the listener removed, switch changes made while paused neither touch the timer nor
        // send messages.
        mSleepSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        mSleepSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                beginSleepTimer();
                if (!sleepStateManually) {
                    sendSleepStartMessage();
                }
            } else {
                endSleepTimer();
                if (!sleepStateManually) {
                    sendSleepEndMessage();
                }
            }
        });
    }

    /**
     * Sets the state of the sleep switch without sending explicit sleep messages to the background service
     * @param state
     */
    public void setCurrentSleepState(boolean state){
        // Erasing first means the runnable stops at its next tick even when the switch is missing
        // or its listener is detached.
        if(!state){
            eraseStartTime();
        }

        if(mSleepSwitch != null) {
            sleepStateManually = true;
            mSleepSwitch.setChecked(state);
            sleepStateManually = false;
        }
    }
}
