/*
 * Builds the device settings screen. onCreate prepares the map between heart-rate modes and radio
 * buttons. onActivityCreated then asks the background service for device info, wires the click
 * handlers through setClickables, and hides rows and whole sections for disabled features. Device
 * data that arrives later through onDataReceived is merged into the shared arguments bundle, which
 * several click handlers forward to other screens. The heart-rate choice and the affirmation flag
 * are held in fields and compared with the user's stored settings in onStop, which saves any
 * change through the user object and the background service.
 */
package com.briratec.app.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.api.ReloginCallback;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.User;
import com.briratec.rest.data.FwSettings;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.data.HeartRateMode;

import java.util.HashMap;
import java.util.Map;

/*
 * This Fragment allows the user choose what notifications they'd like to
 * receive from their device and diagnose common device issues.
 *
 */
public class DeviceOptionsFragment extends OptionsFragment {
    public static final String FRAGMENT_TAG = "fragment_DEVICE_OPTIONS";
    public static final  String BUNDLE_BATTERY_LEVEL = "bundle_battery_level";
    public static final String BUNDLE_LAST_SYNC = "bundle_last_sync";
    public static final String BUNDLE_PERIPHERAL_NAME = "bundle_peripheral";
    public static final String BUNDLE_DEVICE_INFO = "bundle_device_info";
    private static final String TAG = "DeviceOptionsFrag";
    private static final String GA_SCREEN_NAME = "DeviceSettings";

    /**
     * Heart-rate mode picked in the radio group. It stays null unless the continuous heart-rate
     * setup below runs, and while null onStop skips both the comparison and the service message.
     */
    private HeartRateMode hrSetting;
    /**
     * Copied from the user's firmware settings at activity creation; onStop writes it back only
     * when it differs from the stored value.
     */
    private boolean affirmationEnabled;

    /**
     * Maps each of the three modes to its radio button id; the checked-change listener searches it
     * in reverse to turn an id back into a mode.
     */
    private Map<HeartRateMode, Integer> hrSettingMap;

    public DeviceOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_options_layout, container, false);
        return view;
    }

    @Override
    public void onDataReceived(Bundle data) {
        // Does nothing until the view exists and data is non-null, because the rows below are
        // looked up in the view. The incoming values are merged into the shared arguments with the
        // clear-stack flag forced to false, so the device info screen opened from the debug row
        // receives them.
        if (getView() != null && data != null) {
            arguments.putAll(data);
            arguments.putBoolean("bundle_clear_stack", false);

            ((TextView)getView().findViewById(R.id.debug_info_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.device_text));
            getView().findViewById(R.id.debug_info).setOnClickListener((view) -> ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.DEVICE_INFO, arguments));


            /* check if the alarm setting should be enabled */
            setVibratingAlarmOption(BriratecBluetoothManager.getInstance(getActivity()).getPeripheral(((BriratecMainActivity)getActivity()).getCurrentUser().getTrackerId()).getDeviceInfo());
        }
    }

    /**
     * Hides rows and sections for disabled features and sets up the heart-rate selector. The rest
     * of the method is skipped once a back press is queued.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
        if (user != null) {
            affirmationEnabled = user.getFirmwareSettings().isAffirmationsEnabled();
        }
        if(user == null || !user.hasTrackerId()){ // The user doesn't have a tracker registered, so they shouldn't see this screen
            // Posting the back press, rather than calling it directly, makes it run only after
            // this lifecycle callback has returned.
            final Handler handler = new Handler();
            handler.post(()-> ((BriratecMainActivity) getActivity()).pressBackButton());
            return;
        } else {
            // Asks the background service for fresh device info. setClickables wires the rows
            // before the feature checks below hide any of them.
            Message message = Message.obtain();
            message.obj = Messages.DEVICE_INFO_REQUEST;
            ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(message);
            setClickables();
        }

        // When sleep headers are off, the row and any child fragment tagged sleep_fragment are
        // both hidden, the fragment through a child transaction.
        if(!EnabledFeaturesUtil.Feature.SLEEP_HEADERS.isEnabled()){
            getView().findViewById(R.id.sleep_mode_device_entry).setVisibility(View.GONE);
            getView().findViewById(R.id.sleep_mode_device_divider).setVisibility(View.GONE);

            SleepModeFragment sleepFrag = (SleepModeFragment) getChildFragmentManager()
                    .findFragmentByTag("sleep_fragment");
            if (sleepFrag != null) {
                getChildFragmentManager().beginTransaction()
                        .hide(sleepFrag)
                        .commit();
            }
        }
        showUpdateAvailable(UpdateManager.getInstance().hasUpdate());
        showNewAppInstalled(((BriratecMainActivity)getActivity()).checkNewInstalledApps());

        boolean iconsShowing;
        // Each call hides its row and divider when the feature is off and returns whether it is
        // on. The |= operator does not short-circuit, so every call runs and every disabled row is
        // hidden. For example, with only SMS alerts enabled, iconsShowing ends true and the
        // notification section stays.
        iconsShowing = confirmFeatureAllowed(EnabledFeaturesUtil.Feature.INCOMING_CALL_ALERT, R.id.incoming_calls, R.id.incoming_calls_divider);
        iconsShowing |= confirmFeatureAllowed(EnabledFeaturesUtil.Feature.SMS_ALERT, R.id.text_messages, R.id.text_messages_divider);
        iconsShowing |= confirmFeatureAllowed(EnabledFeaturesUtil.Feature.MEETING_REMINDERS, R.id.meetings, R.id.meetings_divider);

        // The notification section is kept if general notifications or any of the three icon
        // alerts is enabled.
        boolean notificationOptionsOn = confirmFeatureAllowed(EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS, R.id.general_notifications, R.id.general_notifications_divider);
        notificationOptionsOn |= iconsShowing;

        boolean smartWatchOptionsOn = confirmFeatureAllowed(EnabledFeaturesUtil.Feature.WEATHER, R.id.weather_alerts, R.id.weather_divider);
        smartWatchOptionsOn |= confirmFeatureAllowed(EnabledFeaturesUtil.Feature.VIBRATING_ALARM, R.id.silent_alarm, R.id.silent_alarm_divider);

        // Only the store row is hidden here; its result does not decide whether a section is
        // shown.
        confirmFeatureAllowed(EnabledFeaturesUtil.Feature.HSN_IAP, R.id.store, R.id.store_divider);

        // Heart Rate setting RadioGroup
        View view = getView();
        if (EnabledFeaturesUtil.Feature.CONTINUOUS_HEARTRATE.isEnabled()) {
            final RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio_setting);
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int radioId) {

                    // setting is a reverse dictionary; search for value
                    for (final HeartRateMode key : hrSettingMap.keySet()) {
                        if (hrSettingMap.get(key).equals(radioId)) {
                            hrSetting = key;
                            return;
                        }
                    }
                    // RadioGroup reports -1 when the selection is cleared, which leaves hrSetting
                    // unchanged; any other id that is not in the map throws.
                    if (radioId != -1) {
                        throw new IllegalArgumentException("Unknown HeartRateSetting value");
                    }
                }
            });
            // The listener is set first, so check fires it and re-derives the same mode. The
            // stored mode must be one of the three keys put in onCreate, because check needs an
            // int id.
            hrSetting = user.getProfile().getHeartRateSetting();
            rg.check(hrSettingMap.get(hrSetting));

            ((RadioButton)view.findViewById(R.id.radio_1)).setText(R.string.on);
            if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
                ((RadioButton)view.findViewById(R.id.radio_2)).setText(R.string.hr_setting_rhr);
            } else {
                view.findViewById(R.id.radio_2).setVisibility(View.GONE);
            }
            ((RadioButton)view.findViewById(R.id.radio_3)).setText(R.string.off);
            ((TextView)view.findViewById(R.id.detail_text)).setText(R.string.hr_setting_description);

        }
        else {
            // Hide Heart Rate setting option from user
            view.findViewById(R.id.hr_setting_title).setVisibility(View.GONE);
            view.findViewById(R.id.hr_setting_title_divider).setVisibility(View.GONE);
            view.findViewById(R.id.hr_setting).setVisibility(View.GONE);
            view.findViewById(R.id.hr_setting_divider).setVisibility(View.GONE);
        }


        // Sections are hidden only after all their rows have been checked, so a section with any
        // enabled row stays visible.
        if(!notificationOptionsOn){
            getView().findViewById(R.id.notification_settings).setVisibility(View.GONE);
        }

        if(!smartWatchOptionsOn) {
            getView().findViewById(R.id.smartwatch_apps_settings).setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map built here must exist before onActivityCreated uses it for the radio group and
        // its listener.
        GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        hrSettingMap = new HashMap<>(3);
        hrSettingMap.put(HeartRateMode.CONTINUOUS, R.id.radio_1);
        hrSettingMap.put(HeartRateMode.EPISODIC, R.id.radio_2);
        hrSettingMap.put(HeartRateMode.OFF, R.id.radio_3);
    }

    @Override
    public void onStop() {
        boolean changed = false;
        User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
        // With no user there is nothing to compare, so only the superclass stop runs.
        if (user == null) {
            super.onStop();
            return;
        }
        FwSettings fwSettings = user.getFirmwareSettings();
        // Check if HeartRate setting was changed
        if (hrSetting != null && !hrSetting.equals(user.getProfile().getHeartRateSetting())) {
            changed = true;
        }
        // Only the affirmation change is written into fwSettings. A heart-rate change just sets
        // the flag; the mode itself goes to the service in the message below.
        if (affirmationEnabled != fwSettings.isAffirmationsEnabled()) {
            changed = true;
            fwSettings = fwSettings.edit().affirmations(affirmationEnabled).build();
        }

        // Any change saves the firmware settings through the user with a relogin callback. If a
        // mode was picked, it is also sent to the background service under the firmwareSettings
        // key, even when only the affirmation flag differed.
        if (changed) {
            BriratecMainActivity mainActivity = (BriratecMainActivity) getActivity();
            user.setFirmwareSettings(mainActivity, fwSettings, new ReloginCallback(mainActivity,null));

            // handling rhr/hr setting switch
            if (hrSetting != null) {
                Message message = Message.obtain();
                message.obj = Messages.SET_FW_SETTINGS;
                Bundle bundle = new Bundle();
                bundle.putSerializable("firmwareSettings", hrSetting);
                message.setData(bundle);
                mainActivity.sendMessageToBackgroundService(message);
            }
        }
        super.onStop();
    }

    private void checkUpdate(){
        ((BriratecMainActivity)getActivity()).checkFirmwareFile(true);
    }

    /**
     * Returns the feature's enabled flag. When the feature is off, the given row and divider are
     * set to GONE so they take no space.
     */
    private boolean confirmFeatureAllowed(EnabledFeaturesUtil.Feature feature, int icon, int divider){
        if(!feature.isEnabled()) {
            getView().findViewById(icon).setVisibility(View.GONE);
            getView().findViewById(divider).setVisibility(View.GONE);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Rows for disabled features still get a listener, one that shows a feature-not-enabled
     * dialog.
     */
    private void setClickables(){
        getView().findViewById(R.id.software_update).setOnClickListener((view)-> checkUpdate());

        getView().findViewById(R.id.trouble_syncing).setOnClickListener((view)-> ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.TIPS, null));

        // App Directed Notifications
        if (EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS.isEnabled()) {
            getView().findViewById(R.id.general_notifications).setOnClickListener((view) -> {
                // Notification access must be granted before the general notification settings can
                // open; otherwise the user is asked to enable it.
                if (GeneralNotificationSettingsUtil.isNotificationAccessOn(getActivity())) {
                    ((BriratecMainActivity) getActivity()).setUpGeneralNotificationSettingsFragment();
                } else {
                    turnOnNotificationAccess();
                }
            });
        } else {
            getView().findViewById(R.id.general_notifications).setOnClickListener((view)->{
                BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                dialog.setMessage(R.string.feature_not_enabled);
                dialog.show();
            });
        }


        User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
        // The device type comes from the tracker id. BAND and PLAY get no notification or
        // smartwatch sections; every other type has its switches and rows set up.
        PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(user.getTrackerId());

        switch(device){
            case BAND:
            case PLAY:
                getView().findViewById(R.id.notification_settings).setVisibility(View.GONE);
                getView().findViewById(R.id.smartwatch_apps_settings).setVisibility(View.GONE);
                break;
            default:
                // Each switch is bound to the preference key passed here; the meeting and weather
                // switches are bound only when their features are on.
                setUpSwitch((SwitchCompat) getView().findViewById(R.id.incoming_calls_switch), "incoming_calls_on");
                setUpSwitch((SwitchCompat) getView().findViewById(R.id.text_messages_switch), "text_messages_on");
                if (EnabledFeaturesUtil.Feature.MEETING_REMINDERS.isEnabled()) {
                    setUpSwitch((SwitchCompat) getView().findViewById(R.id.meetings_switch), "meetings_on");
                }
                if (EnabledFeaturesUtil.Feature.WEATHER.isEnabled()) {
                    setUpSwitch((SwitchCompat) getView().findViewById(R.id.weather_alerts_switch), "weather_alerts_on");
                }

                // Smart Alarm Settings
                if(EnabledFeaturesUtil.Feature.VIBRATING_ALARM.isEnabled()) {
                    // A click on the row shows the firmware update dialog. The background task
                    // reads the saved device info off the main thread and hands it to
                    // setVibratingAlarmOption, which onDataReceived also calls when live data
                    // arrives.
                    getView().findViewById(R.id.silent_alarm).setOnClickListener((view) -> {
                        BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                        dialog.setMessage(R.string.alarm_need_firmware_update);
                        dialog.show();
                    });
                    // The task is started only while attached, since doInBackground reads
                    // preferences through the activity.
                    if(getActivity() != null) {
                        new AsyncTask<Void, Void, DeviceInfo>() {
                            @Override
                            protected DeviceInfo doInBackground(Void... voids) {
                                return SharedPreferencesUtil.getDeviceInfo(getActivity());
                            }

                            @Override
                            protected void onPostExecute(DeviceInfo deviceInfo) {
                                setVibratingAlarmOption(deviceInfo);
                            }
                        }.execute();
                    }
                } else {
                    getView().findViewById(R.id.silent_alarm).setOnClickListener((view) -> {
                        BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                        dialog.setMessage(R.string.feature_not_enabled);
                        dialog.show();
                    });
                }

                // Logging reminders are the only rows this method makes visible, and only when
                // some journal feature exists; a click forwards the shared arguments.
                if (EnabledFeaturesUtil.Feature.hasAnyJournal()) {
                    getView().findViewById(R.id.logging_reminders_divider).setVisibility(View.VISIBLE);
                    View loggingReminders = getView().findViewById(R.id.logging_reminders);
                    loggingReminders.setVisibility(View.VISIBLE);
                    BriratecMainActivity.FragmentType fragType = BriratecMainActivity.FragmentType.JOURNAL_ALARMS_LIST;
                    loggingReminders.setOnClickListener((view) -> ((BriratecMainActivity) getActivity()).switchToFragment(fragType, arguments));
                }
                if (EnabledFeaturesUtil.Feature.HSN_IAP.isEnabled()) {
                    getView().findViewById(R.id.store).setOnClickListener((view) -> ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.STORE, null));
                }
                break;
        }

        // Both rows deregister the device; setting up a new device uses the alternative
        // confirmation text.
        getView().findViewById(R.id.set_up_new_device).setOnClickListener((view)-> deregisterDevice(R.string.remove_device_confirm_alt));

        getView().findViewById(R.id.deregister_device).setOnClickListener((view)-> deregisterDevice());
    }

    private void showNewAppInstalled(boolean showNew) {
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
        if (getView()!=null) {
            if (showNew) {
                getView().findViewById(R.id.icon_new_apps_installed).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.icon_new_apps_installed).setVisibility(View.INVISIBLE);
            }

        }
    }

    private void turnOnNotificationAccess(){
        BriratecInfoDialog infoDialog = new BriratecInfoDialog(getActivity());
        infoDialog.setTitle(R.string.notification_access_disabled);
        infoDialog.setMessage(R.string.notification_access_request, getString(R.string.app_name));
        infoDialog.setOptionalMode();
        // The settings open only while the fragment is still attached; the dialog is dismissed
        // either way.
        infoDialog.setPositiveButton(view -> {
            if(getActivity() != null) {
                ((BriratecMainActivity) getActivity()).openNotificationAccessSettings();
            }
            infoDialog.dismiss();
        });
        infoDialog.show();
    }

}
