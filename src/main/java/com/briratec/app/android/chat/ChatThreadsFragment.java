/*
 * Shows the signed-in user's chat threads as a list and routes taps to other chat screens in the
 * main activity. onActivityCreated needs a serialized user under the "user" argument. It builds
 * the adapter, fills it from the threads SocialManager already holds, wires the compose button,
 * and then asks SocialManager to load threads. Before onActivityCreated runs the adapter is null,
 * so loadChatThreads does nothing.
 */
package com.briratec.app.android.chat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.chat.ChatThreadsAdapter.ChatThread;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.rest.User;

import java.util.List;

public class ChatThreadsFragment extends ListFragment {
	public static final String FRAGMENT_TAG = "fragment_CHAT_THREADS";

	private static final String GA_SCREEN_NAME = "ChatThreads";
	private ChatThreadsAdapter mAdapter;

	/**
	 * The compose button is looked up in the activity's view tree, not this fragment's layout, so
	 * the activity layout must contain it by the time onActivityCreated runs.
	 */
	private void setClickables() {
		final ImageButton compose = (ImageButton) getActivity()
			.findViewById(R.id.composeButton);
		compose.setOnClickListener(v -> {
			BriratecMainActivity activity = (BriratecMainActivity) getActivity();
			activity.switchToFragment(BriratecMainActivity.FragmentType.CHAT_NEW, null);
		});
	}

	/**
	 * Clears the adapter before re-adding, so repeated calls replace the rows instead of
	 * duplicating them.
	 */
	public void loadChatThreads() {
		if (mAdapter != null) {
			mAdapter.clear();
			ChatThread[] chatThreads = SocialManager.getInstance().getChatThreads();

			for (ChatThread chatThread : chatThreads) {
				mAdapter.addThread(chatThread);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing "user" argument comes back as null and is turned into an explicit
		// NullPointerException here.
		final User me = (User) getArguments().getSerializable("user");
		if (me == null) {
			throw new NullPointerException("me is null");
		}

		mAdapter = new ChatThreadsAdapter(getActivity(), me.getBriratecUserId());
		setListAdapter(mAdapter);
		loadChatThreads();

		setClickables();
		SocialManager.getInstance().loadChatThreads(getActivity());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
		// Logs a screen hit each time the view is inflated, including re-creations after the
		// fragment returns from the back stack.
		GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
		final View layout = inflater.inflate(R.layout.chat_threads_layout,
			container, false);
		return layout;
	}

	@Override
	public void onListItemClick(final ListView view, final View convertView, final int position, long id) {
		final ChatThread chatThread = mAdapter.getItem(position);
		// The thread is marked read before it is handed to the conversation screen, and the list
		// row id travels alongside it under "chat_thread_id".
		chatThread.markRead();
		final Bundle data = new Bundle();
		data.putLong("chat_thread_id", id);
		data.putSerializable("chat_thread", chatThread);
		final BriratecMainActivity activity = (BriratecMainActivity) getActivity();
		activity.switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, data);
	}
}
