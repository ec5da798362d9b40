/*
 * Shows one notification on/off switch per installed app, grouped into new, enabled and disabled
 * sections under an all-apps switch, and saves the changes when the fragment stops.
 * onActivityCreated parses the app list from the fragment arguments and splitAppLists sorts it by
 * toggle state. A background task then loads the icons before the section rows are added. Each row
 * switch writes its state into the shared setting object and records that object in
 * settingsChangedSet. The all-apps and new-apps switches only set row switches, so their changes
 * reach that set the same way, and onStop turns still-new apps off and writes the set.
 */
package com.briratec.app.android.features.settings;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class GeneralNotificationSettingsFragment extends SettingsFragment {

    public static final String FRAGMENT_TAG = "fragment_NOTIFICATIONS";

    private ArrayList<GeneralNotificationSettings> enabledSettingsList;
    private ArrayList<GeneralNotificationSettings> disabledSettingsList;
    private ArrayList<GeneralNotificationSettings> settingsList;
    private ArrayList<GeneralNotificationSettings> newSettingsList;
    /**
     * Every app row switch built by makeSettingsView, whatever its section; confirming the
     * all-apps switch sets each of them.
     */
    private ArrayList<SwitchCompat> switchList;
    /**
     * Only the switches of rows in the new-apps section, which the new-apps header switch drives.
     */
    private ArrayList<SwitchCompat> newAppSwitchList;
    /**
     * Settings whose toggle changed since the lists were built; being a set, a setting switched
     * several times is still saved once in onStop.
     */
    private Set<GeneralNotificationSettings> settingsChangedSet;

    /**
     * Filled by the background task; an app whose package is not found gets no entry, so lookups
     * for it return null.
     */
    private Map<GeneralNotificationSettings, Bitmap> settingsIconMap;
    private LayoutInflater inflater;
    /**
     * Set only while the negative button reverts the all-apps switch, so that revert does not open
     * the confirmation dialog again.
     */
    private boolean silentCheck = false;

    private LinearLayout makeDisabledSettingsHeaderView() {
        return makeSettingsHeaderView(R.string.disabled_apps);
    }

    private LinearLayout makeEnabledSettingsHeaderView() {
        return makeSettingsHeaderView(R.string.enabled_apps);
    }

    /**
     * The header switch starts unchecked and, when flipped, sets every new-app row switch; each of
     * those row listeners then updates its own setting and marks it changed.
     */
    private LinearLayout makeNewSettingsHeaderView() {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.new_settings_header_layout, null);

        TextView header = (TextView) view.findViewById(R.id.settings_header_text);
        SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.new_settings_switch);

        header.setText(R.string.new_apps);
        toggle.setChecked(false);
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.setChecked(isChecked);
            for(SwitchCompat newAppSwitch : newAppSwitchList) {
                newAppSwitch.setChecked(isChecked);
            }
        });

        return view;
    }

    private LinearLayout makeSettingsHeaderView(int headerStringId) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.settings_header_layout, null);

        TextView header = (TextView) view.findViewById(R.id.settings_header_text);
        header.setText(headerStringId);

        return view;
    }

    /**
     * Builds one app row from the setting's name, icon and current state, and registers its switch
     * so the all-apps and new-apps switches can drive it.
     */
    private LinearLayout makeSettingsView(final GeneralNotificationSettings setting, boolean isNewApp) {
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.general_notification_settings_layout, null);

        ImageView icon = (ImageView) layout.findViewById(R.id.general_notification_icon_image);
        TextView name = (TextView) layout.findViewById(R.id.general_notification_text);
        SwitchCompat toggle = (SwitchCompat) layout.findViewById(R.id.general_notification_switch);

        icon.setImageBitmap(settingsIconMap.get(setting));
        name.setText(setting.getAppName());
        toggle.setChecked(setting.getToggleState() == AndroidConstants.TOGGLE_STATE_ON);
        toggle.setContentDescription(String.format(getResources().getString(R.string.app_notification_toggle_cont_desc_format), setting.getPackageId()));

        // Fires for user taps and for programmatic setChecked calls alike, which is how bulk
        // switches propagate into the settings and the changed set.
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.setChecked(isChecked);
            setting.setToggleState(isChecked ? AndroidConstants.TOGGLE_STATE_ON : AndroidConstants.TOGGLE_STATE_OFF);
            settingsChangedSet.add(setting);
        });

        if(isNewApp) newAppSwitchList.add(toggle);
        switchList.add(toggle);
        return layout;
    }

    private LinearLayout makeToggleAllView(final boolean allOn) {
        final LinearLayout allLayout = (LinearLayout) inflater.inflate(R.layout.general_notification_settings_layout, null);

        ImageView icon = (ImageView) allLayout.findViewById(R.id.general_notification_icon_image);
        TextView name = (TextView) allLayout.findViewById(R.id.general_notification_text);
        SwitchCompat toggle = (SwitchCompat) allLayout.findViewById(R.id.general_notification_switch);

        icon.setImageResource(R.drawable.icon_general_notification);
        name.setText(R.string.all_apps);
        toggle.setChecked(allOn);
        toggle.setContentDescription(getResources().getString(R.string.all_apps_notification_toggle_cont_desc));

        // Each flip asks for confirmation first; the switch already shows the new state while the
        // dialog is open.
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!silentCheck) {
                final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                dialog.setTitle(R.string.confirm_toggle_all);
                dialog.addMessage(isChecked ? R.string.turn_all_on : R.string.turn_all_off);
                dialog.setOptionalMode();
                // Cancelling flips the switch back to its earlier state without touching any row
                // switch.
                dialog.setNegativeButton(v -> {
                    silentCheck = true;
                    buttonView.toggle();
                    silentCheck = false;
                    dialog.dismiss();
                });
                // Confirming pushes the new state into every row switch, including new apps, so
                // all their settings change and get saved.
                dialog.setPositiveButton(v -> {
                    buttonView.setChecked(isChecked);
                    for(SwitchCompat toggle1 : switchList) {
                        toggle1.setChecked(isChecked);
                    }
                    dialog.dismiss();
                });
                dialog.show();
            }
        });

        return allLayout;
    }

    private void populateDisabledAppsList() {
        if (!disabledSettingsList.isEmpty()) {
            addView(makeDisabledSettingsHeaderView());
            for (GeneralNotificationSettings setting : disabledSettingsList) {
                if (setting.getAppName() != null) {
                    LinearLayout tweetLayout = makeSettingsView(setting, false);
                    addView(tweetLayout);
                }
            }
        }
    }

    private void populateEnabledAppsList() {
        if (!enabledSettingsList.isEmpty()) {
            addView(makeEnabledSettingsHeaderView());
            for (GeneralNotificationSettings setting : enabledSettingsList) {
                if (setting.getAppName() != null) {
                    LinearLayout tweetLayout = makeSettingsView(setting, false);
                    addView(tweetLayout);
                }
            }
        }
    }

    /**
     * Rows without an app name are skipped here, as in the enabled and disabled sections, and a
     * section with no entries gets no header either.
     */
    private void populateNewAppsList() {
        if (!newSettingsList.isEmpty()) {
            addView(makeNewSettingsHeaderView());
            for (GeneralNotificationSettings setting : newSettingsList) {
                if (setting.getAppName() != null) {
                    LinearLayout tweetLayout = makeSettingsView(setting, true);
                    addView(tweetLayout);
                }
            }
        }
    }

    /**
     * Splits the settingsList into the disabled, enabled and new lists
     *
     * @return {@code true} if all items in settingsList are turned on
     */
    private boolean splitAppLists() {
        // For states ON, NEW, ON this gives two enabled, one new and no disabled entries, and
        // returns false, so the all-apps switch starts off.
        boolean allOn = true;
        for (GeneralNotificationSettings setting : settingsList) {
            switch(setting.getToggleState()){
                case AndroidConstants.TOGGLE_STATE_OFF:
                    disabledSettingsList.add(setting);
                    allOn = false;
                    continue;
                case AndroidConstants.TOGGLE_STATE_ON:
                    enabledSettingsList.add(setting);
                    continue;
                case AndroidConstants.TOGGLE_STATE_NEW:
                    newSettingsList.add(setting);
                    allOn = false;
                    continue;
                // A setting with any other state lands in no list, gets no row and leaves allOn
                // unchanged.
                default:
                    Log.e(FRAGMENT_TAG, "unknown toggle state");
            }
        }

        return allOn;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lists are recreated on every call, so the views built below hold only this call's
        // settings.
        settingsList = new ArrayList<>();
        settingsIconMap = new HashMap<>();
        newSettingsList = new ArrayList<>();
        enabledSettingsList = new ArrayList<>();
        disabledSettingsList = new ArrayList<>();
        switchList = new ArrayList<>();
        newAppSwitchList = new ArrayList<>();
        settingsChangedSet = new HashSet<>();
        final PackageManager pm = getActivity().getPackageManager();
        final int launcherIconSize = (int)getActivity().getResources().getDimension(android.R.dimen.app_icon_size);

        try {
            // The app list arrives as a JSON array string under the "installedAppList" argument.
            JSONArray settingsJSONList = new JSONArray(getArguments().getString("installedAppList"));
            for (int i = 0; i < settingsJSONList.length(); i++) {
                settingsList.add(GeneralNotificationSettingsUtil.fromJSONobject(settingsJSONList.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(FRAGMENT_TAG, "Exception in onActivityCreated()", e);
            Crashlytics.getInstance().core.logException(e);
        }

        // Must be set before any make*View call, since they all inflate through it.
        inflater = getActivity().getLayoutInflater();
        // splitAppLists must run before the toggle-all row is built, because its result sets that
        // switch and the later populate calls read the lists it fills.
        addView(makeToggleAllView(splitAppLists()));

        // Icons are loaded off the main thread behind a progress dialog, and the section rows are
        // added only afterwards, so each row finds its icon in the map.
        new AsyncTask<Void, Void, Void>() {
            BriratecProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new BriratecProgressDialog(getActivity());
                dialog.setMessage(R.string.loading_apps);
                dialog.show();
            }
            @Override
            protected Void doInBackground(Void... params) {
                for (GeneralNotificationSettings setting : settingsList) {
                    try {
                        // The app icon is turned into a bitmap and scaled to the launcher icon
                        // size when needed.
                        Bitmap icon = ImageUtil.createScaledBitmapIfNeeded(ImageUtil.drawableToBitmap(pm.getApplicationIcon(setting.getPackageId())), launcherIconSize);
                        settingsIconMap.put(setting, icon);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(FRAGMENT_TAG, "Exception in onActivityCreated()", e);
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the fragment's view is already gone, no rows are added, but the dialog is
                // still dismissed.
                if(getView() != null) {
                    populateNewAppsList();
                    populateEnabledAppsList();
                    populateDisabledAppsList();
                }
                dialog.dismiss();
            }
        }.execute();
    }

    @Override
    public void onStop() {
        // Apps never switched off the NEW state are saved as OFF, so they are no longer listed as
        // new next time.
        for(GeneralNotificationSettings setting : settingsList) {
            if(setting.getToggleState() == AndroidConstants.TOGGLE_STATE_NEW) {
                setting.setToggleState(AndroidConstants.TOGGLE_STATE_OFF);
                settingsChangedSet.add(setting);
            }
        }
        GeneralNotificationSettingsUtil.updateGeneralNotificationSettingsTable(getActivity(), settingsChangedSet);
        SharedPreferencesUtil.setNewAppInstalled(getActivity(), false);
        // The base onStop calls pushChangesToServer, which this class does not override.
        super.onStop();
    }
}
