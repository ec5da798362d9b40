/*
 * Lets the user enter a height and a weight and pick imperial or metric units, and keeps the
 * values in fields that the host reads through the getters. onCreateView inflates the layout and
 * wires the units radio group. onActivityCreated then finds both text views, attaches a click
 * listener to each and wires the info buttons, so it relies on onCreateView having run first. The
 * listeners report values back through onHeightChanged and onWeightChanged. A units change pushes
 * the new units into both listeners and reformats both texts.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.listeners.HeightClickListener;
import com.briratec.app.android.listeners.WeightClickListener;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.rest.User;

public class HeightAndWeightFragment extends Fragment implements
        HeightClickListener.HeightChangedListener, WeightClickListener.WeightChangedListener {
    private static final String TAG = "Briratec_HeightAndWeightFragment";
    private TextView heightText;
    private TextView weightText;
    private HeightClickListener heightClickListener;
    private WeightClickListener weightClickListener;
    /**
     * Stays 0 until a listener reports a value. The update*Text methods treat 0 or below as no
     * value and leave the view's text unchanged.
     */
    private double height;
    private double weight;
    /**
     * Starts as imperial and changes only through the units radio group, which keeps both
     * listeners and both formatted texts in step with it.
     */
    private User.Units currentUnits = User.Units.IMPERIAL;

    public HeightAndWeightFragment() {
    }

    /**
     * Each tap builds and shows a new dialog with the given message and icon. The height info
     * button passes 0 as its icon.
     */
    private void setDialog(View infoButton, final int messageRes, final int messageIcon) {
        infoButton.setOnClickListener(view -> {
            final BriratecInfoDialog heightInfoDialog = new BriratecInfoDialog(getActivity());
            heightInfoDialog.setMessage(messageRes);
            heightInfoDialog.setMessageIcon(messageIcon);
            heightInfoDialog.show();
        });
    }

    private void setUpHeightButton() {
        // When getView() is null, nothing is wired and the condition is only logged to Crashlytics
        // rather than thrown.
        if (getView() != null) {
            heightText = (TextView) getView().findViewById(R.id.height_display);
            updateHeightText();
            heightClickListener = new HeightClickListener(this);
            // Seeds the listener with the current units and value, so it starts from what is
            // shown.
            heightClickListener.update(currentUnits, height);
            heightText.setOnClickListener(heightClickListener);
        } else {
            final NullPointerException exception = new NullPointerException("getView() is null");
            Crashlytics.getInstance().core.logException(exception);
        }
    }

    private void setUpInfoButtons() {
        if (getView() != null) {
            View heightInfoButton = getView().findViewById(R.id.height_info);
            setDialog(heightInfoButton, R.string.LOGIN_WHY_NEED_HEIGHT, 0);
            View weightInfoButton = getView().findViewById(R.id.weight_info);
            setDialog(weightInfoButton, R.string.LOGIN_WHY_NEED_WEIGHT, R.drawable.icon_scale);
        } else {
            final NullPointerException exception = new NullPointerException("getView() is null");
            Crashlytics.getInstance().core.logException(exception);
        }
    }

    private void setUpWeightButton() {
        if (getView() != null) {
            weightText = (TextView) getView().findViewById(R.id.weight_display);
            updateWeightText();
            weightClickListener = new WeightClickListener(this);
            weightClickListener.update(currentUnits, weight);
            weightText.setOnClickListener(weightClickListener);
        } else {
            final NullPointerException exception = new NullPointerException("getView() is null");
            Crashlytics.getInstance().core.logException(exception);
        }
    }

    private void updateHeightText() {
        // At the starting height of 0 the layout's own text is kept instead of showing a zero.
        if (height > 0) {
            heightText.setText(NumberFormatterUtil.getHeightString(getActivity(), currentUnits, height));
        }
    }

    private void updateWeightText() {
        if (weight > 0) {
            weightText.setText(NumberFormatterUtil.getWeightString(getActivity(), currentUnits, weight));
        }
    }

    public double getHeight() {
        return height;
    }

    public User.Units getUnits() {
        return currentUnits;
    }

    public double getWeight() {
        return weight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpHeightButton();
        setUpWeightButton();
        setUpInfoButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.heightsandweights, container, false);
        final RadioGroup unitsSelector = (RadioGroup) view.findViewById(R.id.unitsSelector);
        // Any checked id other than the imperial button, including -1 from a cleared selection,
        // selects metric.
        unitsSelector.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.buttonImperial) {
                currentUnits = User.Units.IMPERIAL;
            } else {
                currentUnits = User.Units.METRIC;
            }
            // Both listeners are created in onActivityCreated, so this handler depends on that
            // setup having run.
            heightClickListener.update(currentUnits);
            weightClickListener.update(currentUnits);
            updateHeightText();
            updateWeightText();
        });
        return view;
    }

    @Override
    public void onHeightChanged(double height) {
        // Called back by the HeightClickListener created in setUpHeightButton. Storing the value
        // makes getHeight return it, and the text is then reformatted in the current units.
        this.height = height;
        updateHeightText();
    }

    @Override
    public void onWeightChanged(double weight) {
        this.weight = weight;
        updateWeightText();
    }
}
