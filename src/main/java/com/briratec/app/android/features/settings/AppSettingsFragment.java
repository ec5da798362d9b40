/*
 * Builds the app settings list. Its entries are the app version, the stored webchart etag, a
 * foreground-service on/off selector and a rate entry, plus terms and privacy links when
 * agreements are required. Each radio click updates the foreground flag and at once messages the
 * background service through the main activity. The flag is read from SharedPreferences when the
 * selector is built and written back only in onStop. For sandbox users, repeated taps on the
 * version entry switch on a debug screen and restart.
 */
package com.briratec.app.android.features.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.agreements.AgreementsActivity;
import com.briratec.app.android.datastructures.AgreementLevel;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.util.EmailValidator;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.Locale;

public class AppSettingsFragment extends SettingsFragment {

	public static final String FRAGMENT_TAG = "fragment_APP_SETTINGS";
	/**
	 * Mirrors the checked radio button.
	 */
	private boolean foregroundServiceSetting;
	// for debug mode
	private int debugClickCount = 0;
	private static final String GA_SCREEN_NAME = "AppSettings";

	private View makeForegroundServiceSelector(){
		// The fragment view is passed only for layout params (attachToRoot false); the caller adds
		// the returned view.
		View view = getActivity().getLayoutInflater().inflate(R.layout.foreground_setting_layout, getView(), false);

		RadioButton radioButtonOn = (RadioButton) view.findViewById(R.id.on);
		radioButtonOn.setOnClickListener(radioButton -> {
            foregroundServiceSetting = true;
            sendForegroundServiceMessage();
        });

		RadioButton radioButtonOff = (RadioButton) view.findViewById(R.id.off);
		radioButtonOff.setOnClickListener(radioButton -> {
            foregroundServiceSetting = false;
            sendForegroundServiceMessage();
        });

		// setChecked does not fire the click listeners, so showing the stored state sends no
		// service message.
		foregroundServiceSetting = SharedPreferencesUtil.getForegroundService(getActivity());
		if (foregroundServiceSetting) {
			radioButtonOn.setChecked(true);
		} else {
			radioButtonOff.setChecked(true);

		}
		return view;
	}

	private View makeVersionEntry(){
		RelativeLayout layout = makeEntryTemplate();
		setEntryTitle(layout, getString(R.string.APP_SETTINGS_VERSION));

		try {
			// The version name of this app's own package. If the lookup fails it is logged, and
			// the entry has a title but no value.
			String versionString = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			setEntryValue(layout, versionString, getString(R.string.app_version_cont_desc));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(FRAGMENT_TAG, e.getMessage(), e);
		}

		// sandbox accounts can enable debug mode by tapping the version entry ten times
		if (EmailValidator.isValidSandboxEmail(((BriratecMainActivity) getActivity()).getCurrentUser().getUsername())){
			layout.setClickable(true);
			layout.setOnClickListener(view -> {
                debugClickCount++;
                if (debugClickCount == 10) {
                    ((BriratecMainActivity) getActivity()).enableTestFragmentAndRestart();
                } else if (debugClickCount >= 5) {
                    Toast.makeText(getActivity(), String.format(Locale.getDefault(), "%d clicks until debug mode enabled", 10 - debugClickCount), Toast.LENGTH_SHORT).show();
                }
            });
		}

		return layout;
	}

	private void sendForegroundServiceMessage(){
		// The command travels in `obj` and the new flag under the bundle key "boolean".
		Message msg = Message.obtain();
		msg.obj = Messages.FOREGROUND_SERVICE_TOGGLE;
		Bundle data = new Bundle();
		data.putBoolean("boolean", foregroundServiceSetting);
		msg.setData(data);
		((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
	}

	private void startAgreementsActivity(String page) {
		Intent i = new Intent();
		i.setClass(getActivity().getApplicationContext(), AgreementsActivity.class);
		// AgreementsActivity picks its page from this extra; the values passed here are
		// "terms_of_service" and "privacy_policy".
		i.putExtra("string_show_page", page);
		startActivity(i);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// analytics
		GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);

		super.onActivityCreated(savedInstanceState);
		// The order of the addView calls is the order of the entries on screen.
		addView(makeVersionEntry());
		// Shows the etag stored for "webcharts" in the user preferences.
		addView(new EntryBuilder(makeEntryTemplate()).titleId(R.string.webchart_version).value(
				SharedPreferencesUtil.getEtag(SharedPreferencesUtil.getUserPrefs(getContext()), "webcharts"), getString(R.string.webchart_version_cont_desc)).build());
		addView(makeForegroundServiceSelector());
		addView(makeRateEntry());
		if(BuildConfig.AGREEMENT_LEVEL.equals(AgreementLevel.REQUIRE)) {
			addView(new EntryBuilder(makeEntryTemplate()).titleId(R.string.terms_of_use).onClickListener(v -> startAgreementsActivity("terms_of_service")).build());
			addView(new EntryBuilder(makeEntryTemplate()).titleId(R.string.privacy_policy).onClickListener(v -> startAgreementsActivity("privacy_policy")).build());
		}
	}

	@Override
	public void onStop() {
		// Saved only on stop. The service already received each change when it was clicked.
		SharedPreferencesUtil.setForegroundService(getContext(), foregroundServiceSetting);
		super.onStop();
	}

}
