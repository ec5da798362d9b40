/*
 * Builds a new fragment for each PairingScreen that PairingFlowAdapter.getItem asks for, and logs
 * an analytics screen hit for that screen. The layout id is stored under "LAYOUT", which
 * PairingFragment.onCreateView reads to inflate the page. PREP, TUTORIALS and
 * FIRMWARE_UPDATE_FOUND get their own fragment classes, while the other screens share
 * PairingFragment and differ only in layout.
 */
package com.briratec.app.android.pairing;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.briratec.app.android.R;
import com.briratec.app.util.GoogleAnalyticsUtil;

public class PairingFragmentFactory {
	Fragment getFragment(final PairingScreen type) {

		Fragment fragment;

		final Bundle responseData = new Bundle();

		// The screen hit is logged when the fragment is built, and FragmentPagerAdapter can build
		// a page before it is shown. A null type makes this enum switch throw
		// NullPointerException.
		switch (type) {

			case PREP:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Prep Screen");
				responseData.putInt("LAYOUT", R.layout.pairing_prep);
				fragment = new PairingPrepFragment();
				break;

			case DETECT:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Detection Screen");
				responseData.putInt("LAYOUT", R.layout.pairing_detect);
				fragment = new PairingFragment();
				break;

			case CONNECT:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Connecting Screen");
				responseData.putInt("LAYOUT", R.layout.pairing_coupling);
				fragment = new PairingFragment();
				break;

			case POST_PAIRING:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Post Pairing Screen");
				responseData.putInt("LAYOUT", R.layout.pairing_post_layout);
				fragment = new PairingFragment();
				break;

			case SUCCESS:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Success Screen");
				responseData.putInt("LAYOUT", R.layout.pairing_success);
				fragment = new PairingFragment();
				break;

			case TUTORIALS:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Tutorials Screen");
				responseData.putInt("LAYOUT", R.layout.pairing_video);
				fragment = new PairingVideoFragment();
				break;

		    case FIRMWARE_UPDATE_FOUND:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Firmware Update Found Screen");
			    responseData.putInt("LAYOUT", R.layout.pairing_update);
			    fragment = new PairingFwUpdateFragment();
			    break;

            case FIRMWARE_CHECK_UPDATE:
                GoogleAnalyticsUtil.createGaScreenHitLog("PF Firmware Update Check Screen");
                responseData.putInt("LAYOUT", R.layout.pairing_check_update);
                fragment = new PairingFragment();
                break;

            default:
				// This branch is reached by any PairingScreen constant not listed above.
				throw new IllegalArgumentException(
				        "Unexpected Pairing Flow screen type: " + type);
		}

		// The arguments are attached before the fragment is returned, so "LAYOUT" is present when
		// onCreateView runs.
		fragment.setArguments(responseData);

		return fragment;
	}
}
