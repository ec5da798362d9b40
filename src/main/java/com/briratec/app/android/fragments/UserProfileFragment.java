/*
 * Displays a user's profile in a dialog with their name, avatar and three switchable tabs of
 * activity statistics, plus an unfriend button on other users' profiles. onCreate keeps the
 * arguments bundle, and setNewArguments can merge more into it. onCreateView reads the user and
 * the isMe flag from that bundle, then builds the name, avatar and lists. buildListView calls
 * buildEntryLists, which fills the personal best, daily average and optional lifetime lists; the
 * tab views swap these into a single adapter. Unfriending sends a request through APIAccessUtil,
 * and on HTTP 200 it notifies the host listener, dismisses the dialog, reloads social data and
 * navigates back.
 */
package com.briratec.app.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.adapters.UserStatsArrayAdapter;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.Extra;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.DefaultUser;
import com.briratec.rest.FriendUser;
import com.briratec.rest.Goal;
import com.briratec.rest.Motion;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the profile of a user with their activity statistics,
 * and lets you unfriend them
 */

public class UserProfileFragment extends DialogFragment implements UpdatableFragment {

    public static final String FRAGMENT_TAG = "fragment_USER_PROFILE";
    private DefaultUser user;
    /**
     * True when the profile is the signed-in user's own; it adds calorie and distance rows and
     * hides the unfriend button.
     */
    private boolean isMe;
    /**
     * Each list holds the rows for one tab; lifetimeTotals stays null when the user has no thirty
     * day extra.
     */
    private ArrayList<UserStatsArrayAdapter.Entry> personalBests;
    private ArrayList<UserStatsArrayAdapter.Entry> dailyAverages;
    private ArrayList<UserStatsArrayAdapter.Entry> lifetimeTotals;
    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null and the
     * unfriend success path skips the callback.
     */
    private UserProfileFragmentOnCompleteListener listener;
    private Bundle mArguments;


    /**
     * Must run after user and isMe are set, since the lists depend on both; each call replaces all
     * three lists.
     */
    private void buildEntryLists() {
        if (user.getMotionState() != null) {
            // Generate the personal bests list
            personalBests = makeActivityDataList(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST));
            // Generate the daily averages list
            dailyAverages = makeActivityDataList(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE));
        } else {
            // The user doesn't have any statistics, so build the lists from empty data
            personalBests = makeActivityDataList(null);
            dailyAverages = makeActivityDataList(null);
        }

        // The extra stored under the thirty day key fills the lifetime tab; any missing key inside
        // it defaults to zero.
        Extra lifetimeTotalsExtra = user.getExtra("thirtyDayAverages");
        if (lifetimeTotalsExtra != null) {
            lifetimeTotals = new ArrayList<>();
            lifetimeTotals.add(new UserStatsArrayAdapter.Entry(R.string.steps, String.valueOf(lifetimeTotalsExtra.getInt("steps", 0)), R.drawable.foot_icon));
            lifetimeTotals.add(new UserStatsArrayAdapter.Entry(R.string.calories, String.valueOf(lifetimeTotalsExtra.getInt("calories", 0)), R.drawable.calorie_icon));
            double distance = lifetimeTotalsExtra.getDouble("distance", (double) 0);
            // Units come from the persisted signed-in user's profile, not from the user being
            // viewed.
            if (UserPersister.getInstance().getUser(getContext()).getProfile().getDisplayUnits() == User.Units.METRIC) {
                // The int cast truncates the distance, so 12.9 is shown as 12.
                lifetimeTotals.add(new UserStatsArrayAdapter.Entry(R.string.TILES_DISTANCE_METRIC_TITLE, String.valueOf((int) (distance)), R.drawable.distance_icon));
            } else {
                // convert from km to mi
                lifetimeTotals.add(new UserStatsArrayAdapter.Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, String.valueOf((int) WeightsAndMeasuresUtil.convertToImperialMiles(distance)), R.drawable.distance_icon));
            }
            // The time value is shown as stored under the minutes label, with no conversion.
            lifetimeTotals.add(new UserStatsArrayAdapter.Entry(R.string.minutes, String.valueOf(lifetimeTotalsExtra.getLong("time", 0)), R.drawable.minutes_icon));
        } else {
            // No lifetime statistics, so the lifetime tab stays hidden
            lifetimeTotals = null;
        }
    }

    /**
     * The adapter starts with personal bests and that tab is marked selected to match; each tab
     * click resets the selection on all three views and swaps the adapter's list.
     */
    private void buildListView(final View view) {
        buildEntryLists();
        ListView listView = (ListView) view.findViewById(R.id.profileStats);
        final UserStatsArrayAdapter adapter = new UserStatsArrayAdapter(personalBests);

        final View personalBest = view.findViewById(R.id.personal_best);
        final View dailyAverage = view.findViewById(R.id.daily_average);
        final View lifetimeTotal = view.findViewById(R.id.lifetime_total);

        personalBest.setSelected(true);
        personalBest.setOnClickListener((View v) -> {
            personalBest.setSelected(true);
            dailyAverage.setSelected(false);
            lifetimeTotal.setSelected(false);
            adapter.setArrayList(personalBests);
        });

        dailyAverage.setOnClickListener((View v) -> {
            personalBest.setSelected(false);
            dailyAverage.setSelected(true);
            lifetimeTotal.setSelected(false);
            adapter.setArrayList(dailyAverages);
        });

        // The lifetime tab gets its listener and is made visible only when lifetime data exists;
        // otherwise it keeps the visibility set in the layout.
        if (lifetimeTotals != null) {
           lifetimeTotal.setVisibility(View.VISIBLE);
           lifetimeTotal.setOnClickListener((View v) -> {
              personalBest.setSelected(false);
               dailyAverage.setSelected(false);
               lifetimeTotal.setSelected(true);
               adapter.setArrayList(lifetimeTotals);
           });
        }

        listView.setAdapter(adapter);
    }

    /**
     * Null data is replaced by an empty ActivityData, so a user without statistics still gets
     * every row, filled with default values.
     */
    private ArrayList<UserStatsArrayAdapter.Entry> makeActivityDataList(ActivityData data) {
        ArrayList<UserStatsArrayAdapter.Entry> entries = new ArrayList<>();
        if (data == null) {
            data = new ActivityData();
        }

        if ("briratec".equals("acer")) {
            Double stepsGoalAmt, calorieGoalAmt, distanceGoalAmt, minutesGoalAmt;


            if (isMe) {
                stepsGoalAmt = ((User) user).getGoal(Goal.Category.STEP).doubleValue();
                calorieGoalAmt = ((User) user).getGoal(Goal.Category.CALORIE).doubleValue();
                distanceGoalAmt = ((User) user).getGoal(Goal.Category.STEP).doubleValue();
                minutesGoalAmt = ((User) user).getGoal(Goal.Category.ACTIVITY_MINUTES).doubleValue();
            }
            else {
                stepsGoalAmt = 0.0;
                calorieGoalAmt = 0.0;
                distanceGoalAmt = 0.0;
                minutesGoalAmt = 0.0;
            }

            User.Units displayUnits = UserPersister.getInstance().getUser(getContext()).getProfile().getDisplayUnits();
            entries.add(new UserStatsArrayAdapter.Entry(R.string.daily_steps, String.valueOf(data.getStepCount()), R.drawable.ic_color_steps, NumberFormatterUtil.formatIntWithCommas(stepsGoalAmt.intValue()), R.color.acer_steps_progress_text, R.color.steps_start));
            if (isMe) {
                entries.add(new UserStatsArrayAdapter.Entry(R.string.calories, NumberFormatterUtil.getOneDecimalPlaceString(data.getCalories()), R.drawable.ic_color_calories, NumberFormatterUtil.formatIntWithCommas(calorieGoalAmt.intValue()), R.color.acer_calories_progress_text, R.color.acer_calories_goal_text));
                if (displayUnits == User.Units.METRIC) {
                    entries.add(new UserStatsArrayAdapter.Entry(R.string.TILES_DISTANCE_METRIC_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(data.getDistance()), R.drawable.ic_color_distance, NumberFormatterUtil.formatIntWithCommas(distanceGoalAmt.intValue()), R.color.acer_distance_progress_text, R.color.acer_distance_goal_text));
                }
                else {
                    Double convertedGoalDistance = WeightsAndMeasuresUtil.getConvertedGoalDistance((User)user);
                    entries.add(new UserStatsArrayAdapter.Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(WeightsAndMeasuresUtil.convertToImperialMiles(data.getDistance())), R.drawable.ic_color_distance, NumberFormatterUtil.formatIntWithCommas(convertedGoalDistance.intValue()), R.color.acer_distance_progress_text, R.color.acer_distance_goal_text));
                }
            }

            int activityHours = (int)(minutesGoalAmt / 60);
            int activityMinutes = (int)(minutesGoalAmt % 60);
            entries.add(new UserStatsArrayAdapter.Entry(R.string.minutes, String.valueOf((int) data.getActivitySeconds() / 60), R.drawable.ic_color_activity, String.format(getActivity().getResources().getString(R.string.hours_minutes_format), activityHours, activityMinutes), R.color.acer_minutes_progress_text, R.color.acer_minutes_goal_text));
        }
        else {
            // Steps and minutes rows are always added, while calories and distance rows appear
            // only on the user's own profile, with distance converted to miles unless the display
            // units are metric.
            entries.add(new UserStatsArrayAdapter.Entry(R.string.steps, String.valueOf(data.getStepCount()), R.drawable.foot_icon));
            if (isMe) {
                entries.add(new UserStatsArrayAdapter.Entry(R.string.calories, NumberFormatterUtil.getOneDecimalPlaceString(data.getCalories()), R.drawable.calorie_icon));
                if (UserPersister.getInstance().getUser(getContext()).getProfile().getDisplayUnits() == User.Units.METRIC) {
                    entries.add(new UserStatsArrayAdapter.Entry(R.string.TILES_DISTANCE_METRIC_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(data.getDistance()), R.drawable.distance_icon));
                } else {
                    entries.add(new UserStatsArrayAdapter.Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(WeightsAndMeasuresUtil.convertToImperialMiles(data.getDistance())), R.drawable.distance_icon));
                }
            }
            // The cast applies before the division, so seconds become whole minutes by integer
            // division: 150 seconds is shown as 2.
            entries.add(new UserStatsArrayAdapter.Entry(R.string.minutes, String.valueOf((int) data.getActivitySeconds() / 60), R.drawable.minutes_icon));
        }

        return entries;
    }

    private void unfriendRequest(long friendId) {
        // The receiver posts its callback through a Handler on the creating thread; only status
        // 200 counts as success, and any other code is just logged.
        @SuppressLint("HandlerLeak") ExtendedResultReceiver receive = new ExtendedResultReceiver(new Handler(), getActivity()) {
            @Override
            public void onReceiveValidResult(int statusCode, Bundle resultData) {
                String response = BaseRestService.getResponseStringFromBundle(resultData);

                switch (statusCode) {
                    case 200:
                        Log.i("INFO", "unfriend succeeded" + response);
                        if (listener != null) {
                            listener.onCompleteWithUnfriend();
                        }
                        // The fragment may have detached while the request ran, so dismissal,
                        // reloading and navigation happen only while an activity is attached.
                        if (getActivity() != null) {
                            dismiss();
                            SocialManager.getInstance().loadLeaderboard(getActivity());
                            SocialManager.getInstance().loadPendingFriendRequests(getActivity());
                            ((BriratecMainActivity) getActivity()).pressBackButton();
                        }
                        break;

                    default:
                        Log.e(FRAGMENT_TAG, "failure to unfriend, http code:" + statusCode);
                        break;
                }
            }
        };

        // Assumes the host is BriratecMainActivity.
        APIAccessUtil.removeFriend(getActivity(), ((BriratecMainActivity) getActivity()).getCurrentUser(), friendId, receive);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> mFragmentList = getChildFragmentManager().getFragments();
        // Activater child fragment's onActivityResult(), since this fragment's onActivityResult()
        // does NOT activate child's onActivityResult(). This is required to retrieve the picture
        if (mFragmentList != null) {
            // Every child receives the same request code and result, and each child is left to
            // ignore codes it did not issue.
            for (Fragment fragment : mFragmentList) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * OnAttach implemented for a callback in the case that it remains attached
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener is logged rather than crashing the
            // fragment, and listener stays null.
            listener = (UserProfileFragmentOnCompleteListener) activity;
        } catch (ClassCastException e) {
            Log.e(FRAGMENT_TAG, "Exception in onAttach()", e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that setNewArguments can add to it later and onCreateView reads the merged
        // values.
        mArguments = getArguments();
    }

    /**
     * create the view for the fragment, filled from the
     * "user" and "isMe" arguments
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.user_profile_view, container, false);
        Bundle args = mArguments;
        // The user must be a User or a FriendUser, because the name lines below cast to one or the
        // other.
        user = (DefaultUser) args.getSerializable("user");
        isMe = args.getBoolean("isMe");

        TextView name = (TextView) view.findViewById(R.id.profileName);
        String ln = user instanceof User ? ((User) user).getProfile().getLastName() : ((FriendUser) user).getLastName();
        // Other users show only the initial of their last name, so Smith becomes S; the empty
        // check stops substring from failing on an empty name.
        if (!isMe && !ln.isEmpty()) ln = ln.substring(0,1);
        String fn = user instanceof User ? ((User) user).getProfile().getFirstName() : ((FriendUser) user).getFirstName();
        name.setText(String.format(getString(R.string.whole_name_concatenation), fn, ln));
        Log.i(FRAGMENT_TAG, "showing profile for " + name.getText() + " " + user.getBriratecUserId());

        // The avatar is a child fragment declared in the layout, looked up by id after inflation.
        UserAvatarFragment avatar = (UserAvatarFragment) getChildFragmentManager().findFragmentById(R.id.profileAvatar);
        avatar.setPhotoForId(user.getBriratecUserId());

        //make unfriend button visible only if the user is not me and not requesting to be my friend
        if (!isMe && !((FriendUser) user).isRequestor()) {
            // Reached only when the profile is not the viewer's own and the user, cast as a
            // FriendUser, has not sent a pending friend request.
            ImageButton unfriendButton = (ImageButton) view.findViewById(R.id.profileUnfriendButton);
            unfriendButton.setVisibility(View.VISIBLE);
            String potentialFriendFirstName = fn;
            unfriendButton.setOnClickListener((View v) -> {
                Log.i(FRAGMENT_TAG, "showing profile for " + user.getBriratecUserId());
                BriratecInfoDialog optionalModeDialog = new BriratecInfoDialog(getActivity());
                optionalModeDialog.setOptionalMode();
                optionalModeDialog.setMessage(R.string.FRIENDS_UNFRIEND_MESSAGE, potentialFriendFirstName);
                // Confirming sends the unfriend request for the shown user and then closes the
                // dialog.
                optionalModeDialog.setPositiveButton((View v1) -> {
                    unfriendRequest(user.getBriratecUserId());
                    optionalModeDialog.dismiss();
                });
                optionalModeDialog.show();
            });

            // Other users' avatars cannot be tapped to pick a new picture.
            avatar.setNotChangeable();
        }

        buildListView(view);

        return view;
    }

    @Override
    public void setNewArguments(Bundle args) {
        // With an existing bundle, putAll overwrites any key present in both bundles; with none,
        // the given bundle is used directly, and a null args changes nothing. The result shows the
        // next time onCreateView runs.
        if (mArguments != null && args != null) {
            mArguments.putAll(args);
        }
        else if(args != null) {
            mArguments = args;
        }
    }

    /**
     * onCreateView reassigns both fields from the arguments bundle, so values set here hold only
     * until the view is next created.
     */
    public void setUser(DefaultUser user, boolean isMe) {
        this.user = user;
        this.isMe = isMe;
    }

    public interface UserProfileFragmentOnCompleteListener {
        void onCompleteWithUnfriend();
    }
}
