/*
 * Fills friend-search rows with a round avatar loaded by Glide, the person's full name and a
 * status button. The button is drawn in one of three states chosen from the user's friend-status
 * string, and only the add-friend state leaves it clickable. A click passes the user's id to the
 * AddFriendsCallback, so setCallBack must be called before rows can be clicked. The check icon and
 * the padding are static, so every instance shares them, and each constructor builds them again.
 */
package com.briratec.app.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.ui.transformations.CropCircleTransformation;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.rest.FriendUser;

import java.util.ArrayList;

public class AddFriendsArrayAdapter extends ArrayAdapter<FriendUser> {
    private static final String TAG = "AddFriendsArrayAdapter";
    private static final float LEFT_PADDING_DP = 10;
    private static Drawable checkDrawable;
    private static int leftPadding;

    private ArrayList<FriendUser> data = null;
    private AddFriendsCallback callback;
    private final ProfilePhotoLibrary photoLibrary;

    public AddFriendsArrayAdapter(Context context, ArrayList<FriendUser> data) {
        super(context,
                R.layout.add_friends_item,
                data);
        this.data = data;
        photoLibrary = ProfilePhotoLibrary.getInstance();

        // mutate() gives this drawable its own state, so the green tint does not change other
        // users of check_icon.
        checkDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.check_icon,
                null).getConstantState().newDrawable().mutate();
        checkDrawable.setColorFilter(ContextCompat.getColor(context, R.color.briratec_green), PorterDuff.Mode.MULTIPLY);
        // Turns 10 dp into pixels for the current screen; at density 2.0 this gives 20 px, which
        // moves the label clear of the check icon.
        leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                LEFT_PADDING_DP,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The only state that makes the button clickable. It also clears the icon and padding, because
     * a recycled row may still look like the added state.
     */
    private void setFriendStatusAddFriend(UserHolder userHolder) {
        userHolder.statusButton.setText(R.string.add_friend);
        userHolder.statusButton.setClickable(true);
        userHolder.statusButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.briratec_green));
        userHolder.statusButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        userHolder.statusButton.setCompoundDrawables(null, null, null, null);
        userHolder.statusButton.setPadding(0, 0, 0, 0);
    }

    private void setFriendStatusAdded(UserHolder userHolder) {
        userHolder.statusButton.setText(R.string.added);
        userHolder.statusButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.device_divider));
        userHolder.statusButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        userHolder.statusButton.setCompoundDrawablesRelativeWithIntrinsicBounds(checkDrawable, null, null, null);
        userHolder.statusButton.setPadding(leftPadding, 0, 0, 0);
    }

    private void setFriendStatusRequestSent(UserHolder userHolder) {
        userHolder.statusButton.setText(R.string.request_sent);
        userHolder.statusButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grayish));
        userHolder.statusButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        userHolder.statusButton.setCompoundDrawables(null, null, null, null);
        userHolder.statusButton.setPadding(0, 0, 0, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserHolder h;

        if (convertView == null) {
            // The cast requires the adapter to be built with an Activity context.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.add_friends_item, parent, false);
            h = new UserHolder();
            h.avatar = (ImageView) convertView.findViewById(R.id.searchResultAvatar);
            h.name = (TextView) convertView.findViewById(R.id.searchResultName);
            h.statusButton = (Button)convertView.findViewById(R.id.statusButton);
            convertView.setTag(h);
        } else {
            h = (UserHolder) convertView.getTag();
        }

        final FriendUser u = data.get(position);
        if (u != null) {
            // avatar
            if (photoLibrary != null) {
                String photoUrl = photoLibrary.getProfilePhotoUrl(u.getBriratecUserId());
                Glide.with(getContext())
                        .load(photoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .dontAnimate()
                        .bitmapTransform(new CropCircleTransformation(getContext()))
                        .into(h.avatar);
            }
            // name
            if (u.getFirstName() != null) {
                h.name.setText(getContext().getString(R.string.whole_name_concatenation,
                        u.getFirstName(),
                        u.getLastName()));
            } else {
                h.name.setText("");
            }
            // status button
            h.statusButton.setClickable(false);
            if ("ALREADY_FRIENDS".equals(u.getFriendStatus())) {
                setFriendStatusAdded(h);
            } else if ("PENDING".equals(u.getFriendStatus())) {
                setFriendStatusRequestSent(h);
            } else {
                // A missing status is logged and reported as an error, but the row still shows the
                // add-friend state.
                if (u.getFriendStatus() == null) {
                    Log.e(TAG, "Cannot determine friend status of user " + u.getBriratecUserId() + ".");
                    Crashlytics.getInstance().core.logException(new NullPointerException("User " + u.getBriratecUserId() + " has no friend status."));
                }
                setFriendStatusAddFriend(h);
            }
            // Only rows in the add-friend state get a click listener, and it captures this row's
            // user.
            if (h.statusButton.isClickable()) {
                h.statusButton.setOnClickListener(view -> {
                    callback.addFriend(u.getBriratecUserId());
                });
            }
        }
        return convertView;
    }

    public void setCallBack(AddFriendsCallback callback) {
        this.callback = callback;
    }

    public interface AddFriendsCallback {
        public void addFriend(long briratecId);
    }

    static class UserHolder {
        TextView name;
        ImageView avatar;
        Button statusButton;
    }
}
