/*
 * Lets the user choose how many days to commit to for one journal type. Each child of the days
 * layout is a TextView whose text is a number of days. Tapping a child highlights it,
 * un-highlights the previous one, shows the selected-days text, hides the recommended box and
 * enables save. Save parses the selected child's text into the goal, pushes the user to the
 * background service and moves on. The next screen is the dashboard if a goal existed when this
 * screen opened, and the alarm reminder screen otherwise.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.User;

public class LogEditingDayFragment extends Fragment {

    public static final String FRAGMENT_TAG =  "fragment_LOG_EDITING_DAY";
    private JournalType mCurrentLogType;

    private ImageView mLogDaysIcon;
    private TextView mLogDaysTitle;
    private TextView mLogDaysQuestion;
    private TextView mLogDaysRecommendedBox;
    private TextView mLogDaysSelectedDays;
    private TextView mLogDaysButtonSave;
    private ViewGroup mLogDayViewGroup;
    /**
     * After each selection both fields point to the same child; mPreviousSelection is what the
     * next selection un-highlights.
     */
    private View mPreviousSelection;
    private View mCurrentSelection;
    private User mUser;

    /**
     * Chosen once in onActivityCreated from the goal that existed on opening. Saving does not
     * change it.
     */
    private BriratecMainActivity.FragmentType  nextFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentLogType = (JournalType) getArguments().getSerializable("serializable");
        mUser = (User) getArguments().getSerializable("user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ContextThemeWrapper themedWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling);
        LayoutInflater wrappedInflater = inflater.cloneInContext(themedWrapper);
        final View rootView = wrappedInflater.inflate(R.layout.log_editing_days, container, false);

        mLogDaysIcon = (ImageView) rootView.findViewById(R.id.log_days_screen_icon);
        mLogDaysTitle = (TypefaceTextView) rootView.findViewById(R.id.log_days_screen_title);
        mLogDaysQuestion = (TypefaceTextView) rootView.findViewById(R.id.log_days_screen_question);
        mLogDaysRecommendedBox = (TypefaceTextView) rootView.findViewById(R.id.log_days_screen_recommended_box);
        mLogDaysSelectedDays = (TypefaceTextView) rootView.findViewById(R.id.log_days_screen_selected_days);
        mLogDaysButtonSave = (TypefaceTextView) rootView.findViewById(R.id.log_days_screen_button_save);
        mLogDayViewGroup = (ViewGroup) rootView.findViewById(R.id.log_days_screen_days_layout);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLogDaysIcon.setImageResource(mCurrentLogType.getIconId());

        final String logTitle = getString(mCurrentLogType.getTitleId());

        int numberOfDaysCommitted = mUser.getGoal(mCurrentLogType.getCategoryType()).intValue();

        // The child at index goal - 1 is preselected, so a goal of 3 highlights the third child.
        // The children must therefore be ordered by day count, starting at one.
        if(numberOfDaysCommitted > 0) {
            // highlight the current selection
            updateFragmentInformation(mLogDayViewGroup.getChildAt(numberOfDaysCommitted - 1));
            nextFragment = BriratecMainActivity.FragmentType.LOG_EDITING_DASHBOARD;
        } else {
            nextFragment = BriratecMainActivity.FragmentType.ALARM_REMINDER;
        }
        mLogDaysTitle.setText(logTitle);
        setQuestion();

        // save the selected number of days as the goal
        mLogDaysButtonSave.setOnClickListener(v -> {
            // Double.valueOf parses the selected child's text, so every child's text must be a
            // plain number.
            mUser.setGoal(mCurrentLogType.getCategoryType(),Double.valueOf(((TextView)mCurrentSelection).getText().toString()));
            if(getActivity() != null){
                ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(SharedPreferencesUtil.createMessageToPushChangesToServer(mUser));
            }
            goToNextFragment();
        });

        // A tap on the child that is already selected is ignored, so it is not un-highlighted and
        // re-highlighted.
        for (int i = 0; i < mLogDayViewGroup.getChildCount(); i++) {
            View item = mLogDayViewGroup.getChildAt(i);
            item.setOnClickListener(v -> {
                if (mPreviousSelection != v) {
                    updateFragmentInformation(v);
                }
            });
        }

        // For MEDICATION the recommended box is hidden from the start, before any day is picked.
        if (mCurrentLogType == JournalType.MEDICATION) {
            showRecommendedBox(false);
        }
    }

    private void goToNextFragment() {
        final Bundle bundle = new Bundle();
        // The "integer" entry is always the dashboard ordinal, whichever fragment nextFragment
        // names.
        bundle.putInt("integer", BriratecMainActivity.FragmentType.LOG_EDITING_DASHBOARD.ordinal());
        bundle.putSerializable("serializable", mCurrentLogType);
        // The user comes from the activity's getCurrentUser instead of mUser.
        bundle.putSerializable("user", ((BriratecMainActivity) getActivity()).getCurrentUser());
        ((BriratecMainActivity) getActivity()).switchToFragment(nextFragment, bundle);
    }

    private void setQuestion() {
        int questionId = mCurrentLogType.getLogQuestionId();
        if (questionId > 0) {
            mLogDaysQuestion.setText(questionId);
        }
    }

    /**
     * The previous child is reset before mPreviousSelection is overwritten; doing it in the other
     * order would leave the old child highlighted.
     */
    private void updateFragmentInformation(View view){
        mCurrentSelection = view;
        // update the selection
        if (mPreviousSelection != null) {
            selectSpecificDay(mPreviousSelection, false);
        }
        mPreviousSelection = mCurrentSelection;
        selectSpecificDay(mCurrentSelection, true);
        // show the selected days text and hide the recommended box
        mLogDaysSelectedDays.setText(getString(R.string.LOG_EDITING_DAYS_TEXT, ((TextView) mCurrentSelection).getText()));
        // After any selection, the selected-days text is shown, the recommended box is hidden and
        // save is enabled.
        showSelectedDaysText(true);
        showRecommendedBox(false);
        enableSaveButton(true);
    }

    private void showRecommendedBox(boolean enabled) {
        mLogDaysRecommendedBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void showSelectedDaysText(boolean enabled) {
        mLogDaysSelectedDays.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void enableSaveButton(boolean enabled) {
        mLogDaysButtonSave.setEnabled(enabled);
    }

    private void selectSpecificDay(View view, boolean selected) {
        view.setSelected(selected);
        // Selected children use white text and others use apocalypse_gray; the view's selected
        // state is set alongside the colour.
        final int colorSelected = ContextCompat.getColor(getContext(), R.color.white);
        final int colorNotSelected = ContextCompat.getColor(getContext(), R.color.apocalypse_gray);
        ((TextView) view).setTextColor(selected ? colorSelected : colorNotSelected);
    }
}
