/*
 * Shows debug details for one Bluetooth peripheral whose address arrives under
 * BUNDLE_PERIPHERAL_NAME. onCreateView inflates the layout. onActivityCreated then hides the snid
 * element and divider and fills the text fields from the peripheral's DeviceInfo, or from the
 * stored copy when that is null.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.BriratecBluetoothManager;

public class DeviceDebugInfoFragment extends Fragment {
	public static final String FRAGMENT_TAG = "fragment_DEVICE_DEBUG_INFO";
	/**
	 * The value is the peripheral address passed to getPeripheral and shown as device_id.
	 */
	public static final String BUNDLE_PERIPHERAL_NAME = "bundle_peripheral";

	/**
	 * Needs the view to exist, so it is only usable from onActivityCreated onward.
	 */
	private void setText(int id, String text) {
		((TextView) getView().findViewById(id)).setText(text);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String mac = getArguments().getString(BUNDLE_PERIPHERAL_NAME);
		getView().findViewById(R.id.snid_element).setVisibility(View.GONE);
		getView().findViewById(R.id.snid_divider).setVisibility(View.GONE);

		DeviceInfo info = BriratecBluetoothManager.getInstance(getActivity())
				.getPeripheral(mac).getDeviceInfo();

		// fall back to the stored device info
		if (info == null) {
			info = SharedPreferencesUtil.getDeviceInfo(getActivity());
		}

		setText(R.id.device_id, mac);
		setText(R.id.hardware_version, info.getHardwareVersion());
		setText(R.id.software_version, info.getFirmwareVersion());
		setText(R.id.radio_version, info.getRadioSW());
		setText(R.id.crc, info.getCrc());
		// The reset count is converted to text because setText here takes a String.
		setText(R.id.debug_count, String.valueOf(info.getResetCount()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_debug_layout, container, false);
	}
}
