/*
 * Opens a stride-length input dialog on click and forwards the submitted centimeter value to the
 * StrideLengthChangedListener given at construction. The dialog is seeded with the units and
 * stride last passed to update, the only setter, which always sets both. Before the first update,
 * the dialog gets null units and a stride of 0.
 */
package com.briratec.app.android.listeners;

import android.view.View;

import com.briratec.app.android.dialogs.BriratecDimensionsInputDialog;
import com.briratec.rest.User;

public class StrideClickListener implements View.OnClickListener, BriratecDimensionsInputDialog.ReturnValueListener {
  private static final String TAG = "TAG_StrideClickListener";

  private User.Units currentUnits;
  private double currentStride;
  private final StrideLengthChangedListener listener;

  public interface StrideLengthChangedListener {
      void onStrideLengthChanged(double centimeters);
  }

  public StrideClickListener(StrideLengthChangedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    BriratecDimensionsInputDialog dialog = new BriratecDimensionsInputDialog(view.getContext(), BriratecDimensionsInputDialog.DimensionType.STRIDE,
                                                                         currentUnits, currentStride, this);
    dialog.show();
  }

  public void update(User.Units currentUnits, double currentStride) {
    this.currentUnits = currentUnits;
    this.currentStride = currentStride;
  }

  @Override
  public void onValidInputSubmitted(BriratecDimensionsInputDialog.DimensionType dimensionType, double newValueInCentimeters) {
    // The submitted stride is kept so that the next click opens the dialog with it.
    currentStride = newValueInCentimeters;
    listener.onStrideLengthChanged(newValueInCentimeters);
  }
}
