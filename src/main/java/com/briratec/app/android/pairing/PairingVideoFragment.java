/*
 * Links each of the four help-video tiles to its URL so that a tap opens it with an ACTION_VIEW
 * intent. A tile with an empty URL string is hidden instead.
 */
package com.briratec.app.android.pairing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.briratec.app.android.R;

public class PairingVideoFragment extends PairingFragment {

  /**
   * A tile missing from the inflated layout is skipped. The URL captured here is only parsed when
   * the tile is tapped.
   */
  private void setUpView(int id, String videoUrl){
    View layoutToInflate = getView().findViewById(id);
    if (null != layoutToInflate) {
      // if url is not empty, set onclick listener, otherwise hide layout
      if (videoUrl.length() != 0) {
        layoutToInflate.setOnClickListener(v -> {
          // launch browser with the url
          Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
          getContext().startActivity(videoIntent);
        });
      }
      else {
        layoutToInflate.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Each tile id is paired with its URL resource, so a tile is hidden by leaving that string
    // empty.
    setUpView(R.id.wearing_video, getResources().getString(R.string.wear_band_url));
    setUpView(R.id.sizing_video, getResources().getString(R.string.size_band_url));
    setUpView(R.id.tutorial_video, getResources().getString(R.string.tutorial_fusion_url));
    setUpView(R.id.heart_rate_video, getResources().getString(R.string.heart_rate_bio_url));
  }
}
