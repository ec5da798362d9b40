/*
 * Base card for the tile grid: each tile holds a size mode, a target position and links to its
 * neighbours in a doubly linked list, which the insert and remove methods splice while playing a
 * scale-and-fade animation. Callers set targetPoint, then updatePositionsWithAnimations slides the
 * view from its current layout position to that point and lays it out there when the slide ends.
 * comesAfterTile and containsPoint compare against targetPoint rather than the current layout.
 * onClick fills a FragmentLauncher from getFragmentType and getBundle, which subclasses override,
 * and onLayout places no children at this level.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.facebook.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.rest.ActivityData;
import com.briratec.rest.User;

public class Tile extends CardView
{
    /**
     * Ordinals are stored in size and serve as divisors in veryCustomMeasure: HALF_WIDTH (1) gives
     * a height equal to the width, FULL_WIDTH (2) half the width, and ANY (0) never reaches that
     * division because onMeasure sends it to CardView.
     */
    public enum Size
    {
        /**
         * Tile is measured like a regular card
         */
        ANY,
        /**
         * Tile is as high as it is wide
         */
        HALF_WIDTH,
        /**
         * Tile is half as high as it is wide
         */
        FULL_WIDTH
    }

    /**
     * Duration in milliseconds shared by the insert/remove and reposition animations.
     */
    private static final int ANIMATION_TIME = 150;

    /**
     * Ordinal of a Size; onMeasure indexes Size.values() with it, so the int constructors need a
     * value from 0 to 2 or measuring throws.
     */
    protected int size;

    /**
     * Neighbours in the tile list; null at either end and after removeTile.
     */
    protected Tile next;
    protected Tile previous;

    /**
     * Where the tile should sit in parent coordinates; it differs from getLeft and getTop until a
     * reposition animation finishes.
     */
    protected Point targetPoint;

    private DraggableTileView.TileSaveType tileSaveType;

    public Tile(Context context, int size)
    {
        this(context, null, size);
    }

    public Tile(Context context, AttributeSet attrs, int size)
    {
        // R here is com.facebook.R, so the style id passed as CardView's third argument comes from
        // that library's resources.
        super(context, attrs, R.style.CardView);
        initialize(size);
    }

    public Tile(Context context, AttributeSet attrs, Size size)
    {
        this(context, attrs, size.ordinal());
    }

    public Tile(Context context, Size size)
    {
        this(context, null, size);
    }

    /**
     * Builds a plain tile with relativeTile's size mode, measured to exactly relativeTile's
     * dimensions; relativeTile must already be measured.
     */
    public static Tile createGhostTile(Context context, Tile relativeTile)
    {
        Tile ghostTile = new Tile(context, relativeTile.size);

        int widthSpec = MeasureSpec.makeMeasureSpec(relativeTile.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(relativeTile.getMeasuredHeight(), MeasureSpec.EXACTLY);

        // The same params object is handed to the ghost, so the width and height written here also
        // land on relativeTile's own params.
        ViewGroup.LayoutParams lp = relativeTile.getLayoutParams();
        lp.height = relativeTile.getMeasuredHeight();
        lp.width = relativeTile.getMeasuredWidth();

        ghostTile.setLayoutParams(lp);
        ghostTile.measure(widthSpec, heightSpec);

        return ghostTile;
    }

    private void initialize(int size)
    {
        this.size = size;

        this.next = null;
        this.previous = null;
        // Before layout getLeft and getTop are 0, so a new tile's target starts at the parent
        // origin.
        this.targetPoint = new Point(getLeft(), getTop());

        setCardBackgroundColor(ContextCompat.getColor(getContext(), com.briratec.app.android.R.color.tile_background));
    }

    /**
     * grow=true (insertion) scales from 1.333 down to 1.0 about the centre while fading from 1.0
     * to 0.5 alpha; grow=false (removal) scales up to 1.333 and fades from 0.5 to 1.0. Fill-after
     * keeps the end scale and alpha applied after the 150 ms run.
     */
    private void startTileInsertOrRemoveAnim(boolean grow)
    {
        AnimationSet growAndFadeAnim = new AnimationSet(true);

        ScaleAnimation growAnimation;
        if (grow)
        {
            growAnimation = new ScaleAnimation(1.333f, 1.0f, 1.333f, 1.0f, getWidth() / 2, getHeight() / 2);
        }
        else
        {
            growAnimation = new ScaleAnimation(1.0f, 1.333f, 1.0f, 1.333f, getWidth() / 2, getHeight() / 2);
        }
        growAnimation.setDuration(ANIMATION_TIME);

        AlphaAnimation fadeAnimation;
        if (grow)
        {
            fadeAnimation = new AlphaAnimation(1.0f, 0.5f);
        }
        else
        {
            fadeAnimation = new AlphaAnimation(0.5f, 1.0f);
        }
        fadeAnimation.setDuration(ANIMATION_TIME);

        growAndFadeAnim.addAnimation(growAnimation);
        growAndFadeAnim.addAnimation(fadeAnimation);

        growAndFadeAnim.setFillEnabled(true);
        growAndFadeAnim.setFillAfter(true);

        startAnimation(growAndFadeAnim);
    }

    /**
     * Ignores the spec mode and takes the full offered width. Example: a 600 px width gives top
     * and side padding (int)(600*0.0331)=19, bottom padding (int)(600*0.0265)=15, and a height of
     * 600 for HALF_WIDTH or 300 for FULL_WIDTH.
     */
    private void veryCustomMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalPadding = (int) (width * 0.0331);
        int verticalPadding = (int) (width * 0.0265);
        setPadding(horizontalPadding, horizontalPadding, horizontalPadding, verticalPadding);

        setMeasuredDimension(width, width / size);
    }

    public boolean comesAfterTile(Tile otherTile)
    {
        // Orders by target row, then column: a tile on a lower or equal row counts as after unless
        // it shares the row and lies further left; identical points count as after.
        boolean comesAfterTile = otherTile.targetPoint.y >= targetPoint.y;

        // on the same row, a tile further left does not come after this one
        if (otherTile.targetPoint.y == targetPoint.y && otherTile.targetPoint.x < targetPoint.x)
        {
            comesAfterTile = false;
        }

        return comesAfterTile;
    }

    public boolean containsPoint(int x, int y)
    {
        // Strict bounds, so a point exactly on an edge is outside; the box combines the target
        // position with the current width and height.
        return targetPoint.x < x && targetPoint.x + getWidth() > x
                && targetPoint.y < y && targetPoint.y + getHeight() > y;
    }

    public Bundle getBundle()
    {
        return null;
    }

    public BriratecMainActivity.FragmentType getFragmentType()
    {
        return null;
    }

    public Point getTargetPoint()
    {
        return targetPoint;
    }

    public DraggableTileView.TileSaveType getTileSaveType()
    {
        return tileSaveType;
    }

    /**
     * Splices this tile between tile and its old successor; this tile's previous neighbours are
     * not repaired, so they still point at it unless removeTile ran first.
     */
    public void insertAfterTile(Tile tile)
    {
        previous = tile;
        next = tile.next;
        previous.next = this;
        if (next != null)
        {
            next.previous = this;
        }

        startTileInsertOrRemoveAnim(true);
    }

    /**
     * Mirror of insertAfterTile: links this tile between tile and its old predecessor, which may
     * be null at the list head.
     */
    public void insertBeforeTile(Tile tile)
    {
        next = tile;
        previous = tile.previous;
        next.previous = this;
        if (previous != null)
        {
            previous.next = this;
        }

        startTileInsertOrRemoveAnim(true);
    }

    /**
     * This method returns true if the tile is currently being expanded or collapsed.  It returns false
     * if no expansion or collapsing is occurring.  This includes the case where the tile is simply expanded
     * and not animating.
     *
     * @return Whether or not the the tile is currently being expanded or collapsed.
     */
    public boolean isExpanding()
    {
        return false;
    }

    public Tile next()
    {
        return next;
    }

    /**
     * The launch target comes from the overridable getFragmentType and getBundle, both null at
     * this level.
     */
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher)
    {
        fragmentLauncher.setFragmentType(getFragmentType());
        fragmentLauncher.setBundle(getBundle());
        fragmentLauncher.run();
    }

    /**
     * The margins are unused here; this behaves exactly like the one-argument onClick.
     */
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher, int leftMargin, int topMargin)
    {
        onClick(fragmentLauncher);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Size.ANY keeps CardView's measuring; every other mode takes the width-proportional path.
        switch (Size.values()[size])
        {
            case ANY:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
            default:
                veryCustomMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public Tile previous()
    {
        return previous;
    }

    /**
     * Joins the former neighbours to each other, clears this tile's links, plays the reverse
     * scale-and-fade and raises the tile above its siblings so that animation draws on top.
     */
    public void removeTile()
    {
        if (previous != null)
        {
            previous.next = next;
        }
        if (next != null)
        {
            next.previous = previous;
        }
        next = null;
        previous = null;

        startTileInsertOrRemoveAnim(false);
        bringToFront();
    }

    public void setTargetPoint(Point point)
    {
        targetPoint = point;
    }

    protected void setTileSaveType(DraggableTileView.TileSaveType tileSaveType)
    {
        this.tileSaveType = tileSaveType;
    }

    public int size()
    {
        return size;
    }

    /**
     * Method to update the tile's position with or without an animation.
     *
     * @param useAnimation Whether or not to move the tile's position with animation.
     */
    public void updatePositionsWithAnimations(boolean useAnimation)
    {
        // Offsets from the current layout position to the target, e.g. left 100 and target x 300
        // give dx 200; the view only moves for real in onAnimationEnd.
        final int dx = targetPoint.x - getLeft();
        final int dy = targetPoint.y - getTop();

        TranslateAnimation anim = new TranslateAnimation(
                0,
                dx,
                0,
                dy);

        // If the animation should be used then set the duration to be the animation time;
        // otherwise set it to 0
        if (useAnimation)
        {
            anim.setDuration(ANIMATION_TIME);
        }
        else
        {
            anim.setDuration(0);
        }

        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Commits the target position with the current size; without this the view would
                // return to its old place when the translation ends, since fill-after is not set.
                Tile.this.layout(
                        targetPoint.x,
                        targetPoint.y,
                        targetPoint.x + getWidth(),
                        targetPoint.y + getHeight());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });

        startAnimation(anim);
    }

    /**
     * Placeholder method to allow Tile subclasses to update their information.
     */
    public void updateProgress(ActivityData activityData, User user)
    {
    }
}
