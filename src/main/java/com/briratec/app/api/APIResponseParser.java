/*
 * Gives callers one static entry point for turning raw API response strings into app data. Chart
 * responses go to ChartResponseParser. Every social response (chat, friends, search, profile
 * photo, leaderboard) goes to SocialManagerResponsesParser, with the caller's collections and
 * listener lists passed through unchanged. The two convert methods hand the response string back
 * without change, and no method keeps state of its own.
 */
package com.briratec.app.api;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.rest.ActivityData;
import com.briratec.rest.FriendUser;
import com.briratec.rest.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * static utility class to help parse api responses.
 */

public class APIResponseParser {


    /**
     * Returns the response string exactly as given. The declared JSONException is never thrown by
     * this body, so callers receive the raw JSON text for sleep charts.
     */
    public static String convertSleepChartResponse(String response)
            throws JSONException {
        return response;
    }

    /**
     * Same pass-through as the sleep variant: the input string is the result, and no parsing is
     * done here.
     */
    public static String convertChartResponse(String response) throws JSONException {
        return response;
    }

    /**
     * Forwards to ChartResponseParser, which updates bests in place. It returns one ActivityData
     * per kept server day, plus a final entry for today built from the user's live motion state
     * when user is non-null.
     */
    public static ActivityData[] parseChartResponses(String response,
                                               ActivityData bests,
                                               User user,
                                               LongSparseArray<Integer> activityDateToSleepMins) throws JSONException{
        return ChartResponseParser.parseChartResponses(response, bests, user, activityDateToSleepMins);
    }

    /**
     * Each method from here down forwards its arguments, in the same order, to the method of the
     * same name in SocialManagerResponsesParser and returns whatever it returns. Any JSONException
     * from there reaches the caller.
     */
    public static void parseChatMessagesResponse(String response,
                                           long threadId,
                                           LongSparseArray<JSONArray> chatMessagesMap,
                                           ArrayList<SocialManager.SocialManagerListener> socialListeners) throws JSONException{
        SocialManagerResponsesParser.parseChatMessagesResponse(response, threadId, chatMessagesMap, socialListeners);
    }

    public static void handleSearchFriendsResult(Context context,
                                           String response,
                                           ArrayList<FriendUser> friendsList,
                                           ProfilePhotoLibrary profilePhotoLibrary) throws JSONException{
        SocialManagerResponsesParser.handleSearchFriendsResult(context, response, friendsList, profilePhotoLibrary);
    }


    public static String parseSaveProfilePicToServerResponse(Context ctx, String response) throws JSONException{
        return SocialManagerResponsesParser.parseSaveProfilePicToServerResponse(ctx, response);
    }

    public static void parseChatThreadsResponse(String response, ArrayList<Long> chatThreads, User user, LongSparseArray<ChatThreadsAdapter.ChatThread> idsToThreadsMap, ArrayList<SocialManager.SocialManagerListener> socialListeners) throws JSONException{
        SocialManagerResponsesParser.parseChatThreadsResponse(response, chatThreads, user, idsToThreadsMap, socialListeners);
    }

    public static long parseNewUserMessageResponse(String response, LongSparseArray<JSONArray> chatMessagesMap, ArrayList<SocialManager.SocialManagerListener> socialListeners) throws JSONException {
        return SocialManagerResponsesParser.parseNewUserMessageResponse(response, chatMessagesMap, socialListeners);
    }

    public static void parseLoadFriendsResponse(Context context, String response, LongSparseArray<FriendUser> friends, ArrayList<SocialManager.SocialManagerListener> friendsListeners, ProfilePhotoLibrary profilePhotoLibrary) throws JSONException {
        SocialManagerResponsesParser.parseLoadFriendsResponse(context, response, friends, friendsListeners, profilePhotoLibrary);
    }

    public static void parsePendingFriendRequestResponse(String response, ArrayList<FriendUser> friendsOrPending, ArrayList<SocialManager.SocialManagerListener> friendsListeners, ProfilePhotoLibrary profilePhotoLibrary) throws JSONException{
        SocialManagerResponsesParser.parsePendingFriendRequestResponse(response, friendsOrPending, friendsListeners, profilePhotoLibrary);
    }

    public static void parseLeaderBoardResponse(String response, LongSparseArray<FriendUser> friends, User user, ArrayList<SocialManager.SocialManagerListener> socialListeners) throws JSONException {
        SocialManagerResponsesParser.parseLeaderBoardResponse(response, friends, user, socialListeners);
    }

}
