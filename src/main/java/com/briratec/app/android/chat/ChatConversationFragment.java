/*
 * Shows one chat thread as a list and lets the user type and send messages or pick a prepared
 * English message for a one-to-one chat. onCreate stores the argument bundle, which
 * setNewArguments can extend or replace, and onActivityCreated reads it to decide between an
 * existing thread (id above zero) and a new chat with a target user. sendMessage uses that same
 * choice, and conversationUpdated later stores the real thread id and rebuilds the adapter from
 * SocialManager's stored messages. The canned-message path reads an asset file into two shared
 * lists, and each time the dialog opens it draws a fresh selection from them.
 */
package com.briratec.app.android.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.customviews.HeaderBar;
import com.briratec.app.android.fragments.UpdatableFragment;
import com.briratec.app.android.ui.transformations.CropCircleTransformation;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.rest.FriendUser;
import com.briratec.rest.Motion;
import com.briratec.rest.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationFragment extends ListFragment implements UpdatableFragment
{
	public static final String FRAGMENT_TAG = "fragment_CHAT_CONV";
	public static final String INTENT_CHAT_THREAD_ID = "chat_thread_id";
	public static final String INTENT_CHAT_THREAD = "chat_thread";
	public static final String INTENT_NEW_CHAT_TARGET_ID = "new_chat_target_id";

	/**
	 * Upper bound on how many canned messages the dialog shows; needed messages past this count
	 * are never offered.
	 */
	private static final int MAX_CANNED_MESSAGES = 6;

	private Bundle arguments;

	private User me;
	private long chatThreadId;
	private long newChatTargetId;

	/**
	 * Filled by loadCannedMessages: needed messages are always offered first, optional ones fill
	 * the remaining slots at random.
	 */
	private final ArrayList<String> neededMessages = new ArrayList<>();
	private final ArrayList<String> optionalMessages = new ArrayList<>();

	/**
	 * The send control; its alpha reflects whether the input field has text.
	 */
	private View view;
	private EditText editText;
	private ChatConversationAdapter mAdapter;

	/**
	 * Adds a message to the local list right away with the current time and my daily step count,
	 * then selects the last row so the list shows the newest entry.
	 */
	private void addMessageToConversation(String messageText, long userId)
	{
		mAdapter.addChatMessage(me.getBriratecUserId(),
				userId,
				System.currentTimeMillis(),
				messageText,
				me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount());

		// scroll to bottom
		getListView().setSelection(mAdapter.getCount() - 1);
	}

	/**
	 * Parses the default messages asset, fills in the placeholders and sorts the lines into the
	 * needed or optional list; callers must clear both lists first or entries pile up.
	 */
	private void loadCannedMessages(final FriendUser friend)
	{
		// Rounds up to the next full thousand at least one thousand ahead, e.g. 3450 steps gives
		// 5450 / 1000 = 5, so NEXT1K becomes 5000.
		int myNextStepLevel1000 = (me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount() + 2000) / 1000;

		// Same rounding for the friend: 800 steps gives 2800 / 1000 = 2, so FRIEND_NEXT1K becomes
		// 2000.
		int friendStepLevel1000 = (friend.getSteps() + 2000) / 1000;
		int myNextSteps = myNextStepLevel1000 * 1000;
		int friendNextSteps = friendStepLevel1000 * 1000;

		try (InputStream input = getActivity().getAssets().open("defaultmessages.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input)))
		{
			// skip the header line
			reader.readLine();

			String line;
			while ((line = reader.readLine()) != null)
			{
				// Each line has the form flag|text|type; a flag above zero marks the message as
				// needed.
				String[] elements = line.split("\\|");
				boolean needed = Integer.valueOf(elements[0]) > 0;
				String strippedMessage = elements[1];

				int type = Integer.valueOf(elements[2]);

				String betterMessage = strippedMessage.replaceAll("\\[FRIEND_FIRSTNAME\\]", friend.getFirstName())
						.replaceAll("\\[FRIEND_STEPS\\]", String.valueOf(friend.getSteps()))
						.replaceAll("\\[NEXT1K\\]", String.valueOf(myNextSteps))
						.replaceAll("\\[FRIEND_NEXT1K\\]", String.valueOf(friendNextSteps));

				if (needed)
				{
					// only messages of type 0 are loaded
					if (type == 0) {
						neededMessages.add(betterMessage);
					}
				}
				else
				{
					if (type == 0) {
						optionalMessages.add(betterMessage);
					}
				}
			}
		}
		catch (IOException e)
		{
			// A read failure only logs, so the lists keep whatever lines were parsed before it.
			Log.e(FRAGMENT_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Returns MAX_CANNED_MESSAGES entries: needed messages in file order first, then optional ones
	 * picked at random without repeats from a copy, so the stored list stays whole for the next
	 * call.
	 */
	private List<String> obtainCannedMessages()
	{
		List<String> outputs = new ArrayList<>();
		List<String> tempOptional = (ArrayList<String>)optionalMessages.clone();

		for (int i = 0; i < MAX_CANNED_MESSAGES; i++)
		{
			if (i < neededMessages.size())
			{
				// need all the needed messages
				outputs.add(neededMessages.get(i));
			}
			else
			{
				// use the remaining optionals that total out the max
				String message = tempOptional.remove(new Random().nextInt(tempOptional.size()));
				outputs.add(message);
			}
		}

		return outputs;
	}

	private void sendMessage(String messageText) throws JSONException
	{
		// A thread id above zero means the server thread exists; otherwise the message goes to
		// newChatTargetId, which starts a new thread.
		if (chatThreadId > 0)
		{
			// the thread already exists
			SocialManager.getInstance().sendMessageToExistingThread(getActivity(), chatThreadId, messageText);
		}
		else
		{
			// no thread yet, start one with the target user
			SocialManager.getInstance().sendMessageToNewUser(getActivity(), newChatTargetId, messageText);
		}
	}

	/**
	 * The send control sends the typed text, then always hides the keyboard and drops focus, even
	 * when the field is empty.
	 */
	private void setListeners()
	{
		view.setOnClickListener(v -> {
			Editable editable = editText.getText();
			if (editable != null && editable.length() > 0)
			{
				String messageText = editable.toString();

				try
				{
					sendMessage(messageText);
					// The field is cleared only after sendMessage returns, so text survives a JSON
					// failure.
					editText.setText("");
				} catch (JSONException e) {
					Log.e(FRAGMENT_TAG, e.getMessage(), e);
				}
			}

			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			editText.clearFocus();
		});
	}

	/**
	 * Needs the fragment view; does nothing if it is not created yet.
	 */
	private void setUpCannedMessages(final FriendUser friend)
	{
		if (getView() != null)
		{
			View cannedMessages = getView().findViewById(R.id.canned_messages);

			// Canned messages exist only in English, so other languages hide the button instead.
			if (Locale.getDefault().getLanguage().startsWith("en"))
			{
				// Cleared before each load so repeated setup does not duplicate entries.
				neededMessages.clear();
				optionalMessages.clear();
				loadCannedMessages(friend);

				cannedMessages.setOnClickListener(v -> {
					// trigger dialog for canned messages
					CannedMessagesDialog dialog = CannedMessagesDialog.newInstance(
							String.format(getResources().getString(R.string.dear_first_name), friend.getFirstName()),
							obtainCannedMessages());
					dialog.setOnClickCannedMessageListener(messageText -> {
						try
						{
							// Sends first and then echoes the message locally; the dialog closes
							// whether or not the send threw.
							sendMessage(messageText);
							addMessageToConversation(messageText, friend.getBriratecUserId());
						}
						catch (JSONException e)
						{
							Log.e(FRAGMENT_TAG, e.getMessage(), e);
						}

						dialog.dismiss();
					});
					dialog.show(getFragmentManager());
				});
			}
			else
			{
				cannedMessages.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the thread id first so later sends go to the existing thread, then rebuilds the list;
	 * before onActivityCreated has built the adapter only the id is kept.
	 */
	public void conversationUpdated(long threadId)
	{
		chatThreadId = threadId;
		JSONArray messages = SocialManager.getInstance().getChatMessages(threadId);
		if (mAdapter != null)
		{
			mAdapter.clear();

			if (messages != null)
			{
				// Walks the array from its last element to its first, so the last JSON entry
				// becomes the first row.
				for (int i = messages.length() - 1; i >= 0; i--)
				{
					try
					{
						JSONObject message = messages.getJSONObject(i);
						mAdapter.addChatMessage(message);
					}
					catch (JSONException e)
					{
						final String msg = "problem updating conversation";
						Log.e(FRAGMENT_TAG, msg, e);
						Crashlytics.getInstance().core.logException(e);
					}
				}

				// getListView needs the fragment's view, so scrolling only runs while the fragment
				// is attached.
				if (isAdded())
				{
					// scroll to bottom
					getListView().setSelection(mAdapter.getCount() - 1);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Keeps references to the send control and input field for the listeners set up later.
		View fragmentRoot = inflater.inflate(R.layout.chat_conversation_layout, container, false);

		view = fragmentRoot.findViewById(R.id.send);
		editText = (EditText)fragmentRoot.findViewById(R.id.new_message);

		return fragmentRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Depends on arguments having been set in onCreate or setNewArguments and holding the
		// current user under "user".
		me = (User)arguments.getSerializable("user");

		ChatThreadsAdapter.ChatThread chatTarget = null;
		// A missing id reads as 0, and ChatNewFragment passes -1 for a new chat; both lead to the
		// new-chat branch.
		chatThreadId = arguments.getLong(INTENT_CHAT_THREAD_ID);
		if (chatThreadId > 0)
		{
			chatTarget = (ChatThreadsAdapter.ChatThread)arguments.getSerializable(INTENT_CHAT_THREAD);

			SocialManager.getInstance().loadChatMessages(getActivity(), chatThreadId);
		}
		else
		{
			newChatTargetId = arguments.getLong(INTENT_NEW_CHAT_TARGET_ID);

			// Builds a thread holder from the two user ids so the portrait lookup below works
			// before any thread exists.
			chatTarget = new ChatThreadsAdapter.ChatThread(me.getBriratecUserId(), newChatTargetId);
		}

		// send button looks disabled while the message is empty
		view.setAlpha(0.51f);

		// update the user interface
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
			{
				if (charSequence.length() == 0)
				{
					view.setAlpha(0.51f);
				}
				else
				{
					view.setAlpha(1f);
				}
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
			}
		});

		setListeners();

		mAdapter = new ChatConversationAdapter(me.getBriratecUserId());
		setListAdapter(mAdapter);

		if (chatTarget != null)
		{
			// Only the other participants who are known friends matter here: their motion state is
			// refreshed and their portrait loaded into the header bar.
			for (long userId : chatTarget.getUserIds())
			{
				FriendUser otherUser = SocialManager.getInstance().getFriend(userId);

				// we know all the users in chatTarget but we only need the other user for lookup
				if (otherUser != null && userId != me.getBriratecUserId())
				{
					Motion otherUserMotion = SocialManager.getInstance().getMotionState(userId);
					if (otherUserMotion != null) {
						otherUser.setMotionState(otherUserMotion);
					}

					ImageView targetPortrait = (ImageView) getActivity().findViewById(HeaderBar.RightButton.PORTRAIT.getViewId());
					String otherUserPortraitUrl = ProfilePhotoLibrary.getInstance().getProfilePhotoUrl(otherUser.getBriratecUserId());
					Glide.with(this).load(otherUserPortraitUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
							.centerCrop().dontAnimate().placeholder(R.drawable.friends_default_photo)
							.bitmapTransform(new CropCircleTransformation(getActivity()))
							.into(targetPortrait);

					// Canned messages are offered only when the thread has exactly two users.
					if (chatTarget.getUserIds().length == 2) {
						setUpCannedMessages(otherUser);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		arguments = getArguments();
	}

	/**
	 * Merges new values into the existing bundle, or adopts the new bundle if none is held; a null
	 * bundle changes nothing.
	 */
	@Override
	public void setNewArguments(Bundle bundle)
	{
		if (arguments != null && bundle != null) {
			arguments.putAll(bundle);
		} else if (bundle != null) {
			arguments = bundle;
		}
	}
}
