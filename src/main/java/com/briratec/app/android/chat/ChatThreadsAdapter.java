package com.briratec.app.android.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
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
import com.briratec.app.android.customviews.CustomFontHelper;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.datastructures.Font;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.ScaleUtil;
import com.briratec.rest.DefaultUser;
import com.briratec.rest.FriendUser;
import com.briratec.rest.User;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one row per chat thread, styled unread only when the last message came from someone other
 * than myId.
 */
public class ChatThreadsAdapter extends BaseAdapter {
	/**
	 * Serializable so the fragment can put a thread into a Bundle when opening the conversation.
	 */
	public static class ChatThread implements Serializable {
		private static final long serialVersionUID = 1L;
		private String created;
		private boolean unread;
		private String text;
		private long[] userIds;
		private long sender;
		private long timeCount;
		private long chatThreadId;

		/**
		 * Puts userId before sender in userIds. The three-argument constructor uses the reverse
		 * order.
		 */
		public ChatThread(long userId, long sender) {
			this.unread = false;
			this.text = "";
			this.userIds = new long[]{userId,sender};
			this.sender=sender;
			this.timeCount=0;
			// With -1 as the thread id, getItemId reports -1 for this row.
			this.chatThreadId=-1;
		}
		public ChatThread(long sender,long userId,long chatThreadId) {
			this.unread = false;
			this.text = "";
			this.userIds = new long[]{sender,userId};
			this.sender=sender;
			this.timeCount=0;
			this.chatThreadId=chatThreadId;
		}
		public ChatThread(JSONObject json) throws JSONException {
			this.created = json.getString("created");
			this.unread = json.getBoolean("unread");
			this.text = json.getString("text");
			JSONArray authors = json.getJSONArray("users");
			this.userIds = new long[authors.length()];
			for (int i = 0; i < this.userIds.length; i++) {
				this.userIds[i] = authors.getLong(i);
			}
			this.sender = json.getLong("sender");
			// time_count is multiplied by 1000 (1500 becomes 1500000). A missing key gives
			// optLong's 0, so the time becomes 0.
			this.timeCount = json.optLong("time_count") * 1000;
			this.chatThreadId = json.getLong("chat_thread");
		}

		public long getChatThreadId() {
			return chatThreadId;
		}

		public long getFromUserId() {
			return sender;
		}

		public String getText() {
			return text;
		}

		public long getTimeCount() {
			return timeCount;
		}

		public long[] getUserIds() {
			return userIds;
		}

		public boolean isUnread() {
			return unread;
		}

		public void markRead() {
			unread = false;
		}

	}

	private final Context context;
	private ArrayList<ChatThread> chatThreads;
	private final long myId;

	public ChatThreadsAdapter(Context context, long id) {
		super();
		this.context = context;
		this.chatThreads = new ArrayList<ChatThread>();
		this.myId = id;
	}

	public void addThread(ChatThread chatThread) {
		this.chatThreads.add(chatThread);

		notifyDataSetChanged();
	}

	/**
	 * Does not notify observers, so the list changes on screen at the next addThread call.
	 */
	public void clear() {
		this.chatThreads = new ArrayList<ChatThread>();
	}

	@Override
	public int getCount() {
		return chatThreads.size();
	}

	@Override
	public ChatThread getItem(int position) {
		return chatThreads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the thread id, which the fragment forwards as chat_thread_id.
		return this.chatThreads.get(position).getChatThreadId();
	}

	private void markRead(TypefaceTextView messageView) {
		CustomFontHelper.setTypefaceFromName(messageView,
			Font.OPEN_SANS.getName(), context);
		messageView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
	}

	/**
	 * The user's own messages always get the read style, even when the unread flag is set.
	 */
	private void markReadUnread(ChatThread chatThread,
		TypefaceTextView messageView, ImageView portraitView, Bitmap bitmap) {
		if (chatThread.isUnread() && chatThread.getFromUserId() != myId) {
			markUnread(messageView, bitmap);
		} else {
			markRead(messageView);
		}
		portraitView.setImageBitmap(bitmap);
	}

	private void markUnread(TypefaceTextView messageView, Bitmap bitmap) {
		int orange = ContextCompat.getColor(context, R.color.chat_unread);
		CustomFontHelper.setTypefaceFromName(messageView,
			Font.OPEN_SANS_BOLD.getName(), context);
		messageView.setTextColor(orange);
		// Draws the highlight into the bitmap before markReadUnread hands it to the portrait view.
		ImageUtil.giveHighlightToBitmap(bitmap, orange, 10);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The context passed in must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) context)
				.getLayoutInflater();
			convertView = inflater.inflate(R.layout.chat_thread_entry, parent,
				false);
		}

		if (chatThreads != null && chatThreads.size() > 0) {
			final ChatThread chatThread = chatThreads.get(position);
			SocialManager socialManager = SocialManager.getInstance();
			DefaultUser fromUser = null;
			// Keeps the last id that isn't myId. If every id is mine, or the friend isn't known,
			// fromUser stays null and the current user is shown instead.
			for (long id : chatThread.getUserIds()) {
				if (id != myId) {
					fromUser = socialManager.getFriend(id);
				}
			}
			TextView message = (TextView) convertView
				.findViewById(R.id.message);
			message.setText(chatThread.getText());

			final TextView date = (TextView) convertView
				.findViewById(R.id.date);
			date.setText(DateUtil
				.chatTimeStringFromTimeStamp(chatThread
					.getTimeCount()));

			String firstName;
			String lastName;

			if (fromUser == null) {
				fromUser = socialManager.getCurrentUser();
			}

			final String nameConcat = context
				.getString(R.string.whole_name_concatenation);
			// Any user that isn't a User must be a FriendUser here, or the cast throws.
			if (fromUser instanceof User) {
				firstName = ((User) fromUser).getProfile().getFirstName();
				lastName = ((User) fromUser).getProfile().getLastName();
			} else {
				firstName = ((FriendUser) fromUser).getFirstName();
				lastName = ((FriendUser) fromUser).getLastName();
			}
			final String fullName = String.format(nameConcat, firstName, lastName);
			final String url = ProfilePhotoLibrary.getInstance().getProfilePhotoUrl(fromUser.getBriratecUserId());
			final ImageView portraitView = (ImageView) convertView
				.findViewById(R.id.portrait);
			final int size = ScaleUtil.getScaledDimension(parent.getWidth(), 640, 100);
			Object previousTarget = portraitView.getTag(R.id.portrait);
			if (previousTarget instanceof SimpleTarget) {
				Glide.clear((SimpleTarget<?>) previousTarget);
			}
			SimpleTarget<Bitmap> portraitTarget = Glide.with(context)
				.load(url)
				.asBitmap()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.centerCrop()
				.dontAnimate()
				.override(size, size)
				.into(new SimpleTarget<Bitmap>(200, 200) {

					@Override
					public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
						// Read or unread styling lands on the date view, and only once the image
						// load finishes or fails. The layout's date view must be a
						// TypefaceTextView.
						markReadUnread(chatThread, (TypefaceTextView) date, portraitView, ImageUtil.getRoundedRectBitmap(bitmap, size));
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						// The default photo is scaled to the same size, so the rounding matches
						// loaded portraits.
						Bitmap b = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.friends_default_photo);
						b = ImageUtil.createScaledBitmapIfNeeded(b, size);

						markReadUnread(chatThread, (TypefaceTextView) date, portraitView,ImageUtil.getRoundedRectBitmap(b, size));
					}
				});
			portraitView.setTag(R.id.portrait, portraitTarget);
			final TextView userView = (TextView) convertView
				.findViewById(R.id.from_user);
			userView.setText(fullName);
		}
		return convertView;
	}
}
