/*
 * Draws a vertical battery as an outline bitmap with a fill bitmap over it. The fill is cut from
 * the top so that only the lower share set by setBatteryPercent shows. Both bitmaps are decoded
 * once in the constructor. onMeasure sizes the view from the outline, and onDraw rebuilds the
 * source and destination rectangles on every draw from the stored fraction.
 */
package com.briratec.app.android.customviews.battery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.briratec.app.android.R;

public class VerticalBatteryLayout extends View {

	private final Bitmap batteryOutline;
	private final Bitmap batteryFill;
	private final Paint paint = new Paint();
	private final Rect srcRect;
	private final RectF destRect;
	/**
	 * The fill fraction runs from 0 to 1 and starts at 0, which is empty.
	 */
	private double percentFilled;

	public VerticalBatteryLayout(Context c, AttributeSet attrs) {
		super(c, attrs);
		paint.setAntiAlias(true);
		batteryOutline = BitmapFactory.decodeResource(c.getResources(), R.drawable.vertical_battery_outline);
		batteryFill = BitmapFactory.decodeResource(c.getResources(), R.drawable.vertical_battery_fill);
		srcRect = new Rect();
		destRect = new RectF();
		percentFilled = 0d;
	}

	/**
	 * Uses the preferred size when the parent leaves it open, the parent's size when exact, and
	 * the smaller of the two under an upper bound; a preferred 120 under AT_MOST 100 gives 100.
	 */
	private int measureDimension(int preferredSize, int measureSpec) {
		int result = preferredSize;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		switch (mode) {
			case MeasureSpec.UNSPECIFIED:
				result = preferredSize;
				break;
			case MeasureSpec.EXACTLY:
				result = size;
				break;
			case MeasureSpec.AT_MOST:
				result = Math.min(preferredSize, size);
				break;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The fill is centred horizontally at its native bitmap size and starts 5
		// density-independent pixels below the top.
		destRect.left = getMeasuredWidth() / 2.0f - (batteryFill.getWidth() / 2.0f);
		destRect.top = 5 * getResources().getDisplayMetrics().density;
		destRect.right = (getMeasuredWidth() / 2.0f) + (batteryFill.getWidth() / 2.0f);
		destRect.bottom = destRect.top + (batteryFill.getHeight());

		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.bottom = batteryFill.getHeight();
		srcRect.right = batteryFill.getWidth();

		// Both rectangles lose the same top share, so the fill stays unscaled and anchored at the
		// bottom: a 200-pixel fill at 0.25 drops 150 source rows, and its destination top moves
		// down 150.
		srcRect.top += (int) (srcRect.height() * (1 - percentFilled));
		destRect.top += destRect.height() * (1 - percentFilled);

		// The outline is drawn first, at the origin, so the fill paints over it.
		canvas.drawBitmap(batteryOutline, 0, 0, paint);
		canvas.drawBitmap(batteryFill, srcRect, destRect, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				measureDimension(batteryOutline.getWidth(), widthMeasureSpec),
				measureDimension(batteryOutline.getHeight(), heightMeasureSpec)
		);
	}

	public void setBatteryPercent(double percent) {
		// Values outside 0 to 1 throw before any state changes, and only a valid value reaches
		// invalidate.
		if (percent >= 0d && percent <= 1d) {
			percentFilled = percent;
		} else {
			throw new IllegalArgumentException("argument \"percent\" must be a value between 0 and 1");
		}
		invalidate();
	}
}
