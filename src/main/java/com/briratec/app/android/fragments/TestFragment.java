/*
 * Debug screen of buttons that drive test actions. Most buttons build an android.os.Message whose
 * obj holds a Messages constant and hand it to sendMessage, which forwards it through the
 * Messenger given by setService. Other buttons reset or flush the paired tracker over Bluetooth,
 * crash the app or the BLE layer, post a notification, or open debug activities. Messages sent
 * before setService, or after it is given null, are dropped without notice. The view also shows
 * library versions and the daily step count, which showSteps later overwrites.
 */
package com.briratec.app.android.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.briratec.BriratecFramework;
import com.briratec.app.android.R;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.debug.ServerVersionActivity;
import com.briratec.app.android.debug.TestBaseTileActivity;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.manager.SocialManager;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Motion;
import com.briratec.rest.User;
import com.briratec.sdk.InternalBle;
import com.briratec.sdk.BriratecBluetoothManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TestFragment extends Fragment {

    /**
     * Used as the log tag by every Log call in this class.
     */
    public static final String FRAGMENT_TAG = "fragment_TEST";

    private static final int maxGaeVersion = 30;
    /**
     * Holds maxGaeVersion + 1 entries: index 0 is "Default" and index i is the text of i, so with
     * 30 the list runs "Default", "1" … "30".
     */
    private static final List<CharSequence> gaeVersions = new ArrayList<>();
    static {
        for(int i = 0; i <= maxGaeVersion; i++){
            if(i == 0){
                gaeVersions.add("Default");
            }else{
                gaeVersions.add(Integer.toString(i));
            }
        }
    }
    private TextView currentGaeServerVersionTextView;

    /**
     * Channel to the service that receives every Message built here; it stays null until
     * setService is called.
     */
    private Messenger serviceMessenger;


    /**
     * Sends a cheat message carrying ActivityData derived from steps alone. For steps = 100 the
     * constructor gets 100, 0, 0, 190.0, 100, 0.0473 and 0.01; for 1000 the modulo argument is 40
     * (1000 % 120). The data travels in the Bundle under "activityData", and putSerializable
     * requires ActivityData to be Serializable.
     */
    private void cheatSteps(int steps) {
        Bundle data = new Bundle();
        data.putSerializable("activityData", new ActivityData(steps, 0, 0, steps * 1.9, steps % 120,
                                                              steps * 0.000473,
                                                              steps * 0.0001));
        // Message.obtain takes a message from the system pool. The message kind travels in obj,
        // and what is left at its default.
        Message msg = Message.obtain();
        msg.obj = Messages.PEDOMETER_MSG_TYPE_CHEAT;
        msg.setData(data);
        sendMessage(msg);
        Log.i(FRAGMENT_TAG, "cheat step " + steps);
    }

    private void forceCrash() {
        // Throws on the main thread from a click listener. Nothing here catches it, so the app
        // process crashes.
        throw new RuntimeException();
    }

    private void forceNDKCrash() {
        // Delegates the crash to the InternalBle instance for the host activity.
        InternalBle.getInstance(getActivity()).crash();
    }

    private void forceRollOver() {
        Message msg = Message.obtain();
        msg.obj = Messages.PEDOMETER_MSG_TYPE_FORCE_ROLLOVER;
        sendMessage(msg);
    }

    /**
     * Sends the forced rollover message, then logs.
     */
    private void milestoneDayRollover() {
        forceRollOver();
        Log.i(FRAGMENT_TAG, "milestone day rollover");
    }

    private void milestoneWeekRollover() {
        Log.i(FRAGMENT_TAG, "milestone week rollover");
    }

    private void resetActivity() {
        Log.i(FRAGMENT_TAG, "resetting activity");
    }

    private void sendDeviceInfo() {
        Log.i(FRAGMENT_TAG, "sending device info");

        Message msg = Message.obtain();
        msg.obj = Messages.WHAT_SEND_DEVICE_INFO;
        sendMessage(msg);
    }

    /**
     * Every outgoing message funnels through here. With no messenger the message is dropped. A
     * RemoteException, which Messenger.send throws when the receiving side is gone, is logged with
     * its stack trace and not rethrown, so a button never fails visibly.
     */
    private void sendMessage(Message msg) {
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(FRAGMENT_TAG, e.getLocalizedMessage(), e);
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment manager attaches the returned view
        // to container itself.
        View view = inflater.inflate(R.layout.test_view, container, false);

        ((Button) view.findViewById(R.id.step1)).setOnClickListener((view2) -> cheatSteps(1));
        ((Button) view.findViewById(R.id.step10)).setOnClickListener((view2) -> cheatSteps(10));
        ((Button) view.findViewById(R.id.step100)).setOnClickListener((view2) -> cheatSteps(100));
        ((Button) view.findViewById(R.id.step1000)).setOnClickListener((view2) -> cheatSteps(1000));

        ((Button) view.findViewById(R.id.resetActivity)).setOnClickListener((view2) -> resetActivity());
        ((Button) view.findViewById(R.id.dayRollOver)).setOnClickListener((view2) -> milestoneDayRollover());
        ((Button) view.findViewById(R.id.weekRollOver)).setOnClickListener((view2) -> milestoneWeekRollover());


        ((Button) view.findViewById(R.id.testResetAccelerometer)).setOnClickListener((view2) -> {
            // One tap sends the reset-accelerometer test message 1000 times, and each send uses
            // its own obtained Message.
            for(int i = 0; i < 1000; i++) {
                Message msg = Message.obtain();
                msg.obj = Messages.PEDOMETER_MSG_TYPE_TEST_RESET_ACC;
                sendMessage(msg);
            }
        });

        ((Button) view.findViewById(R.id.testNotification)).setOnClickListener((view2) -> {
            // Builds a plain notification with only a title, text and small icon; no content
            // intent is set.
            Notification notifMsg =
                    (new NotificationCompat.Builder(getActivity()))
                            .setContentTitle("Notification test")
                            .setContentText("Briratec actionbar notification test")
                            .setSmallIcon(R.drawable.icon_notification).build();
            NotificationManager notificationManager =
                    (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_AUTO_CANCEL removes the notification when the user taps it.
            notifMsg.flags |= Notification.FLAG_AUTO_CANCEL;
            // The id is fixed at 0, so each tap replaces the previous test notification instead of
            // adding another.
            notificationManager.notify(0, notifMsg);
        });

        ((TextView) view.findViewById(R.id.framework_version)).setText(
                String.format("Framework Version: %s", BriratecFramework.getVersion())
        );

        ((TextView) view.findViewById(R.id.currentSteps)).setText(String.valueOf(
                SocialManager.getInstance().getCurrentUser().getMotionState()
                        .getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount()));

        ((Button) view.findViewById(R.id.format_device)).setOnClickListener(v -> {
            // Reads the persisted user fresh on each tap. Only a user with a tracker id has a
            // peripheral to reset; otherwise the tap just logs an error.
            User user = UserPersister.getInstance().getUser(getContext());
            if (user.hasTrackerId()) {
                final BriratecBluetoothManager sbm = BriratecBluetoothManager.getInstance(getActivity());
                // Looks up the peripheral for the stored tracker id and asks the Bluetooth manager
                // singleton to reset it.
                sbm.reset(sbm.getPeripheral(user.getTrackerId()));
            } else {
                Log.e(FRAGMENT_TAG, "No paired tracker to reset.");
            }
        });

        ((Button) view.findViewById(R.id.flush_message_logs)).setOnClickListener(v -> {
            User user = UserPersister.getInstance().getUser(getContext());
            if (user.hasTrackerId()) {
                final BriratecBluetoothManager sbm = BriratecBluetoothManager.getInstance(getActivity());
                // Uses the same peripheral lookup as the format button, but flushes message logs
                // through the InternalBle singleton.
                InternalBle.getInstance(getContext()).flushMessageLogs(sbm.getPeripheral(user.getTrackerId()));
            } else {
                Log.e(FRAGMENT_TAG, "No paired tracker to flush logs from.");
            }
        });

        ((Button) view.findViewById(R.id.force_crash)).setOnClickListener(v -> forceCrash());
        // No cast to Button is needed, because setOnClickListener is defined on View.
        view.findViewById(R.id.force_ndk_crash).setOnClickListener(v -> forceNDKCrash());

        ((Button) view.findViewById(R.id.send_weather_alert_here)).setOnClickListener(v -> {
            Message msg = Message.obtain();
            msg.obj = Messages.SEND_WEATHER;
            // arg1 selects the weather target. 0 here sends without coordinates, while the
            // location dialog below uses 1 with latitude and longitude in the data Bundle.
            msg.arg1 = 0;
            sendMessage(msg);
        });

        ((Button) view.findViewById(R.id.send_weather_alert_location)).setOnClickListener(v -> {
            // alert dialog
            final BriratecInputDialog alert = new BriratecInputDialog(getActivity());
            // Builds a dialog with two prefilled numeric fields; the message is sent only from the
            // positive button.
            alert.setTitle(R.string.coordinates);
            // latitude
            final EditText latField
                    = alert.getNewEditTextFieldWithHeader(
                            getActivity().getResources().getString(R.string.latitude), "");
            // Locale.US forces a '.' decimal separator, so the prefilled text (six decimals from
            // %f) stays readable by Double.parseDouble in locales that use a comma.
            latField.setText(String.format(Locale.US, "%f", 37.489164));
            // Signed decimal input allows the minus sign and decimal point that negative or
            // fractional coordinates need.
            latField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // longitude
            final EditText longField
                    = alert.getNewEditTextFieldWithHeader(
                            getActivity().getResources().getString(R.string.longitude), "");
            longField.setText(String.format(Locale.US, "%f", -122.238417));
            longField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            alert.setOptionalMode();

            // Reads both fields at tap time, so any edits to the prefilled values are what get
            // sent.
            alert.setPositiveButton((view12) -> {
                Message msg = Message.obtain();
                msg.obj = Messages.SEND_WEATHER;
                msg.arg1 = 1;   // location
                Bundle data = new Bundle();
                // Double.parseDouble throws NumberFormatException on an empty or malformed field,
                // before anything is sent or the dialog is dismissed.
                data.putDouble("latitude", Double.parseDouble(latField.getText().toString()));
                data.putDouble("longitude", Double.parseDouble(longField.getText().toString()));
                msg.setData(data);
                sendMessage(msg);
                // Dismisses only after the message has been handed to sendMessage.
                alert.dismiss();
            });
            alert.show();
        });

        ((Button) view.findViewById(R.id.check_server_version)).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), ServerVersionActivity.class))
        );

        ((Button) view.findViewById(R.id.test_base_tile)).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), TestBaseTileActivity.class))
        );

        ((Button) view.findViewById(R.id.send_device_info)).setOnClickListener(v -> sendDeviceInfo());

        ((Button) view.findViewById(R.id.force_logout))
                .setOnClickListener(
                    view1 -> UserPersister.getInstance().sendKickOut(getContext())
                );


        ((TextView) view.findViewById(R.id.crashlytics))
                .setText(getActivity().getString(R.string.crashlytics_version, Crashlytics.getInstance().getVersion()));

        ((TextView) view.findViewById(R.id.flurry))
                .setText(getActivity().getString(R.string.flurry_version, FlurryAgent.getReleaseVersion()));

        return view;
    }

    /**
     * Service buttons have an effect only after the host calls this with a messenger; passing null
     * turns sending off again.
     */
    public void setService(Messenger serviceMessenger) {
        this.serviceMessenger = serviceMessenger;
    }

    /**
     * Updates the step text only while the view exists. Before onCreateView, or after the view is
     * destroyed, getView is null and the call does nothing.
     */
    public void showSteps(int steps) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.currentSteps))
                    .setText(String.valueOf(steps));
        }
    }

}
