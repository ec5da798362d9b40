/*
 * Shows the terms of service and privacy policy links, each opening a web dialog on click. The URL
 * comes from the activity's URL resolver, with a string resource as fallback, so the hosting
 * activity must implement DependencyInjector.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecWebDialog;
import com.briratec.rest.AppUrl;

public class DisclaimerFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.disclaimer_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().findViewById(R.id.terms_of_service).setOnClickListener((view)-> {
            String termsOfServiceUrl = ((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.URL_TERMS_OF_SERVICE);
            // A null from the resolver falls back to the bundled URL string. The content
            // description is passed with the URL so the web view can be described for
            // accessibility.
            if(termsOfServiceUrl == null){
                termsOfServiceUrl = getString(R.string.terms_of_service_url);
            }
            String contentDescription = getString(R.string.terms_of_service_webview_cont_desc);
            BriratecWebDialog.show(getActivity(), termsOfServiceUrl, contentDescription);
        });

        getView().findViewById(R.id.privacy_policy).setOnClickListener((view)-> {
            // Uses the same lookup and fallback as the terms link, with the privacy policy keys.
            String privacyPolicyUrl = ((DependencyInjector)getActivity()).getUrlResolver().getUrl(AppUrl.URL_PRIVACY_POLICY);
            if(privacyPolicyUrl == null){
                privacyPolicyUrl = getString(R.string.privacy_policy_url);
            }
            String contentDescription = getString(R.string.privacy_policy_webview_cont_desc);

            BriratecWebDialog.show(getActivity(), privacyPolicyUrl, contentDescription);

        });
    }
}
