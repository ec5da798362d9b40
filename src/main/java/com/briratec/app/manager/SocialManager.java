/*
 * Keeps the app's social state in memory and refreshes it from the server with asynchronous API
 * requests. That state is the current user, the leaderboard, friends, pending friend requests,
 * chat threads and conversations. Each load method sends a request through APIAccessUtil with a
 * result receiver. On HTTP 200 the callback passes the response string to APIResponseParser along
 * with the collection to fill and the listener list, so parsing, storing and listener notification
 * all happen there. Getters read the cached collections directly, and setCurrentUser must run
 * before any request because every request passes the stored user.
 */
package com.briratec.app.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.chat.ChatThreadsAdapter.ChatThread;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.model.Extra;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.FriendUser;
import com.briratec.rest.Motion;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, so every caller shares the same caches, listener list and in-flight
 * flags.
 */
public class SocialManager {
    private final String TAG = "TAG_SocialManager";
    /**
     * Per-user visibility override; a user with no entry counts as allowed.
     */
    private enum UserStatus {ALLOWED, HIDDEN}

    /**
     * In-flight guards: the leaderboard, pending-request, friends and chat-thread loads skip their
     * request while their flag is set. Each raises its flag after sending the request and lowers
     * it at the end of the callback, whatever the result code.
     */
    private boolean loadingLeaderboard = false;
    private boolean loadingPendingFriends = false;
    private boolean loadingFriends = false;
    private boolean loadingChatThreads = false;
    private boolean loadingChatMessages = false;

    private static SocialManager _instance;

    /**
     * Created together with the instance, so it binds to the Looper of the thread that first calls
     * getInstance, and Android's Handler constructor throws if that thread has no Looper. Every
     * result receiver here is built with it.
     */
    private final Handler handler = new Handler();

    /**
     * Current user sent with every request; null until setCurrentUser runs.
     */
    private User me;

    private final ProfilePhotoLibrary photoLibrary = ProfilePhotoLibrary.getInstance();

    private SocialManager() {

    }

    /**
     * Creates the single instance on the first call and returns the same object on every later
     * call.
     */
    public static SocialManager getInstance() {
        if(_instance == null)
            _instance = new SocialManager();
        return _instance;
    }

    /**
     * Keyed by user id; filled by loadUserStatusMap and read by isAllowed while the leaderboard is
     * built from JSON.
     */
    private final LongSparseArray<UserStatus> userStatusMap = new LongSparseArray<>();

    /**
     * Leaderboard entries keyed by user id; the source for getAllFriends, getSteps and
     * getMotionState.
     */
    private final LongSparseArray<FriendUser> leaderboardFriends = new LongSparseArray<>();
    /**
     * Friends keyed by user id, filled from the loadFriends response and read only through
     * getFriend.
     */
    private final LongSparseArray<FriendUser> friends = new LongSparseArray<>();
    /**
     * Incoming friend requests filled by the pending-requests parser; getAllFriendsOnLeaderBoard
     * can place them before the leaderboard entries.
     */
    private final ArrayList<FriendUser> pendingFriends = new ArrayList<>();
    /**
     * Maps a sender's user id to the id of the friend request they sent.
     */
    private final LongSparseArray<Long> pendingFriendRequestIds = new LongSparseArray<>();

    /**
     * Chat threads keyed by thread id, used for lookup; chatThreadsOrder holds the display order.
     */
    private final LongSparseArray<ChatThread> chatThreads = new LongSparseArray<>();
    /**
     * Thread ids in display order; getChatThreads walks this list, so an id here with no thread in
     * chatThreads yields a null slot.
     */
    private final ArrayList<Long> chatThreadsOrder = new ArrayList<>();
    /**
     * Message arrays keyed by thread id, filled when messages are loaded or sent.
     */
    private final LongSparseArray<JSONArray> conversations = new LongSparseArray<>();

    /**
     * Handed to the parsers, which notify these listeners after storing results; nothing here
     * removes a listener.
     */
    private ArrayList<SocialManagerListener> listeners = new ArrayList<>();

    /**
     * No duplicate check, so a listener added twice receives each notification twice.
     */
    public void
    addSocialManagerListener(SocialManagerListener listener) {
        if(listeners == null)
            listeners = new ArrayList<>();
        listeners.add(listener);
    }

    /**
     * Example: for a user marked HIDDEN, probablyAllowed is non-null and not ALLOWED, so the inner
     * test is true and the result is false. For a user with no entry it is null, and the result is
     * true.
     */
    private boolean
    isAllowed(FriendUser friendUser) {
        // If some user state exists for this user and it's state is not allowed, then
        // this user is not allowed. Otherwise, allow
        UserStatus probablyAllowed = userStatusMap.get(friendUser.getBriratecUserId());
        return !(probablyAllowed != null && probablyAllowed != UserStatus.ALLOWED);
    }

    /**
     * Puts entries without clearing the map, so a repeated loadAll just overwrites the same key.
     */
    private void
    loadUserStatusMap() {
        // Users hidden from the leaderboard
        userStatusMap.put(145704L, UserStatus.HIDDEN);
    }

    /**
     * On 200 both the leaderboard and the pending-request list are reloaded so they show the
     * server's new state. If either load is already in flight, its guard skips that reload, and
     * any other code is only logged.
     */
    public void
    acceptFriendRequest(final Context context, long requestFromUserId) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case 200:
                        loadLeaderboard(context);
                        loadPendingFriendRequests(context);
                        break;
                    default:
                        Log.e(TAG, "invitation accept request failed with code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.acceptFriendRequest(context, this.me, resultReceiver, requestFromUserId);
        Log.i(TAG, "accepting friend request for " + requestFromUserId);
    }

    /**
     * A later call for the same sender replaces the earlier request id.
     */
    public void
    addPendingFriendRequest(Long fromUserId, Long requestId) {
        pendingFriendRequestIds.put(fromUserId, requestId);
    }

    public void
    clearPendingFriendRequestIds() {
        pendingFriendRequestIds.clear();
    }

    /**
     * Same flow as acceptFriendRequest: both lists are reloaded on 200, and any other code only
     * writes a log line.
     */
    public void
    declineFriendRequest(final Context context, long requestFromUserId) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case 200:
                        loadLeaderboard(context);
                        loadPendingFriendRequests(context);
                        break;
                    default:
                        Log.e(TAG, "invitation decline request failed with code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.declineFriendRequest(context, this.me, resultReceiver, requestFromUserId);
        Log.i(TAG, "declining friend request for " + requestFromUserId);
    }

    /**
     * Copies the leaderboard entries into a new list in ascending user-id order, which is the
     * order LongSparseArray keeps its keys. Pending requests are not included.
     */
    public ArrayList<FriendUser>
    getAllFriends() {
        ArrayList<FriendUser> allFriends = new ArrayList<>(leaderboardFriends.size());
        for(int i = 0; i < leaderboardFriends.size(); i++) {
            long key = leaderboardFriends.keyAt(i);
            FriendUser user = leaderboardFriends.get(key);
            allFriends.add(user);
        }
        return allFriends;
    }

    /**
     * Returns the list of friends to populate the leaderboard view, optionally preceded by pending friends
     */
    public ArrayList<FriendUser>
    getAllFriendsOnLeaderBoard(boolean addPendingFriends) {
        // With addPendingFriends true, pending requests come first in their stored order, followed
        // by leaderboard entries in ascending user-id order. A user held in both collections
        // appears twice, and nothing here sorts by steps; sortFriends does that.
        ArrayList<FriendUser> allFriends = new ArrayList<>();
        if(addPendingFriends)
            for(FriendUser user : pendingFriends) {
                allFriends.add(user);
            }
        for(int i = 0; i < leaderboardFriends.size(); i++) {
            long key = leaderboardFriends.keyAt(i);
            FriendUser user = leaderboardFriends.get(key);
            allFriends.add(user);
        }
        return allFriends;
    }

    /**
     * Null when no messages are stored for that thread id.
     */
    public JSONArray
    getChatMessages(long abbreviatedThreadId) {
        return conversations.get(abbreviatedThreadId);
    }

    public int
    getChatThreadCount() {
        return chatThreads.size();
    }

    /**
     * Linear scan over all threads. Example: with the current user 7, a thread with ids {7, 42}
     * matches userId 42. It matches userId 7 only if both ids are 7, so asking for yourself finds
     * a thread with yourself. A one-id thread matches only that id, and threads with other id
     * counts never match; the result is null when nothing matches.
     */
    public ChatThread
    getChatThreadFromUserId(long userId) {
        // For each chat thread
        for(int i = 0; i < chatThreads.size(); i++) {
            long[] userIds = chatThreads.valueAt(i).getUserIds();
            // Either there's only one user_id associated
            if(userIds.length == 1) {
                if(userIds[0] == userId)
                    return chatThreads.valueAt(i);
            } else // There are two user_ids
                if(userIds.length == 2) {
                    if(userId == me.getBriratecUserId()) {
                        if(userIds[0] == userId && userIds[1] == userId)
                            return chatThreads.valueAt(i);
                    } else if(userIds[0] == userId || userIds[1] == userId)
                        return chatThreads.valueAt(i);
                }
        }
        return null;
    }

    /**
     * Fills the array in chatThreadsOrder order; e.g. order [30, 12] yields thread 30 then thread
     * 12, whatever their key order in the map.
     */
    public ChatThread[]
    getChatThreads() {
        ChatThread[] sorted = new ChatThread[chatThreadsOrder.size()];
        for(int i = 0; i < sorted.length; i++)
            sorted[i] = chatThreads.get(chatThreadsOrder.get(i));
        return sorted;
    }

    public User
    getCurrentUser() {
        return me;
    }

    public FriendUser
    getFriend(long userId) {
        return friends.get(userId);
    }

    /**
     * Null for a user who is not on the leaderboard.
     */
    public Motion
    getMotionState(long userId) {
        FriendUser friend = leaderboardFriends.get(userId);
        if(friend != null)
            return friend.getMotionState();
        else
            return null;
    }

    public Long
    getPendingFriendRequestId(Long fromUserId) {
        return pendingFriendRequestIds.get(fromUserId);
    }

    /**
     * Returns 0 for a user not on the leaderboard, the same value as a friend with zero steps.
     */
    public int
    getSteps(long userId) {
        FriendUser friend = leaderboardFriends.get(userId);
        if(friend == null)
            return 0;
        else
            return friend.getSteps();
    }

    /**
     * Counts unread threads whose getFromUserId differs from the current user's id. For example,
     * three unread threads with one from the current user give 2. Requires me to be set.
     */
    public int
    getUnreadMessagesCount() {
        int numUnread = 0;
        for(int i = 0; i < chatThreads.size(); i++) {
            ChatThread chatThread = chatThreads.get(chatThreads.keyAt(i));
            if(chatThread.isUnread() && (chatThread.getFromUserId() != me.getBriratecUserId()))
                numUnread++;
        }
        return numUnread;
    }

    /**
     * Fills the status map first, then sends four independent requests whose responses arrive
     * asynchronously in no fixed order. Each load is skipped if its own request is already in
     * flight.
     */
    public void
    loadAll(Context applicationContext) {
        loadUserStatusMap();
        loadLeaderboard(applicationContext);
        loadPendingFriendRequests(applicationContext);
        loadFriends(applicationContext);
        loadChatThreads(applicationContext);
    }

    /**
     * Loads the messages of an abbreviated chat thread
     */
    public void
    loadChatMessages(final Context applicationContext, final long abbreviatedThreadId) {
        if(!loadingChatMessages) {
            loadingChatMessages = true;

            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    switch(resultCode) {
                        case 200:
                            String messagesStr = BaseRestService.getResponseStringFromBundle(resultData);
                            try {
                                // On a parse failure the exception is logged and reported to
                                // Crashlytics rather than rethrown.
                                APIResponseParser.parseChatMessagesResponse(messagesStr, abbreviatedThreadId, conversations, listeners);
                            } catch(JSONException jsex) {
                                Log.e(TAG, "problem parsing chat messages", jsex);
                                Crashlytics.getInstance().core.logException(jsex);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load chat messages, http code:" + resultCode);
                            break;
                    }
                }
            };
            APIAccessUtil.loadChatMessages(applicationContext, this.me, resultReceiver, abbreviatedThreadId);
            loadingChatMessages = false;
        }
    }

    /**
     * Load list of chat threads from server
     */
    public void
    loadChatThreads(final Context applicationContext) {
        if(!loadingChatThreads) {
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    switch(resultCode) {
                        case 200:
                            String messagesStr = BaseRestService.getResponseStringFromBundle(resultData);
                            try {
                                // The order list, current user and thread map go to the parser
                                // together, so display order and lookup map are updated from one
                                // response.
                                APIResponseParser.parseChatThreadsResponse(messagesStr, chatThreadsOrder, me, chatThreads, listeners);
                            } catch(JSONException jsex) {
                                Log.e(TAG, "exception parsing response:" + messagesStr, jsex);
                                Crashlytics.getInstance().core.logException(jsex);
                            }
                            break;

                        default:
                            Log.e(TAG, "failure to load chat threads, http code:" + resultCode);
                            break;
                    }
                    // Cleared for every result code, so a failed load does not block later
                    // refreshes.
                    loadingChatThreads = false;
                }
            };
            APIAccessUtil.loadChatThreads(applicationContext, this.me, resultReceiver);
            loadingChatThreads = true;
            Log.i(TAG, "sent messageBoard request");
        }
    }

    public void
    loadFriends(final Context applicationContext) {
        if(!loadingFriends) {
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
                @Override
                public void
                onReceiveValidResult(int resultCode, Bundle resultData) {
                    // Read before the switch so every result code has it, though only the 200 path
                    // uses it.
                    String responseString = BaseRestService.getResponseStringFromBundle(resultData);
                    switch(resultCode) {
                        case 200:
                            try {
                                APIResponseParser.parseLoadFriendsResponse(applicationContext, responseString, friends, listeners, photoLibrary);
                            } catch(JSONException jex) {
                                // Parse failures here are reported to Crashlytics without a log
                                // line.
                                Crashlytics.getInstance().core.logException(jex);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load friends, http code:" + resultCode);
                            break;
                    }
                    loadingFriends = false;
                }
            };
            APIAccessUtil.loadFriends(applicationContext, this.me, resultReceiver);
            loadingFriends = true;
            Log.i(TAG, "sent friends request");
        }
    }

    public void
    loadLeaderboard(final Context applicationContext) {
        if(!loadingLeaderboard) {
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
                @Override
                public void
                onReceiveValidResult(int resultCode, Bundle resultData) {
                    String messagesStr = BaseRestService.getResponseStringFromBundle(resultData);
                    switch(resultCode) {
                        case 200:
                            try {
                                Log.i(TAG, "leaderboard response = " + messagesStr);
                                APIResponseParser.parseLeaderBoardResponse(messagesStr, leaderboardFriends, me, listeners);
                            } catch(JSONException jex) {
                                Log.e(TAG, "JSONException parsing leaderboard.", jex);
                                Crashlytics.getInstance().core.logException(jex);
                            }
                            break;
                        default:
                            Log.e(TAG, "status code in leaderboard response:" + resultCode);
                            break;
                    }
                    // Lowered after success, parse failure or error code alike, so the next
                    // loadLeaderboard call can send a new request.
                    loadingLeaderboard = false;
                }
            };
            APIAccessUtil.loadLeaderBoard(applicationContext, this.me, resultReceiver);
            loadingLeaderboard = true;
            Log.i(TAG, "sent leaderboard request");
        }
    }

    /**
     * Replaces the leaderboard as a whole. It clears the map first, so users missing from the
     * array drop out, then stores each allowed user under its id, a later duplicate id replacing
     * an earlier one. Listeners get leaderboardUpdated even for an empty array. A JSONException
     * partway through propagates after the clear, leaving a partial map and no notification.
     */
    public void
    loadLeaderboardFromJSON(JSONArray leaderboardArray) throws JSONException {
        Log.i(TAG, "loading leaderboard from JSON");
        leaderboardFriends.clear();
        for(int i = 0; i < leaderboardArray.length(); i++) {
            JSONObject userJSON = leaderboardArray.getJSONObject(i);
            FriendUser friendUser = new FriendUser(userJSON);
            if(isAllowed(friendUser))
                leaderboardFriends.put(friendUser.getBriratecUserId(), friendUser);
        }
        for(SocialManagerListener listener : listeners)
            listener.leaderboardUpdated();
    }

    public void
    loadPendingFriendRequests(final Context applicationContext) {
        if(!loadingPendingFriends) {
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    String messagesStr = BaseRestService.getResponseStringFromBundle(resultData);
                    switch(resultCode) {
                        case 200:
                            try {
                                // The pendingFriends list is passed in, so the parser updates the
                                // same list that getAllFriendsOnLeaderBoard reads.
                                APIResponseParser.parsePendingFriendRequestResponse(messagesStr, pendingFriends, listeners, photoLibrary);
                            } catch(JSONException jex) {
                                Crashlytics.getInstance().core.logException(jex);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load pending friend requests, http code:" + resultCode);
                            break;
                    }
                    loadingPendingFriends = false;
                }
            };
            APIAccessUtil.loadPendingFriendRequests(applicationContext, this.me, resultReceiver);
            loadingPendingFriends = true;
            Log.i(TAG, "sent pending invitation request");
        }
    }

    /**
     * On 200 the returned photo URL is stored for the current user in the profile photo library,
     * and a null URL leaves it unchanged. Any other code logs the response body. There is no
     * in-flight guard, so each call sends its own upload.
     */
    public void
    saveProfilePicToServer(final Context applicationContext, final Bitmap profilePic) {
        Log.i(TAG, "saving profile pic to server");
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
            @Override
            public void
            onReceiveValidResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case 200:
                        Log.i(TAG, "successful save of profile pic to server");
                        String responseStr = BriratecRestService.getResponseStringFromBundle(resultData);
                        String photoUrl = null;
                        try {
                            photoUrl = APIResponseParser.parseSaveProfilePicToServerResponse(applicationContext, responseStr);
                            if(photoUrl != null) {
                                ProfilePhotoLibrary.getInstance()
                                            .setProfilePhotoUrl(me.getBriratecUserId(), photoUrl);
                            }
                        } catch(JSONException jsex) {
                            Log.e(TAG, "saved profile pic, but failed to understand response", jsex);
                            Crashlytics.getInstance().core.logException(jsex);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to save profile pic, http code:" + resultCode + ", " + BaseRestService.getResponseStringFromBundle(resultData));
                        break;
                }
            }
        };
        APIAccessUtil.saveProfilePictureToServer(applicationContext, this.me, resultReceiver, profilePic);
    }

    /**
     * The reply to a send is parsed as chat messages for chatThreadId, so that thread's entry in
     * conversations is updated from the server's answer. No in-flight guard applies.
     */
    public void
    sendMessageToExistingThread(final Context applicationContext, final long chatThreadId, String body) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case 200:
                        String messagesStr = BriratecRestService.getResponseStringFromBundle(resultData);
                        try {
                            APIResponseParser.parseChatMessagesResponse(messagesStr, chatThreadId, conversations, listeners);
                        } catch(JSONException jex) {
                            Crashlytics.getInstance().core.logException(jex);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to send message to existing thread, http code:" + resultCode);
                        break;
                }
            }
        };
        APIAccessUtil.sendMessageToExistingThread(applicationContext, this.me, resultReceiver, chatThreadId, body);
    }

    /**
     * Shows a non-cancelable progress dialog after sending the request and dismisses it in the
     * callback, so the user waits for the server's answer. On 200 the parser's new thread id
     * becomes a thread between the current user and userId. It is stored in the thread map and
     * appended to the end of the display order.
     */
    public void
    sendMessageToNewUser(final Context applicationContext, final long userId, String body) {
        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(applicationContext);
        progressDialog.setCancelable(false);
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, applicationContext) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case 200:
                        String messagesStr = BriratecRestService.getResponseStringFromBundle(resultData);
                        try {
                            long newChatThreadId = APIResponseParser.parseNewUserMessageResponse(messagesStr, conversations, listeners);
                            // append is LongSparseArray's fast path for keys above every existing
                            // key, and it still works for smaller keys.
                            chatThreads.append(newChatThreadId, new ChatThread(me.getBriratecUserId(), userId, newChatThreadId));
                            chatThreadsOrder.add(newChatThreadId);
                        } catch(JSONException jex) {
                            Crashlytics.getInstance().core.logException(jex);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to send message to new user, http code:" + resultCode);
                        break;
                }
                // Placed outside the switch so error codes and parse failures also dismiss the
                // dialog.
                progressDialog.dismiss();
            }
        };

        // Send message to new thread
        APIAccessUtil.sendMessageToNewUser(applicationContext, this.me, resultReceiver, userId, body);
        progressDialog.show();
    }

    /**
     * Must run before any load or send, since those pass me, and user must be non-null. The
     * picture URL is read under the key profile_picture_url from the extra of the same name. A
     * missing string yields null, which is still passed to setProfilePhotoUrl.
     */
    public void
    setCurrentUser(User user) {
        me = user;
        Extra profilePicUrlExtra = user.getExtra("profile_picture_url");
        if(profilePicUrlExtra != null) {
            String profilePicUrl = profilePicUrlExtra.getString("profile_picture_url", null);
            ProfilePhotoLibrary.getInstance()
                               .setProfilePhotoUrl(user.getBriratecUserId(), profilePicUrl);
        }
    }

    /**
     * Sorts in place and ignores null. Example: a requestor with 100 steps comes before a
     * non-requestor with 900, and between two non-requestors 900 steps comes before 100. Equal
     * steps keep their relative order because Collections.sort is stable.
     */
    public void
    sortFriends(ArrayList<FriendUser> friendsList) {
        if(friendsList != null) {
            Collections.sort(friendsList, new Comparator<FriendUser>() {
                @Override
                public int
                compare(FriendUser lhs, FriendUser rhs) {
                    // Requestors first, then by steps descending
                    if(lhs.isRequestor() != rhs.isRequestor()) {
                        if(rhs.isRequestor())
                            return +1;
                        return -1;
                    }
                    if(lhs.getSteps() < rhs.getSteps())
                        return +1;
                    else if(lhs.getSteps() > rhs.getSteps())
                        return -1;
                    else
                        return 0;
                }
            });
        }
    }

    /**
     * Callbacks fired by this manager and the response parsers after cached data changes.
     * chatThreadsUpdated receives an unread count and conversationUpdated a thread id.
     */
    public interface SocialManagerListener {
        public void friendsUpdated();
        public void leaderboardUpdated();
        public void chatThreadsUpdated(int unreadMessageCount);
        public void conversationUpdated(long abbreviatedConversationThreadId);
    }
}
