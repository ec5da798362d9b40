/*
 * Base screen for device options: it supplies shared helpers for removing the device, binding
 * setting switches and showing update or alarm state, while subclasses receive data through
 * onDataReceived. Removal runs as a round trip: a confirmation dialog sends a deregistration
 * message to the background service and shows a progress dialog, and
 * onDeviceDeregisteredFromServer later closes that dialog and either leaves for the home screen or
 * shows a warning. The progress dialog is only created in onActivityCreated, so removal and its
 * result handler depend on that step having run. Switches read their stored touch setting on a
 * background thread and then attach a listener that saves changes, with weather alerts also
 * depending on location services.
 */
package com.briratec.app.android.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;

public abstract class OptionsFragment extends Fragment {

    public static final String
            BUNDLE_PERIPHERAL_NAME = "bundle_peripheral",
            PRIVACY_POLICY = "PrivacyPolicy",
            TERMS_OF_SERVICE = "TermsOfService";
    protected Bundle arguments;
    /**
     * Shown once the deregistration message is sent and dismissed by
     * onDeviceDeregisteredFromServer; it stays null until onActivityCreated.
     */
    private BriratecProgressDialog progressDialog;

    public OptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Static, so callers can get the options screen type without an instance; it is always
     * DEVICE_SETTINGS.
     */
    public static BriratecMainActivity.FragmentType getOptionsFragmentType()
    {
        return BriratecMainActivity.FragmentType.DEVICE_SETTINGS;
    }

    void deregisterDevice()
    {
        deregisterDevice(R.string.remove_device_confirm);
    }


    /**
     * message is a string resource id. Only the positive button does anything; the deregistration
     * outcome arrives later through onDeviceDeregisteredFromServer, not from this method.
     */
    void deregisterDevice(int message)
    {
        final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
        dialog.setOptionalMode();
        dialog.setMessage(message);

        dialog.setPositiveButton(dialogView ->
        {

            // The fragment may already be detached when the button is pressed; then nothing is
            // sent, but the dialog is still dismissed.
            if(getActivity() != null)
            {
                Message msg = Message.obtain();
                msg.obj = Messages.PERIPHERAL_MSG_TYPE_DEREG;

                ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);

                progressDialog.show();
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because it needs the host activity, which is why removal must not start
        // before this callback.
        progressDialog = new BriratecProgressDialog(getActivity());
    }


    /**
     * @param bundle The parcelable bundle of data
     */
    public abstract void onDataReceived(Bundle bundle);

    /**
     * On success the progress dialog is closed if open and the stack is cleared on the way to the
     * default home screen; on failure the user stays here and sees a warning.
     */
    public void onDeviceDeregisteredFromServer(boolean status)
    {
        if(status)
        {
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("bundle_clear_stack",true);
            ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.getDefaultHomeType(),bundle);
        }
        else
        {
            progressDialog.dismiss();

            BriratecInfoDialog warningDialog = new BriratecInfoDialog(getActivity());
            warningDialog.setWarningMode();
            warningDialog.setMessage(R.string.remove_device_error);
            warningDialog.show();
        }
    }

    /**
     * Runs once location is back on: if the weather feature is enabled, it stores weather alerts
     * as on, then rebinds the switch so it shows the stored value.
     */
    public void onLocationServicesTurnedOn()
    {
        if(EnabledFeaturesUtil.Feature.WEATHER.isEnabled())
        {
            SharedPreferences prefs = getActivity().getSharedPreferences("user", 0);

            SharedPreferencesUtil.setTouchSetting(prefs, "weather_alerts_on", true);
            // The switch only updates when setUpSwitch's background read finishes, not at once.
            setUpSwitch((SwitchCompat) getView().findViewById(R.id.weather_alerts_switch), "weather_alerts_on");
        }
    }

    /**
     * The stored value is read off the main thread, and the view work runs in onPostExecute on the
     * main thread. setChecked runs before this call's listener is attached, so restoring the
     * stored value does not trigger this call's save logic.
     */
    void setUpSwitch(final SwitchCompat switchToSetUp, final String sharedPrefConstant)
    {
        final SharedPreferences prefs = getActivity().getSharedPreferences("user", 0);
        // Permissions needed for this key, checked each time the switch is turned on.
        final String[] permission = SharedPrefsConstants.getPermissionsForSwitch(sharedPrefConstant);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return SharedPreferencesUtil.getTouchSetting(getContext(), sharedPrefConstant);
            }

            @Override
            protected void onPostExecute(final Boolean switchValue) {
                // The app may have been closed by the time the async task has finished.
                if ( OptionsFragment.this.isAdded() ) {
                    GoogleAnalyticsUtil.createGaLog(getString(R.string.ga_category_notification), getString(R.string.ga_action_state), sharedPrefConstant + " state: " + switchValue);

                    // Remove and re-add the switch
                    ViewGroup parent = (ViewGroup) switchToSetUp.getParent();
                    // Keeping the index puts the switch back in the same position among its
                    // siblings.
                    int index = parent.indexOfChild(switchToSetUp);
                    parent.removeView(switchToSetUp);
                    parent.addView(switchToSetUp, index);

                    switchToSetUp.setChecked(switchValue);
                    switchToSetUp.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        // Trace: the user turns the switch on and a permission popup opens, so
                        // toggle turns it off again. That re-enters this listener with isChecked
                        // false, skips this branch and saves false.
                        if(isChecked && ((BriratecMainActivity)getActivity()).displayPermissionsPopup(permission))
                        {
                            //Toggle the switch off if we're opening a permission popup
                            switchToSetUp.toggle();
                        }
                        else if(sharedPrefConstant.equals("weather_alerts_on"))
                        {
                            // With location on, the activity is told and the value saved. With
                            // location off, switching on opens the location prompt and unchecks
                            // the switch, and that uncheck re-enters here and saves false.
                            // Switching off with location off only saves and does not notify the
                            // activity.
                            if(LocationUtil.isLocationEnabled(getActivity()))
                            {
                                //Toggle it in the activity and save off the value
                                ((BriratecMainActivity)getActivity()).onWeatherAlertToggled(isChecked);
                                SharedPreferencesUtil.setTouchSetting(prefs, sharedPrefConstant, isChecked);
                            }
                            else
                            {
                                if(isChecked)
                                {
                                    turnOnLocationServices();
                                    compoundButton.setChecked(false);
                                }
                                else
                                {
                                    SharedPreferencesUtil.setTouchSetting(prefs, sharedPrefConstant, isChecked);
                                }
                            }
                        }
                        else
                        {
                            // Save the sharedPrefConstant to the state that switch is at.
                            SharedPreferencesUtil.setTouchSetting(prefs, sharedPrefConstant, isChecked);
                        }
                    });
                }

            }
        }.execute();

    }

    /**
     * deviceInfo is only checked for null. The row is recolored and opens the alarms list only
     * when a view exists and the feature is enabled; otherwise nothing changes.
     */
    void setVibratingAlarmOption(DeviceInfo deviceInfo)
    {
        if (deviceInfo != null && getView() != null)
        {
            if (EnabledFeaturesUtil.Feature.VIBRATING_ALARM.isEnabled())
            {
                TextView vibrating_alarm = (TextView) getView().findViewById(R.id.silent_alarm_text);
                vibrating_alarm.setTextColor(ContextCompat.getColor(getContext(),R.color.device_text));
                getView().findViewById(R.id.silent_alarm).setOnClickListener(view->((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ALARMS_LIST, null));
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's layout space; nothing happens once the view is
     * gone.
     */
    void showUpdateAvailable(boolean update){

        if (getView() != null)
        {
            if(update)
            {
                getView().findViewById(R.id.icon_update).setVisibility(View.VISIBLE);
            }
            else
            {
                getView().findViewById(R.id.icon_update).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The message is formatted with the app name; the positive button opens location settings only
     * while the fragment is attached.
     */
    void turnOnLocationServices()
    {
        final BriratecInfoDialog turnOnLocationDialog = new BriratecInfoDialog(getActivity());
        turnOnLocationDialog.setTitle(R.string.location_services_disabled);
        turnOnLocationDialog.setMessage(R.string.location_services_request, getString(R.string.app_name));
        turnOnLocationDialog.setOptionalMode();
        turnOnLocationDialog.setPositiveButton(view -> {
            if(getActivity() != null) {
                ((BriratecMainActivity) getActivity()).openLocationSettings();
            }
            turnOnLocationDialog.dismiss();
        });
        turnOnLocationDialog.show();
    }

    public void updateAvailable(boolean available)
    {
        showUpdateAvailable(available);
    }

    /**
     * Forwards the state to a child fragment tagged "sleep_fragment" and does nothing when no such
     * child exists.
     */
    public void updateCurrentSleepState(boolean currentSleepState)
    {
        SleepModeFragment fragment = (SleepModeFragment) getChildFragmentManager().findFragmentByTag("sleep_fragment");
        if(fragment != null)
            fragment.setCurrentSleepState(currentSleepState);
    }

}
