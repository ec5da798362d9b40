/*
 * Shows a battery gauge that is inflated from a layout resource and split by layout weight into a
 * filled child and an unfilled child. Each constructor inflates the same layout once.
 * setBatteryPercent then reweights the two children so that their weights always add up to 100.
 */
package com.briratec.app.android.customviews.battery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.briratec.app.android.R;

public class BatteryLayout extends FrameLayout {

	public BatteryLayout(Context context) {
		super(context);
		build(context);
	}

	public BatteryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		build(context);
	}

	public BatteryLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		build(context);
	}

	private void build(Context c) {
		// Inflating with a null root returns the view without attaching it, so addView is what
		// puts it inside this frame.
		addView(inflate(c, R.layout.battery_layout, null));
	}

	/**
	 * @param percent must be between 0 and 100 inclusive
	 */
	public void setBatteryPercent(int percent) {
		View batteryPercent = findViewById(R.id.battery_percent);
		LinearLayout.LayoutParams batteryParams = (LinearLayout.LayoutParams) batteryPercent.getLayoutParams();
		// The cast needs the child to carry LinearLayout parameters, as the cast for the other
		// child below does. A percent of 30 gives weights 30 and 70, so the filled part takes 30%
		// of the shared space.
		batteryParams.weight = percent;
		// Setting the parameters again is what makes the new weight take effect in the next
		// layout.
		batteryPercent.setLayoutParams(batteryParams);

		View notBatteryPercent = findViewById(R.id.not_battery_percent);
		LinearLayout.LayoutParams notBatteryParams = (LinearLayout.LayoutParams) notBatteryPercent.getLayoutParams();
		notBatteryParams.weight = 100 - percent;
		notBatteryPercent.setLayoutParams(notBatteryParams);
	}
}
