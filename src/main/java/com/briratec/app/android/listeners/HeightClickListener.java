/*
 * Opens a height input dialog on click and passes the new centimeter value to the
 * HeightChangedListener given at construction. The dialog is seeded with the units and height last
 * passed to update. Call update before the first click, since until then the dialog gets null
 * units and a height of 0.
 */
package com.briratec.app.android.listeners;

import android.view.View;

import com.briratec.app.android.dialogs.BriratecDimensionsInputDialog;
import com.briratec.rest.User;

public class HeightClickListener implements View.OnClickListener, BriratecDimensionsInputDialog.ReturnValueListener {
  private static final String TAG = "TAG_HeightClickListener";

  private double currentHeight;
  private User.Units currentUnits;
  private final HeightChangedListener listener;

  public interface HeightChangedListener {
      void onHeightChanged(double centimeters);
  }

  public HeightClickListener(HeightChangedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    BriratecDimensionsInputDialog dialog = new BriratecDimensionsInputDialog(view.getContext(), BriratecDimensionsInputDialog.DimensionType.HEIGHT,
                                                                         currentUnits, currentHeight, this);
    dialog.show();
  }

  /**
   * Changes the units only; the stored height stays as it was last set or submitted.
   */
  public void update(User.Units currentUnits) {
    this.currentUnits = currentUnits;
  }

  public void update(User.Units currentUnits, double currentHeight) {
    this.currentUnits = currentUnits;
    this.currentHeight = currentHeight;
  }

  @Override
  public void onValidInputSubmitted(BriratecDimensionsInputDialog.DimensionType dimensionType, double newValueInCentimeters) {
    // The submitted value becomes the next dialog's starting value, so reopening shows what the
    // user just entered.
    currentHeight = newValueInCentimeters;
    listener.onHeightChanged(newValueInCentimeters);
  }
}
