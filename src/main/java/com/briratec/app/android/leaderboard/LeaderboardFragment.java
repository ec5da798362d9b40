/*
 * Hosts the leaderboard list. onCreateView creates the friends list and the adapter that shares
 * it, then onActivityCreated reads the "user" argument, hands it and this callback to the adapter,
 * and fills the list. loadLeaderboard rebuilds the list in place from SocialManager's leaderboard,
 * counts pending requests and sorts. Pull-to-refresh only starts SocialManager loads; the rows are
 * rebuilt when reloadLeaderboardData is called. updateActivityData refreshes the user's own daily
 * data and re-sorts the friends while keeping request rows at the head.
 */
package com.briratec.app.android.leaderboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.DateUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.FriendUser;
import com.briratec.rest.Motion;
import com.briratec.rest.User;

import java.util.ArrayList;

public class LeaderboardFragment extends Fragment implements LeaderboardArrayAdapter.LeaderboardArrayAdapterCallback {

    public static final String FRAGMENT_TAG = "fragment_LEADERBOARD";

    private LeaderboardArrayAdapter arrayAdapter;
    private SwipeRefreshLayout leaderboardFrame;

    private User me;

    private ArrayList<FriendUser> friends;
    private int pendingInviteCount = 0;

    public LeaderboardFragment() {
    }

    /**
     * Only starts the three loads; the refresh spinner is stopped later by loadLeaderboard.
     */
    private void fetchData() {
        SocialManager.getInstance().loadLeaderboard(getActivity());
        SocialManager.getInstance().loadFriends(getActivity());
        SocialManager.getInstance().loadPendingFriendRequests(getActivity());
    }

    private void loadLeaderboard() {
        // The spinner is stopped even when the list or adapter does not exist yet.
        leaderboardFrame.setRefreshing(false);
        if(friends != null && arrayAdapter != null) {
            friends.clear();
            pendingInviteCount = 0;
            // updateActivityData assumes the requests counted here are the first
            // pendingInviteCount entries after sorting.
            for (FriendUser myUser : SocialManager.getInstance().getAllFriendsOnLeaderBoard(true)) {
                if (myUser.isRequestor()) {
                    pendingInviteCount++;
                }
                friends.add(myUser);
            }
            SocialManager.getInstance().sortFriends(friends);
            // A single epoch time is taken for each reload, so all rows show last-updated times
            // against the same moment.
            arrayAdapter.setEpochSec(DateUtil.epochSec());
            arrayAdapter.setPendingRequests(pendingInviteCount);
            arrayAdapter.notifyDataSetChanged();
        }
    }


    /* LIFECYCLE METHODS */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = this.getArguments();
        // The arguments must carry "user"; it is given to the adapter before loadLeaderboard
        // because the adapter compares every row with it.
        me = (User) bundle.getSerializable("user");
        arrayAdapter.setMe(me);
        arrayAdapter.setCallBack(this);

        loadLeaderboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaderboard_listview, container, false);

        leaderboardFrame = (SwipeRefreshLayout) view.findViewById(R.id.leaderboardFrame);
        leaderboardFrame.setColorSchemeColors(
                ContextCompat.getColor(getContext(), R.color.sleep_start),
                ContextCompat.getColor(getContext(), R.color.distance_start),
                ContextCompat.getColor(getContext(), R.color.minutes_start),
                ContextCompat.getColor(getContext(), R.color.calories_start)
        );
        leaderboardFrame.setOnRefreshListener(this::fetchData);

        // The add-friend button is looked up in the activity's views, not in this fragment's
        // layout.
        ImageButton addFriendButton = (ImageButton) getActivity().findViewById(R.id.addFriendButton);
        addFriendButton.setOnClickListener(view1 -> ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ADD_FRIENDS, null));

        // The list is cleared and refilled in place, never replaced, so the adapter keeps seeing
        // the same object.
        friends = new ArrayList<>();
        arrayAdapter = new LeaderboardArrayAdapter(getActivity(), friends);
        ListView mListView = (ListView) view.findViewById(R.id.leaderboardPullToRefreshListview);
        mListView.setAdapter(arrayAdapter);

        return view;
    }


    /* UTILITY METHODS */

    /**
     * Public utility method provided so that other objects can access the reloading of
     * the leaderboard data, both general and user-driven.
     *
     * @param showRefreshMessage If set to <tt>true</tt>, "refreshing..." message will be shown
     */
    public void reloadLeaderboardData(boolean showRefreshMessage) {
        // Calls made while the fragment is detached are ignored.
        if (this.getActivity() != null) {
            loadLeaderboard();

            if (showRefreshMessage) {
                Toast.makeText(this.getActivity(), R.string.refreshing_leaderboard, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void showProfile(FriendUser friendUser) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", friendUser);

        // Tapping your own row opens MY_PROFILE; any other row opens USER_PROFILE.
        if(me.getBriratecUserId() == friendUser.getBriratecUserId()) {
            ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.MY_PROFILE, bundle);
        } else {
            ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.USER_PROFILE, bundle);
        }
    }

    /**
     * Re-sorts only the friends. With 2 pending requests and the list [r1, r2, a, b, c], r1 and r2
     * are removed, [a, b, c] is sorted, and they are reinserted at indexes 0 and 1.
     */
    public void updateActivityData(ActivityData activityData) {
        if (friends != null && friends.size() > 0) {
            for (FriendUser myUser : friends) {
                // Only the entry for the signed-in user gets the new daily activity data.
                if (myUser.getBriratecUserId() == me.getBriratecUserId()) {
                    myUser.getMotionState().setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                }
            }
            ArrayList<FriendUser> tempArray = new ArrayList<>();
            for (int i = 0; i < pendingInviteCount; i++) {
                tempArray.add(friends.remove(0));
            }
            SocialManager.getInstance().sortFriends(friends);
            for (int i = 0; i < pendingInviteCount; i++) {
                friends.add(i, tempArray.get(i));
            }
            if (arrayAdapter != null) {
                arrayAdapter.notifyDataSetChanged();
            }
        }
    }

}
