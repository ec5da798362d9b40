/*
 * Entry screen offering email sign-in, email sign-up and Facebook sign-in, each reported to the
 * host activity as a RegistrationSignInActivity.RegistrationPath through
 * OnRegistrationSelectedListener, which the host must implement. For sign-up it first checks the
 * build's agreement level: when agreements are required, it opens AgreementsActivity and finishes
 * the host instead of notifying the listener.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.RegistrationSignInActivity;
import com.briratec.app.android.agreements.AgreementsActivity;
import com.briratec.app.android.datastructures.AgreementLevel;

public class RegistrationMainFragment extends Fragment {

    public interface OnRegistrationSelectedListener {

        void onRegistrationSelected(RegistrationSignInActivity.RegistrationPath path);
    }

    public RegistrationMainFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
        final OnRegistrationSelectedListener listener =
          (OnRegistrationSelectedListener) getActivity();

        View root = inflater.inflate(R.layout.registration_main, container, false);

        View emailLogin = root.findViewById(R.id.buttonLoginEmail);
        // The sign-up and Facebook buttons are found by tag and may be missing from a given
        // layout, so each gets a listener only if found. The email sign-in button is found by id
        // and is used without a null check.
        View emailSignup = root.findViewWithTag("buttonLoginSignup");
        View facebookLogin = root.findViewWithTag("buttonLoginFacebook");

        emailLogin.setOnClickListener(view -> listener.onRegistrationSelected(RegistrationSignInActivity.RegistrationPath.EMAIL_SIGN_IN));

        if (emailSignup != null) {
            emailSignup.setOnClickListener(view -> {
                if (BuildConfig.AGREEMENT_LEVEL.equals(AgreementLevel.REQUIRE)) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), AgreementsActivity.class);
                    startActivity(intent);
                    // The host is finished after the agreements screen starts, so it is no longer
                    // on the back stack behind that screen.
                    getActivity().finish();
                } else {
                    listener.onRegistrationSelected(RegistrationSignInActivity.RegistrationPath.REGISTER_NEW_USER);
                }
            });
        }

        if (facebookLogin != null) {
            facebookLogin.setOnClickListener(view -> listener.onRegistrationSelected(
              RegistrationSignInActivity.RegistrationPath.FACEBOOK_SIGN_IN));
        }
        return root;
    }

}
