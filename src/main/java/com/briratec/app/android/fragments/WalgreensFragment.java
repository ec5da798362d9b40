/*
 * Shows the signed-in user's partner reward points along with promotion details, links and a
 * button that opens the promotion page. onCreateView builds the static text and the button, and
 * onActivityCreated fills in the points once the host activity can supply the current user.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.util.WalgreensUtil;
import com.briratec.rest.User;

/**
 * Fragment showing the user's points and the details of a partner rewards promotion
 */
public class WalgreensFragment extends Fragment {

    public static final String FRAGMENT_TAG = "fragment_WALGREENS";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The points field is filled only when a view was created, and the activity is cast to the
        // main activity to get the current user.
        if (getView() != null) {
            // Assumes the host is BriratecMainActivity.
            User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
            ((TextView) getView().findViewById(R.id.points)).setText(String.valueOf(WalgreensUtil.getPointsForUser(user)));
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.walgreens_layout, container, false);

        TextView clickDetails = (TextView) view.findViewById(R.id.click_for_walgreens_details);
        // The string resource is parsed as HTML, and LinkMovementMethod makes the links inside it
        // respond to taps.
        Spanned spanned = Html.fromHtml(getString(R.string.click_for_walgreens_details));
        clickDetails.setMovementMethod(LinkMovementMethod.getInstance());
        clickDetails.setText(spanned);

        view.findViewById(R.id.button_walgreens).setOnClickListener((View v) -> {
            // The URL comes from a string resource and is opened by whichever app handles
            // ACTION_VIEW for it.
            Intent launchLink = new Intent(Intent.ACTION_VIEW);
            launchLink.setData(Uri.parse(getString(R.string.WALGREENS_BUTTON_URL)));
            startActivity(launchLink);
        });

        TextView restrictDisclosure = (TextView) view.findViewById(R.id.restriction_disclosure);
        Spanned restrictSpanned = Html.fromHtml(getString(R.string.estimated_points_disclosure));
        restrictDisclosure.setMovementMethod(LinkMovementMethod.getInstance());
        restrictDisclosure.setText(restrictSpanned);
        return view;
    }
}
