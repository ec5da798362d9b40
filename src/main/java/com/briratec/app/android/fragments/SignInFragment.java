/*
 * Shows the email and password sign-in form and, when the button is pressed, passes both texts
 * unchanged to the host activity, which must implement OnSignInPressed. It also builds a tappable
 * forgot-password link from the recovery URL returned by the activity's URL resolver, so the host
 * must also implement DependencyInjector.
 */
package com.briratec.app.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.rest.AppUrl;

public class SignInFragment extends Fragment {

    public interface OnSignInPressed {
        void onSignInPressed(String email, String password);
    }

    public static final String FRAGMENT_TAG = "SignInFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.signin, container, false);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        final EditText email = (EditText) root.findViewById(R.id.email_field);
        email.setTypeface(font);
        final EditText password = (EditText) root.findViewById(R.id.password_field);
        password.setTypeface(font);
        View singnInButton = root.findViewById(R.id.signin_button);
        singnInButton.setOnClickListener(view -> ((OnSignInPressed) getActivity()).onSignInPressed(
                email.getText().toString(), password.getText().toString()));
        TextView forgotPassword = (TextView) root.findViewById(R.id.forgot_password);
        forgotPassword.setClickable(true);
        // LinkMovementMethod makes the anchor built below open its URL when tapped.
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        String url = ((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.URL_RECOVER_PASSWORD);
        if (!"briratec".equals("sbw")) {
            String pkg = getActivity().getApplicationContext().getPackageName();
            // The package name is encoded as URL-safe Base64 without line wraps, so it can go into
            // the ab_id query parameter without escaping.
            String encodedPkg = Base64.encodeToString(pkg.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            url += "?ab_id=" + encodedPkg;
        }
        String text = "<a href='" + url + "'> " + getString(R.string.LOGIN_FORGET_PASSWORD) +
          " </a>";
        // The label, padded with spaces, is wrapped in an HTML anchor and rendered through
        // Html.fromHtml.
        forgotPassword.setText(Html.fromHtml(text));
        return root;
    }
}
