/*
 * Builds the side navigation list from feature flags, debug mode and the unread chat count, and
 * turns each tap into a screen switch on the host activity. onActivityCreated fills a MenuAdapter
 * through refresh, sets it on the list and checks row 0. refreshMenu rebuilds the rows later, and
 * setSelected moves the check mark to match the screen being shown. A separate feedback view in
 * the nav_list layout opens FEEDBACK. Every switch from this fragment passes a bundle with
 * "bundle_clear_stack" set to true.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;

/**
 * Side navigation list. Each row stands for a FragmentType, and a click asks the hosting
 * BriratecMainActivity to switch to it. The casts to BriratecMainActivity below require that host.
 */
public class BriratecNavigationFragment extends ListFragment {

    public static final String FRAGMENT_TAG = "Briratec_Navigation_Fragment";

    /**
     * Reads the MenuItem the adapter holds at this list position and returns its FragmentType; a
     * position outside the adapter's count makes ArrayAdapter.getItem throw.
     */
    private BriratecMainActivity.FragmentType getFragmentTypeFromIndex(int index) {
        return ((BriratecNavigationFragment.MenuItem) getListView().getAdapter().getItem(index)).getFragmentType();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // refresh runs before setListAdapter, so the list gets its full set of rows on the first
        // layout pass.
        final MenuAdapter adapter = new MenuAdapter(getActivity());
        adapter.refresh();
        setListAdapter(adapter);
        // Row 0 is always the home entry, because refresh adds it first, so the TILES entry starts
        // out checked.
        getListView().setItemChecked(0, true);

        if (getView() != null) {
            // The feedback view sits in nav_list outside the list rows, so it needs its own
            // listener instead of onListItemClick.
            getView().findViewById(R.id.feedback).setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putBoolean("bundle_clear_stack", true);
                ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.FEEDBACK, bundle);
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nav_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The analytics label is the tapped row's own type, so the device row logs the PAIRING tag
        // even when the switch below opens DEVICE_SETTINGS.
        GoogleAnalyticsUtil.createGaLog(
                getString(R.string.ga_category_button),
                getString(R.string.ga_action_click),
                getFragmentTypeFromIndex(position).getTag());

        // call back to the main activity to inflate the data fragment
        if (getActivity() != null) {
            BriratecMainActivity.FragmentType fragmentType = getFragmentTypeFromIndex(position);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bundle_clear_stack", true);
            switch (fragmentType)
            {
                case PAIRING:
                    // The device row opens one of two screens: PAIRING for a user without a
                    // tracker id, DEVICE_SETTINGS for one who has it; setSelected maps
                    // DEVICE_SETTINGS back to this row.
                    if (!((BriratecMainActivity)getActivity()).getCurrentUser().hasTrackerId()) {
                        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.PAIRING, bundle);
                    } else {
                        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.DEVICE_SETTINGS, bundle);
                    }
                    break;
                default:
                    ((BriratecMainActivity) getActivity()).switchToFragment(getFragmentTypeFromIndex(position), bundle);
                    break;
            }
        } else {
            Log.e("FRAGMENT", "Shit, No activity to call back to");
        }
    }

    /**
     * getListAdapter is null until onActivityCreated sets the adapter, so this must run after
     * that. Checked state is kept by position, so if rows appear or vanish above the checked one,
     * call setSelected again.
     */
    public void refreshMenu() {
        ((BriratecNavigationFragment.MenuAdapter) getListAdapter()).refresh();
    }

    public void setSelected(BriratecMainActivity.FragmentType fragmentType) {
        // DEVICE_SETTINGS is shown under the PAIRING menu entry
        if (fragmentType == BriratecMainActivity.FragmentType.DEVICE_SETTINGS) {
            fragmentType = BriratecMainActivity.FragmentType.PAIRING;
        }

        // Ordinals are compared, which matches on enum identity. Example: with alarms off, the
        // rows start Home, Goals, Tracker, so setSelected(DEVICE_SETTINGS) checks index 2.
        final int targetedFragmentTypeOrdinal = fragmentType.ordinal();
        if (getListView() != null && getListView().getAdapter() != null) {
            // Every row is set, so at most one type stays checked; if no row carries the type, all
            // rows end up unchecked.
            for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                final int currentFragmentTypeOrdinal =
                        ((BriratecNavigationFragment.MenuItem) getListView().getAdapter().getItem(i)).getFragmentType().ordinal();
                if (currentFragmentTypeOrdinal == targetedFragmentTypeOrdinal) {
                    getListView().setItemChecked(i, true);
                } else {
                    getListView().setItemChecked(i, false);
                }
            }
        }
    }

    /**
     * One menu row. title is the display text, already resolved, and contDesc is the accessibility
     * description. Both constructors read resources, so the fragment must be attached when they
     * run.
     */
    private class MenuItem {
        final int iconRes;
        final String contDesc;
        private final BriratecMainActivity.FragmentType fragmentType;
        public final String title;

        /**
         * The title is resolved from the string id when the item is built, so it keeps that text
         * until refresh builds new items.
         */
        MenuItem(int titleId, int icon, BriratecMainActivity.FragmentType fragmentType, int contDescId) {
            this.title =  getResources().getString(titleId);
            iconRes = icon;
            this.fragmentType = fragmentType;
            this.contDesc =  getResources().getString(contDescId);
        }

        /**
         * Takes ready-made title text; the debug user-id row is built this way.
         */
        MenuItem(String text, int icon, BriratecMainActivity.FragmentType fragmentType, int contDescId) {
            this.title =  text;
            iconRes = icon;
            this.fragmentType = fragmentType;
            this.contDesc =  getResources().getString(contDescId);
        }

        public BriratecMainActivity.FragmentType getFragmentType() {
            return fragmentType;
        }
    }

    public class MenuAdapter extends ArrayAdapter<BriratecNavigationFragment.MenuItem> {

        MenuAdapter(Context context) {
            // Resource id 0 is passed because getView inflates nav_list_item itself and never uses
            // ArrayAdapter's default row view.
            super(context, 0);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled rows are reused, and the icon, title and content description are all
            // rebound on each call so no old row data shows.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.nav_list_item, parent, false);
            }
            final BriratecNavigationFragment.MenuItem item = getItem(position);
            if (item != null) {
                final ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
                icon.setImageResource(item.iconRes);
                final TextView textView = (TextView) convertView.findViewById(R.id.row_title);
                textView.setText(item.title);
                textView.setContentDescription(item.contDesc);
            }
            return convertView;
        }

        /**
         * The call order here is the order of rows on screen. clear runs first so that repeated
         * refreshes do not stack duplicate rows. Conditional rows reflect the flags and counts at
         * the time of the call.
         */
        public void refresh() {
            clear();
            addMenuHome();
            addMenuGoals();
            addMenuAlarms();
            addMenuDevice();
            addMenuAppSettings();
            addMenuUserSettings();
            addBabySettings();
            addMenuFindFriends();
            addMenuChat();
            addMenuGallery();
            addMenuTutorial();
            addMenuTips();
            addMenuDebug();
        }

        private void addMenuAlarms() {
            // Reminders are added only when the alarm feature is on and at least one journal is
            // enabled, and they come before Alarms. With alarms on and no journal, only the Alarms
            // row is added.
            if (EnabledFeaturesUtil.Feature.VIBRATING_ALARM.isEnabled()) {
                if (EnabledFeaturesUtil.Feature.hasAnyJournal()) {
                    add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_REMINDERS, R.drawable.menu_reminder, BriratecMainActivity.FragmentType.JOURNAL_ALARMS_LIST, R.string.reminder_sync_cont_desc));
                }
                add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_ALARMS, R.drawable.menu_alarm, BriratecMainActivity.FragmentType.ALARMS_LIST, R.string.alarm_sync_cont_desc));
            }
        }

        private void addMenuChat() {
            if (EnabledFeaturesUtil.Feature.CHAT_TILE.isEnabled())
            {
                // The count is read once per refresh. More than 0 gives the menu_chat_new icon,
                // and 0 gives the plain one, until the next refreshMenu.
                int unreadMessagesCount = SocialManager.getInstance().getUnreadMessagesCount();

                final int icon = unreadMessagesCount > 0 ? R.drawable.menu_chat_new : R.drawable.menu_chat;
                add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_CHAT, icon, BriratecMainActivity.FragmentType.CHAT_THREADS, R.string.chat_tile_cont_desc));
            }
        }

        private void addMenuHome() {
            add(new BriratecNavigationFragment.MenuItem(R.string.HOMESCREEN_TITLE, R.drawable.menu_dashboard_selector, BriratecMainActivity.FragmentType.TILES, R.string.menu_home_cont_desc));
        }

        private void addMenuDevice() {
            // This row carries PAIRING; onListItemClick decides whether it opens pairing or device
            // settings.
            add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_TRACKER, R.drawable.menu_device_settings_selector, BriratecMainActivity.FragmentType.PAIRING, R.string.menu_device_cont_desc));
        }

        private void addMenuGoals() {
            add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_GOALS, R.drawable.menu_goals_selector, BriratecMainActivity.FragmentType.GOAL_SETTINGS, R.string.menu_goals_cont_desc));
        }

        private void addMenuUserSettings() {
            add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_USER, R.drawable.menu_settings_selector, BriratecMainActivity.FragmentType.USER_SETTINGS, R.string.menu_user_settings_cont_desc));
        }

        private void addBabySettings() {
        }

        private void addMenuAppSettings() {
            if (!"briratec".equals("acer")) {
                add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_APP, R.drawable.menu_app_settings, BriratecMainActivity.FragmentType.APP_SETTINGS, R.string.menu_app_settings_cont_desc));
            }
        }

        private void addMenuFindFriends() {
            if (EnabledFeaturesUtil.Feature.FIND_FRIENDS.isEnabled()) {
                if (!"briratec".equals("acer")) {
                    add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_FRIENDS, R.drawable.menu_app_find_friends, BriratecMainActivity.FragmentType.ADD_FRIENDS, R.string.menu_friends_cont_desc));
                }
            }
        }

        private void addMenuTutorial() {
        }

        private void addMenuTips() {
            add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_HELP, R.drawable.menu_tips_selector, BriratecMainActivity.FragmentType.TIPS, R.string.menu_tips_cont_desc));
        }

        private void addMenuProfile() {
        }

        private void addMenuFeedback() {
            add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_FEEDBACK, R.drawable.menu_app_feedback, BriratecMainActivity.FragmentType.FEEDBACK, R.string.menu_feedback_cont_desc));
        }

        private void addMenuGallery() {
            if (EnabledFeaturesUtil.Feature.APP_GALLERY.isEnabled()) {
                add(new BriratecNavigationFragment.MenuItem(R.string.MAIN_MENU_GALLERY, R.drawable.menu_app_gallery, BriratecMainActivity.FragmentType.APP_GALLERY, R.string.menu_app_gallery_cont_desc));
            }
        }


        private void addMenuDebug() {
            // Debug mode adds two rows: a TEST entry and a USER_PROFILE entry whose title shows
            // the user id from the arguments.
            if (BriratecApplication.isDebugMode()) {
                add(new BriratecNavigationFragment.MenuItem(R.string.test, android.R.drawable.ic_menu_search, BriratecMainActivity.FragmentType.TEST, R.string.menu_test_cont_desc));

                // Needs fragment arguments in debug mode. A missing "briratecUserId" key reads as 0.
                final long briratecUserId = getArguments().getLong("briratecUserId");
                // With a "briratecUserId" argument of 42, the title reads "BriratecUserId: 42".
                add(new BriratecNavigationFragment.MenuItem("BriratecUserId: " + briratecUserId, R.drawable.menu_app_user, BriratecMainActivity.FragmentType.USER_PROFILE, R.string.menu_user_cont_desc));
            }
        }

    }

}
