/*
 * Lets the user view and edit the parent's first child: name, birth date and gender. onCreateView
 * shows either the "add baby" layout or the editor, depending on whether the current user has any
 * child. onActivityCreated first fills the fields from that child, then wires the add button and
 * the date and gender pickers. Edits are kept in `birthday`, `babyGenderValue` and the name text
 * until onStop. There the values are packed into a ChildUser and sent as PUSH_BABY_SETTINGS to the
 * background service. The `child_exists` flag and the child id tell the service whether to create
 * or update.
 */
package com.briratec.app.android.features.settings;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.rest.User;
import com.briratec.rest.data.ChildUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BabySettingsFragment extends Fragment {

	//tap to add baby views
	private RelativeLayout noBabyLayout;
	/**
	 * Shown only when no child exists. Tapping it swaps the empty layout for the editor.
	 */
	private AddFloatingActionButton createBaby;
	private LinearLayout hasBabyLayout;

	//actual layout for giving baby information
	private EditText babyName;
	private EditText babyBirthDate;
	private EditText babyGender;

	//stores baby info
	private ChildUser childUser;
	private User parentUser;
	/**
	 * True if a child existed when the view was created, or once onStop finds one on the user.
	 */
	private boolean babyExists; //determines which push to rest method used

	//keeps track of selected values
	private Integer babyGenderValue;
	/**
	 * Null means no date has been chosen or loaded.
	 */
	private Calendar birthday;

	public final static String FRAGMENT_TAG = "BabySettingsFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.baby_settings_layout, container, false);

		hasBabyLayout = (LinearLayout) view.findViewById(R.id.has_baby_layout);
		noBabyLayout = (RelativeLayout) view.findViewById(R.id.no_baby_layout);
		babyName = (EditText) view.findViewById(R.id.baby_name_edit_text);
		babyBirthDate = (EditText) view.findViewById( R.id.baby_birth_date_edit_text);
		babyGender = (EditText) view.findViewById(R.id.baby_gender_edit_text);
		createBaby = (AddFloatingActionButton) view.findViewById(R.id.create_baby_button);

		// Read once per view creation. onStop reads its child list again to catch a child created
		// meanwhile.
		parentUser = ((BriratecMainActivity)getActivity()).getCurrentUser();

		// Only the first child in the list is ever shown or edited.
		if(!parentUser.getChildUsers().isEmpty()) {
			babyExists = true;
			childUser = parentUser.getChildUsers().get(0);
			view.findViewById(R.id.no_baby_layout).setVisibility(View.GONE);
			view.findViewById(R.id.has_baby_layout).setVisibility(View.VISIBLE);
		} else {
			babyExists = false;
			view.findViewById(R.id.no_baby_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.has_baby_layout).setVisibility(View.GONE);
		}

		return view;
	}
	
	/**
	 * Uses the view fields, so it must run after onCreateView has assigned them.
	 */
	private void setClickables(){
		createBaby.setOnClickListener(v -> {
            noBabyLayout.setVisibility(View.GONE);
            hasBabyLayout.setVisibility(View.VISIBLE);
        });
		babyBirthDate.setOnClickListener(v -> {
			// The picker opens on the current birthday or, when there is none, on today.
			Calendar currentDate;
			if (birthday != null) {
				currentDate = birthday;
			} else {
				currentDate = Calendar.getInstance();
			}

			DatePickerDialog datePicker = new DatePickerDialog(getContext(), (view, year, monthOfYear,
																			   dayOfMonth) -> {
                // The month is 0-based, as the picker reports it; the time is local midnight.
                birthday = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                babyBirthDate.setText(DateUtils.formatDateTime(getContext(), birthday.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
            }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
					currentDate.get(Calendar.DAY_OF_MONTH));

			// allow roughly five years back and one year ahead
			datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 157784630000L);
			datePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + 31556926000L);

			datePicker.show();
		});
		
		babyGender.setOnClickListener(v -> {
            final BriratecInputAdditionalDialog genderDialog = new BriratecInputAdditionalDialog(getActivity());
            genderDialog.setTitle(R.string.USER_SETTINGS_GENDER);
            RadioGroup radioGroup = (RadioGroup) View.inflate(getActivity(), R.layout.briratec_radio_group_layout, null);
            RadioButton radioLeft = (RadioButton) radioGroup.findViewById(R.id.radio_left);
            radioLeft.setText(R.string.user_type_girl);
            radioLeft.setContentDescription(getString(R.string.girl_cont_desc));
            // Pre-selects the button matching the value already chosen or loaded.
            radioLeft.setChecked(babyGenderValue != null && babyGenderValue == 1);
            RadioButton radioRight = (RadioButton) radioGroup.findViewById(R.id.radio_right);
            radioRight.setText(R.string.user_type_boy);
            radioRight.setContentDescription(getString(R.string.boy_cont_desc));
            radioRight.setChecked(babyGenderValue != null && babyGenderValue == 2);

            genderDialog.setAdditionalContent(radioGroup);

            genderDialog.setPositiveButton( v1 -> {
                // With nothing checked, the default branch keeps the previous value, so an earlier
                // choice still closes the dialog.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.radio_left:
                        babyGenderValue = 1;
                        break;
                    case R.id.radio_right:
                        babyGenderValue = 2;
                        break;
                    default:
                }

                // Only when no gender was ever set. The alert appears and the gender dialog stays
                // open.
                if(babyGenderValue == null){
                    final BriratecAlertDialog dialog = new BriratecAlertDialog(getActivity());
                    dialog.setMessage(R.string.baby_settings_no_gender_selected);
                    dialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, w -> dialog.dismiss());
                    dialog.show();
                } else if (babyGenderValue == 2) {
                    babyGender.setText(getString(R.string.user_type_boy));
                    genderDialog.dismiss();
                } else if (babyGenderValue == 1) {
                    babyGender.setText(getString(R.string.user_type_girl));
					genderDialog.dismiss();
				}
			});

			genderDialog.show();
		});
	}

	/**
	 * Fills the editor from the first child. A stored "2019-03-07" is parsed with the US locale
	 * and shown in the device's date format. An empty or null date is skipped. A parse failure is
	 * logged to Crashlytics and leaves `birthday` null.
	 */
	private void setValues(){
		if(parentUser.getChildUsers().size() > 0) {
			ChildUser childUser = parentUser.getChildUsers().get(0);
			babyName.setText(childUser.getChildName());
			try {
				String birth = childUser.getChildBirthDate();
				if (birth != null && !birth.equals("")) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd", Locale.US);
					Date date = dateFormat.parse(birth);
					birthday = Calendar.getInstance();
					birthday.setTime(date);
					babyBirthDate.setText(DateUtils.formatDateTime(getContext(), birthday.getTime().getTime(),
							DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR));
				}
			} catch (ParseException e) {
				Crashlytics.getInstance().core.logException(e);
				Log.e(FRAGMENT_TAG, "There was a problem parsing the child's saved birth date");
			}

			// Kept even when it is neither 1 nor 2; the text then stays blank.
			babyGenderValue = childUser.getChildGender();
			if (babyGenderValue != null && babyGenderValue == 2) {
				babyGender.setText(getString(R.string.user_type_boy));
			} else if (babyGenderValue != null && babyGenderValue == 1) {
				babyGender.setText(getString(R.string.user_type_girl));
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setValues();
		setClickables();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStop() {
		// Formats `birthday` back to yyyy-MM-dd, or sends "" when no date is set.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.US);
		String birth = null;
		if(birthday != null) {
			birth = dateFormat.format(new Date(birthday.getTimeInMillis()));
		}
		// This local shadows the field; `this.childUser` below is the stored child.
		ChildUser childUser = new ChildUser.Builder().childName(babyName.getText().toString())
				.childBirthDate(birth != null ? birth : "")
				.childGender(babyGenderValue).create();

		// A child created on an earlier stop is on the user once the server answered: edit that one.
		if(!babyExists && !parentUser.getChildUsers().isEmpty()) {
			babyExists = true;
			this.childUser = parentUser.getChildUsers().get(0);
		}

		//child id needs to be specified prior to a push
		if(this.childUser != null) {
			childUser.setChildId(this.childUser.getChildId());
		}

		// The child object goes under "child_user" and the create-or-update choice under
		// "child_exists".
		if(!childUser.childIsEmpty()){ //makes sure there is at least one valid field
			Message msg = Message.obtain();
			msg.obj = Messages.PUSH_BABY_SETTINGS;
			Bundle data = new Bundle();
			data.putSerializable("child_user", childUser);
			data.putBoolean("child_exists", babyExists);
			msg.setData(data);
			((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
		}

		super.onStop();
	}

}
