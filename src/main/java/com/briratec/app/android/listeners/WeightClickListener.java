/*
 * Opens a weight input dialog on click and forwards the submitted kilogram value to the
 * WeightChangedListener given at construction. The dialog is seeded with the units and weight last
 * passed to update. Without a prior update, it opens with null units and a weight of 0.
 */
package com.briratec.app.android.listeners;

import android.view.View;

import com.briratec.app.android.dialogs.BriratecDimensionsInputDialog;
import com.briratec.rest.User;

public class WeightClickListener implements View.OnClickListener, BriratecDimensionsInputDialog.ReturnValueListener {
  private static final String TAG = "TAG_WeightClickListener";

  private User.Units currentUnits;
  private double currentWeight;
  private final WeightChangedListener listener;

  public interface WeightChangedListener {
      void onWeightChanged(double kilograms);
  }

  public WeightClickListener(WeightChangedListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    BriratecDimensionsInputDialog dialog = new BriratecDimensionsInputDialog(view.getContext(), BriratecDimensionsInputDialog.DimensionType.WEIGHT,
                                                                         currentUnits, currentWeight, this);
    dialog.show();
  }

  /**
   * Changes the units only; the stored weight stays as it was last set or submitted.
   */
  public void update(User.Units currentUnits) {
    this.currentUnits = currentUnits;
  }

  public void update(User.Units currentUnits, double currentWeight) {
    this.currentUnits = currentUnits;
    this.currentWeight = currentWeight;
  }

  @Override
  public void onValidInputSubmitted(BriratecDimensionsInputDialog.DimensionType dimensionType, double newValueInKilograms) {
    // The submitted value becomes the next dialog's starting value.
    currentWeight = newValueInKilograms;
    listener.onWeightChanged(newValueInKilograms);
  }
}
