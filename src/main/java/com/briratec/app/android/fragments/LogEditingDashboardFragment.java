/*
 * Shows a dashboard for one journal type: its icon, its title, the user's committed-days goal and
 * a reminder card. The arguments bundle must hold the journal type under "serializable" and the
 * user under "user". onCreate reads them, onCreateView binds the views and onActivityCreated fills
 * them, so the views exist before they are used. PAIN, ANXIETY and SLEEP_QUALITY hide every goal
 * view. Other types show the goal, open the days-editing screen when the goal card is tapped, and
 * can clear the goal after a confirmation dialog. Back navigation goes to goal settings only for
 * types that have goals.
 */
package com.briratec.app.android.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.ReminderCardView;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.User;

public class LogEditingDashboardFragment extends Fragment implements BackableFragment {

    public static final String FRAGMENT_TAG =  "fragment_LOG_EDITING_DASHBOARD";
    /**
     * Read from the arguments in onCreate. It picks the icon, the title, the goal category and
     * which branch onActivityCreated takes.
     */
    private JournalType mCurrentLogType;

    private ImageView mLogDashboardDaysIcon;
    private TextView mLogDashboardDaysTitle;
    private TextView mLogDashboardGoalText;
    private TextView mLogDashboardDaysCommitted;
    private TextView mLogDashboardDaysCommittedHelper;
    private View mLogDashboardEditGoal;
    private TextView mLogDashboardClearGoal;
    private View mLogDashboardGoalHeader;
    private ReminderCardView reminderCardView;


    private User mUser;
    /**
     * Set in onActivityCreated: false for the three goal-less types, true otherwise. onBackPressed
     * reads it to decide whether to handle back itself.
     */
    private boolean hasGoals;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be present, and each key must hold the right type, or this
        // line and the next throw before any view is built.
        mCurrentLogType = (JournalType) getArguments().getSerializable("serializable");
        mUser = (User) getArguments().getSerializable("user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Cloning the inflater into a themed wrapper makes only this layout resolve attributes
        // from AppTheme_Journaling. The activity's own theme is left unchanged.
        ContextThemeWrapper themedWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling);
        LayoutInflater wrappedInflater = inflater.cloneInContext(themedWrapper);
        final View rootView = wrappedInflater.inflate(R.layout.log_editing_dashboard, container, false);

        mLogDashboardDaysIcon = (ImageView) rootView.findViewById(R.id.log_dashboard_screen_icon);
        // These ids must be TypefaceTextView in the layout for the casts to succeed. The fields
        // keep only the TextView interface.
        mLogDashboardDaysTitle = (TypefaceTextView) rootView.findViewById(R.id.log_dashboard_screen_title);
        mLogDashboardGoalHeader = rootView.findViewById(R.id.logging_goal_header);
        mLogDashboardGoalText = (TypefaceTextView) rootView.findViewById(R.id.log_dashboard_goal_text);
        mLogDashboardDaysCommitted = (TypefaceTextView) rootView.findViewById(R.id.log_dashboard_goal_days_committed);
        mLogDashboardDaysCommittedHelper = (TypefaceTextView) rootView.findViewById(R.id.log_dashboard_goal_days_committed_helper);
        mLogDashboardEditGoal = rootView.findViewById(R.id.log_dashboard_goal_card);
        mLogDashboardClearGoal = (TypefaceTextView) rootView.findViewById(R.id.log_dashboard_clear_goal);
        reminderCardView = (ReminderCardView) rootView.findViewById(R.id.reminder_card);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle fragmentArgs = getArguments();
        // The same "serializable" argument that set mCurrentLogType, so the reminder card and the
        // dashboard describe the same journal type.
        reminderCardView.updateJournalType((JournalType) fragmentArgs.getSerializable("serializable"));

        mLogDashboardDaysIcon.setImageResource(mCurrentLogType.getIconId());

        String logTitle = getString(mCurrentLogType.getTitleId());

        mLogDashboardDaysTitle.setText(logTitle);

        // Types with no goal skip updateFragmentInformation. Every other type gets the goal card,
        // the clear link and their listeners.
        switch (mCurrentLogType){
            case PAIN:
            case ANXIETY:
            case SLEEP_QUALITY:
                hasGoals = false;
                mLogDashboardEditGoal.setVisibility(View.GONE);
                mLogDashboardClearGoal.setVisibility(View.GONE);
                mLogDashboardGoalHeader.setVisibility(View.GONE);
                // The reminder card is refreshed directly here because this branch never reaches
                // updateFragmentInformation, which does that refresh for the goal types.
                reminderCardView.updateAlarms();
                break;
            default:
                hasGoals = true;
                updateFragmentInformation();
                mLogDashboardEditGoal.setOnClickListener(v -> goToEditingDaysFragment());
                // OR-ing in UNDERLINE_TEXT_FLAG adds the underline and keeps the paint flags
                // already set on the view.
                mLogDashboardClearGoal.setPaintFlags(mLogDashboardClearGoal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mLogDashboardClearGoal.setOnClickListener(v -> {
                    // The click can arrive after the fragment has left its activity. In that case
                    // no dialog is built.
                    if(getActivity() != null){
                        BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                        dialog.setMessage(R.string.LOG_DASHBOARD_CLEAR_GOAL_CONFIRMATION);
                        dialog.setOptionalMode();
                        dialog.setPositiveButton(v1 -> {
                            //clean user goal
                            mUser.setGoal(mCurrentLogType.getCategoryType(), 0D);
                            // Setting the goal to 0 is what updateFragmentInformation reads as "no
                            // goal". The changed user is pushed through the background service
                            // only while an activity is attached.
                            if (getActivity() != null) {
                                    ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(SharedPreferencesUtil.createMessageToPushChangesToServer(mUser));
                            }
                            //delete alarms
                            AlarmTable.getInstance().deleteJournalAlarms(getContext(), mCurrentLogType);
                            // After the local alarms for this type are deleted, a pooled Message
                            // carrying SYNC_ALARMS asks the background service to sync alarms.
                            Message message = Message.obtain();
                            message.obj = Messages.SYNC_ALARMS;
                            if (getActivity() != null) {
                                ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(message);
                            }
                            // The goal is now 0, so the refresh takes the empty branch: it hides
                            // the goal text, the count and the clear link, then closes the dialog.
                            updateFragmentInformation();
                            dialog.dismiss();
                        });
                        dialog.show();
                    }
                });
                break;
        }
    }

    @Override
    public boolean onBackPressed(BriratecMainActivity activity) {
        // With goals, back is consumed: it switches to goal settings with the clear-stack flag and
        // the current user. Without goals, false lets the activity handle back.
        if(hasGoals){
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_clear_stack", true);
            bundle.putSerializable("user", mUser);
            ((BriratecMainActivity)getActivity()).switchToFragment(BriratecMainActivity.FragmentType.GOAL_SETTINGS, bundle);
            return true;
        }
        return false;
    }

    /**
     * Passes the same journal type and user under the keys this fragment itself reads, so the days
     * screen edits the same goal.
     */
    private void goToEditingDaysFragment() {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("serializable", mCurrentLogType);
        bundle.putSerializable("user", mUser);
        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.LOG_EDITING_DAYS, bundle);
    }

    private void setGoalCommittedText() {
        // A resource id of 0 or less means the type has no committed text, and the goal text view
        // keeps whatever it showed before.
        int goalCommittedText = mCurrentLogType.getCommittedText();
        if (goalCommittedText > 0) {
            mLogDashboardGoalText.setText(goalCommittedText);
        }
    }

    private void updateFragmentInformation(){
        // The stored goal is a number converted with intValue, so a fraction is truncated; for
        // example, 4.0 gives 4.
        int numberOfDaysCommitted = mUser.getGoal(mCurrentLogType.getCategoryType()).intValue();
        // For example, a goal of 5 sets the count to "5", sets the helper to the days-committed
        // string and shows the clear link. A goal of 0 hides the goal text, the count and the
        // clear link, and shows the empty helper text.
        if(numberOfDaysCommitted > 0){
            setGoalCommittedText();
            mLogDashboardGoalText.setVisibility(View.VISIBLE);
            mLogDashboardDaysCommitted.setText(String.valueOf(numberOfDaysCommitted));
            mLogDashboardDaysCommittedHelper.setText(getString(R.string.LOG_DASHBOARD_LOGGING_GOAL_DAYS_COMMITTED));
            mLogDashboardClearGoal.setVisibility(View.VISIBLE);
        }else{
            mLogDashboardGoalText.setVisibility(View.GONE);
            mLogDashboardDaysCommitted.setVisibility(View.GONE);
            mLogDashboardDaysCommittedHelper.setText(R.string.LOG_DASHBOARD_LOGGING_GOAL_DAYS_COMMITTED_EMPTY);
            mLogDashboardClearGoal.setVisibility(View.GONE);
        }
        // Runs in both branches, so the reminder card also reflects alarms deleted by clearing the
        // goal.
        reminderCardView.updateAlarms();
    }


}
