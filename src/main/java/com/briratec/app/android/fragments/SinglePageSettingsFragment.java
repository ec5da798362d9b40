/*
 * Single settings screen for the signed-in user: it shows tracker id, firmware version and app
 * version, and wires the device, sign-out and legal-document buttons. When the activity is
 * created, it leaves at once through a posted back press if the user has no tracker. Otherwise it
 * asks the background service for device info, which arrives later through onDataReceived.
 * Sign-out happens in two steps: startSignOut shows a progress dialog, pushes pending data and
 * messages the service, and the host later calls finishSignOut to close the dialog. Every handler
 * casts the host to BriratecMainActivity.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.agreements.AgreementsActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.features.settings.SignOutListener;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.util.NetworkUtil;
import com.briratec.rest.User;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.BriratecBluetoothManager;

public class SinglePageSettingsFragment extends OptionsFragment implements SignOutListener {

    public static final String FRAGMENT_TAG = "fragment_SINGLE_PAGE_SETTINGS";
    /**
     * Placeholder text shown when the tracker id or device info is unavailable.
     */
    private static final String NOT_AVAILABLE = "--";
    private TypefaceTextView trackerId, firmwareVersion;
    private static final String TAG = "SINGLE_PAGE_SETTINGS";
    private boolean isLogout = false;
    private BriratecProgressDialog mDialog;

    public SinglePageSettingsFragment() {}

    private void checkUpdate() {
        ((BriratecMainActivity)getActivity()).checkFirmwareFile(true);
    }

    private void displayNetworkErrorDialog() {
        BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
        dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
        dialog.setNegativeButton(null);
        dialog.setPositiveButton(
                view -> dialog.dismiss()
        );
        dialog.show();
    }

    private void pushChangesToServer() {
        ((BriratecMainActivity)getActivity()).downloadCharts();
    }

    /**
     * With a tracker, set-up-new-device first asks to remove the current device using the
     * alternative confirm text, and unpair and software update are active. Without one, those two
     * labels are greyed and set-up goes straight to pairing. Sign-out and the legal links are
     * wired in both cases.
     */
    private void setClickables(User user) {
        if (user != null && user.hasTrackerId()) {
            getView().findViewById(R.id.set_up_new_device).setOnClickListener(
                    (view) -> deregisterDevice(R.string.remove_device_confirm_alt)
            );
            getView().findViewById(R.id.deregister_device).setOnClickListener(
                    (view) -> deregisterDevice()
            );
            getView().findViewById(R.id.software_update).setOnClickListener(
                    (view) -> checkUpdate()
            );
        } else {
            ((TypefaceTextView)getView().findViewById(R.id.update_software_text))
              .setTextColor(ContextCompat.getColor(getContext(), R.color.rank_text_color));
            ((TypefaceTextView)getView().findViewById(R.id.unpair_your_tracker_text))
              .setTextColor(ContextCompat.getColor(getContext(), R.color.rank_text_color));
            getView().findViewById(R.id.set_up_new_device).setOnClickListener(
                    (view) -> ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.PAIRING, null)
            );
        }
        getView().findViewById(R.id.logout).setOnClickListener(
                v -> {
                    if ((getActivity() == null) && !isAdded()) return;
                    BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                    dialog.setOptionalMode();
                    dialog.setMessage(R.string.confirm_sign_out);
                    // Sign-out starts only after the user confirms in this dialog.
                    dialog.setPositiveButton(
                            view -> {
                                startSignOut();
                                dialog.dismiss();
                            }
                    );
                    dialog.show();
                }
        );
        getView().findViewById(R.id.terms_of_service).setOnClickListener(
                v -> {
                    // Each legal page opens only when the network is available; otherwise the
                    // cannot-connect dialog appears. The extra's key and value both name the
                    // requested document.
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        Intent intent = new Intent(getActivity(), AgreementsActivity.class);
                        intent.putExtra("TermsOfService", "TermsOfService");
                        startActivity(intent);
                    } else {
                        displayNetworkErrorDialog();
                    }
                }
        );
        getView().findViewById(R.id.privacy_policy).setOnClickListener(
                v -> {
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        Intent intent = new Intent(getActivity(), AgreementsActivity.class);
                        intent.putExtra("PrivacyPolicy", "PrivacyPolicy");
                        startActivity(intent);
                    } else {
                        displayNetworkErrorDialog();
                    }
                }
        );
    }

    private void startSignOut() {
        // Returns early when detached. The dialog is kept in mDialog so that finishSignOut can
        // dismiss it when the host calls back.
        if (getActivity() == null) return;
        mDialog = new BriratecProgressDialog(getActivity());
        mDialog.setMessage(R.string.saving_changes);
        mDialog.show();
        // Calls the activity's downloadCharts before the logout message is sent to the background
        // service.
        pushChangesToServer();
        Message msg = Message.obtain();
        msg.obj = Messages.SETTINGS_MSG_LOGOUT;
        ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
    }

    @Override
    public void finishSignOut() {
        isLogout = true;
        // The null check covers a call that arrives before startSignOut has created the dialog.
        if (mDialog != null) mDialog.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trackerId = (TypefaceTextView)getView().findViewById(R.id.tracker_id);
        firmwareVersion = (TypefaceTextView)getView().findViewById(R.id.firmware_version);
        User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
        if (user == null || !user.hasTrackerId()) {
            // The back press is posted to the main thread's queue instead of running inline, so it
            // happens after this lifecycle callback returns.
            Handler h = new Handler();
            h.post(() -> ((BriratecMainActivity)getActivity()).pressBackButton());
        } else {
            if (user.hasTrackerId()) {
                // The reply carrying tracker id and firmware version comes back later through
                // onDataReceived.
                Message msg = Message.obtain();
                msg.obj = Messages.DEVICE_INFO_REQUEST;
                ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
                ((ImageView)getView().findViewById(R.id.unpair_icon)).setImageResource(R.drawable.sherpa_unpair_tracker_icon);
            } else {
                ((ImageView)getView().findViewById(R.id.unpair_icon)).setImageResource(R.drawable.sherpa_unpair_tracker_icon_grey);
            }
            setClickables(user);
        }
        // Runs whether or not the user has a tracker.
        showUpdateAvailable(UpdateManager.getInstance().hasUpdate());
        try {
            // Version name of the installed package; a NameNotFoundException is only logged, and
            // the field keeps whatever the layout set.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            ((TypefaceTextView)getView().findViewById(R.id.application_version)).setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the arguments in a field inherited from OptionsFragment.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_settings_layout, container, false);
        return view;
    }

    @Override
    public void onDataReceived(Bundle data) {
        // The peripheral id comes under the "bundle_peripheral" key and is used to fetch that
        // peripheral's device info from the Bluetooth manager; a missing id or missing info shows
        // the placeholder instead.
        String trackerIdStr = data.getString("bundle_peripheral");
        DeviceInfo deviceInfo = BriratecBluetoothManager.getInstance(getActivity()).getPeripheral(trackerIdStr).getDeviceInfo();

        if (trackerIdStr != null) trackerId.setText(trackerIdStr);
        else trackerId.setText(NOT_AVAILABLE);
        if (deviceInfo != null) firmwareVersion.setText(deviceInfo.getFirmwareVersion());
        else firmwareVersion.setText(NOT_AVAILABLE);
    }
}
