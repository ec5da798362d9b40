/*
 * Collects the sign-up form: first and last name, email, password, gender, unit system, height and
 * weight from a nested HeightAndWeightFragment, and a birthday chosen in a DatePickerDialog that
 * is built once and reused. Pressing submit runs every validator. If all pass, a confirmation
 * dialog shows the email, and its positive button builds User.UserParams and hands them to the
 * host activity through OnRegistrationEntryCompleteListener. If any fail, a single warning dialog
 * lists one message for each failed check. The validators read registrationView and
 * measuresFragment, so they work only after onCreateView has run.
 */
package com.briratec.app.android.fragments;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.util.DateUtil;
import com.briratec.rest.User;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class RegistrationFragment extends Fragment  {

    /**
     * Created on the first showDateDialog call and shown again on later calls, so the picker keeps
     * the last date the user set.
     */
    private DatePickerDialog birthdayPickerDialog;
    public static final String FRAGMENT_TAG = "registrationFragment";
    private EditText birthdate;
    /**
     * Kept in a field so that a re-created view puts the same child instance back into
     * heightAndWeightLayout; height, weight and units are read from it during validation and
     * submission.
     */
    private HeightAndWeightFragment measuresFragment;
    /**
     * Text view inside the date picker, looked up only on API 21 and later and clicked before each
     * show; it stays null on older versions or when the search finds nothing.
     */
    private View yearView;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private View registrationView;

    /**
     * The host activity must implement this, because onCreateView casts getActivity() to it; any
     * other activity fails there with a ClassCastException.
     */
    public interface OnRegistrationEntryCompleteListener {
        void onRegistrationEntryComplete(User.UserParams params);
    }

    /**
     * Depth-first search for the first TextView whose activated state equals the flag. The first
     * nested ViewGroup that is not such a TextView ends the search with whatever its own subtree
     * returns, so later siblings are not examined after it. Returns null when nothing matches.
     */
    private View findTextView(ViewGroup viewGroup, boolean activated){
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextView && view.isActivated() == activated) return view;
            else if (view instanceof ViewGroup) {
                return findTextView((ViewGroup)view, activated);
            }
        }
        return null;
    }

    private View findYearView(ViewGroup viewGroup) {
        return findTextView(viewGroup, false);
    }

    /**
     * True when either gender button is checked. The submit path maps anything other than male to
     * FEMALE, so this check is what prevents an unselected gender from being sent.
     */
    private boolean isGenderSelected(){
        boolean flag=((RadioButton) registrationView.findViewById(R.id.radioMale)).isChecked();
        if (!flag) {
            flag = ((RadioButton) registrationView.findViewById(R.id.radioFemale)).isChecked();
        }
        return flag;
    }

    /**
     * Height and weight come from the child fragment; a value of zero or less counts as not
     * entered.
     */
    private boolean isHeightEntered(){
        return measuresFragment.getHeight() > 0;
    }

    private boolean isUnitSelected(){
        boolean flag = ((RadioButton) registrationView.findViewById(R.id.buttonImperial)).isChecked();
        if (!flag) {
            flag = ((RadioButton) registrationView.findViewById(R.id.buttonMetric)).isChecked();
        }
        return flag;
    }

    /**
     * Parses the text with DateUtil.getDateFromString, computes age in whole years, and accepts it
     * only between MIN_USER_AGE and MAX_USER_AGE, both inclusive. Null or unparseable text is
     * invalid.
     */
    private static boolean isValidBirthday(String birthdateStr) {
        if (birthdateStr == null) return false;
        try {
            Date birthdate = DateUtil.getDateFromString(birthdateStr);
            Calendar birthCal = Calendar.getInstance();
            birthCal.setTime(birthdate);
            Calendar now = Calendar.getInstance();
            // The year difference drops by one when this year's birthday has not come yet.
            // Example: the years differ by 14 and the birth month is later than the current month,
            // giving 13; the same month with a later birth day also gives 13; the same day gives
            // 14.
            int age = now.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < birthCal.get(Calendar.MONTH)) age--;
            else if (now.get(Calendar.MONTH) == birthCal.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.DAY_OF_MONTH)) age--;
            return age >= BuildConfig.MIN_USER_AGE && age <= AndroidConstants.MAX_USER_AGE;
        } catch (ParseException e) {
            return false;
        }
    }

    private static boolean isValidEmail(String email){
        // Requires a match with the platform email pattern and a length between the min and max
        // constants, inclusive.
        return (email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() && email.length() >= AndroidConstants.MIN_USER_EMAIL_LENGTH && email.length() <= AndroidConstants.MAX_USER_EMAIL_LENGTH);
    }

    private boolean isValidName(String name){
        // (?s) lets the dot match line breaks, so a name with #, @, % or ! anywhere, even after a
        // newline, is rejected. Empty names and names longer than MAX_USER_NAME_LENGTH also fail.
        return !TextUtils.isEmpty(name) && name.length() <= AndroidConstants.MAX_USER_NAME_LENGTH && !name.matches("(?s).*[#@%!].*");
    }

    private static boolean isValidPassword(String password){
        // Only the length is checked, with inclusive bounds; the characters themselves are not
        // restricted.
        return (password != null && password.length() >= AndroidConstants.MIN_USER_PASSWORD_LENGTH && password.length() <= AndroidConstants.MAX_USER_PASSWORD_LENGTH);
    }

    private boolean isWeightEntered(){
        return measuresFragment.getWeight() > 0;
    }

    private void showDateDialog() {
        // Both the focus listener and the click listener on the birthday field call this, and
        // nothing happens unless the fragment is resumed.
        if(isResumed()) {
            if (birthdayPickerDialog == null) {
                // The initial date is today minus 12 years, with the same month and day.
                Calendar birthDateCal = Calendar.getInstance();
                birthDateCal.add(Calendar.YEAR, -12);
                int year = birthDateCal.get(Calendar.YEAR);
                int month = birthDateCal.get(Calendar.MONTH);
                int dayOfMonth = birthDateCal.get(Calendar.DAY_OF_MONTH);
                birthdayPickerDialog = new DatePickerDialog(getActivity(),
                        (datePicker, y, m, d) -> {
                    Calendar newCal = Calendar.getInstance();
                    // The y, m and d arguments are ignored; the date is read back from the picker
                    // and written in DateUtil's format, which isValidBirthday and the submit path
                    // parse later.
                    newCal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    birthdate.setText(DateUtil.getDateFormatter().format(newCal.getTime()));
                }, year, month, dayOfMonth);
                if (Build.VERSION.SDK_INT >= 21)
                    yearView = findYearView((ViewGroup) birthdayPickerDialog.getDatePicker());
            }
            // Runs before every show, not only the first, whenever a text view was found.
            if (Build.VERSION.SDK_INT >= 21 && yearView != null) yearView.callOnClick();
            birthdayPickerDialog.show();
        }
    }

    public RegistrationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
        final OnRegistrationEntryCompleteListener listener =
          (OnRegistrationEntryCompleteListener) getActivity();
        // The same asset font is applied to every text field and to both gender buttons.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        registrationView = inflater.inflate(R.layout.registration, container, false);
        firstName = (EditText) registrationView.findViewById(R.id.firstName);
        firstName.setTypeface(font);
        lastName = (EditText) registrationView.findViewById(R.id.lastName);
        lastName.setTypeface(font);
        email = (EditText) registrationView.findViewById(R.id.email);
        email.setTypeface(font);
        password = (EditText) registrationView.findViewById(R.id.password);
        password.setTypeface(font);
        RadioButton maleButton = (RadioButton) registrationView.findViewById(R.id.radioMale);
        maleButton.setTypeface(font);
        RadioButton femaleButton = (RadioButton) registrationView.findViewById(R.id.radioFemale);
        femaleButton.setTypeface(font);
        if (measuresFragment == null) measuresFragment = new HeightAndWeightFragment();
        // replace leaves exactly this child in the container, even when the view is inflated
        // again.
        getChildFragmentManager().beginTransaction().replace(R.id.heightAndWeightLayout, measuresFragment).commit();

        birthdate = (EditText) registrationView.findViewById(R.id.birthday);
        birthdate.setTypeface(font);
        // A focus gain opens the picker, and so does a click, because clicking a field that
        // already has focus produces no focus change.
        birthdate.setOnFocusChangeListener((view, b) -> {
            Log.d(FRAGMENT_TAG, "birthday focused on click listener");
            if (b) showDateDialog();
        });
        birthdate.setOnClickListener((view) -> {
            Log.i(FRAGMENT_TAG, "birthday clicked on click listener");
            showDateDialog();
        });
        DisclaimerFragment disclaimerFragment = new DisclaimerFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.disclaimerLayout, disclaimerFragment).commit();

        View submit = registrationView.findViewById(R.id.submit_button);
        submit.requestFocus();
        submit.setOnClickListener(view -> {
            LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_EMAIL_SIGNUP);
            // Runs of spaces collapse to one before trimming, so "  Ann   Marie " becomes "Ann
            // Marie". Email and password are taken exactly as typed.
            String first = firstName.getText().toString().replaceAll("[ ]+"," ").trim();
            String last = lastName.getText().toString().replaceAll("[ ]+"," ").trim();
            String em = email.getText().toString();
            String pass = password.getText().toString();
            String dateText = birthdate.getText().toString();
            // The && chain stops at the first failure; the else branch then runs each check again
            // so that every problem is listed.
            if (isValidName(first) && isValidName(last) && isValidEmail(em) && isValidPassword(pass) && isGenderSelected()
                    && isUnitSelected() && isHeightEntered() && isWeightEntered() && isValidBirthday(dateText)) {
                BriratecInfoDialog dialog2 = new BriratecInfoDialog(getActivity());
                dialog2.setOptionalMode();
                dialog2.setMessage(R.string.LOGIN_ERROR_REGISTRATION_EMAIL_WARNINGDIALOG_TEXT, em);
                dialog2.setPositiveButton(
                    view1 -> {
                        // Height, weight, units and gender are read when the confirm button is
                        // pressed, while names, email, password and birthday text were captured
                        // when submit was pressed.
                        double h = measuresFragment.getHeight();
                        double w = measuresFragment.getWeight();
                        User.Units units = measuresFragment.getUnits();
                        User.Gender gender = ((RadioButton) registrationView.findViewById(R.id.radioMale)).isChecked() ? User.Gender.MALE : User.Gender.FEMALE;
                        Date birthdayDate = null;
                        try {
                            // This parse uses DateUtil's formatter, not getDateFromString as in
                            // validation. On failure the error is logged and null goes to the
                            // builder.
                            birthdayDate = DateUtil.getDateFormatter().parse(dateText);
                        } catch (ParseException e) {
                            Log.e(FRAGMENT_TAG, "Problem parsing birth date, registration will fail.");
                        }
                        User.UserParamsBuilder builder = new User.UserParamsBuilder(em, pass);
                        builder.firstName(first).lastName(last).height(h).weight(w).birthday(birthdayDate).units(units).gender(gender);
                        listener.onRegistrationEntryComplete(builder.build());
                        dialog2.dismiss();
                    }
                );
                dialog2.show();
            } else {
                BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                dialog.setWarningMode();
                dialog.setTitle(R.string.LOGIN_ERROR_INVALID_DATA);
                if (!isValidName(first)) dialog.addMessage(R.string.LOGIN_ERROR_FIRSTNAME_MISSED);
                if (!isValidName(last)) dialog.addMessage(R.string.LOGIN_ERROR_LASTNAME_MISSED);
                if (!isValidEmail(em)) dialog.addMessage(R.string.LOGIN_ERROR_EMAIL_INVALID);
                if (!isValidPassword(pass)) dialog.addMessage(R.string.LOGIN_ERROR_PASSWORD_INVALID);
                if (!isGenderSelected()) dialog.addMessage(R.string.LOGIN_ERROR_SELECT_GENDER);
                if (!isUnitSelected()) dialog.addMessage(R.string.LOGIN_ERROR_UNITS_MISSING);
                if (!isHeightEntered()) dialog.addMessage(R.string.LOGIN_ERROR_HEIGHT_MISSING);
                if (!isWeightEntered()) dialog.addMessage(R.string.LOGIN_ERROR_WEIGHT_MISSING);
                // The age message is filled in with MIN_USER_AGE and the app name.
                if (!isValidBirthday(dateText)) dialog.addMessage(getString(R.string.LOGIN_ERROR_BELOW_13_AGES, BuildConfig.MIN_USER_AGE, getString(R.string.app_name)));
                dialog.show();
            }
        });
        return registrationView;
    }
}
