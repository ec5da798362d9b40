/*
 * Builds a settings list of tappable rows for name, email, password, gender, height, an optional
 * weight row, stride, units and sign-out, each opening an input dialog or a custom click listener.
 * Edits go into a profile builder taken from the current user's profile in onActivityCreated and
 * onStart and cleared in onStop. pushChangesToServer sends the built profile to the server and
 * persists the user on success. The height, weight, stride and units rows share state through
 * stored views and listeners, so a change of units or height reformats the others. Password change
 * and sign-out run separate flows with progress dialogs; sign-out hands the profile to the
 * background service in a message.
 */
package com.briratec.app.android.features.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.UserAvatarFragment;
import com.briratec.app.android.listeners.HeightClickListener;
import com.briratec.app.android.listeners.StrideClickListener;
import com.briratec.app.android.listeners.WeightClickListener;
import com.briratec.app.api.ReloginCallback;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.model.StrideType;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.RestResult;
import com.briratec.rest.User;
import com.briratec.sdk.BriratecUserProfile;

import java.util.Map;

/**
 * Implements SignOutListener so that finishSignOut can close the sign-out flow that startSignOut
 * begins.
 */
public class UserSettingsFragment extends SettingsFragment implements SignOutListener
  {
  public static final String FRAGMENT_TAG = "UserSettingsFragment";
  private static final String GA_SCREEN_NAME = "UserSettings";
  private HeightClickListener  heightClickListener;
  private WeightClickListener  weightClickListener;
  private StrideClickListener  strideClickListener;
  /**
   * Holds the unsaved profile edits. It is null when there is no current user and after onStop.
   * Row click handlers read this field when clicked, so they always use whichever builder is
   * current.
   */
  private BriratecUserProfile.Builder profileBuilder = null;
  /**
   * Texts copied out of the password dialog by its positive button and read by onPasswordChange.
   * passwordDialog is kept so it can be dismissed only after the server accepts the change.
   */
  private String oldPw;
  private String newPw;
  private String newPwConfirmation;
  private Dialog passwordDialog;
  /**
   * Progress dialog shown by startSignOut. It is dismissed by finishSignOut, or by the
   * profile-push callback if it is still showing.
   */
  private BriratecProgressDialog mDialog;
  /**
   * Row views kept so the units dialog and the height callback can rewrite their values.
   * weightView stays null when the weight row is not added.
   */
  private View heightView;
  private View weightView;
  private View strideView;
  /**
   * Set when the units dialog is confirmed, even if the same units are picked again. After a
   * successful profile push it triggers a chart download on the main activity.
   */
  protected boolean downloadCharts = false;

  /**
   * Shows a warning-mode info dialog with the given message; used when a name field is submitted
   * empty.
   */
  private void displayBlankNameDialog(int resId)
    {
    BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
    dialog.setMessage(resId);
    dialog.setWarningMode();
    dialog.show();
    }

  /**
   * Row that opens a three-field password dialog. Nothing here dismisses that dialog, so a
   * mismatch or a too-short password leaves it open for another try.
   */
  private View makeChangePasswordEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.SETTINGS_PASSWORD));
    entry.setContentDescription(getString(R.string.change_pwd_cont_desc));
    entry.setOnClickListener(v -> {
      // Returns early only when there is no activity and the fragment is also not added.
      if (getActivity() == null && !isAdded())
        {
        return;
        }
      BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
      dialog.setTitle(R.string.SETTINGS_PASSWORD);
      EditText oldPw = dialog.getNewEditTextField(R.string.LOGIN_TEXT_PASSWORD,android.text.InputType.TYPE_NUMBER_VARIATION_NORMAL);
      oldPw.setInputType(129);//Input type text & password
      oldPw.setContentDescription(getString(R.string.current_pwd_cont_desc));
      EditText newPw = dialog.getNewEditTextField(R.string.USER_SETTINGS_PASSWORD_NEW, android.text.InputType.TYPE_NUMBER_VARIATION_NORMAL);
      newPw.setInputType(129);//Input type text & password
      newPw.setContentDescription(getString(R.string.new_pwd_cont_desc));
      EditText reTypePw = dialog.getNewEditTextField(R.string.USER_SETTINGS_PASSWORD_CONFIRM, android.text.InputType.TYPE_NUMBER_VARIATION_NORMAL);
      reTypePw.setInputType(131201);//Input type text & password, multi-line
      reTypePw.setContentDescription(getString(R.string.confirm_new_pwd_cont_desc));
      // Copies the three texts into fields before calling onPasswordChange, which validates them
      // and may start the server request.
      dialog.setPositiveButton(v1 -> {
        if (getActivity() == null && !isAdded())
          {
          return;
          }
        this.oldPw = oldPw.getText().toString();
        this.newPw = newPw.getText().toString();
        this.newPwConfirmation = reTypePw.getText().toString();
        this.passwordDialog = dialog;
        onPasswordChange();
      });
      oldPw.requestFocus();
      // Forces the soft keyboard up so the first field, focused just above, can be typed into
      // immediately.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.show();
    });
    if ("mainbrand".equals("partnerbrand"))
      {
      setEntryIcon(entry, R.drawable.ic_settings_password);
      }
    return entry;
    }

  /**
   * Read-only row: the dialog shows the username in a disabled field, removes the negative button,
   * and its positive button only closes the dialog.
   */
  private View makeEmailEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.USER_SETTINGS_EMAIL));
    setEntryValue(entry, getCurrentUser().getUsername(), getString(R.string.email_detail_cont_desc));
    entry.setOnClickListener(v -> {
      BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
      dialog.setTitle(R.string.USER_SETTINGS_EMAIL);
      EditText emailEditText = dialog.getNewEditTextField(0,0);
      emailEditText.setText(getCurrentUser().getUsername());
      emailEditText.setEnabled(false);
      emailEditText.setContentDescription(getString(R.string.email_detail_cont_desc));
      dialog.setNegativeButton(null);
      dialog.setPositiveButton(v1 -> dialog.dismiss());
      dialog.show();
    });
    if ("mainbrand".equals("partnerbrand"))
      {
      setEntryIcon(entry, R.drawable.ic_settings_email);
      }
    return entry;
    }

  /**
   * Edits only the first name. Empty text is rejected with a warning and the builder is left
   * unchanged. Text of only spaces, such as "  ", is not equal to "" and is stored as the new
   * name.
   */
  private View makeFirstNameEntry() {
      RelativeLayout entry = makeEntryTemplate();
      setEntryTitle(entry, getString(R.string.LOGIN_FIRSTNAME));
      setEntryValue(entry,profileBuilder.getFirstName(), getString(R.string.first_name_detail_cont_desc));
      entry.setOnClickListener(v -> {
          BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
          dialog.setTitle(R.string.LOGIN_FIRSTNAME);
          EditText nameEditText = dialog.getNewEditTextField(0,0);
          nameEditText.setText(profileBuilder.getFirstName());
          nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
          // Places the cursor after the existing text so typing appends to it.
          nameEditText.setSelection(nameEditText.getText().length());
          nameEditText.setContentDescription(getString(R.string.first_name_cont_desc));
          dialog.setPositiveButton(v1 -> {
              String new_fname = nameEditText.getText().toString();
              if (new_fname.equals("")) {
                  dialog.dismiss();
                  displayBlankNameDialog(R.string.blank_name);
              } else {
                  setEntryValue(entry, new_fname, getString(R.string.first_name_detail_cont_desc));
                  profileBuilder.firstName(new_fname);
                  dialog.dismiss();
              }
          });
          dialog.show();
      });
      setEntryIcon(entry, R.drawable.ic_settings_name);
      return entry;
  }

  /**
   * Same flow as the first-name row, but it writes the last name and sets no icon.
   */
  private View makeLastNameEntry(){
      RelativeLayout entry = makeEntryTemplate();
      setEntryTitle(entry, getString(R.string.LOGIN_LASTNAME));
      setEntryValue(entry, profileBuilder.getLastName(), getString(R.string.last_name_detail_cont_desc));
      entry.setOnClickListener(v -> {
          BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
          dialog.setTitle(R.string.LOGIN_LASTNAME);
          EditText nameEditText = dialog.getNewEditTextField(0,0);
          nameEditText.setText(profileBuilder.getLastName());
          nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
          nameEditText.setSelection(nameEditText.getText().length());
          nameEditText.setContentDescription(getString(R.string.last_name_cont_desc));
          dialog.setPositiveButton(v1 -> {
              String new_lname = nameEditText.getText().toString();
              if (new_lname.equals("")) {
                  dialog.dismiss();
                  displayBlankNameDialog(R.string.blank_name);
              } else {
                  setEntryValue(entry, new_lname, getString(R.string.last_name_detail_cont_desc));
                  profileBuilder.lastName(new_lname);
                  dialog.dismiss();
              }
          });
          dialog.show();
      });
      return entry;
  }

  /**
   * Single row showing both names through the concatenation format string, with the first name
   * passed as the first argument and the last name as the second.
   */
  private View makeNameEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.SETTINGS_NAME));

    setEntryValue(entry,
                  String.format(getString(R.string.whole_name_concatenation), profileBuilder.getFirstName(),
                                profileBuilder.getLastName()),
                  getString(R.string.name_detail_cont_desc));

    entry.setOnClickListener(v -> {
      if (getActivity() == null && !isAdded())
        {
        return;
        }
      BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
      dialog.setTitle(R.string.SETTINGS_NAME);
      EditText firstNameEditText = dialog.getNewEditTextField(0, 0);
      firstNameEditText.setText(profileBuilder.getFirstName());
      firstNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                     InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      firstNameEditText.setSelection(firstNameEditText.getText().length());
      firstNameEditText.setContentDescription(getString(R.string.first_name_cont_desc));

      EditText lastNameEditText = dialog.getNewEditTextField(0, 0);
      lastNameEditText.setText(profileBuilder.getLastName());
      lastNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      lastNameEditText.setSelection(lastNameEditText.getText().length());
      lastNameEditText.setContentDescription(getString(R.string.last_name_cont_desc));

      dialog.setPositiveButton(v1 -> {
        if (getActivity() == null && !isAdded())
          {
          return;
          }
        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();
        // Both names are required. If either is empty, the dialog closes with a warning, both
        // typed values are discarded, and the builder and row stay unchanged.
        if (firstName.equals("") || lastName.equals(""))
          {
          dialog.dismiss();
          displayBlankNameDialog(R.string.blank_name);
          }
        else
          {
          setEntryValue(entry,
                        String.format(getString(R.string.whole_name_concatenation), firstName, lastName),
                        getString(R.string.name_detail_cont_desc));
          // The builder setters chain, so both names are stored in one statement after the row
          // text is updated.
          profileBuilder.firstName(firstName).lastName(lastName);
          dialog.dismiss();
          }
      });
      dialog.show();
    });
    return entry;
    }

  /**
   * Inflates the picture layout without attaching it, finds the avatar child fragment by id in the
   * child fragment manager, and passes it the current user's id.
   */
  private View makeProfilePictureView()
    {
    LinearLayout profile_picture_layout = (LinearLayout) getLayoutInflater((Bundle) null)
            .inflate(R.layout.profile_picture_layout, getView(), false);
    UserAvatarFragment avatarFragment = (UserAvatarFragment) getChildFragmentManager()
            .findFragmentById(R.id.profileAvatar);
    avatarFragment.setPhotoForId(getCurrentUser().getBriratecUserId());
    return profile_picture_layout;
    }

  private View makeGenderEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.USER_SETTINGS_GENDER));
    // Any gender other than FEMALE, including an unset one, is displayed with the male label.
    setEntryValue(entry, profileBuilder.getGender() == User.Gender.FEMALE ? getString(R.string.USER_SETTINGS_GENDER_FEMALE) : getString(R.string.USER_SETTINGS_GENDER_MALE), getString(R.string.gender_detail_cont_desc));
    entry.setOnClickListener(v -> {
      if (getActivity() == null && !isAdded())
        {
        return;
        }
      BriratecInputAdditionalDialog dialog = new BriratecInputAdditionalDialog(getActivity());
      dialog.setTitle(R.string.USER_SETTINGS_GENDER);
      RadioGroup orientGroup = (RadioGroup) View
              .inflate(getActivity(), R.layout.briratec_radio_group_layout, null);
      RadioButton left = (RadioButton) orientGroup.findViewById(R.id.radio_left);
      left.setText(R.string.USER_SETTINGS_GENDER_MALE);
      left.setContentDescription(getString(R.string.male_cont_desc));
      // Preselects the button that matches the builder. If the gender is neither value, no button
      // starts checked.
      left.setChecked(profileBuilder.getGender() == User.Gender.MALE);
      RadioButton right = (RadioButton) orientGroup.findViewById(R.id.radio_right);
      right.setText(R.string.USER_SETTINGS_GENDER_FEMALE);
      right.setContentDescription(getString(R.string.female_cont_desc));
      right.setChecked(profileBuilder.getGender() == User.Gender.FEMALE);
      dialog.setAdditionalContent(orientGroup);
      dialog.setPositiveButton(v1 -> {
        if (getActivity() == null && !isAdded())
          {
          return;
          }
        // FEMALE is the fallback when no button is checked. In that case getCheckedRadioButtonId
        // returns -1, which matches neither case.
        User.Gender gender = User.Gender.FEMALE;
        switch (orientGroup.getCheckedRadioButtonId())
          {
          case R.id.radio_left:
            gender = User.Gender.MALE;
            break;
          case R.id.radio_right:
            gender = User.Gender.FEMALE;
            break;
          }
        // The builder is updated first, and the row text is then derived from the same chosen
        // gender.
        profileBuilder.gender(gender);
        setEntryValue(entry,
                      gender == User.Gender.FEMALE
                      ? getString(R.string.USER_SETTINGS_GENDER_FEMALE)
                      : getString(R.string.USER_SETTINGS_GENDER_MALE), getString(R.string.gender_detail_cont_desc));
        dialog.dismiss();
      });
      dialog.show();
    });
    if ("mainbrand".equals("partnerbrand"))
      {
      setEntryIcon(entry, R.drawable.ic_settings_gender);
      }
    return entry;
    }

  /**
   * Height row. Its listener is stored in a field so the units dialog can re-seed it with new
   * units.
   */
  private View makeHeightEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.USER_SETTINGS_HEIGHT));
    setEntryValue(entry,
                  NumberFormatterUtil.getHeightString(getActivity(), this.profileBuilder.getUnits(),
                                                      profileBuilder.getHeight()), getString(R.string.height_detail_cont_desc));
    // Runs on a confirmed height. After the height is set, it re-reads the builder's stride length
    // and pushes it to the stride row and listener. strideView and strideClickListener are
    // assigned later in populateList, but always before any click can reach this callback.
    heightClickListener = new HeightClickListener(height -> {
      if (getActivity() == null && !isAdded())
        {
        return;
        }
      profileBuilder.height(height);
      setEntryValue(entry, NumberFormatterUtil.getHeightString(getActivity(), profileBuilder.getUnits(), height), getString(R.string.height_detail_cont_desc));
      setEntryValue(strideView, NumberFormatterUtil.getStrideString(getActivity(), profileBuilder.getUnits(), profileBuilder.getStrideLength()), getString(R.string.stride_detail_cont_desc));
      strideClickListener.update(profileBuilder.getUnits(), profileBuilder.getStrideLength());
    });
    // Seeds the listener with the builder's units and height before it is attached to the row.
    heightClickListener.update(profileBuilder.getUnits(), profileBuilder.getHeight());
    entry.setOnClickListener(heightClickListener);
    if ("mainbrand".equals("partnerbrand"))
      {
      setEntryIcon(entry, R.drawable.ic_settings_height);
      }
    return entry;
    }

  /**
   * Weight row, built only when journaling is off. Otherwise weightClickListener stays null, which
   * the units dialog checks.
   */
  private View makeWeightEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.USER_SETTINGS_WEIGHT));
    setEntryValue(entry,
                  NumberFormatterUtil.getWeightString(getActivity(), this.profileBuilder.getUnits(),
                                                          profileBuilder.getWeight()), getString(R.string.weight_detail_cont_desc));
    // Runs on a confirmed weight: stores it in the builder and rewrites this row's text in the
    // builder's current units.
    weightClickListener = new WeightClickListener(weight -> {
          if(getActivity() == null && !isAdded())
            {return;}
          profileBuilder.weight(weight);
          setEntryValue(entry,
                        NumberFormatterUtil.getWeightString(getActivity(), profileBuilder.getUnits(), weight),
                        getString(R.string.weight_detail_cont_desc));
        });
    weightClickListener.update(profileBuilder.getUnits(), profileBuilder.getWeight());
    entry.setOnClickListener(weightClickListener);
    if ("mainbrand".equals("partnerbrand"))
      {
      setEntryIcon(entry, R.drawable.ic_settings_weight);
      }
    return entry;
    }

  /**
   * Row that asks for confirmation before calling startSignOut; the confirm dialog closes right
   * after the sign-out message is sent.
   */
  private View makeSignOutEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.USER_SETTINGS_LOGOUT));
    entry.setContentDescription(getString(R.string.sign_out_cont_desc));
    entry.setOnClickListener(v -> {
      if (getActivity() == null && !isAdded())
        {
        return;
        }
      final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
      dialog.setOptionalMode();
      dialog.setMessage(R.string.confirm_sign_out);
      dialog.setPositiveButton(v1 -> {
          startSignOut();
          dialog.dismiss();
      });
      dialog.show();
    });
    return entry;
    }

  /**
   * Stride row whose title comes from the given stride type. It stores strideClickListener for use
   * by the height and units callbacks.
   */
  private View makeStrideEntry(StrideType strideType)
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(strideType.getEntryTitle()));
    setEntryValue(entry, NumberFormatterUtil.getStrideString(getActivity(),
                                                profileBuilder.getUnits(), profileBuilder.getStrideLength()),
            getString(R.string.stride_detail_cont_desc));
    // Runs on a confirmed stride: stores it in the builder and reformats only this row, using the
    // builder's current units.
    strideClickListener = new StrideClickListener(strideLength -> {
      if (getActivity() == null && !isAdded())
        {
        return;
        }
      profileBuilder.strideLength(strideLength);
      setEntryValue(entry, NumberFormatterUtil.getStrideString(getActivity(),
                                                  profileBuilder.getUnits(), strideLength),
              getString(R.string.stride_detail_cont_desc));
    });
    strideClickListener.update(profileBuilder.getUnits(), profileBuilder.getStrideLength());
    entry.setOnClickListener(strideClickListener);
    if ("mainbrand".equals("partnerbrand"))
      {
      setEntryIcon(entry, R.drawable.ic_settings_stride_length);
      }
    return entry;
    }

  /**
   * Units row. A confirmed choice sets the builder's units, then reformats the height, weight and
   * stride rows and re-seeds their listeners with the new units and the builder's current values.
   */
  private View makeUnitsEntry()
    {
    RelativeLayout entry = makeEntryTemplate();
    setEntryTitle(entry, getString(R.string.APP_SETTINGS_UNITS));
    setEntryValue(entry, getString(profileBuilder.getUnits() == User.Units.METRIC
                                   ? R.string.LOGIN_METRIC_UNITS
                                   : R.string.LOGIN_US_UNITS),
                  getString(R.string.units_detail_cont_desc));
    entry.setOnClickListener(v -> {
      if (getActivity() == null && !isAdded())
        {
        return;
        }
      BriratecInputAdditionalDialog dialog = new BriratecInputAdditionalDialog(getActivity());
      dialog.setTitle(R.string.APP_SETTINGS_UNITS);
      RadioGroup orientGroup = (RadioGroup) View
              .inflate(getActivity(), R.layout.briratec_radio_group_layout, null);
      RadioButton left = (RadioButton) orientGroup.findViewById(R.id.radio_left);
      left.setText(R.string.LOGIN_US_UNITS);
      left.setContentDescription(getString(R.string.us_units_cont_desc));
      left.setChecked(profileBuilder.getUnits() == User.Units.IMPERIAL);

      RadioButton right = (RadioButton) orientGroup.findViewById(R.id.radio_right);
      right.setText(R.string.LOGIN_METRIC_UNITS);
      right.setContentDescription(getString(R.string.metric_units_cont_desc));
      right.setChecked(profileBuilder.getUnits() == User.Units.METRIC);
      dialog.setAdditionalContent(orientGroup);
      dialog.setPositiveButton(v1 -> {
        if (getActivity() == null && !isAdded())
          {
          return;
          }
        // Marks charts for download on the next successful profile push. It is set before the
        // choice is read, so it is set even when the units did not change.
        downloadCharts = true;
        // IMPERIAL is the fallback when nothing is checked; in that case the units row text keeps
        // its old value.
        User.Units units = User.Units.IMPERIAL;
        switch (orientGroup.getCheckedRadioButtonId())
          {
          case R.id.radio_left:
            units = User.Units.IMPERIAL;
            setEntryValue(entry, getString(R.string.LOGIN_US_UNITS), getString(R.string.units_detail_cont_desc));
            break;
          case R.id.radio_right:
            units = User.Units.METRIC;
            setEntryValue(entry, getString(R.string.LOGIN_METRIC_UNITS), getString(R.string.units_detail_cont_desc));
            break;
          }
        profileBuilder.units(units);
        heightClickListener.update(units, profileBuilder.getHeight());
        setEntryValue(heightView,
                      NumberFormatterUtil.getHeightString(getActivity(), units, profileBuilder.getHeight()),getString(R.string.height_detail_cont_desc));
        // weightClickListener is null when the weight row was not built, so weight is skipped. The
        // height and stride rows exist whenever this units row does.
        if (weightClickListener != null)
          {
          weightClickListener.update(units, profileBuilder.getWeight());
          setEntryValue(weightView,
                        NumberFormatterUtil.getWeightString(getActivity(), units, profileBuilder.getWeight()), getString(R.string.weight_detail_cont_desc));
          }
        strideClickListener.update(units, profileBuilder.getStrideLength());
        setEntryValue(strideView, NumberFormatterUtil.getStrideString(getActivity(), units, profileBuilder.getStrideLength()), getString(R.string.stride_detail_cont_desc));
        dialog.dismiss();
      });
      dialog.show();
    });
    if ("mainbrand".equals("partnerbrand"))
      {
      setEntryIcon(entry, R.drawable.ic_settings_units);
      }
    return entry;
    }

  /**
   * Checks the stored password fields in order: the confirmation must match, then the new password
   * must reach the minimum length. Only then does it start the server change. The old password is
   * not checked here. On either failure, a warning is shown over the password dialog, which is
   * still open.
   */
  private void onPasswordChange()
    {
    if (!newPw.equals(newPwConfirmation))
      {
      BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
      dialog.setWarningMode();
      dialog.setMessage(R.string.error_new_password_mismatch);
      dialog.show();
      }
        else if(newPw.length() < AndroidConstants.MIN_USER_PASSWORD_LENGTH)
        {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setWarningMode();
            dialog.setMessage(R.string.SETTINGS_PASSWORD_LENGTH_INCORRECT);
            dialog.show();
        }

        else
      {
      submitPasswordChange(getActivity(), oldPw, newPw, passwordDialog);
      }
    }

  /**
   * Adds the user rows only when a current user exists; the sign-out row is added in every case.
   * The stored height and stride views are assigned here, before the units row that reads them is
   * built.
   */
  private void populateList()
    {
    if (getCurrentUser() != null)
    {
        // Picks between a header with a picture and separate first/last-name rows, or one combined
        // name row.
        if ("mainbrand".equals("partnerbrand")) {
            String header = getResources().getString(R.string.MAIN_MENU_USER);
            addView(super.makeGap(header));
            addView(makeProfilePictureView());
            addView(makeFirstNameEntry());
            addView(makeLastNameEntry());
        } else {
            addView(makeNameEntry());
        }

      addView(makeEmailEntry());
      addView(makeChangePasswordEntry());
      addView(makeGenderEntry());
      heightView = makeHeightEntry();
      addView(heightView);
      // Journaling counts as on only when the feature flag and the stored preference are both
      // true. In that case no weight row is added.
      boolean journalingEnabled = EnabledFeaturesUtil.Feature.WEIGHT_JOURNAL.isEnabled() &&
                                  SharedPreferencesUtil.isJournalingEnabled(getContext());
      if (!journalingEnabled)
        {
        weightView = makeWeightEntry();
        addView(weightView);
        }
      strideView = makeStrideEntry(StrideType.WALKING);
      addView(strideView);
      addView(makeUnitsEntry());
      }
            addView(makeSignOutEntry());
    }

  /**
   * Shows a progress dialog and posts a logout message to the main activity's background service.
   * The message carries the built profile when a builder exists. finishSignOut later dismisses the
   * dialog.
   */
  private void startSignOut()
      {
      if (getActivity() == null)
          {
          return;
          }
      mDialog = new BriratecProgressDialog(getActivity());
      mDialog.setMessage(R.string.saving_changes);
      mDialog.show();
      // Message.obtain takes a message from the shared pool. The message kind travels in obj, and
      // the profile goes in the data bundle under the key "serializable".
      Message msg = Message.obtain();
      msg.obj = Messages.SETTINGS_MSG_LOGOUT;
      Bundle bundle = new Bundle();
      // With no current user there is no builder; the service then logs out without a profile.
      if (profileBuilder != null)
          {
          bundle.putSerializable("serializable", profileBuilder.build());
          }
      msg.setData(bundle);
      ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
      }

  /**
   * Builds a relogin callback that closes the progress dialog and reports the result, then asks
   * the persisted user to change the password. The password dialog is passed in and closed only on
   * success, so after a failure the user can correct the fields and resubmit.
   */
  private void submitPasswordChange(final Context context,
                                    String oldPw, String newPw,
                                    final Dialog dialog)
    {
    final BriratecProgressDialog progressDialog = new BriratecProgressDialog(context);
    progressDialog.setMessage(R.string.changing_password);
    ReloginCallback reloginCallback = new ReloginCallback(
            context, (result, headers) -> {
              progressDialog.dismiss();
              BriratecInfoDialog statusDialog = null;
              if (result == RestResult.SUCCESS)
                {
                // On success, the current user is saved and the new password is stored through the
                // same persister.
                UserPersister.getInstance().saveUser(context, getCurrentUser());
                UserPersister.getInstance().setPass(context, newPw);
                statusDialog = new BriratecInfoDialog(context);
                statusDialog.setMessage(R.string.saved_new_password);
                dialog.dismiss();
                }
              else
                {
                statusDialog = new BriratecInfoDialog(context);
                statusDialog.setWarningMode();
                statusDialog.setMessage(R.string.error_new_password);
                Log.e(FRAGMENT_TAG, "failure to change password, result:" +
                                                      String.valueOf(result));
                }
              statusDialog.show();
            });
    // The request is sent through the user read from UserPersister, while the success path saves
    // getCurrentUser(); these are two separate lookups.
    User user = UserPersister.getInstance().getUser(context);
    user.changePassword(context, oldPw, newPw, reloginCallback);
    // The progress dialog is shown after the request is issued, and the callback dismisses it.
    progressDialog.show();
    }

    /**
     * Callback of SignOutListener: sets the inherited logout flag and closes the sign-out progress
     * dialog if startSignOut opened one.
     */
    @Override
    public void finishSignOut(){
        isLogout=true;
        if(mDialog!=null)
            mDialog.dismiss();
    }

  /**
   * Logs the analytics screen hit, takes a builder from the current user's profile and builds the
   * rows. With no user, the builder is null and only the sign-out row is added.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
    {
    GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
    super.onActivityCreated(savedInstanceState);
    this.profileBuilder = getCurrentUser() == null ? null : getCurrentUser().getProfile().edit();
    populateList();
    }

  /**
   * Passes each activity result to every child fragment, including the avatar fragment from the
   * profile-picture row. getFragments may return null, which is checked before the loop.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
    super.onActivityResult(requestCode, resultCode, data);
    // Forward the result to the child fragments
    final FragmentManager fragmentManager = getChildFragmentManager();
    final Iterable<Fragment> fragments = fragmentManager.getFragments();
    if (fragments != null)
      {
      for (final Fragment fragment : fragments)
        {
        fragment.onActivityResult(requestCode, resultCode, data);
        }
      }
    }

  /**
   * Replaces the builder with a new one from the current profile each time the fragment starts,
   * including right after onActivityCreated. The click handlers read the field, so they pick up
   * the new builder.
   */
  @Override
  public void onStart()
    {
    super.onStart();
    this.profileBuilder = getCurrentUser() == null ? null : getCurrentUser().getProfile().edit();
    }

  /**
   * Drops the builder, so a later pushChangesToServer call returns without sending anything.
   */
  @Override
  public void onStop()
    {
    super.onStop();
    profileBuilder = null;
    }

  /**
   * Sends the built profile only when a context, a builder and a user are all present. The
   * callback first closes the sign-out progress dialog if it is showing. On success it persists
   * the user and, if the units were confirmed, asks the main activity to download charts. On any
   * other result it logs the result and shows a connection warning.
   */
  @Override
  protected void pushChangesToServer()
    {
    final Context context = getContext();
    final User mUser = getCurrentUser();
    if (context == null || this.profileBuilder == null || mUser == null)
      {
      return;
      }

    mUser.setProfile(context, profileBuilder.build(),
                     (result, serverHeaders) -> {
                       if (mDialog != null && mDialog.isShowing())
                         {
                         mDialog.dismiss();
                         }
                       if (result == RestResult.SUCCESS)
                         {
                         UserPersister.getInstance().saveUser(context, mUser);
                         if (downloadCharts)
                           {
                           ((BriratecMainActivity) context).downloadCharts();
                           }
                         }
                       else
                         {
                         Log.e(FRAGMENT_TAG, "failure to push user settings, rest result :" +
                                    String.valueOf(result));
                         BriratecInfoDialog dialog = new BriratecInfoDialog(context);
                         dialog.setWarningMode();
                         dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                         dialog.show();
                         }
                     });
    }
  }
