/*
 * Turns each FriendUser in a caller-owned list into a leaderboard row, either a ranked friend with
 * steps and last-update time or a pending friend request with accept and decline buttons. The
 * owning fragment must call setMe, setCallBack, setPendingRequests and setEpochSec before rows are
 * drawn and tapped. The list is the same object the fragment fills, and the accept and decline
 * handlers remove entries from it directly. Row views are recycled through UserHolder, and avatars
 * load asynchronously with Glide.
 */
package com.briratec.app.android.leaderboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.rest.FriendUser;
import com.briratec.rest.User;

import java.util.ArrayList;

/**
 * Array adapter which will provide the leaderboard functionality
 */
class LeaderboardArrayAdapter extends ArrayAdapter<FriendUser> {

    /**
     * Receives row taps; it must be set before any row is clicked.
     */
    private LeaderboardArrayAdapterCallback callback;

    //Holder for the list items.
    private ArrayList<FriendUser> data = null;
    /**
     * Number of request rows at the head of the list; it is subtracted from the position so
     * ranking starts at the first friend.
     */
    private int pendingRequests;
    /**
     * Reference time for DateUtil's relative last-updated text; it stays 0 until setEpochSec is
     * called.
     */
    private long epochSec = 0;
    /**
     * Compared by id with every row in getView, so setMe must be called before the first draw.
     */
    private User me;
    private final ProfilePhotoLibrary photoLibrary;

    /**
     * The list is kept as well as passed to super, so getView and the click handlers read and
     * remove from the same list the caller owns.
     */
    public LeaderboardArrayAdapter(Context context, ArrayList<FriendUser> data) {
        super(context, R.layout.leaderboard_item, data);

        this.data = data;

        photoLibrary = ProfilePhotoLibrary.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        UserHolder holder = null;

        // New rows inflate and cache their views once; recycled rows get their holder back from
        // the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();

            row = inflater.inflate(R.layout.leaderboard_item, parent, false);

            holder = new UserHolder();
            holder.youIndicator = row.findViewById(R.id.you_indicator);
            holder.rank = (TextView) row.findViewById(R.id.leaderboardRank);
            holder.avatar = (ImageView) row.findViewById(R.id.leaderboardAvatar);
            holder.name = (TextView) row.findViewById(R.id.leaderboardName);
            holder.steps = (TextView) row.findViewById(R.id.leaderboardSteps);
            holder.lastUpdated = (TextView) row.findViewById(R.id.leaderboardLastUpdate);
            holder.acceptButton = (ImageView) row.findViewById(R.id.acceptButton);
            holder.acceptButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.briratec_green));
            holder.declineButton = (ImageView) row.findViewById(R.id.declineButton);
            holder.declineButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.briratec_red));
            holder.countLabel = (TextView) row.findViewById(R.id.leaderboardCountLabel);
            holder.sentOn = (TextView) row.findViewById(R.id.sentOn);
            holder.requestLayout = row.findViewById(R.id.request_layout);
            // The chat bubble is found by tag and may be missing from the layout; it is then null
            // and all chat handling below is skipped.
            View view = row.findViewWithTag("chatBubble");
            if(view != null) {
                holder.chatBubble = (ImageView) view;
            } else {
                holder.chatBubble = null;
            }

            row.setTag(holder);
        } else {
            holder = (UserHolder) row.getTag();
        }

        final FriendUser myUser = data.get(position);

        if (myUser.getBriratecUserId() == me.getBriratecUserId()) {
            holder.name.setText(R.string.TILES_LEADERBOARD_YOU);
            holder.steps.setTextColor(ContextCompat.getColor(getContext(), R.color.step_count_text));
            holder.steps.setText(NumberFormatterUtil.formatIntWithCommas(myUser.getSteps()));
            // Comparing these two different literals is always false, so each negated test holds
            // and its block always runs.
            if(!"briratec".equals("acer")) {
                holder.youIndicator.setVisibility(View.VISIBLE);
                holder.lastUpdated.setText(R.string.LEADERBOARD_TIME_NOW);
            }
        } else {
            holder.youIndicator.setVisibility(View.INVISIBLE);
            holder.name.setText(myUser.getFirstName());
            holder.steps.setTextColor(ContextCompat.getColor(getContext(), R.color.mine_shaft));
            holder.steps.setText(NumberFormatterUtil.formatIntWithCommas(myUser.getSteps()));
            if(!"briratec".equals("acer")) {
                String lastUpdatedTimeString = DateUtil.timeStringFromTimeStamp(getContext(), myUser.getLastUpdatedTimeStamp(), epochSec);
                holder.lastUpdated.setText(lastUpdatedTimeString);
            }
        }

        // Applies the subtraction only on friends
        holder.rank.setText(String.valueOf(position - pendingRequests + 1));

        final UserHolder valueHolder = holder;
        if (photoLibrary != null) {
        	String photoUrl = photoLibrary.getProfilePhotoUrl(myUser.getBriratecUserId());
            // A recycled row may still have an earlier user's image request in flight; clearing it
            // keeps that image from landing on this user's row.
            if (valueHolder.avatarTarget != null) {
                Glide.clear(valueHolder.avatarTarget);
            }
            valueHolder.avatarTarget = Glide.with(this.getContext())
                    .load(photoUrl).asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().dontAnimate()
                    .into(new SimpleTarget<Bitmap>(200, 200) {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure the default photo is scaled and rounded to the same 200
                            // size the target requests, so both paths produce matching avatars.
                            Bitmap sourceImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.friends_default_photo);
                            sourceImage = ImageUtil.createScaledBitmapIfNeeded(sourceImage, 200);
                            valueHolder.avatar.setImageBitmap(ImageUtil.getRoundedRectBitmap(sourceImage, 200));
                        }

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                            valueHolder.avatar.setImageBitmap(ImageUtil.getRoundedRectBitmap(bitmap, 200));
                        }
                    });
        }

        // Every visibility is set in both branches because a recycled row keeps whatever state its
        // previous user left.
        if (myUser.isRequestor()) {
            holder.rank.setVisibility(View.GONE);
            holder.countLabel.setVisibility(View.GONE);
            holder.steps.setVisibility(View.GONE);
            holder.lastUpdated.setVisibility(View.GONE);
            holder.requestLayout.setVisibility(View.VISIBLE);
            if(!"briratec".equals("acer")) {
                holder.sentOn.setVisibility(View.VISIBLE);
            }

            holder.acceptButton.setOnClickListener(v -> {
                SocialManager.getInstance().acceptFriendRequest(getContext(), myUser.getBriratecUserId());
                // Removes by the position captured at bind time. Decrementing pendingRequests and
                // calling notifyDataSetChanged rebinds every row, so the rank offset stays
                // correct.
                data.remove(position);
                pendingRequests--;
                notifyDataSetChanged();
            });

            holder.declineButton.setOnClickListener(v -> {
                SocialManager.getInstance().declineFriendRequest(getContext(), myUser.getBriratecUserId());
                data.remove(position);
                pendingRequests--;
                notifyDataSetChanged();
            });
        } else {
            if(!"briratec".equals("acer")) {
                holder.lastUpdated.setVisibility(View.VISIBLE);
                holder.countLabel.setVisibility(View.VISIBLE);
            }
            holder.rank.setVisibility(View.VISIBLE);
            holder.steps.setVisibility(View.VISIBLE);

            holder.requestLayout.setVisibility(View.GONE);
            holder.sentOn.setVisibility(View.GONE);

            if(holder.chatBubble != null) {
                holder.chatBubble.setVisibility(View.VISIBLE);
            }
        }

        row.setOnClickListener(view -> {
            callback.showProfile(myUser);
        });

        if(holder.chatBubble != null) {
            holder.chatBubble.setOnClickListener(v -> {
                Bundle bundle = new Bundle();

                // An existing thread is passed with its id; otherwise the friend's id is sent as
                // "new_chat_target_id" and "chat_thread_id" stays -1.
                ChatThreadsAdapter.ChatThread chatThread = SocialManager.getInstance().getChatThreadFromUserId(myUser.getBriratecUserId());

                long chatThreadId = -1;

                if (chatThread != null) {
                    chatThreadId = chatThread.getChatThreadId();
                    bundle.putSerializable("chat_thread", chatThread);
                } else {
                    bundle.putLong("new_chat_target_id", myUser.getBriratecUserId());
                }

                bundle.putLong("chat_thread_id", chatThreadId);
                ((BriratecMainActivity) getContext()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, bundle);
            });
        }

        return row;
    }

    /**
     * Caches a row's views. avatarTarget keeps the row's last Glide request so it can be cleared
     * when the row is rebound.
     */
    static class UserHolder {
        TextView rank;
        ImageView avatar;
        TextView name;
        TextView steps;
        TextView lastUpdated;
        TextView countLabel;
        TextView sentOn;
        View requestLayout;
        ImageView acceptButton;
        ImageView declineButton;
        View youIndicator;
        ImageView chatBubble;
        SimpleTarget<Bitmap> avatarTarget;
    }

    public interface LeaderboardArrayAdapterCallback {
        void showProfile(FriendUser friendUser);
    }

    public void setCallBack(LeaderboardArrayAdapterCallback callback) {
        this.callback = callback;
    }

    public void setEpochSec(long epochSec) {
        this.epochSec = epochSec;
    }

    public void setMe(User me) {
        this.me = me;
    }

    /**
     * The count must equal the number of leading request rows; callers call notifyDataSetChanged
     * afterwards.
     */
    public void setPendingRequests(int count) {
        pendingRequests = count;
    }
}
