/*
 * Draws a horizontal step race: a bar labelled from a start string to a stop string in thousands
 * of steps, with small circles for friends' step counts. Profile pictures with a tail are drawn
 * for the current user, the friend just before them in the list (leader) and the one just after
 * (chaser). `updateFriends` stores the list, finds the current user by id, fills
 * `otherFriendsSteps` and `currentScale`, and starts Glide loads whose callbacks set
 * `Entry.picture` and invalidate. `onSizeChanged` derives stroke widths, bar ends and picture size
 * from the view height, then reloads images, and `onDraw` reads all of this state. With one friend
 * or fewer, an add-friends picture is drawn at the bar's middle.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.briratec.app.android.R;
import com.briratec.app.android.customviews.CustomFontHelper;
import com.briratec.app.android.datastructures.Font;
import com.briratec.app.android.ui.transformations.CropCircleTransformation;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.ImageUtil;
import com.briratec.rest.FriendUser;

import java.util.ArrayList;

public class RaceBarView extends View {

    /**
     * Decoded and rounded once, then copied on each use, so borders drawn by `applyCircleBorder`
     * never land in this cached bitmap.
     */
    private Bitmap friendPlaceHolder;

    private BitmapDrawable addFriendsImage;

    /**
     * Step count per list index; `onDraw` draws a circle only for values above zero and below
     * `currentScale`, so -1 and 0 are skipped.
     */
    private int [] otherFriendsSteps = new int[0];

    private ArrayList<FriendUser> friends;

    /**
     * One highlighted racer: the friend, their loaded picture (null until a load completes) and a
     * border color resolved once from a color resource id.
     */
    private class Entry {

        private FriendUser user;

        private BitmapDrawable picture;

        private final int borderColor;

        private Entry(int color) {
            borderColor = ContextCompat.getColor(getContext(), color);
        }
    }

    private final Entry chaserEntry;
    private final Entry leaderEntry;
    private final Entry meEntry;

    private final Paint bigCirclePaint;
    private final Paint circleInsidePaint;
    private final Paint smallCirclePaint;
    private final Paint graphPaint;

    private final Paint addFriendsTextPaint;

    private final int defaultInsideColor;
    private final int defaultOutsideColor;

    private final int whiteColor;

    private final String graphStartString;
    private String graphStopString;
    private final String addFriendsText;

    private int profilePictureSize;
    private int profilePictureOffset;

    private int graphStartX;
    private int graphStopX;

    private final Rect rect;

    /**
     * Lowest full-scale step count; with it the stop label shows 10000/1000 = 10.
     */
    private final float MIN_SCALE = 10000f;
    /**
     * Step count at the right end of the bar; positions are steps / `currentScale`, so 5000 steps
     * on a 10000 scale sit at offset 0.5.
     */
    private float currentScale = MIN_SCALE;

    public RaceBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect = new Rect();

        graphStartString = getResources().getString(R.string.graph_start_string);
        graphStopString = String.format(getResources().getString(R.string.graph_stop_string), "" + (int)(currentScale/1000));

        chaserEntry = new Entry(R.color.chaser_frame);
        leaderEntry = new Entry(R.color.leader_frame);
        meEntry = new Entry(R.color.me_frame);

        bigCirclePaint = new Paint();
        bigCirclePaint.setAntiAlias(true);
        bigCirclePaint.setStyle(Paint.Style.STROKE);

        graphPaint = new Paint();
        // Text sizes are given in dp and converted to pixels with the screen density, e.g. 16 ×
        // 2.0 = 32 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        graphPaint.setTextSize(16 * scale);
        graphPaint.setColor(Color.rgb(178, 178, 178));
        CustomFontHelper.setTypefaceFromName(graphPaint, Font.OPEN_SANS.getName(), context);
        graphPaint.setStrokeWidth(1);
        graphPaint.setAntiAlias(true);

        addFriendsText = getResources().getString(R.string.TILE_LEADERBOARD_ADD_FRIENDS);
        addFriendsTextPaint = new Paint();
        addFriendsTextPaint.setTextSize(12 * scale);
        addFriendsTextPaint.setColor(chaserEntry.borderColor);
        CustomFontHelper.setTypefaceFromName(addFriendsTextPaint, Font.OPEN_SANS.getName(), context);
        addFriendsTextPaint.setAntiAlias(true);

        defaultInsideColor = ContextCompat.getColor(getContext(), R.color.default_inside);
        defaultOutsideColor = ContextCompat.getColor(getContext(), R.color.default_outside);

        whiteColor = ContextCompat.getColor(getContext(), R.color.white);

        circleInsidePaint = new Paint();
        circleInsidePaint.setColor(Color.rgb(237, 237, 237));
        circleInsidePaint.setAntiAlias(true);

        smallCirclePaint = new Paint();
        smallCirclePaint.setAntiAlias(true);
        smallCirclePaint.setStyle(Paint.Style.STROKE);
    }



    /**
     * Draws the ring into the passed bitmap itself and returns that same bitmap, so the bitmap
     * must be mutable. Bounds are inset by half the stroke so the stroke stays inside: a stroke of
     * 10 on 200 px gives bounds 5 to 195.
     */
    private Bitmap applyCircleBorder(Bitmap bitmap, Paint paint, int color) {
        float outerBorderWidth = paint.getStrokeWidth();
        paint.setColor(color);

        Canvas canvas = new Canvas(bitmap);

        RectF outerCircleBound = new RectF();
        outerCircleBound.left = outerBorderWidth/2;
        outerCircleBound.top = outerBorderWidth/2;
        outerCircleBound.right = canvas.getWidth() - outerBorderWidth/2;
        outerCircleBound.bottom = canvas.getHeight() - outerBorderWidth/2;

        canvas.drawArc(outerCircleBound, 0, 360, false, paint);

        return bitmap;
    }

    private void drawCircleIndicatorAtOffset(Canvas canvas, float offset, Paint smallCirclePaint, Paint circleInsidePaint) {

        int centerX = getXForOffset(offset);
        int centerY = getBarYPos();

        // The radius is 3.5% of the view height, e.g. 7 px on a 200 px view. The fill is drawn
        // before the border so the border stays visible.
        float radius = getHeight() * 0.07f / 2;

        //inside
        canvas.drawCircle(centerX, centerY, radius, circleInsidePaint);
        //border
        canvas.drawCircle(centerX, centerY, radius, smallCirclePaint);
    }

    /**
     * Recolors the shared paints, which stay recolored afterwards; the tail runs from the bar to
     * half a picture height above or below it.
     */
    private void drawCircleIndicatorAtOffsetWithPictureTail(Canvas canvas, float offset, int borderColor,
            int insideColor, boolean pictureAbove) {
        smallCirclePaint.setColor(borderColor);
        circleInsidePaint.setColor(insideColor);

        int circleCenterX = getXForOffset(offset);
        int circleCenterY = getBarYPos();

        canvas.drawLine(circleCenterX, circleCenterY, circleCenterX,
                pictureAbove ? circleCenterY - profilePictureSize / 2 : circleCenterY + profilePictureSize / 2,
                smallCirclePaint);

        drawCircleIndicatorAtOffset(canvas, offset, smallCirclePaint, circleInsidePaint);
    }

    private void drawEntryOnBar(Canvas canvas, Entry entry)  {
        // The picture arrives asynchronously, so an entry appears only once its load has finished.
        if (entry.user != null && entry.picture != null) {
            drawCircleIndicatorAtOffsetWithPictureTail(canvas, entry.user.getSteps() / currentScale,
                    entry.borderColor, whiteColor, true);

            drawPictureAtOffset(canvas, entry.picture, entry.user.getSteps() / currentScale, true);
        }
    }

    private void drawPictureAtOffset(Canvas canvas, BitmapDrawable bitmap, float offset, boolean above) {
        rect.left = getXForOffset(offset) - profilePictureSize / 2;
        // Placed above, the picture's bottom edge sits `profilePictureOffset` over the bar.
        rect.top = (int) getProfilePictureY(above);

        rect.right = rect.left + profilePictureSize;
        rect.bottom = rect.top + profilePictureSize;

        bitmap.setBounds(rect.left, rect.top, rect.right, rect.bottom);
        bitmap.draw(canvas);
    }


    // Returns the 1-based position of the current user in the friend list
    // -1 if not found
    public int updateFriends(ArrayList<FriendUser> friends) {
        // Leader and chaser are cleared so a stale neighbor vanishes when the user is now first or
        // last. `meEntry` is kept, so its id can be compared and its picture reused.
        this.friends = friends;
        chaserEntry.user = null;
        leaderEntry.user = null;
        return extractTileFriends();
    }

    /**
     * List order defines the race: the element before the current user is the leader, the one
     * after is the chaser, and element 0 sets the scale. A null list changes nothing and returns
     * -1.
     */
    private int extractTileFriends(){

        int idx = -1;
        if(friends!=null){
            otherFriendsSteps = new int[friends.size()];
            // The scale is reset before recomputing, so lower step counts can shrink it again.
            currentScale = MIN_SCALE;

            SocialManager socialManager = SocialManager.getInstance();
            for(int i = 0; i< friends.size(); i++) {
                   FriendUser currFriend = friends.get(i);

                   // The user is matched by id; with no current user, nothing matches and the
                   // result stays -1.
                   if(socialManager.getCurrentUser() != null && currFriend.getBriratecUserId() == socialManager.getCurrentUser().getBriratecUserId()) {
                       long originalMeId = meEntry.user == null ? -1 : meEntry.user.getBriratecUserId();
                       meEntry.user = friends.get(i);
                       idx = i+1;
                       // A new Glide load starts only when the identity changed or no picture
                       // exists yet.
                       if(meEntry.user.getBriratecUserId() != originalMeId || meEntry.picture == null) {
                           retrieveAndSetBitmapForEntry(meEntry, bigCirclePaint);
                       }
                       // The user's own slot gets -1 so no grey dot is drawn under their picture.
                       otherFriendsSteps[i] = -1;

                       if((i-1) >= 0){
                           long originalId = leaderEntry.user == null ? -1 : leaderEntry.user.getBriratecUserId();
                           leaderEntry.user = friends.get(i-1);

                           if(leaderEntry.user.getBriratecUserId() != originalId || leaderEntry.picture == null)
                               retrieveAndSetBitmapForEntry(leaderEntry, bigCirclePaint);

                           otherFriendsSteps[i-1] = -1;
                       }
                       if((i+1) < friends.size()){
                           long originalId = chaserEntry.user == null ? -1 : chaserEntry.user.getBriratecUserId();

                           chaserEntry.user = friends.get(i+1);

                           if(chaserEntry.user.getBriratecUserId() != originalId || chaserEntry.picture == null)
                               retrieveAndSetBitmapForEntry(chaserEntry, bigCirclePaint);

                           otherFriendsSteps[i+1] = -1;
                       }

                   } else {
                       otherFriendsSteps[i] = currFriend.getSteps();
                   }

                   if(i==0){
                       // Only the first element's steps set the scale.
                       setMaxCurrentScaleFromSteps(currFriend.getSteps());
                   }
            }

            // The add-friends picture is built once here; `refreshImages` rebuilds it after size
            // changes.
            if(friends.size()<=1 && addFriendsImage==null){
                makeAddFriendsImage();
            }

            invalidate();
        }
        return idx;
    }

    private void setMaxCurrentScaleFromSteps(int steps){
        // Rounds up to the next multiple of 5000 strictly above steps: 12000 gives 17000/5000 = 3,
        // so 15000, and exactly 15000 gives 20000. `MIN_SCALE` wins for small counts, e.g. 3000
        // gives 5000, so 10000 stays.
        int numThousandStepTicks = (steps+5000)/5000;
        currentScale = Math.max(currentScale, numThousandStepTicks * 5000);
        graphStopString = String.format(getResources().getString(R.string.graph_stop_string), "" + (int)(currentScale/1000));
        // The stop label's width can change with the scale, so the bar's right end moves with it;
        // before layout `getWidth()` is 0, and `onSizeChanged` recomputes this value.
        graphStopX = (int) (getWidth() - getPaddingRight() - graphPaint.measureText(graphStopString));
    }

    private int getBarYPos(){
        // The bar runs at 67% of the measured height.
        return (int)(getMeasuredHeight() * 0.67f);
    }

    private float getProfilePictureY(boolean above) {
        return above ? getBarYPos() - profilePictureSize - profilePictureOffset : getBarYPos() + profilePictureOffset;
    }

    private int getXForOffset(float offset){
        // Both ends are inset by height/20. For example, with start 50, stop 450 and height 200,
        // the inset is 10, posX is 60, the length is 380, and offset 0.5 maps to 250. Offsets
        // above 1 land past the stop tick.
        int offsetDueToPicSize = getMeasuredHeight() / 20;
        float posX = graphStartX + offsetDueToPicSize;
        final float barLength = (graphStopX - offsetDueToPicSize) - posX;
        return (int)(barLength * offset + posX);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int left = getPaddingLeft();

        // The label's text bounds are measured so its baseline sits half a text height below the
        // bar, centering it vertically.
        graphPaint.getTextBounds(graphStartString, 0, graphStartString.length(), rect);
        final int barYPos = getBarYPos() + rect.height() / 2;

        graphPaint.setColor(ContextCompat.getColor(getContext(), R.color.leaderboard_text_color));

        canvas.drawText(graphStartString, left, barYPos, graphPaint);

        // Recomputed from the current stop string, which `setMaxCurrentScaleFromSteps` may have
        // changed since the last layout.
        int right = (int) (getWidth() - getPaddingRight() - graphPaint.measureText(graphStopString));

        canvas.drawText(graphStopString, right, barYPos, graphPaint);

        graphPaint.setColor(ContextCompat.getColor(getContext(), R.color.bar_color));

        canvas.drawLine(graphStartX, getBarYPos(), graphStopX, getBarYPos(), graphPaint);

        // The end ticks are 17.5% of the height tall and centered on the bar.
        final int barHeight = (int)(getMeasuredHeight() * 0.175f);

        canvas.drawLine(graphStartX, getBarYPos() - barHeight / 2, graphStartX, getBarYPos() + barHeight / 2, graphPaint);
        canvas.drawLine(graphStopX, getBarYPos() - barHeight / 2, graphStopX, getBarYPos() + barHeight / 2, graphPaint);

        // The shared paints may still hold an entry's colors from the last tail drawing, so they
        // are reset to the defaults before the other friends are drawn.
        smallCirclePaint.setColor(defaultOutsideColor);
        circleInsidePaint.setColor(defaultInsideColor);

        for (int otherFriendStep : otherFriendsSteps) {
            if (otherFriendStep < currentScale && otherFriendStep > 0) {
                drawCircleIndicatorAtOffset(canvas, otherFriendStep / currentScale, smallCirclePaint, circleInsidePaint );
            }
        }

        // Later draws cover earlier ones, so the leader is drawn last and sits on top.
        drawEntryOnBar(canvas, chaserEntry);
        drawEntryOnBar(canvas, meEntry);
        drawEntryOnBar(canvas, leaderEntry);

        if(friends != null && friends.size() <= 1){
            drawCircleIndicatorAtOffsetWithPictureTail(canvas, 0.5f, chaserEntry.borderColor,
                    whiteColor, true);

            drawPictureAtOffset(canvas, addFriendsImage, 0.5f, true);

            addFriendsTextPaint.getTextBounds(addFriendsText, 0, addFriendsText.length(), rect);

            float widthColor = addFriendsTextPaint.measureText(addFriendsText, 0, addFriendsText.length());
            // The text is centered on the bar's midpoint, with its baseline 20% of the height
            // below the bar.
            canvas.drawText(addFriendsText, getXForOffset(0.5f) - (widthColor/2), getBarYPos() + getMeasuredHeight() * 0.2f, addFriendsTextPaint);
        }

        circleInsidePaint.setColor(defaultInsideColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // All stroke widths and sizes scale with the height, so one height change resizes the
        // whole drawing.
        bigCirclePaint.setStrokeWidth(getHeight() * 0.05f);
        smallCirclePaint.setStrokeWidth(getHeight() * 0.025f);
        graphPaint.setStrokeWidth(getHeight() * 0.0158f);

        // The bar starts right after the start label.
        graphStartX = (int) (getPaddingLeft() + graphPaint.measureText(graphStartString));
        graphStopX = (int) (getWidth() - getPaddingRight() - graphPaint.measureText(graphStopString));

        profilePictureSize = (int) (getHeight() * 0.47);
        profilePictureOffset = (int) (getHeight() * 0.07f);

        // Borders are drawn with the new stroke widths, and pictures are skipped while their size
        // is 0, so every picture is reloaded at the new size.
        refreshImages();
    }

    public void refreshImages() {
        // Unlike `extractTileFriends`, this reloads every present entry whether or not it changed.
        if (chaserEntry.user != null)
            retrieveAndSetBitmapForEntry(chaserEntry, bigCirclePaint);

        if (leaderEntry.user != null)
            retrieveAndSetBitmapForEntry(leaderEntry, bigCirclePaint);

        if (meEntry.user != null)
            retrieveAndSetBitmapForEntry(meEntry, bigCirclePaint);

        if(friends != null && friends.size() <= 1){
            makeAddFriendsImage();
        }

        invalidate();
    }

    private void makeAddFriendsImage(){
        // Leaves `bigCirclePaint` in the chaser color; `applyCircleBorder` resets the color on its
        // own later uses.
        bigCirclePaint.setColor(chaserEntry.borderColor);

        //make square add friends image
        Drawable[] imageLayers = new Drawable[2];

        ColorDrawable white = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.white));
        imageLayers[0] = white;
        Drawable plusDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.add_friends_icon_new, null);
        imageLayers[1] = plusDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(imageLayers);

        // A white layer under the icon, rendered at the layers' intrinsic size, is then rounded at
        // 200 and ringed with the chaser color at `bigCirclePaint`'s stroke width.
        Bitmap b = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),  layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);

        layerDrawable.setBounds(0, 0, canvas.getWidth(),  canvas.getHeight() );
        layerDrawable.draw(canvas);

        b = ImageUtil.createScaledRoundedRectBitmap(b, 200);
        ImageUtil.giveHighlightToBitmap(b, bigCirclePaint.getColor(), bigCirclePaint.getStrokeWidth());
        addFriendsImage = new BitmapDrawable(getResources(), b);
    }

    private interface OnSetDrawable {
        void onSet(Bitmap drawable);
    }

    private Bitmap getFriendPlaceholderBitmap(int outerColor, Paint paint){
        if(friendPlaceHolder == null){
            friendPlaceHolder = BitmapFactory.decodeResource(getResources(), R.drawable.friends_default_photo);
            friendPlaceHolder = ImageUtil.getRoundedRectBitmap(ImageUtil.createScaledBitmapIfNeeded(friendPlaceHolder,200), 200);
        }
        // The copy is mutable, which `applyCircleBorder` needs in order to draw on it.
        Bitmap bitmap = friendPlaceHolder.copy(friendPlaceHolder.getConfig(), true);
        return applyCircleBorder(bitmap, paint, outerColor);
    }

    private void getPictureForEntry(Paint paint, final Entry entry, final OnSetDrawable r) {
        paint.setColor(entry.borderColor);
        // `entry.user` must be non-null here; every caller checks it or has just assigned it.
        String url = ProfilePhotoLibrary.getInstance().getProfilePhotoUrl(entry.user.getBriratecUserId());

        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .transform(new CropCircleTransformation(getContext()))
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> arg1) {

                        // Before the first layout the picture size is 0, so the result is dropped
                        // and no callback runs; `onSizeChanged` then reloads it.
                        if(profilePictureSize > 0) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                            bitmap = ImageUtil.getRoundedRectBitmap(bitmap, 200);
                            r.onSet(applyCircleBorder(bitmap, paint, entry.borderColor));
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // On a failed load, the default photo ringed in the entry's color is shown
                        // instead.
                        r.onSet(getFriendPlaceholderBitmap(entry.borderColor, paint));
                    }
                });
    }

    private void retrieveAndSetBitmapForEntry(final Entry entry, Paint paint) {
        getPictureForEntry(paint, entry, new OnSetDrawable() {
            @Override
            public void onSet(Bitmap bitmap) {
                setBitmapForEntry(entry, bitmap);
            }
        });
    }

    private void setBitmapForEntry(Entry entry, Bitmap drawable) {
        // Called from the Glide callback; the redraw shows the new picture.
        entry.picture = new BitmapDrawable(getResources(), drawable);
        invalidate();
    }
}
