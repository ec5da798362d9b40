/*
 * Rectangular text button that shows its state through its background. At rest it is filled with
 * the primary colour and uses the secondary text colour. While pressed it becomes an outline in
 * the primary colour with primary-coloured text. Both colours come from two styled attributes,
 * falling back to black and white, and the look switches on touch down and touch up.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.briratec.app.android.R;

/**
 * Borderless "button" that relies on a background color to give input to the user.
 */
public class FlatButton extends TypefaceTextView {
	private final ShapeDrawable unpressedButton;
	private final ShapeDrawable pressedButton;
	private int primaryColor;
	private int secondaryColor;
	private boolean outside;

	public FlatButton(Context context) {
		super(context);
		unpressedButton = new ShapeDrawable();
		pressedButton = new ShapeDrawable();
		init(context, null);
	}

	public FlatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		unpressedButton = new ShapeDrawable();
		pressedButton = new ShapeDrawable();
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray a = context
				.obtainStyledAttributes(attrs, R.styleable.FlatButton, 0, 0);
			// Attribute index 0 is the primary colour and index 1 the secondary colour. Each one
			// is read as a resource id and then resolved to a colour.
			primaryColor = ContextCompat.getColor(getContext(), a
				.getResourceId(0, R.color.black));
			secondaryColor = ContextCompat.getColor(getContext(), a
				.getResourceId(1, R.color.white));
			a.recycle();
		} else {
			primaryColor = ContextCompat.getColor(getContext(), R.color.black);
			secondaryColor = ContextCompat.getColor(getContext(), R.color.white);
		}

		unpressedButton.setShape(new RectShape());
		unpressedButton.getPaint().setColor(primaryColor);
		unpressedButton.getPaint().setStyle(Paint.Style.FILL);

		pressedButton.setShape(new RectShape());
		pressedButton.getPaint().setColor(primaryColor);

		pressedButton.getPaint().setStyle(Paint.Style.STROKE);
		// The outline is 4 dp, converted to pixels for the screen density; at a density of 2.0
		// that gives 8 px.
		int size = 4;
		final float mm = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, size, getResources()
				.getDisplayMetrics());
		pressedButton.getPaint().setStrokeWidth(mm);
	}

	/**
	 * Coordinates are relative to the view, and the edges count as inside. For example, x equal to
	 * the measured width is still inside.
	 */
	private boolean inside(MotionEvent event) {
		boolean out = false;
		if (event.getX() < 0) {
			out = true;
		}
		if (event.getX() > getMeasuredWidth()) {
			out = true;
		}
		if (!out) {
			if (event.getY() < 0) {
				out = true;
			}
			if (event.getY() > getMeasuredHeight()) {
				out = true;
			}
		}
		return !out;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		if (!inside(event)) {
			outside = true;
		}

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				setBackground(pressedButton);
				setTextColor(primaryColor);
				outside = false;
				break;
			case MotionEvent.ACTION_UP:
				// Reverts to the filled look and secondary text colour when the finger lifts,
				// inside the bounds or not.
				setBackground(unpressedButton);
				setTextColor(secondaryColor);
				break;
		}

		// Every event is consumed so the view keeps receiving the gesture through to ACTION_UP.
		return true;
	}
}
