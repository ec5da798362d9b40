/*
 * Draws the goal marker for one chart column, with the look chosen by the isSpecial flag behind a
 * single drawGoal call. Default centers an image drawable horizontally in the column slot and
 * places it just below y. Cramped paints a thin filled bar across the whole slot and then outlines
 * it. Each instance reuses one preallocated rectangle, so every call overwrites the bounds left by
 * the previous one.
 */
package com.briratec.app.android.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

import com.briratec.app.util.ViewUtils;

public interface GoalDrawer {
    void drawGoal(Canvas canvas, float x, float y, float width, boolean isSpecial);

    static class Default implements GoalDrawer {

        private final Drawable goalDrawable;
        private final Drawable goalDrawableSpecial;
        /**
         * Gap in pixels between y and the top edge of the drawable.
         */
        private final int goalDrawablePadding;

        /**
         * Reused for every call so that drawing allocates nothing.
         */
        private final Rect rect;

        public Default(Drawable goalDrawable, Drawable goalDrawableSpecial, int goalDrawablePadding) {
            this.goalDrawable = goalDrawable;
            this.goalDrawableSpecial = goalDrawableSpecial;
            this.goalDrawablePadding = goalDrawablePadding;
            rect = new Rect();
        }

        @Override
        public void drawGoal(Canvas canvas, float x, float y, float step, boolean isSpecial) {
            Drawable usedGoalDrawable = isSpecial ? goalDrawableSpecial : goalDrawable;

            // Centers the drawable in the slot from x to x + step. getIntrinsicWidth() / 2 is
            // integer division, so with step 40, x 100 and a 25 px wide drawable the half-width is
            // 12, and the bounds run from 108 to 132, which is 24 px wide.
            rect.set(
                    Math.round(step / 2 + x - usedGoalDrawable.getIntrinsicWidth() / 2),
                    Math.round(y + goalDrawablePadding),
                    Math.round(step / 2 + x + usedGoalDrawable.getIntrinsicWidth() / 2),
                    Math.round(y + goalDrawablePadding + usedGoalDrawable.getIntrinsicHeight()));
            usedGoalDrawable.setBounds(rect);
            usedGoalDrawable.draw(canvas);
        }
    }

    static class Cramped implements GoalDrawer {

        private final Paint paint;

        private final int color;
        private final int specialColor;

        private final RectF rectF;

        /**
         * Bar height: 2.2 dp converted to pixels by ViewUtils.
         */
        private final int crampedGoalBoxHeight;

        public Cramped(
                Context context,
                @ColorRes int colorRes,
                @ColorRes int specialColorRes) {

            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(ViewUtils.dpToPx(context, 1));
            paint.setAntiAlias(true);

            color = ContextCompat.getColor(context, colorRes);
            specialColor = ContextCompat.getColor(context, specialColorRes);

            rectF = new RectF();

            crampedGoalBoxHeight = ViewUtils.dpToPx(context, 2.2f);
        }

        @Override
        public void drawGoal(Canvas canvas, float x, float y, float widthStep, boolean isSpecial) {

            // Picks the fill color for this goal.
            paint.setColor(isSpecial ? specialColor : color);

            // Insets the bar horizontally by half the stroke width and grows it vertically by the
            // same amount, truncated to whole pixels. A 3 px stroke gives a 1 px inset, while a 1
            // px stroke gives 0.
            rectF.set(
                    (int) (paint.getStrokeWidth() / 2) + x,
                    y - (int) (paint.getStrokeWidth() / 2),
                    x + widthStep - (int) (paint.getStrokeWidth() / 2),
                    y + crampedGoalBoxHeight + (int) (paint.getStrokeWidth() / 2));

            // The style must be set back to FILL here because the previous call left the paint in
            // STROKE.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rectF, paint);
            // The outline always uses the normal color, so a special bar shows the special fill
            // inside a border in the normal color.
            paint.setColor(color);

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rectF, paint);
        }

    }
}
