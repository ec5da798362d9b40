/*
 * Backs the new-chat friend picker: it keeps every friend in one list and shows a filtered list
 * that setSearchParams rebuilds from first and last name prefixes. Each row shows name, step count
 * and a rounded portrait loaded through Glide, and getItemId returns the friend's user id, which
 * ChatNewFragment uses to open or start a chat. clear and addFriend fill the full list, but
 * nothing appears until setSearchParams runs.
 */
package com.briratec.app.android.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.briratec.app.android.R;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.ScaleUtil;
import com.briratec.rest.FriendUser;

import java.util.ArrayList;
import java.util.Locale;

public class ChatNewAdapter extends BaseAdapter
{
	/**
	 * Copies only the fields the row needs from a FriendUser at add time.
	 */
	public class ChatNewFriend
	{
		private final String firstName;
		private final String lastName;
		private final long steps;
		private final long userId;

		public ChatNewFriend(FriendUser friendUser)
		{
			userId = friendUser.getBriratecUserId();
			firstName = friendUser.getFirstName();
			lastName = friendUser.getLastName();
			steps = friendUser.getSteps();
		}

		public String getFirstName()
		{
			return firstName;
		}

		public String getLastName()
		{
			return lastName;
		}

		public long getSteps()
		{
			return steps;
		}

		public long getUserId()
		{
			return userId;
		}
	}

	/**
	 * allFriends holds everything added; shownFriends is the subset the list displays.
	 */
	private final ArrayList<ChatNewFriend> allFriends = new ArrayList<>();
	private final ArrayList<ChatNewFriend> shownFriends = new ArrayList<>();

	public void addFriend(FriendUser friendUser)
	{
		ChatNewFriend newFriend = new ChatNewFriend(friendUser);
		// Friends without a first name are left out, so the search can lowercase every first name.
		if (newFriend.getFirstName() != null)
		{
			allFriends.add(newFriend);
		}
	}

	public void clear()
	{
		allFriends.clear();
		shownFriends.clear();
	}

	@Override
	public int getCount()
	{
		return shownFriends.size();
	}

	@Override
	public ChatNewFriend getItem(int position)
	{
		return shownFriends.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The user id serves as the row id, so click handlers receive it directly.
		return shownFriends.get(position).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Context context = parent.getContext();
		View v = convertView;

		if (v == null)
		{
			LayoutInflater vi = ((Activity)context).getLayoutInflater();
			v = vi.inflate(R.layout.chat_new_entry, parent, false);
		}

		ChatNewFriend friend = getItem(position);

		TextView chatNewPortraitName = (TextView)v.findViewById(R.id.user);
		chatNewPortraitName.setText(context.getString(R.string.whole_name_concatenation, friend.getFirstName(), friend.getLastName()));

		TextView chatNewPortraitSteps = (TextView)v.findViewById(R.id.steps);
		chatNewPortraitSteps.setText(String.valueOf(friend.getSteps()));

		final ImageView chatNewPortrait = (ImageView)v.findViewById(R.id.portrait);

		FriendUser friendUser = SocialManager.getInstance().getFriend(friend.getUserId());
		final int width = ScaleUtil.getScaledDimension(parent.getWidth(), 640, 70.0f);

		// A recycled row may still have a pending load from its old friend; clearing that target
		// stops the old image from landing in this row.
		Object previousTarget = chatNewPortrait.getTag(R.id.portrait);
		if (previousTarget instanceof SimpleTarget)
		{
			Glide.clear((SimpleTarget<?>)previousTarget);
		}
		chatNewPortrait.setTag(R.id.portrait, null);
		// The placeholder is set before loading so a recycled row never briefly shows the previous
		// friend's photo.
		chatNewPortrait.setImageResource(R.drawable.friends_default_photo);

		if (friendUser != null)
		{
			// get and set the image
			String portraitUrl = ProfilePhotoLibrary.getInstance().getProfilePhotoUrl(friendUser.getBriratecUserId());

			SimpleTarget<Bitmap> simpleTarget = new SimpleTarget<Bitmap>(width, width) {
				@Override
				public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
					chatNewPortrait.setImageBitmap(ImageUtil.getRoundedRectBitmap(bitmap, width));
				}

				// On failure, the default photo is scaled and rounded the same way as a real
				// portrait so rows look alike.
				@Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
					Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(),
							com.briratec.app.android.R.drawable.friends_default_photo);

					placeholder = ImageUtil.createScaledBitmapIfNeeded(placeholder, width);
					chatNewPortrait.setImageBitmap(ImageUtil.getRoundedRectBitmap(placeholder, width));
				}
			};

			chatNewPortrait.setTag(R.id.portrait, simpleTarget);
			Glide.with(context).load(portraitUrl)
					.asBitmap()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.centerCrop()
					.dontAnimate()
					.into(simpleTarget);
		}

		return v;
	}

	/**
	 * Null prefixes apply no filter, so (null, null) shows every friend; matching is by lowercase
	 * prefix.
	 */
	public void setSearchParams(String firstNamePrefix, String lastNamePrefix)
	{
		if (firstNamePrefix != null) {
			firstNamePrefix = firstNamePrefix.toLowerCase(Locale.US);
		}
		if (lastNamePrefix != null) {
			lastNamePrefix = lastNamePrefix.toLowerCase(Locale.US);
		}

		shownFriends.clear();
		for (ChatNewFriend friend : allFriends)
		{
			// make searches case insensitive
			String friendFirstName = friend.getFirstName().toLowerCase(Locale.US);
			String friendLastName = friend.getLastName().toLowerCase(Locale.US);

			// With one prefix, e.g. "smi" for Anna Smith, the first name fails, so the last name
			// is tried and she is shown.
			if (firstNamePrefix != null
					&& !friendFirstName.startsWith(firstNamePrefix)
					&& (lastNamePrefix == null || !friendFirstName.startsWith(lastNamePrefix)))
			{
				// the firstname doesn't work, check the last name along with the first name
				if (friendLastName.startsWith(firstNamePrefix))
				{
					// the prefix works for the last name. 1 possibility: [lLL fFF]
					shownFriends.add(friend);
				}

				// skip the check for last names unless the first name works and we have a last name
				continue;
			}
			// With both prefixes, e.g. "an sm", the first name passed above, so the last name must
			// match the second prefix.
			if (lastNamePrefix != null && !friendLastName.startsWith(lastNamePrefix))
			{
				// the last name doesn't start with the last name prefix, skip this entry
				continue;
			}

			shownFriends.add(friend);
		}
		notifyDataSetChanged();
	}

}
