package com.briratec.app.android.features.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.AppRater;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.rest.User;

/**
 * Base for settings screens. Rows are appended to the R.id.container view, each followed by a
 * divider.
 */
public abstract class SettingsFragment extends Fragment {

    protected boolean isLogout = false;

    /**
     * Creates a divider line.
     */
    private View makeLine() {
        View line = new View(getActivity());
        // 2 px tall and inset 20 px on the left, because the two constant strings never match.
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);

        tvParams.setMargins("briratec".equals("acer") ? 0 : 20, 0, 0, 0);
        line.setLayoutParams(tvParams);
        line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.settings_divider));

        return line;
    }

    /**
     * Does nothing if the view is not created yet or already gone, so the row is lost.
     */
    protected void addView(View v) {
        if (getView() != null) {
            getView().addView(v);
            getView().addView(makeLine());
        }
    }

    /**
     * The host activity must be a BriratecMainActivity, or the cast throws.
     */
    protected User getCurrentUser() {
        return ((BriratecMainActivity) getActivity()).getCurrentUser();
    }

    /**
     * Returns the inner container, not the root view, so added rows go into it. Null while there
     * is no view.
     */
    @Override
    public LinearLayout getView() {
        View view = super.getView();
        if (view == null) return null;
        return (LinearLayout) view.findViewById(R.id.container);
    }

    /**
     * Creates a separator for settings entries.
     *
     * @param title  The string resource id of the separator title
     * @return  The newly created Entry separator
     */
    protected RelativeLayout makeEntrySeparator(int title) {
        // The parent is passed for layout params only. The view is not attached.
        RelativeLayout view = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.settings_entry_separator, getView(), false);
        setEntryTitle(view, getString(title));

        return view;
    }

    /**
     * Creates an entry template.
     * <p>
     * Does not add it to anything.
     */
    protected RelativeLayout makeEntryTemplate() {
        return (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.settings_entry, getView(), false);
    }

    /**
     * Creates a gap with text for settings entries.
     *
     * @param text  The text to add to a gap
     * @return  The new gap with text
     */
    protected View makeGap(String text) {
        TextView view = new TextView(getActivity());
        float d = getResources().getDisplayMetrics().density;

        // Height is 90 raw pixels, not dp.
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 90);
        tvParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(tvParams);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gallery_gray));
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Ten dp rounded to pixels. At density 2.0 that is 20.5, cast to 20.
        float padding = 10 * d + 0.5f;
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding((int) padding, 0, 0, 0);

        return view;
    }

    /**
     * Creates an entry to take the user to the rating view.
     */
    protected View makeRateEntry() {
        RelativeLayout entry = makeEntryTemplate();

        setEntryTitle(entry, getString(R.string.rate_briratec, getString(R.string.app_name)));
        entry.setContentDescription(getString(R.string.rate_app_cont_desc));
        entry.setOnClickListener((v) -> AppRater.startRateActivity(getActivity()));

        return entry;
    }

    /**
     * Inflates the settings layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_layout, container, false);
    }

    @Override
    public void onStop() {
        // GoalSettingsFragment is left out of the push here.
        if (!(this instanceof GoalSettingsFragment)) pushChangesToServer();
        super.onStop();
    }

    /**
     * Method to push changes of a settings fragment to the server.
     * <p>
     * This method is intended to be overridden by fragments that need it, and is
     * stub-implemented for all other settings fragments.
     */
    protected void pushChangesToServer() {}

    /**
     * Sets the entry icon.
     */
    protected void setEntryIcon(View entry, int drawableId) {
        ImageView view = (ImageView) entry.findViewById(R.id.entry_icon);
        view.setImageResource(drawableId);
    }

    /**
     * Sets the entry title.
     */
    protected void setEntryTitle(View entry, String title) {
        TextView view = (TextView) entry.findViewById(R.id.header_text);
        view.setText(title);
    }

    /**
     * Sets the entry value.
     */
    protected void setEntryValue(View entry, String value, String contDesc) {
        TextView view = (TextView) entry.findViewById(R.id.detail_text);
        // Made visible on every call, whatever visibility the view was inflated with.
        view.setVisibility(View.VISIBLE);
        view.setText(value);
        view.setContentDescription(contDesc);
    }

    /**
     * Class for creating setting entries. Provides more customization options.
     * Use {@link #build()} to retrieve the built view.
     */
    class EntryBuilder {
        private View view;

        public EntryBuilder(View view) {
            this.view = view;
        }

        /**
         * Returns the view associated with this builder
         *
         * @return The newly built view
         */
        public View build() {
            return view;
        }

        public EntryBuilder onClickListener(View.OnClickListener onClickListener) {
            view.setOnClickListener(onClickListener);
            return this;
        }

        public EntryBuilder title(String title) {
            setEntryTitle(view, title);
            return this;
        }

        public EntryBuilder titleId(int title) {
            title(getContext().getResources().getString(title));
            return this;
        }

        public EntryBuilder value(String value, String contentDescription) {
            setEntryValue(view, value, contentDescription);
            return this;
        }

        public EntryBuilder valueId(int value, int contentDescription) {
            Resources resources = getContext().getResources();
            value(resources.getString(value), resources.getString(contentDescription));
            return this;
        }


    }
}
