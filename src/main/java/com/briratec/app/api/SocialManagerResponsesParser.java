/*
 * Turns JSON response strings from the social endpoints into the caller's in-memory collections,
 * then notifies listeners. Each method builds a JSONObject from the response, reads one named
 * array or field, and refills or merges the collections passed in. Where listeners are supplied,
 * they are called only after the collections are updated, so they read the new state. Ids marked
 * HIDDEN in the static userStatusMap are skipped for the leaderboard, friends, pending requests
 * and chat threads. Malformed JSON or a missing required array surfaces as a JSONException thrown
 * to the caller.
 */
package com.briratec.app.api;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.briratec.app.android.UserPersister;
import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.manager.SocialManager.SocialManagerListener;
import com.briratec.app.model.Extra;
import com.briratec.rest.FriendUser;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SocialManagerResponsesParser {
	
	/**
	 * Per-id visibility; isAllowed and parseChatThreadsResponse treat an id with no entry the same
	 * as ALLOWED.
	 */
	private enum UserStatus {
		ALLOWED,
		HIDDEN
	}
	
	/**
	 * Keyed by briratec user id, and also looked up with chat thread ids in
	 * parseChatThreadsResponse.
	 */
	private static final LongSparseArray<UserStatus> userStatusMap = new LongSparseArray<>();
	
	static {
		// Both conditions compare string constants, so only the second branch's put runs and the
		// map starts with a single HIDDEN id.
		if ("release".equals("debug")) {
			userStatusMap.put(1408, UserStatus.HIDDEN);
		} else if ("release".equals("release")){
			userStatusMap.put(145704, UserStatus.HIDDEN);
		}
	}
	
	static void handleSearchFriendsResult(Context context, String response, ArrayList<FriendUser> searchFriends, ProfilePhotoLibrary profilePhotoLibrary) throws JSONException {
		JSONObject result = new JSONObject(response);
		JSONArray searchFriendsJsonArray = result.getJSONArray("result");
		// Clearing happens only after the root and its result array have parsed, so a malformed
		// body leaves the old list intact. A bad element partway through still leaves the list
		// holding the friends parsed before it.
		searchFriends.clear();
		if (searchFriendsJsonArray != null && searchFriendsJsonArray.length() > 0) {
			for (int i = 0; i < searchFriendsJsonArray.length(); i++) {
				JSONObject friendJson = searchFriendsJsonArray.getJSONObject(i);
				FriendUser friendUser = new FriendUser(friendJson);

				// Search results are added without passing through isAllowed.
				searchFriends.add(friendUser);
				// The photo URL is passed on only when the key is present and not JSON null;
				// otherwise no call is made for that friend.
				if (friendJson.has("profile_picture_url") && !friendJson.isNull("profile_picture_url")) {
					profilePhotoLibrary.setProfilePhotoUrl(friendUser.getBriratecUserId(), friendJson.getString("profile_picture_url"));
				}
			}
		}
	}
	
	/**
	 * Only ids explicitly marked HIDDEN are filtered out; an id absent from the map counts as
	 * allowed.
	 */
	private static boolean isAllowed(FriendUser friendUser) {
		UserStatus userStatus = userStatusMap.get(friendUser.getBriratecUserId());
		return userStatus == null || userStatus == UserStatus.ALLOWED;
	}
	
	static void parseChatMessagesResponse(String response, long chatThreadId, LongSparseArray<JSONArray> chatMessagesMap, ArrayList<SocialManagerListener> socialManagerListeners) throws JSONException {
		JSONObject responseObject = new JSONObject(response);
		JSONArray messagesJsonArray = responseObject.getJSONArray("messages");
		// This replaces the whole stored message array for the thread rather than appending to it,
		// and then each listener is told which thread changed.
		chatMessagesMap.put(chatThreadId, messagesJsonArray);
		for (SocialManagerListener socialManagerListener : socialManagerListeners) {
			socialManagerListener.conversationUpdated(chatThreadId);
		}
	}
	
	static void parseChatThreadsResponse(String response, ArrayList<Long> chatThreadIds, User mUser, LongSparseArray<ChatThreadsAdapter.ChatThread> chatThreadsMap, ArrayList<SocialManagerListener> socialManagerListeners) throws JSONException {
		JSONObject messageBoards = new JSONObject(response);
		JSONArray messageJsonArray = messageBoards.getJSONArray("message_board");
		// Built separately and copied into chatThreadsMap only after the loop, so the loop can
		// still read the previous local copies through chatThreadsMap.
		LongSparseArray<ChatThreadsAdapter.ChatThread> threadsFromServer = new LongSparseArray<>();
		int unreadMessagesCount = 0;
		// Refilled in the order the server lists threads, with hidden ids left out.
		chatThreadIds.clear();
		for (int i = 0; i < messageJsonArray.length(); i++) {
			JSONObject chatThreadJson = messageJsonArray.getJSONObject(i);
			ChatThreadsAdapter.ChatThread chatThread = new ChatThreadsAdapter.ChatThread(chatThreadJson);
			long chatThreadId = chatThread.getChatThreadId();
			UserStatus userStatus = userStatusMap.get(chatThreadId);
			if (userStatus == null || userStatus == UserStatus.ALLOWED) {
				chatThreadIds.add(chatThreadId);
				ChatThreadsAdapter.ChatThread existingChatThread = chatThreadsMap.get(chatThreadId);
				// The local copy wins unless the server's time count is strictly greater. Local 5
				// and server 7 takes the server thread; local 7 and server 7 keeps the local one.
				if (existingChatThread == null || existingChatThread.getTimeCount() < chatThread.getTimeCount()) {
					threadsFromServer.put(chatThreadId, chatThread);
					// A thread counts as unread only if it is flagged unread and its last sender
					// is not the current user, so the user's own messages never raise the count.
					unreadMessagesCount += chatThread.isUnread() && chatThread.getFromUserId() != mUser.getBriratecUserId() ? 1 : 0;
				} else {
					threadsFromServer.put(chatThreadId, existingChatThread);
					// Here the unread flag comes from the kept local copy, while the sender id
					// still comes from the server copy.
					unreadMessagesCount += existingChatThread.isUnread() && chatThread.getFromUserId() != mUser.getBriratecUserId() ? 1 : 0;
				}
			}
		}
		// Clearing and then refilling drops any local thread the server no longer lists.
		// LongSparseArray keeps keys sorted, so this map iterates by ascending id while
		// chatThreadIds keeps the server's order.
		chatThreadsMap.clear();
		for (int i = 0; i < threadsFromServer.size(); i++) {
			long chatThreadId = threadsFromServer.keyAt(i);
			ChatThreadsAdapter.ChatThread chatThread = threadsFromServer.get(chatThreadId);
			chatThreadsMap.put(chatThreadId, chatThread);
		}
		for (SocialManagerListener socialManagerListener : socialManagerListeners) {
			socialManagerListener.chatThreadsUpdated(unreadMessagesCount);
		}
	}
	
	static void parseLeaderBoardResponse(String response, LongSparseArray<FriendUser> leadersMap, User mUser, ArrayList<SocialManagerListener> socialManagerListeners) throws JSONException {
		JSONObject friendRanksJson = new JSONObject(response);
		JSONArray friendRanksJsonArray = friendRanksJson.getJSONArray("leaderBoard");
		// The leaderboard is replaced wholesale rather than merged; hidden ids never enter it.
		leadersMap.clear();
		for (int i = 0; i < friendRanksJsonArray.length(); i++) {
			JSONObject leaderJson = friendRanksJsonArray.getJSONObject(i);
			FriendUser friendUser = new FriendUser(leaderJson);
			if (isAllowed(friendUser)) {
				leadersMap.put(friendUser.getBriratecUserId(), friendUser);
			}
		}
		for (SocialManagerListener socialManagerListener : socialManagerListeners) {
			socialManagerListener.leaderboardUpdated();
		}
	}
	
	static void parseLoadFriendsResponse(Context context, String response, LongSparseArray<FriendUser> friendsMap, ArrayList<SocialManagerListener> socialManagerListeners, ProfilePhotoLibrary profilePhotoLibrary) throws JSONException {
		JSONObject friendsJson = new JSONObject(response);
		JSONArray friendsJsonArray = friendsJson.getJSONArray("friends");
		for (int i = 0; i < friendsJsonArray.length(); i++) {
			JSONObject friendJson = friendsJsonArray.getJSONObject(i);
			FriendUser friendUser = new FriendUser(friendJson);
			if (isAllowed(friendUser)) {
				long friendUserId = friendUser.getBriratecUserId();
				FriendUser oldFriendUser = friendsMap.get(friendUserId);
				// This merges rather than replaces. Known friends are updated in place, so objects
				// already referenced elsewhere see the new values, and friends missing from this
				// response stay in the map.
				if (oldFriendUser == null) {
					friendsMap.put(friendUserId, friendUser);
				} else {
					oldFriendUser.updateFrom(friendJson);
				}
			}
		}
		// Snapshots every friend in the map, not just those in this response, in ascending id
		// order. The photo loader receives it only after the listeners have been notified.
		ArrayList<FriendUser> allFriends = new ArrayList<>(friendsMap.size());
		for (int i = 0; i < friendsMap.size(); i++) {
			allFriends.add(friendsMap.get(friendsMap.keyAt(i)));
		}
		for (SocialManagerListener socialManagerListener : socialManagerListeners) {
			socialManagerListener.friendsUpdated();
		}
		profilePhotoLibrary.loadFriendPhotos(context, allFriends);
	}
	
	static long parseNewUserMessageResponse(String response, LongSparseArray<JSONArray> chatMessagesMap, ArrayList<SocialManagerListener> socialManagerListeners) throws JSONException {
		JSONObject threadInfoJson = new JSONObject(response);
		// optLong yields 0 when chat_thread is absent or not numeric, and the messages are then
		// stored under thread 0. The same body must also carry the messages array, or the next
		// call throws.
		long chatThreadId = threadInfoJson.optLong("chat_thread");
		parseChatMessagesResponse(response, chatThreadId, chatMessagesMap, socialManagerListeners);
		return chatThreadId;
	}

	static void parsePendingFriendRequestResponse(String response, ArrayList<FriendUser> pendingFriendRequestFriendUsers, ArrayList<SocialManagerListener> socialManagerListeners, ProfilePhotoLibrary profilePhotoLibrary) throws JSONException {
		JSONObject friendRequestJson = new JSONObject(response);
		JSONArray friendUserJsonArray = friendRequestJson.getJSONArray("result");
		// The local list and the SocialManager singleton's pending-id table are both cleared
		// before refilling, which keeps them in step.
		pendingFriendRequestFriendUsers.clear();
		SocialManager.getInstance().clearPendingFriendRequestIds();
		if (friendUserJsonArray.length() > 0) {
			for (int i = 0; i < friendUserJsonArray.length(); i++) {
				JSONObject friendUserJson = friendUserJsonArray.getJSONObject(i);
				FriendUser friendUser = new FriendUser(friendUserJson);
				if (isAllowed(friendUser)) {
					friendUser.setRequestor(true);
					pendingFriendRequestFriendUsers.add(friendUser);
					// getLong throws JSONException when requestId is missing, which stops the loop
					// with the earlier entries already added to both the list and the singleton.
					SocialManager.getInstance().addPendingFriendRequest(friendUser.getBriratecUserId(), friendUserJson.getLong("requestId"));
					if (friendUserJson.has("profile_picture_url") && !friendUserJson.isNull("profile_picture_url")) {
						profilePhotoLibrary.setProfilePhotoUrl(friendUser.getBriratecUserId(), friendUserJson.getString("profile_picture_url"));
					}
				}
			}
		}
		for (SocialManagerListener socialManagerListener : socialManagerListeners) {
			socialManagerListener.leaderboardUpdated();
		}
	}
	
	static String parseSaveProfilePicToServerResponse(Context context, String response) throws JSONException {
		JSONObject uploadResponse = new JSONObject(response);
		String photoUrl = null;
		// Returns null when the response has no usable profile_picture_url. Otherwise the URL is
		// stored as an Extra on the persisted user, and the user is saved before the URL is
		// returned.
		if (uploadResponse.has("profile_picture_url")
				&& !uploadResponse.isNull("profile_picture_url")) {
			User mUser = UserPersister.getInstance().getUser(context);
			Extra profilePictureUrlExtra = new Extra();
			photoUrl = uploadResponse.getString("profile_picture_url");
			profilePictureUrlExtra.putValue("profile_picture_url", photoUrl);
			mUser.putExtra("profile_picture_url", profilePictureUrlExtra);
			UserPersister.getInstance().saveUser(context, mUser);
		}
		return photoUrl;
	}
	
}
