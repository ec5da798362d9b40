/*
 * Shows a grid of journal types that the user can start a log for. The arguments must hold an
 * AddJournalLogType under "add_journal_type" and a list of journal types under
 * "journal_type_list". onActivityCreated copies that list, sorts it against JOURNAL_ORDER and
 * builds a context themed by the type's style, and the adapter inflates each cell with that
 * context. Tapping a cell logs an analytics event and asks the host BriratecMainActivity to open
 * the journal entry screen for that type. onCreateView must run first, since it is what sets the
 * grid view.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.ListComparator;
import com.briratec.rest.Goal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AddJournalLogFragment extends Fragment {

    public static final String FRAGMENT_TAG = "AddJournalFragment";

    // The order the journal types are shown in on the add journal screen

    private static final JournalType[] JOURNAL_ORDER = new JournalType[] {JournalType.DIET,
            JournalType.MEDICATION, JournalType.WEIGHT, JournalType.HYDRATION,
            JournalType.MEDITATION, JournalType.GLUTEN, JournalType.SUGAR_AVOIDANCE,
            JournalType.CHORES, JournalType.WALK_PET, JournalType.EXERCISE,
            JournalType.PERSONAL_1, JournalType.PERSONAL_2, JournalType.BLOOD_SUGAR,
            JournalType.NURSING, JournalType.BOTTLE_FEEDING, JournalType.BREAST_PUMPING,
            JournalType.DIAPER, JournalType.CHILD_WEIGHT, JournalType.NAPS, JournalType.FETAL_MOVEMENT};

    /**
     * Read from the arguments; its style id themes the grid cells.
     */
    private AddJournalLogType addJournalLogType;

    /**
     * Themed wrapper built in onActivityCreated. The adapter inflates new cells with it, so it
     * must be set before the grid asks for its first view.
     */
    private Context context;

    private GridView journalGridView;

    /**
     * Backing list for the grid adapter. It is cleared before refilling, so a repeated
     * onActivityCreated does not duplicate entries.
     */
    private ArrayList<JournalType> journals = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must not be null here, or this line throws a NullPointerException.
        addJournalLogType = (AddJournalLogType) getArguments().getSerializable("add_journal_type");

        // The adapter reads journals and context only when asked for a count or a view, so both
        // can be filled in after this assignment.
        journalGridView.setAdapter(new JournalAdapter());

        journals.clear();
        ArrayList<JournalType> jTypeList = (ArrayList<JournalType>)getArguments().getSerializable("journal_type_list");
        if (jTypeList == null) {
            // Fails with an explicit message when the caller did not supply a journal type list.
            throw new NullPointerException("Should not be able to enter this fragment without a journal type list");
        }

        for (JournalType type : jTypeList) {
            journals.add(type);
        }

        context = new ContextThemeWrapper(getActivity(), addJournalLogType.getStyleId());

        // Only the copy in journals is sorted; the list stored in the arguments keeps its given
        // order.
        Collections.sort(journals, new ListComparator(Arrays.asList(JOURNAL_ORDER), null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.add_journal_log_layout,
                container, false);

        journalGridView = (GridView) view.findViewById(R.id.journal_grid_view);

        return view;
    }

    /**
     * Caches a cell's button and title so a recycled cell skips findViewById.
     */
    static class ViewHolder {
        FloatingActionButton floatingActionButton;

        TypefaceTextView textView;
    }

    /**
     * Each constant pairs a list of journal types with a screen theme and a dialog theme; this
     * fragment uses only the screen theme, through getStyleId.
     */
    public enum AddJournalLogType {

        ADD_DEFAULT_JOURNAL_TYPE(new ArrayList<>(Arrays.asList(JournalType.DIET, JournalType.MEDICATION,
                JournalType.WEIGHT, JournalType.HYDRATION, JournalType.MEDITATION,
                JournalType.GLUTEN, JournalType.SUGAR_AVOIDANCE, JournalType.CHORES, JournalType.WALK_PET,
                JournalType.EXERCISE, JournalType.PERSONAL_1, JournalType.PERSONAL_2)),
                R.style.AppTheme_Journaling, R.style.AppTheme_JournalingDialog),

        ADD_PARENT_JOURNAL_TYPE(new ArrayList<>(Arrays.asList(JournalType.DIET, JournalType.EXERCISE,
                            JournalType.HYDRATION, JournalType.MEDICATION, JournalType.WEIGHT)),
                R.style.AppTheme_ParentJournaling, R.style.AppTheme_JournalingDialog_Parent),

        ADD_BABY_JOURNAL_TYPE(new ArrayList<>(Arrays.asList(JournalType.NURSING, JournalType.BOTTLE_FEEDING,
                JournalType.BREAST_PUMPING, JournalType.DIAPER, JournalType.CHILD_WEIGHT,
                JournalType.NAPS, JournalType.FETAL_MOVEMENT)),
                R.style.AppTheme_BabyJournaling, R.style.AppTheme_JournalingDialog_Baby);

        private final List<JournalType> journalTypes;

        private final int styleId, dialogStyleId;

        /**
         * Stores the given list itself, without copying it.
         */
        AddJournalLogType(ArrayList<JournalType> journalTypes, int styleId, int dialogStyleId) {
            this.journalTypes = journalTypes;
            this.styleId = styleId;
            this.dialogStyleId = dialogStyleId;
        }

        public static AddJournalLogType getCategory(JournalType journalType) {
            return ADD_DEFAULT_JOURNAL_TYPE;
        }

        public int getDialogStyleId() {
            return dialogStyleId;
        }

        public List<JournalType> getJournalTypes() {
            return journalTypes;
        }

        public int getStyleId() {
            return styleId;
        }
    }

    /**
     * Backs the grid with journals, one cell per entry, in sorted order.
     */
    private class JournalAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return journals.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled cell reuses the holder stored in its tag; only new cells are inflated.
            if (convertView == null) {

                // Inflate with the journal type's themed context.
                convertView =
                        getLayoutInflater(null)
                                .cloneInContext(context)
                                .inflate(R.layout.add_journal_log_view, parent,
                                        false);

                // construct view holder
                viewHolder = new ViewHolder();
                viewHolder.floatingActionButton = (FloatingActionButton) convertView.findViewById(R.id.journal_image);
                viewHolder.textView = (TypefaceTextView) convertView.findViewById(R.id.journal_title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.floatingActionButton.setImageResource(journals.get(position).getAddJournalLogIconId());

            // Set again on every bind, because a recycled cell may now show a different position,
            // and the lambda captures this position.
            viewHolder.floatingActionButton.setOnClickListener(v -> {

                GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.LOGS, GoogleAnalyticsUtil.SELECT,
                                            Goal.Category.getSafeConstant(journals.get(position).getCategoryType()));

                Bundle bundle = new Bundle();
                // The tapped journal type is passed to switchToFragment in the bundle under the
                // key "serializable".
                bundle.putSerializable("serializable", (Serializable) journals.get(position));

                ((BriratecMainActivity) getActivity())
                        .switchToFragment(BriratecMainActivity.FragmentType.JOURNAL_ENTRY, bundle);
            });

            // The title is upper-cased with the device's default locale.
            viewHolder.textView.setText(getString(journals.get(position).getAddJournalLogTitleId()).toUpperCase(Locale.getDefault()));

            return convertView;
        }

    }

}
