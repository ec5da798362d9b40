/*
 * Collects height, weight and units for a Facebook sign-up by embedding a height-and-weight
 * fragment and a disclaimer fragment as children. On submit it logs the event and reports the
 * values to the hosting activity, along with a stride derived from height. The activity must
 * implement the nested listener interface.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.manager.LoggingManager;
import com.briratec.rest.User;

public class FacebookRegistrationFragment extends Fragment {

    public FacebookRegistrationFragment() {
    }

    public interface OnFacebookRegistrationEntryCompleteListener {
        void onFacebookRegistrationEntryComplete(double height, double weight, double stride, User.Units units);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.facebook_registration, container, false);
        ((TextView)view.findViewById(R.id.header)).setText(String.format(getString(R.string.LOGIN_PERSONALIZE_BRIRATEC), getString(R.string.app_name)));
        // The cast throws ClassCastException unless the activity implements the listener.
        final OnFacebookRegistrationEntryCompleteListener listener = (OnFacebookRegistrationEntryCompleteListener)getActivity();

        HeightAndWeightFragment heightAndWeightFragment = new HeightAndWeightFragment();
        // Both children are placed with replace, so a recreated view swaps in new instances rather
        // than stacking them.
        getChildFragmentManager().beginTransaction().replace(R.id.heightAndWeightLayout, heightAndWeightFragment).commit();

        DisclaimerFragment disclaimerFragment = new DisclaimerFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.disclaimerLayout, disclaimerFragment).commit();

        view.findViewById(R.id.submit_button).setOnClickListener(view1 -> {
            // log submit button click event
            LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_FB_SIGNUP);
            // Stride is height times a fixed factor, in the same units as height. For example, a
            // height of 180 gives a stride of about 74.5.
            double height = heightAndWeightFragment.getHeight();
            // stride length estimated from height
            listener.onFacebookRegistrationEntryComplete(height, heightAndWeightFragment.getWeight(), height * 0.414000004529953, heightAndWeightFragment.getUnits());
        });
        return view;
    }
}
