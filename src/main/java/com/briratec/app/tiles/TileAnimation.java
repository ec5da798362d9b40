package com.briratec.app.tiles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.TranslatingTextGroup;

/**
 * Expand/Collapse animation builder for Tiles.
 */
public class TileAnimation
{
    private final int DEFAULT_DURATION = 400;
    /**
     * Five density-independent pixels converted with the system density, e.g. 10 px at density
     * 2.0. It is the floor for the button's bottom margin.
     */
    private final int MIN_BOTTOM_MARGIN = (int) (5 * Resources.getSystem().getDisplayMetrics().density);
    // Base rotation values for the arrows
    private final int baseRotation;
    // Height of the type view when fully expanded
    private int expandedTypeViewHeight;
    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;
    private Expandable expandable;
    private boolean expanded;

    /**
     * Both animators are built first. The one matching the initial state then runs at zero
     * duration so the views snap to that state, and its end listener restores the 400 ms duration.
     * start() needs a thread with a Looper.
     */
    private TileAnimation(Builder builder, boolean isExpanded)
    {
        this.expanded = isExpanded;
        AnimatingViewsContainer container = new AnimatingViewsContainer();
        container.rootView = builder.rootView;
        container.activityProgressView = builder.activityProgressView;
        container.secondaryProgressView = builder.secondaryProgressView;
        container.expandedHeight = builder.expandedHeight;
        container.collapsedHeight = builder.collapsedHeight;
        container.button = builder.button;
        container.typeView = builder.typeView;
        container.extraDetailView = builder.extraDetailView;
        container.metricCountGoalContainer = builder.translatingGroup;

        setUpExpandAnimation(container);
        setUpCollapsedAnimator(container);
        // button must be an ImageView whose layout params are RelativeLayout.LayoutParams, or the
        // casts here and in endButtonAnimation throw.
        ImageView buttonView = (ImageView) builder.button;

        if (isExpanded)
        {
            buttonView.setImageResource(R.drawable.arrow_expanded);
            // updateButton adds 0° at the expanded height and -180° at the collapsed height. Base
            // 0 therefore turns the arrow between -180° and 0°, and base 180 turns it between 0°
            // and 180°. The base stays fixed for the life of the instance.
            baseRotation = 0;

            // Set the animation to be non existent since a tile has been initialized in an expanded state
            expandAnimator.setDuration(0).start();
            collapseAnimator.setDuration(DEFAULT_DURATION);
        }
        else
        {
            buttonView.setImageResource(R.drawable.arrow_collapsed);
            baseRotation = 180;

            // Set the animation to be non existent since a tile has been initialized in a collapsed state
            collapseAnimator.setDuration(0).start();
            expandAnimator.setDuration(DEFAULT_DURATION);
        }
    }

    /**
     * Method used once the button image in a control view finishes its expand/collapse animation.
     *
     * @param endInExpandedState Whether or not the button will be in an expanded state.
     */
    private void endButtonAnimation(View button, boolean endInExpandedState)
    {
        // Replaces the margin-driven position with a fixed rule once either animation ends:
        // bottom-aligned 5 dp above the edge when expanded, vertically centred with no margin when
        // collapsed. removeRule needs API level 17.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        if (endInExpandedState)
        {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.bottomMargin = MIN_BOTTOM_MARGIN;
        }
        else
        {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.bottomMargin = 0;
        }
        button.setLayoutParams(params);
    }

    /**
     * Measures a view to find its height when expanded.  A match_parent width measures against the
     * parent's width; any other width uses the view's own measured width.
     *
     * @param typeView View to measure.
     */
    private int getExpandedTypeViewHeight(View typeView)
    {
        int heightSpec, widthSpec;
        // The height spec carries the current height but is UNSPECIFIED, so the view measures to
        // its content. A match_parent width needs the parent to be measured already.
        switch (typeView.getLayoutParams().width)
        {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                widthSpec = (View.MeasureSpec.makeMeasureSpec(
                        ((View) typeView.getParent()).getMeasuredWidth(),
                        View.MeasureSpec.EXACTLY));

                heightSpec = (View.MeasureSpec.makeMeasureSpec(
                        typeView.getMeasuredHeight(),
                        View.MeasureSpec.UNSPECIFIED));
                break;
            case ViewGroup.LayoutParams.WRAP_CONTENT:
            default: //Use the views preset width
                widthSpec = (View.MeasureSpec.makeMeasureSpec(
                        typeView.getMeasuredWidth(),
                        View.MeasureSpec.EXACTLY));

                heightSpec = (View.MeasureSpec.makeMeasureSpec(
                        typeView.getMeasuredHeight(),
                        View.MeasureSpec.UNSPECIFIED));
                break;
        }
        typeView.measure(widthSpec, heightSpec);
        return typeView.getMeasuredHeight();
    }

    /**
     * value is the root view's current height. Every sub view's state is derived from it, and the
     * root height is applied last.
     */
    private void onAnimationUpdate(int value, AnimatingViewsContainer container)
    {
        updateButton(container.button, container.expandedHeight, container.collapsedHeight, value);
        if (container.typeView != null)
        {
            // expandedTypeViewHeight is measured in either animator's onAnimationStart, so it is
            // current for this run.
            updateTypeView(container.typeView, container.expandedHeight, container.collapsedHeight, expandedTypeViewHeight, value);
        }
        if (container.extraDetailView != null)
        {
            updateExtraDetailView(container.extraDetailView, container.expandedHeight, container.collapsedHeight, value);
        }
        // Progress views use the same linear alpha ramp as the extra detail view.
        if (container.activityProgressView != null)
        {
            updateExtraDetailView(container.activityProgressView, container.expandedHeight, container.collapsedHeight, value);
        }
        if (container.secondaryProgressView != null)
        {
            updateExtraDetailView(container.secondaryProgressView, container.expandedHeight, container.collapsedHeight, value);
        }
        if (container.metricCountGoalContainer != null)
        {
            updateTranslatingTextGroup(container.metricCountGoalContainer, container.expandedHeight, container.collapsedHeight, value);
        }
        setLayoutHeight(container.rootView, value);
    }

    /**
     * Utility method to set a view height.
     *
     * @param layout View that requires its height to be updated
     * @param height View new height
     */
    private void setLayoutHeight(View layout, int height)
    {
        // Params are changed in place; setLayoutParams is what requests the new layout.
        final ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = height;
        layout.setLayoutParams(params);
    }

    /**
     * Initializes the collapse animation for a tile (i.e. root view shrinks).
     */
    private void setUpCollapsedAnimator(AnimatingViewsContainer container)
    {
        ValueAnimator anim = ValueAnimator.ofInt(container.expandedHeight, container.collapsedHeight);
        anim.addUpdateListener(valueAnimator -> onAnimationUpdate((Integer) valueAnimator.getAnimatedValue(), container));
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            /**
             * Once collapsed the type view is set to GONE, the extra detail view is hidden, the translating
             * group is reset, the button animation is ended and the duration is restored if it was 0.
             */
            @Override
            public void onAnimationEnd(Animator animator)
            {
                // expanded flips only when the collapse finishes. fire reads it, so firing again
                // mid-collapse restarts the collapse.
                expanded = false;
                if (container.typeView != null)
                {
                    container.typeView.setVisibility(View.GONE);
                }
                if (container.extraDetailView != null)
                {
                    container.extraDetailView.setAlpha(0.00f); // hide so it can be viewed again w/o problem
                }
                if (container.metricCountGoalContainer != null)
                {
                    // 100 matches what updateTranslatingTextGroup gives at the collapsed height.
                    container.metricCountGoalContainer.updateProgress(100);
                }

                endButtonAnimation(container.button, false);

                // Restores the duration after the zero-length run from the constructor.
                if (collapseAnimator.getDuration() == 0)
                {
                    collapseAnimator.setDuration(DEFAULT_DURATION);
                }

                // expandable is null during the constructor's zero-length run, so that initial
                // snap notifies nobody.
                if (expandable != null)
                {
                    expandable.setIsExpanded(false);
                    expandable.onAnimationEnd(expanded);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }

            /**
             * Gets the expanded height of the type view (if one exists) and hides the progress views.
             */
            @Override
            public void onAnimationStart(Animator animator)
            {
                if (container.typeView != null)
                {
                    // Measured before the first frame so updateTypeView shrinks the view from its
                    // natural height.
                    expandedTypeViewHeight = getExpandedTypeViewHeight(container.typeView);
                }
                if (container.activityProgressView != null)
                {
                    container.activityProgressView.setAlpha(0.00f);
                }
                if (container.secondaryProgressView != null)
                {
                    container.secondaryProgressView.setAlpha(0.00f);
                }
            }
        });

        this.collapseAnimator = anim;
    }

    /**
     * Initializes the expand animation for a tile (i.e. root view grows).
     */
    private void setUpExpandAnimation(AnimatingViewsContainer container)
    {
        ValueAnimator anim = ValueAnimator.ofInt(container.collapsedHeight, container.expandedHeight);
        anim.addUpdateListener(valueAnimator -> onAnimationUpdate((Integer) valueAnimator.getAnimatedValue(), container));
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            /**
             * When expansion is finished the type view height becomes wrap_content and its alpha 1.0f;
             * the extra detail and progress views are fully shown; the translating group is reset;
             * the button animation is ended and the duration is restored if it was 0.
             */
            @Override
            public void onAnimationEnd(Animator animator)
            {
                expanded = true;
                if (container.typeView != null)
                {
                    // wrap_content instead of the last animated pixel height lets the view resize
                    // when its content changes.
                    container.typeView.setAlpha(1.00f);
                    ViewGroup.LayoutParams params = container.typeView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    container.typeView.setLayoutParams(params);
                }
                if (container.extraDetailView != null)
                {
                    container.extraDetailView.setAlpha(1.00f);
                }
                if (container.metricCountGoalContainer != null)
                {
                    // 0 matches updateTranslatingTextGroup at the expanded height.
                    container.metricCountGoalContainer.updateProgress(0);
                }
                if (container.activityProgressView != null)
                {
                    container.activityProgressView.setAlpha(1.00f);
                }
                if (container.secondaryProgressView != null)
                {
                    container.secondaryProgressView.setAlpha(1.00f);
                }

                endButtonAnimation(container.button, true);

                if (expandAnimator.getDuration() == 0)
                {
                    expandAnimator.setDuration(DEFAULT_DURATION);
                }

                if (expandable != null)
                {
                    expandable.onAnimationEnd(expanded);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }

            /**
             * Measures the type view's expanded height, then makes it visible with height 0 and alpha 0.0f;
             * the extra detail and progress views are hidden; the button is aligned to the parent bottom
             * with a margin that keeps it at its collapsed position.
             */
            @Override
            public void onAnimationStart(Animator animator)
            {
                if (container.typeView != null)
                {
                    expandedTypeViewHeight = getExpandedTypeViewHeight(container.typeView);
                    container.typeView.setAlpha(0.00f);
                    ViewGroup.LayoutParams params = container.typeView.getLayoutParams();
                    // Shown with zero height so it grows from nothing; the collapse end sets it
                    // GONE again.
                    params.height = 0;
                    container.typeView.setVisibility(View.VISIBLE);
                    container.typeView.setLayoutParams(params);
                }
                if (container.extraDetailView != null)
                {
                    container.extraDetailView.setAlpha(0.00f);
                }
                if (container.activityProgressView != null)
                {
                    container.activityProgressView.setAlpha(0.00f);
                }
                if (container.secondaryProgressView != null)
                {
                    container.secondaryProgressView.setAlpha(0.00f);
                }

                View button = container.button;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
                // This margin keeps the bottom-aligned button centred in the collapsed height, so
                // swapping CENTER_VERTICAL for ALIGN_PARENT_BOTTOM does not move it. Collapsed 120
                // and button 40 give 60 - 20 = 40. The button has to be measured already.
                int bottomMargin = (container.collapsedHeight / 2) - (button.getMeasuredHeight() / 2);
                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = bottomMargin;
                button.setLayoutParams(params);
            }
        });

        this.expandAnimator = anim;
    }

    /**
     * Updates the corresponding button with a new height.
     */
    private void updateButton(View button, int expandedHeight, int collapsedHeight, int value)
    {
        // Rotate the arrow button depending on if is being collapsed pointing up at 0º or to default position at 180º
        float rotationLimit = expandedHeight - collapsedHeight;
        // The offset runs from 0 at the expanded height to -180 at the collapsed height: collapsed
        // 100, expanded 300 and value 200 give (200 - 300) * 360 / 200 / 2 = -90.
        float degreeOfRotation = (value - expandedHeight) * 360 / rotationLimit / 2;
        button.setRotation(baseRotation + degreeOfRotation);

        // Animate button's shifting, position in the collapsed height and then set it rigidly near the bottom margin of the tile
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) button.getLayoutParams());
        // The margin scales from the full centring margin at the collapsed height to 0 at the
        // expanded height, then is clamped to MIN_BOTTOM_MARGIN. Collapsed 120, expanded 320,
        // button 40 and value 220 give 100 / 200 * 40 = 20.
        params.bottomMargin = (int) ((float) (expandedHeight - value) / rotationLimit * ((collapsedHeight / 2)
                - (button.getMeasuredHeight() / 2)));

        if (params.bottomMargin < MIN_BOTTOM_MARGIN)
        {
            params.bottomMargin = MIN_BOTTOM_MARGIN;
        }

        button.setLayoutParams(params);
    }

    /**
     * Updates the corresponding extra detail view with a new alpha value.
     */
    private void updateExtraDetailView(View extraDetailView, int expandedHeight, int collapsedHeight, int value)
    {
        // 0 at the collapsed height, 1 at the expanded height; the float cast keeps the division
        // from truncating.
        extraDetailView.setAlpha((float) (value - collapsedHeight) / (expandedHeight - collapsedHeight));
    }

    private void updateTranslatingTextGroup(TranslatingTextGroup translatingTextGroup, int expandedHeight, int collapsedHeight, int value)
    {
        // Inverse ramp in percent: 100 when collapsed, 0 when expanded, 50 halfway.
        translatingTextGroup.updateProgress(100 - (int) (((float) (value - collapsedHeight) / (float) (expandedHeight - collapsedHeight)) * 100));
    }

    /**
     * Updates the corresponding type view with a new alpha value and height.
     */
    private void updateTypeView(View typeView, int expandedHeight, int collapsedHeight, int viewHeight, int value)
    {
        float alpha = (value - collapsedHeight) / (float) (expandedHeight - collapsedHeight);

        typeView.setAlpha(alpha);
        ViewGroup.LayoutParams params = typeView.getLayoutParams();
        // Height follows the same ratio as alpha: a natural height of 80 at alpha 0.25 gives 20
        // px.
        params.height = (int) (alpha * viewHeight);
        typeView.setLayoutParams(params);
    }

    private class AnimatingViewsContainer
    {
        View rootView;
        int expandedHeight;
        int collapsedHeight;
        View button;
        View typeView;
        View extraDetailView;
        TranslatingTextGroup metricCountGoalContainer;
        View activityProgressView;
        View secondaryProgressView;
    }

    /**
     * collapsedHeight and expandedHeight must differ, because every ratio divides by their
     * difference. rootView must already have layout params.
     */
    public static class Builder
    {
        private final int collapsedHeight;
        private final int expandedHeight;
        private final View rootView;
        private final View button;
        private View activityProgressView;
        private TextView typeView;
        private TranslatingTextGroup translatingGroup;
        private View extraDetailView;
        private View secondaryProgressView;

        public Builder(int collapsedHeight, int expandedHeight, View rootView, View button)
        {
            this.collapsedHeight = collapsedHeight;
            this.expandedHeight = expandedHeight;
            this.rootView = rootView;
            this.button = button;
        }

        public TileAnimation build(boolean isExpanded)
        {
            return new TileAnimation(this, isExpanded);
        }

        public Builder setActivityProgressView(View activityProgressView)
        {
            this.activityProgressView = activityProgressView;
            return this;
        }

        public Builder setExtraDetailView(View extraDetailView)
        {
            this.extraDetailView = extraDetailView;
            return this;
        }

        public Builder setSecondaryProgressView(View secondaryProgressView)
        {
            this.secondaryProgressView = secondaryProgressView;
            return this;
        }

        public Builder setTranslatingGroup(TranslatingTextGroup translatingGroup)
        {
            this.translatingGroup = translatingGroup;
            return this;
        }

        public Builder setTypeView(TextView typeView)
        {
            this.typeView = typeView;
            return this;
        }
    }

    /**
     * This method plays the animation set up for the collapsing or expanding action depending
     * on whether the tile is already expanded or collapsed.
     */
    public void fire(Expandable expandable)
    {
        // The expanded flag decides the direction. An expansion needs a non-null expandable; a
        // collapse tolerates null.
        this.expandable = expandable;
        if (expanded)
        {
            collapseAnimator.start();
        }
        else
        {
            expandAnimator.start();
            // Mark the tile as expanded as soon as the expansion starts
            expandable.setIsExpanded(true);
        }
    }

    /**
     * This method returns true if the tile is collapsing.
     *
     * @return Returns true if the tile is collapsing.
     */
    public boolean isCollapsing()
    {
        // A zero duration marks the constructor's instant snap, which does not count as
        // collapsing.
        return collapseAnimator.isRunning() && collapseAnimator.getDuration() > 0;
    }

    /**
     * This method returns true if the tile is expanded or false if the tile is collapsed.
     *
     * @return True if the tile is expanded or false if the tile is collapsed
     */
    public boolean isExpanded()
    {
        return expanded;
    }

    /**
     * This method returns true if the tile is expanding
     *
     * @return Returns true if the tile is expanding or false otherwise
     */
    public boolean isExpanding()
    {
        return expandAnimator.isRunning() && expandAnimator.getDuration() > 0;
    }
}
