/*
 * Hosts a view pager whose pages the activity's pairing manager controls, handing it the pager
 * together with this fragment's child fragment manager.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;

public class FlowFragment extends Fragment implements BackableFragment {

    /**
     * Back presses are passed to the pairing manager, and returning true always reports them as
     * handled.
     */
    @Override
    public boolean onBackPressed(BriratecMainActivity activity) {
        ((DependencyInjector) getActivity()).getPairingManager().backButton();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flow_fragment, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.flow_frag);
        ((DependencyInjector) getActivity()).getPairingManager().setViewPager(viewPager, getChildFragmentManager());

        return view;
    }

}
