/*
 * Lists the user's friends with a search box and opens a conversation for the chosen friend.
 * Typing splits the text at the first space into first and last name prefixes for ChatNewAdapter,
 * and loadFriends refills the adapter from SocialManager and resets the filter. A click looks up
 * an existing thread for that user and passes either the thread or the target user id to
 * ChatConversationFragment.
 */
package com.briratec.app.android.chat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;
import com.briratec.rest.FriendUser;

public class ChatNewFragment extends ListFragment {
	public static final String FRAGMENT_TAG = "fragment_CHAT_NEW";

	private ChatNewAdapter mAdapter;

	private void setListeners()
	{
		if (getView() != null)
		{
			EditText searchField = (EditText)getView().findViewById(R.id.search_box);
			searchField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
				{
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
				{
					// firstname/lastname search
					String complexSearch = charSequence.toString();
					String firstSearch = complexSearch;
					String lastSearch = null;

					// "anna sm" gives "anna" and "sm"; "anna " gives only "anna", since nothing
					// follows the space.
					int searchIndex = complexSearch.indexOf(" ");
					if (searchIndex >= 0)
					{
						firstSearch = complexSearch.substring(0, searchIndex);

						// check for a lastname after the first name
						if (searchIndex + 1 < complexSearch.length())
						{
							lastSearch = complexSearch.substring(searchIndex + 1, complexSearch.length());
						}
					}
					mAdapter.setSearchParams(firstSearch, lastSearch);
				}

				@Override
				public void afterTextChanged(Editable editable)
				{
				}
			});
		}
	}

	/**
	 * Needs the adapter from onActivityCreated; the final call also sets the shown list, which
	 * otherwise stays empty.
	 */
	public void loadFriends()
	{
		mAdapter.clear();
		for (FriendUser friend : SocialManager.getInstance().getAllFriends())
		{
			mAdapter.addFriend(friend);
		}

		// reset find text when the data reloads
		mAdapter.setSearchParams(null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.chat_new_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The adapter must exist before loadFriends and before the search listener uses it.
		mAdapter = new ChatNewAdapter();
		setListAdapter(mAdapter);

		loadFriends();

		setListeners();

		SocialManager.getInstance().loadFriends(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Bundle arguments = new Bundle();

		// id is the friend's user id because the adapter returns user ids as row ids.
		ChatThreadsAdapter.ChatThread existingChatThread = SocialManager.getInstance().getChatThreadFromUserId(id);
		// -1 is not above zero, so ChatConversationFragment treats it as a new chat and uses
		// INTENT_NEW_CHAT_TARGET_ID.
		long threadId = -1;
		if (existingChatThread != null)
		{
			threadId = existingChatThread.getChatThreadId();
			arguments.putSerializable(ChatConversationFragment.INTENT_CHAT_THREAD, existingChatThread);
		} else {
			arguments.putLong(ChatConversationFragment.INTENT_NEW_CHAT_TARGET_ID, id);
		}
		arguments.putLong(ChatConversationFragment.INTENT_CHAT_THREAD_ID, threadId);

		((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, arguments);
	}

}
