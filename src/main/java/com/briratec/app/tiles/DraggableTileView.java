/*
 * Lays out a chain of Tile children in rows that run left to right and wrap at the view's width,
 * and lets the user long-press a tile and drag it to a new slot. Tiles are linked through next()
 * and previous(), with firstTile and lastTile as the ends, and measuring, layout, hit-testing and
 * saving all walk this chain rather than the child list. onTouch stores every touch position in
 * clickX and clickY, and onClick and onLongClick read those values. A long press swaps the tile
 * out of the chain for a ghost placeholder, moves push the ghost through the chain, and lifting
 * the finger puts the tile back where the ghost is and sets configChanged.
 */
package com.briratec.app.tiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.listeners.OnDeviceUpdatedListener;
import com.briratec.app.util.PeripheralUtil;

import java.util.ArrayList;
import java.util.List;

public class DraggableTileView extends ViewGroup implements View.OnTouchListener,
        View.OnLongClickListener, View.OnClickListener {

    /**
     * Head of the tile chain; null when there are no tiles.
     */
    public Tile firstTile;
    /**
     * Tail of the chain, kept in step with firstTile by every insert, remove and move.
     */
    private Tile lastTile;
    /**
     * Placeholder that holds the dragged tile's slot in the chain while a drag is in progress;
     * null otherwise.
     */
    private Tile ghostTile;
    /**
     * Tile under the finger during a drag; it is unlinked from the chain, so hit tests never
     * return it.
     */
    private Tile draggedTile;

    /**
     * Set after a drop has reordered the tiles; only setConfigChanged clears it.
     */
    private boolean configChanged = false;

    private TilesFragment.FragmentLauncher fragmentLauncher;

    /**
     * 8dp in pixels, used both as the outer margin and as the gap between tiles.
     */
    private int padding;

    /**
     * Last touch position in this view's coordinates, written by onTouch on every event.
     */
    private int clickX;
    private int clickY;

    @SuppressWarnings("unused")
    public enum TileSaveType {
        TILE_CONTENT_STEPS,
        TILE_CONTENT_STAIRS,
        TILE_CONTENT_TIME,
        TILE_CONTENT_DISTANCE,
        TILE_CONTENT_CALORIES,
        TILE_CONTENT_SLEEP,
        TILE_CONTENT_LEADERBOARD,
        TILE_CONTENT_CHAT,
        TILE_CONTENT_PLAY,
        TILE_CONTENT_MYLAND,
        TILE_CONTENT_NUM,
        TILE_CONTENT_WALGREENS,
        TILE_CONTENT_STORE,
        TILE_CONTENT_HEARTRATE,
        TILE_CONTENT_STRESS,
        TILE_CONTENT_HEALTH_STATUS,
        TILE_CONTENT_CUSTOMER_SUPPORT,
        TILE_CONTENT_SHARE_MY_DATA,

        TILE_CONTENT_JOURNAL_PAIN,
        TILE_CONTENT_JOURNAL_ANXIETY,
        TILE_CONTENT_JOURNAL_SLEEP_QUALITY,
        TILE_CONTENT_JOURNAL_MORNING_STIFFNESS,
        TILE_CONTENT_FATIGUE,
        TILE_CONTENT_GLOBAL_ASSESSMENT_OF_RA,
        TILE_CONTENT_JOURNAL_SLEEP_TIME,

        TILE_EARNINGS,
        TILE_FIT,
        TILE_SUPPORT,
        TILE_CONTENT_JOURNAL_HYDRATION,
        TILE_CONTENT_JOURNAL_DIET,
        TILE_CONTENT_JOURNAL_WEIGHT,
        TILE_CONTENT_JOURNAL_MEDICATION,
        TILE_CONTENT_JOURNAL_PET,
        TILE_CONTENT_JOURNAL_EXERCISE,
        TILE_CONTENT_JOURNAL_BLOOD_SUGAR,
        TILE_CONTENT_JOURNAL_GLUTEN,
        TILE_CONTENT_JOURNAL_AVOID_SUGAR,
        TILE_CONTENT_JOURNAL_CHORES,
        TILE_CONTENT_JOURNAL_MEDITATION,
        TILE_CONTENT_JOURNAL_GOAL_1,
        TILE_CONTENT_JOURNAL_GOAL_2,
        //BABY MONITOR
        TILE_CONTENT_JOURNAL_BOTTLE_FEEDING,
        TILE_CONTENT_JOURNAL_NURSING,
        TILE_CONTENT_JOURNAL_BREAST_PUMPING,
        TILE_CONTENT_JOURNAL_NAPS,
        TILE_CONTENT_JOURNAL_CHILD_WEIGHT,
        TILE_CONTENT_JOURNAL_DIAPER,
        TILE_CONTENT_JOURNAL_FETAL_MOVEMENT,

        //ONBOARDING
        TILE_CONTENT_ONBOARDING;


        /**
         * Matches names case-insensitively, so "tile_fit" gives TILE_FIT; returns null for an
         * unknown name or a null argument, since equalsIgnoreCase(null) is false.
         */
        public static TileSaveType getTileSaveTypeFromName(String s) {
            for (TileSaveType type : values()) {
                if (type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return null;
        }
    }

    public DraggableTileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view listens to itself so that onTouch can record the position that onClick and
        // onLongClick then hit-test.
        setOnTouchListener(this);
        setOnLongClickListener(this);
        setOnClickListener(this);
        setBackgroundColor(Color.TRANSPARENT);

        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, getResources().getDisplayMetrics());
    }

    // Sets target locations, flowing tiles left to right and wrapping into rows.
    private void layoutTiles(int right, int left) {
        // The left margin doubles as the top margin and the gap. With right 1056, left 24 and
        // tiles 504 wide, tiles land at x 24 and 552; the next x would be 1080, and 1080 + 504
        // passes 1056, so it wraps.
        Tile tile = firstTile;

        int x = left;
        int y = left;

        while (tile != null) {
            tile.setTargetPoint(new Point(x, y));

            if (tile.next() != null) {
                x = tile.getTargetPoint().x + tile.getMeasuredWidth() + left;

                if ((x + tile.next().getMeasuredWidth()) > right) {
                    x = left;
                    // The row step uses only the current tile's height, so a row's height comes
                    // from its last tile.
                    y += tile.getMeasuredHeight() + left;
                }
            }

            tile = tile.next();
        }
    }

    private void moveGhostTileTo(Tile after) {
        // The head and tail are fixed before relinking, while the ghost's old neighbours can still
        // be read.
        if (after == firstTile) {
            firstTile = ghostTile;
        } else if (ghostTile == firstTile) {
            firstTile = ghostTile.next();
        }

        if (ghostTile == lastTile) {
            lastTile = ghostTile.previous();
        } else if (after == lastTile) {
            lastTile = ghostTile;
        }

        // The comesAfterTile check picks which side of the target the ghost is relinked on.
        if (ghostTile.comesAfterTile(after)) {
            ghostTile.removeTile();
            ghostTile.insertAfterTile(after);
        } else {
            ghostTile.removeTile();
            ghostTile.insertBeforeTile(after);
        }
    }

    // The ghost tile should replace the tile if its size is not 0,
    // or if the touch point has passed the center of the tile.
    private boolean shouldReplaceTile(Tile ghost, Tile tile) {
        // A nonzero size swaps at once; only a size-0 ghost waits for the finger to cross the
        // target's midpoint.
        if (ghost.size != 0) {
            return true;
        }

        // Same row: compare clickX with the target's horizontal centre. For a tile at x 552 that
        // is 504 wide, the centre is 804, so a click at 810 counts when the ghost comes after it.
        if (ghost.getTargetPoint().y == tile.getTargetPoint().y) {
            if (ghost.comesAfterTile(tile)) {
                if (clickX > (tile.getTargetPoint().x + tile.getMeasuredWidth() / 2)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (clickX < (tile.getTargetPoint().x + tile.getMeasuredWidth() / 2)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        // Different rows: use the target's vertical centre instead.
        if (ghost.comesAfterTile(tile)) {
            if (clickY > (tile.getTargetPoint().y + tile.getMeasuredHeight()/2) ) {
                return true;
            }else {
                return false;
            }
        }else {
            if (clickY < (tile.getTargetPoint().y + tile.getMeasuredHeight()/2)) {
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Returns the first tile in the chain whose containsPoint accepts the stored clickX and
     * clickY, or null.
     */
    private Tile tileAtLocation(int x, int y) {
        Tile tile = firstTile;

        while ((tile != null) && !tile.containsPoint(clickX, clickY)) {
            tile = tile.next();
        }

        return tile;
    }

    private void updateParentScroll(Tile tile) {
        // Scroll parent if tile is being pushed below view
        if ((getParent() instanceof ScrollView) && tile.isExpanding()) {
            // Example: parent 1000 high and scrolled to 200 gives viewBottom 1200; a tile bottom
            // of 1300 plus 24 padding is 1324, so the scroll goes to 324, which leaves the tile
            // and its margin at the bottom edge.
            int parentHeight = ((ScrollView) getParent()).getMeasuredHeight();

            int tileBottom = tile.getTargetPoint().y + tile.getMeasuredHeight();
            int viewBottom = parentHeight
                    + ((ScrollView) getParent()).getScrollY();

            tileBottom += padding;

            if (tileBottom > viewBottom) {
                ((ScrollView) getParent())
                        .scrollTo(0, tileBottom - parentHeight);
            }
        }
    }

    /**
     * Moves every tile toward its target point with animation; run this after layoutTiles.
     */
    private void updateTileLocationsWithAnimations() {
        Tile tile = firstTile;

        while (tile != null) {
            tile.updatePositionsWithAnimations(true);
            tile = tile.next();
        }
    }

    public void addTile(Tile tile) {
        // The tile becomes a child before it is linked, so it can be measured and drawn.
        addView(tile);

        if (firstTile == null) {
            firstTile = tile;
        } else {
            tile.insertAfterTile(lastTile);
        }

        lastTile = tile;

        // It is placed without animation so that a new tile appears at its slot instead of sliding
        // in.
        layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
        tile.updatePositionsWithAnimations(false);
    }

    /**
     * The list follows chain order, which is the on-screen order, so callers can store it to
     * rebuild the arrangement.
     */
    public List<TileSaveType> getListOfTiles() {
        Tile tile = firstTile;
        List<TileSaveType> tiles = new ArrayList<TileSaveType>();
        while (tile != null) {
            tiles.add(tile.getTileSaveType());
            tile = tile.next();
        }

        return tiles;
    }

    /**
     * Returns the first tile whose type is the same constant, or null if none matches.
     */
    public Tile getTileFromType(TileSaveType type) {
        Tile tile = firstTile;

        while (tile != null) {
            if (type == tile.getTileSaveType()) {
                return tile;
            }
            tile = tile.next();
        }

        return null;
    }

    public boolean isConfigChanged() {
        return configChanged;
    }

    @Override
    public void onClick(View view) {
        // Relies on onTouch having recorded the position of this click; the tile gets coordinates
        // relative to its own target point.
        Tile tile = tileAtLocation(clickX, clickY);

        if (tile != null) {
            tile.onClick(fragmentLauncher, clickX - tile.getTargetPoint().x,
                    clickY - tile.getTargetPoint().y);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout tiles
        Tile tile = firstTile;
        // Keeps the view's padding equal to the padding field, which the other layoutTiles callers
        // read through getPaddingLeft and getPaddingRight.
        setPadding(padding, padding, padding, padding);
        while (tile != null) {
            // layoutTiles is run again for every tile in the loop, so the target points are
            // recomputed each time.
            layoutTiles(getWidth() - padding, padding);
            tile.layout(tile.getTargetPoint().x, tile.getTargetPoint().y,
                    tile.getTargetPoint().x + tile.getMeasuredWidth(),
                    tile.getTargetPoint().y + tile.getMeasuredHeight());
            updateParentScroll(tile);

            tile.updatePositionsWithAnimations(true);

            tile = tile.next();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A second long press during a drag is ignored.
        if (draggedTile != null) {
            return false;
        }

        draggedTile = tileAtLocation(clickX, clickY);

        if (draggedTile != null) {
            // The ghost takes the dragged tile's place in the chain. The dragged tile stays a
            // child view, so it is still drawn under the finger.
            ghostTile = Tile.createGhostTile(getContext(), draggedTile);
            ghostTile.insertAfterTile(draggedTile);

            draggedTile.removeTile();

            if (draggedTile == lastTile) {
                lastTile = ghostTile;
            }

            if (draggedTile == firstTile) {
                firstTile = ghostTile;
            }

            layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
            updateTileLocationsWithAnimations();
            // Keeps an enclosing ScrollView from taking over the move events while dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int widthSpec;
        int heightSpec;

        Tile tile = firstTile;

        while (tile != null) {
            // tile.size indexes Tile.Size; outside ANY it is also the number of columns the tile
            // spans.
            switch (Tile.Size.values()[tile.size]) {
                case ANY:
                    widthSpec = makeAnySizeWidthSpec(tile,
                            width - padding * 2);
                    heightSpec = makeAnySizeHeightSpec(tile);
                    break;
                default:
                    // Two columns with three gaps: at width 1080 and padding 24, a square is 540 -
                    // 36 = 504, and a size-2 tile is 504 * 2 + 24 = 1032 wide, which fills the row
                    // between the margins.
                    int squareSize = width / 2
                            - (int) Math.ceil(1.5f * (float) padding);
                    widthSpec = MeasureSpec.makeMeasureSpec(squareSize
                            * tile.size + padding * (tile.size - 1),
                            MeasureSpec.EXACTLY);
                    heightSpec = MeasureSpec.makeMeasureSpec(squareSize,
                            MeasureSpec.EXACTLY);
                    break;
            }
            tile.measure(widthSpec, heightSpec);

            tile = tile.next();
        }

        // Target points need measured sizes, so layout runs only after every tile is measured.
        if (firstTile != null) {
            layoutTiles(width - padding, padding);
        }

        // The height reaches the bottom of the last tile plus the margin, or 0 when there are no
        // tiles.
        int height = lastTile != null ? lastTile.getTargetPoint().y
                + lastTile.getMeasuredHeight() + padding : 0;

        setMeasuredDimension(width, height);
    }

    private int makeAnySizeHeightSpec(Tile tile) {
        int heightSpec;

        // WRAP_CONTENT and MATCH_PARENT both let the tile choose its own height; any other value
        // is taken as exact pixels.
        switch (tile.getLayoutParams().height) {
            case LayoutParams.WRAP_CONTENT:
            case LayoutParams.MATCH_PARENT:
                heightSpec = MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED);
                break;
            default:
                heightSpec = MeasureSpec.makeMeasureSpec(
                        tile.getLayoutParams().height, MeasureSpec.EXACTLY);
                break;
        }

        return heightSpec;
    }

    private int makeAnySizeWidthSpec(Tile tile, int availableWidth) {
        int widthSpec;

        // WRAP_CONTENT caps the tile at the inner width, MATCH_PARENT forces it, and an explicit
        // pixel width is used as is.
        switch (tile.getLayoutParams().width) {
            case LayoutParams.WRAP_CONTENT:
                widthSpec = MeasureSpec.makeMeasureSpec(availableWidth,
                        MeasureSpec.AT_MOST);
                break;
            case LayoutParams.MATCH_PARENT:
                widthSpec = MeasureSpec.makeMeasureSpec(availableWidth,
                        MeasureSpec.EXACTLY);
                break;
            default:
                widthSpec = MeasureSpec.makeMeasureSpec(
                        tile.getLayoutParams().width, MeasureSpec.EXACTLY);
                break;
        }

        return widthSpec;

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recorded on every event, including ones that start no drag, for onClick and onLongClick
        // to use.
        clickX = (int) event.getX();
        clickY = (int) event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if (draggedTile != null) {
                    // The dragged tile is relinked into the ghost's slot before the ghost is
                    // unlinked, and the ends are then moved to it if the ghost held them.
                    draggedTile.insertAfterTile(ghostTile);
                    ghostTile.removeTile();

                    firstTile = (ghostTile == firstTile) ? draggedTile
                            : firstTile;
                    lastTile = (ghostTile == lastTile) ? draggedTile
                            : lastTile;

                    ghostTile = null;
                    draggedTile = null;

                    layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
                    updateTileLocationsWithAnimations();
                    getParent().requestDisallowInterceptTouchEvent(false);

                    // A full layout pass is needed because the dragged tile was last positioned by
                    // hand under the finger.
                    requestLayout();

                    configChanged = true;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedTile != null) {
                    // Centres the dragged tile on the finger without touching its target point.
                    draggedTile.layout(clickX - draggedTile.getWidth() / 2,
                            clickY - draggedTile.getHeight() / 2, clickX
                                    + draggedTile.getWidth() / 2, clickY
                                    + draggedTile.getHeight() / 2);

                    Tile tile = tileAtLocation(clickX, clickY);

                    // The dragged tile is not in the chain, so the hit test finds either the ghost
                    // or a tile the ghost might swap with.
                    if ((tile != ghostTile) && (tile != null)) {
                        // For a size 2 ghost, shift the target one tile
                        // toward the ghost depending on the half it is in.
                        if (ghostTile.size == 2) {
                            // Right half: a target after the ghost is stepped back one tile. Left
                            // half: a target before the ghost is stepped forward one tile.
                            if (tile.getTargetPoint().x > (this.getWidth() / 2.0)) {
                                if (tile.comesAfterTile(ghostTile)) {
                                    if (tile.previous() != null) {
                                        tile = tile.previous();
                                    }
                                }
                            } else if (!tile.comesAfterTile(ghostTile)) {
                                if (tile.next() != null) {
                                    tile = tile.next();
                                }
                            }
                        }

                        // For a wide target that is not last, ghostTile briefly points at one of
                        // the ghost's neighbours so that moveGhostTileTo moves that neighbour next
                        // to the target; the real ghost is then restored.
                        if ((tile.size == 2) && (lastTile != tile)) {
                            Tile oldGhost = ghostTile;

                            // If ghost Tile is on the right side,
                            // move half to the previous tile position
                            if (ghostTile.getTargetPoint().x > (this.getWidth() / 2.0)) {
                                if (ghostTile.previous() != tile) {
                                    ghostTile = ghostTile.previous();
                                }
                            } else {
                                if (ghostTile.next() != tile) {
                                    ghostTile = ghostTile.next();
                                }
                            }

                            // The neighbour is null when the ghost is at an end of the chain.
                            if (ghostTile != null) {
                                moveGhostTileTo(tile);
                            }

                            ghostTile = oldGhost;
                        }

                        // Relayout runs only when the chain changed, so moves that swap nothing
                        // start no animation.
                        if (shouldReplaceTile(ghostTile, tile)) {
                            moveGhostTileTo(tile);

                            layoutTiles(getWidth() - getPaddingRight(), getPaddingLeft());
                            updateTileLocationsWithAnimations();
                        }
                    }

                    // Automatically scroll parent if touch event is
                    // outside the visible area
                    if (getParent() instanceof ScrollView) {
                        ScrollView parent = (ScrollView) getParent();

                        // clickY is in this view's coordinates, so it is compared with the
                        // parent's scroll range; a finger above the visible area scrolls it to the
                        // top, and one below scrolls it to the bottom.
                        if (clickY < parent.getScrollY()) {
                            parent.scrollTo(0, clickY);
                        } else if (clickY > parent.getScrollY()
                                + parent.getMeasuredHeight()) {
                            parent.scrollTo(0,
                                    clickY - parent.getMeasuredHeight());
                        }
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }

        // Consumes events only while a drag is active, so plain taps still reach the click and
        // long-click handlers.
        return draggedTile != null;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();

        // Clears the chain and drag references so that no later walk reaches a removed view.
        firstTile = null;
        lastTile = null;
        draggedTile = null;
        ghostTile = null;
    }

    public void removeTileIfExists(TileSaveType tileType) {
        Tile tile = getTileFromType(tileType);
        if (tile != null) {
            // The head and tail are moved before removeTile relinks the chain.
            if (tile == firstTile) {
                firstTile = tile.next();
            }
            if (tile == lastTile) {
                lastTile = tile.previous();
            }
            tile.removeTile();
            removeView(tile);
        }
    }

    public void setConfigChanged(boolean configChanged) {
        this.configChanged = configChanged;
    }

    public void setFragmentLauncher(TilesFragment.FragmentLauncher fragmentLauncher) {
        this.fragmentLauncher = fragmentLauncher;
    }

    public void updateDevice(PeripheralUtil.Device device) {
        Tile tile = firstTile;

        while (tile != null) {
            // Only tiles that implement the listener receive the device.
            if (tile instanceof OnDeviceUpdatedListener) {
                ((OnDeviceUpdatedListener) tile).onDeviceUpdated(device);
            }

            tile = tile.next();
        }
    }
}
