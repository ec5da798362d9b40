/*
 * Inflates the disentitled layout, fills the renew_sub text from a string resource, and makes the
 * continue button act like the back key by calling the host activity's onBackPressed.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;

public class TrackerEntitledFragment extends Fragment {
    public static final String FRAGMENT_TAG = "TrackerEntitledFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.disentitled_layout, container, false);

        view.findViewById(R.id.continue_button).setOnClickListener((view1) -> getActivity().onBackPressed());

        ((TextView) view.findViewById(R.id.renew_sub))
                .setText(getString(R.string.renew_subscription));

        return view;
    }
}
