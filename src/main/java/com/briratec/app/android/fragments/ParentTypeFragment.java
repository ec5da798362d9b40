/*
 * Onboarding screen where the user picks parent or expecting; choosing parent reveals child fields
 * that must all be filled before continue is enabled. onCreateView finds the views and
 * onActivityCreated wires their listeners, so that order is required. On continue, an expecting
 * user goes straight to pairing, while a parent's child profile is pushed to the service when a
 * network is available, with the result handled in onBabySettingsPushed. Every path, including
 * errors once their dialog is confirmed, ends in goToHomeScreen, which makes pairing the home
 * screen and turns on the affirmations firmware setting.
 */
package com.briratec.app.android.fragments;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.ReloginCallback;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;
import com.briratec.rest.data.FwSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ParentTypeFragment extends Fragment implements BabySettingsListener {

    public static final String FRAGMENT_TAG = "ParentTypeFragment";
    private static final String TAG = FRAGMENT_TAG;
    /**
     * Each type holds its radio's id and whether the child section is shown for it.
     */
    private enum ParentType {
        PARENT(R.id.parent_radio, true),
        EXPECTING(R.id.expecting_radio, false);

        private final int radioId;
        private final boolean showChild;

        ParentType(int radioId, boolean showChild) {
            this.radioId = radioId;
            this.showChild = showChild;
        }

        /**
         * Mutual exclusion between the type radios is done by hand here, by unchecking every radio
         * except this type's.
         */
        void clearOthers(View container) {
            for (ParentType pt : values()) {
                if (pt != this) {
                    RadioButton radio = (RadioButton) container.findViewById(pt.radioId);
                    radio.setChecked(false);
                }
            }
        }
    }

    /**
     * Reacts only to a radio becoming checked; the unchecks made by clearOthers are ignored.
     */
    private class ParentTypeListener implements CompoundButton.OnCheckedChangeListener {
        private final ParentType parentType;

        private ParentTypeListener(ParentType parentType) {
            this.parentType = parentType;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (parentType == ParentType.PARENT) {
                    // Once parent has been chosen, this stays true, so a later switch to expecting
                    // fades the child section out instead of hiding it at once.
                    needsFadeOut = true;
                }

                parentType.clearOthers(getView());
                userParentType = parentType;
                setChildSettingsVisibility(parentType.showChild);
                updateContinueState();
            }
        }
    }

    /**
     * Makes a whole row act as its radio. It only ever checks, so tapping a row that is already
     * chosen does nothing.
     */
    private class RadioSurrogateListener implements View.OnClickListener {
        private final RadioButton radioButton;

        private RadioSurrogateListener(RadioButton radioButton) {
            this.radioButton = radioButton;
        }

        @Override
        public void onClick(View v) {
            if (!radioButton.isChecked()) {
                radioButton.setChecked(true);
            }
        }
    }

    private Button continueButton;

    private View childSettings;
    private View parentButton;
    private View expectingButton;

    private EditText nameEntry;
    private EditText birthdayEntry;
    private RadioGroup childGender;

    private RadioButton parentRadio;
    private RadioButton expectingRadio;
    private User user;
    /**
     * Null until a type radio is checked; isEntryComplete is false while it is null.
     */
    private ParentType userParentType;
    /**
     * Null until a date is picked in the birthday dialog.
     */
    private Calendar birthday;
    private BriratecProgressDialog savingBabySettingsDialog;
    private boolean needsFadeOut = false;

    /**
     * Confirming the error still leads to goToHomeScreen, so a failed save never blocks
     * onboarding.
     */
    private void displayErrorDialog(int error) {
        final BriratecAlertDialog dialog = new BriratecAlertDialog(getActivity());
        dialog.setMessage(error);

        dialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, view -> {
            goToHomeScreen();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * The firmware settings request is sent with a callback that ignores its result, and the
     * switch to pairing happens straight away without waiting for it.
     */
    private void goToHomeScreen() {
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferencesUtil.setHomeFragmentTag(userPrefs, BriratecMainActivity.FragmentType.PAIRING.getTag());

        FwSettings settings = user.getFirmwareSettings();
        // Builds a copy of the current firmware settings with affirmations set to true.
        settings = settings.edit().affirmations(true).build();

        user.setFirmwareSettings(getContext(), settings, new ReloginCallback(getContext(), (ok, response) -> {
            // Continue regardless of the result
        }));
        ((BriratecMainActivity) getContext()).switchToFragment(BriratecMainActivity.FragmentType.PAIRING, new Bundle());
    }

    /**
     * Parent needs a non-empty name, a picked birthday and a checked gender (-1 means none is
     * checked); expecting needs nothing more; no choice yet gives false.
     */
    private boolean isEntryComplete() {
        if (userParentType == ParentType.PARENT) {
            return nameEntry.getText().length() > 0 &&
                    birthday != null &&
                    childGender.getCheckedRadioButtonId() != -1;
        } else {
            return userParentType == ParentType.EXPECTING;
        }
    }

    /**
     * The section is always made visible or invisible, but the animation plays only when showing
     * it, or when hiding it after parent was chosen.
     */
    private void setChildSettingsVisibility(boolean visible) {
        childSettings.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (visible || needsFadeOut) {
            int animId = visible ? R.anim.fade_in_out : R.anim.fade_out_in;
            Animation animation = AnimationUtils.loadAnimation(getContext(), animId);
            childSettings.startAnimation(animation);
        }
    }

    private void updateContinueState() {
        continueButton.setEnabled(isEntryComplete());
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views were found in onCreateView, which runs before this. The host must be a
        // BriratecMainActivity.
        BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        // The user is stored for goToHomeScreen and for the profile push.
        user = activity.getCurrentUser();

        // Set up the parent type radio buttons so that clicking anywhere in the button's region
        // will be the equivalent of clicking the radio button
        parentButton.setOnClickListener(new RadioSurrogateListener(parentRadio));
        parentRadio.setOnCheckedChangeListener(new ParentTypeListener(ParentType.PARENT));

        expectingButton.setOnClickListener(new RadioSurrogateListener(expectingRadio));
        expectingRadio.setOnCheckedChangeListener(new ParentTypeListener(ParentType.EXPECTING));

        nameEntry.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        updateContinueState();
                    }
                }
        );

        birthdayEntry.setOnClickListener(view -> {
            // The picker opens at the date chosen before, or at today.
            final Calendar current = birthday != null ? birthday : Calendar.getInstance();

            DatePickerDialog dpd = new DatePickerDialog(
                    ParentTypeFragment.this.getContext(),
                    (dateView, year, month, dayOfMonth) -> {
                        // DatePicker months are zero-based, as GregorianCalendar expects, and the
                        // time is set to local midnight.
                        ParentTypeFragment.this.birthday = new GregorianCalendar(year, month, dayOfMonth);

                        birthdayEntry.setText(
                                DateUtils.formatDateTime(
                                        ParentTypeFragment.this.getContext(),
                                        ParentTypeFragment.this.birthday.getTimeInMillis(),
                                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                )
                        );

                        updateContinueState();
                    },
                    current.get(Calendar.YEAR),
                    current.get(Calendar.MONTH),
                    current.get(Calendar.DAY_OF_MONTH)
            );

            // Prevent the user from selecting a baby more than 5 years in the past and no more than
            // 1 year in the future.
            final long today = System.currentTimeMillis();
            dpd.getDatePicker().setMinDate(today - 157784630000L);
            // The limits are always measured from today. 157784630000 ms is
            // about 1826.2 days, roughly 5 × 365.24. 31556926000 ms is about 365.24 days.
            dpd.getDatePicker().setMaxDate(today + 31556926000L);
            dpd.show();
        });

        // Any change of gender re-checks whether continue can be enabled.
        childGender.setOnCheckedChangeListener((group, radioId) -> updateContinueState());

        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Continue is enabled only when the entry is complete, so an incomplete
                        // click throws instead of saving.
                        if (isEntryComplete()) {
                            if (userParentType == ParentType.PARENT) {
                                String childName = nameEntry.getText().toString();
                                // Example: a picker result of (2021, 2, 3) is 3 March and formats
                                // as "2021-03-03"; Locale.US keeps the digits in ASCII form.
                                String birthdayString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(birthday.getTimeInMillis()));
                                int childGenderId;

                                // The boy radio maps to 2 and the girl radio to 1; any other id
                                // maps to -1.
                                switch (childGender.getCheckedRadioButtonId()) {
                                    case R.id.child_gender_boy:
                                        childGenderId = 2;
                                        break;
                                    case R.id.child_gender_girl:
                                        childGenderId = 1;
                                        break;
                                    default:
                                        childGenderId = -1;
                                }

                                ChildUser childUser = new ChildUser.Builder()
                                        .childName(childName)
                                        .childBirthDate(birthdayString)
                                        .childGender(childGenderId)
                                        .create();

                                // Without a network the error dialog is shown, and its OK still
                                // moves on. With a network, the progress dialog waits for
                                // onBabySettingsPushed.
                                if (NetworkUtil.isNetworkAvailable(ParentTypeFragment.this.getActivity())) {
                                    APIAccessUtil.pushBabyProfileToService(
                                            ParentTypeFragment.this.getActivity(),
                                            user,
                                            childUser,
                                            false,
                                            ParentTypeFragment.this
                                    );
                                    savingBabySettingsDialog.show();
                                } else {
                                    displayErrorDialog(R.string.baby_settings_network_error);
                                }
                            } else {
                                goToHomeScreen();
                            }
                        } else {
                            throw new RuntimeException("Continue button should not be clickable unless all entries were filled.");
                        }
                    }
                }
        );
    }

    @Override
    public void onBabySettingsPushed(int httpStatusCode, String jsonResponse) {
        if (savingBabySettingsDialog.isShowing()) {
            savingBabySettingsDialog.dismiss();
        }

        switch (httpStatusCode) {
            case 201:
                // Hand the returned child_user record to the background service to persist it
                Message childUserMessage = Message.obtain();
                // The raw JSON response travels in the message bundle under the "child_user" key.
                childUserMessage.obj = Messages.PERSIST_BABY_SETTINGS;
                Bundle bundle = new Bundle();
                bundle.putString("child_user", jsonResponse);
                childUserMessage.setData(bundle);
                ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(childUserMessage);
                goToHomeScreen();
                break;
            case 409 :
                displayErrorDialog(R.string.baby_already_exists);
                break;
            case 500:
                displayErrorDialog(R.string.baby_settings_network_error);
                break;
            default:
                Log.d(TAG, "Push baby settings returned http status code: " + httpStatusCode);
                goToHomeScreen();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.parent_type, container, false);

        childSettings = rootView.findViewById(R.id.child_settings);
        parentButton = rootView.findViewById(R.id.parent_button);
        expectingButton = rootView.findViewById(R.id.expecting_button);
        parentRadio = (RadioButton) rootView.findViewById(R.id.parent_radio);
        expectingRadio = (RadioButton) rootView.findViewById(R.id.expecting_radio);
        nameEntry = (EditText) rootView.findViewById(R.id.child_name);
        birthdayEntry = (EditText) rootView.findViewById(R.id.child_birthday);
        childGender = (RadioGroup) rootView.findViewById(R.id.child_gender);
        continueButton = (Button) rootView.findViewById(R.id.continue_button);

        // Created together with the views, before onActivityCreated wires the continue button that
        // shows it.
        savingBabySettingsDialog = new BriratecProgressDialog(getActivity());

        return rootView;
    }
}
