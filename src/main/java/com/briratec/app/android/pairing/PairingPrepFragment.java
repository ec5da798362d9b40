/*
 * Turns the link phrase inside the first preparation step into bold, tappable text that opens a
 * web view page before running the base fragment setup.
 */
package com.briratec.app.android.pairing;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;

public class PairingPrepFragment extends PairingFragment {

  private static final String TAG = "PairingPrepFragment";

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    TextView pairingPrepStep1 = (TextView) getActivity().findViewById(R.id.step_1);
    // formatting the steps to make link in step 1 bolded, underlined and clickable
    String link1 = getString(R.string.pairing_prep_step_1_link_text);
    // A space is appended after the formatted step text so the link span can end before the last
    // character.
    String text = getString(R.string.pairing_prep_step_1, link1) + " ";

    SpannableString ss1 = new SpannableString(text);

    // When the formatted step ends with the link text, the span runs from startIdx - 1 to length -
    // 1. For "Read tips " with link "tips", startIdx is 6 and the span covers 5 to 9, exactly
    // "tips".
    int startIdx = text.length() - link1.length();

    ClickableSpan link1Span = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        Bundle args = new Bundle();
        args.putString("bundle_uri", getString(R.string.pairing_prep_step_1_link_url));
        args.putString("bundle_title_string", getString(R.string.charge_tips_header));

        ((BriratecMainActivity) getActivity()).switchToFragment(
            BriratecMainActivity.FragmentType.WEB_VIEW,
            args
        );
      }
    };

    ss1.setSpan(link1Span, startIdx - 1, ss1.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    ss1.setSpan(new StyleSpan(Typeface.BOLD), startIdx - 1, ss1.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    pairingPrepStep1.setText(ss1);
    // Without LinkMovementMethod the TextView ignores taps on the ClickableSpan.
    pairingPrepStep1.setMovementMethod(LinkMovementMethod.getInstance());

    // The base setup runs after the span is in place.
    super.onActivityCreated(savedInstanceState);
  }
}
