/*
 * Builds the onboarding tutorial as a swipeable pager whose slides come from a JSON array of keys
 * returned by EnabledFeaturesUtil. onCreateView creates the BriratecPager, which is the fragment's
 * whole view. onActivityCreated runs after it in the fragment lifecycle: it maps each key to a
 * Slide constant, fills a SlidePagerAdapter in array order and attaches the adapter. Each Slide
 * carries its image, texts, layout and optional button Bundles, and the adapter inflates one page
 * from each. Tapping a page button marks the tutorial as seen and asks BriratecMainActivity to
 * switch to the fragment named in that button's Bundle.
 */
package com.briratec.app.android.features.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.BriratecPager;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the onboarding tutorial as pages in a BriratecPager. Which slides appear, and in what order,
 * comes from the keys in EnabledFeaturesUtil.getTutorialSlidesArray().
 */
public class TutorialSlideFragment extends Fragment {

    /**
     * Tag under which callers can register or look up this fragment; nothing inside this class
     * reads it.
     */
    public static final String FRAGMENT_TAG = "fragment_TUTORIAL_SLIDES";
    /**
     * Bundle key for the FragmentType a slide button leads to; the Slide bundles write it and
     * endOnboarding reads it back.
     */
    private static final String NEXT_FRAG_KEY = "next_frag_key";
    private static final String TAG = "TUTORIAL_SLIDES";
    /**
     * Created in onCreateView and configured in onActivityCreated, so it is null until the view
     * exists.
     */
    private BriratecPager briratecPager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Selected and unselected dot drawables for the page indicator.
        briratecPager.setCircleId(R.drawable.sizing_dot_selected, R.drawable.sizing_dot);
        final SlidePagerAdapter slidePagerAdapter = new SlidePagerAdapter();
        // Null means there is no slide list at all; an empty array instead gives a pager with no
        // pages.
        JSONArray slideShowKeys = EnabledFeaturesUtil.getTutorialSlidesArray();

        // Without a slide list, shows a server error dialog whose button closes it and navigates
        // back; returning here leaves the pager with no adapter.
        if(slideShowKeys == null) {
            BriratecAlertDialog alertDialog = new BriratecAlertDialog(getContext());
            alertDialog.setMessage(R.string.server_error);
            alertDialog.setNegativeButton(view -> {
                alertDialog.dismiss();
                ((BriratecMainActivity)getActivity()).goBack();
            });
            alertDialog.show();
            return;
        }
        // Keys are handled in array order, so the array decides slide order. A failed read or an
        // unknown key is logged, that position is skipped and the loop goes on: keys
        // ["double_tap", "unknown", "heartrate"] give two pages, DOUBLE_TAP then HEART_RATE.
        for (int i = 0; i < slideShowKeys.length(); i++) {
            try {
                String key = slideShowKeys.getString(i);
                final Slide slide = Slide.getSlide(key);
                if (slide != null) {
                    slidePagerAdapter.addEntry(slide);
                } else {
                    // Raised as a JSONException so that unknown keys go through the same logging
                    // path as malformed entries.
                    throw new JSONException("no slide found for: " + key);
                }
            } catch (JSONException e) {
                // Reported to Crashlytics as a non-fatal exception and also written to logcat.
                Crashlytics.getInstance().core.logException(e);
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        // Keeps the dot indicator in step with the current page; slides built with dotsVisible
        // false, such as the final button slides, hide it.
        briratecPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // position indexes the adapter's entries list, which matches the pager's positions
                // because this adapter is the one attached below.
                boolean dotsVisible = slidePagerAdapter.getEntry(position).dotsVisible;
                briratecPager.setDotsVisibility(dotsVisible
                        ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Attached last, after all entries are added and the listener is registered, so the page
        // count is complete when the pager first reads it.
        briratecPager.setPagerAdapter(slidePagerAdapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result;

        // Built in code rather than inflated from a layout; it fills the container and becomes the
        // fragment's whole view.
        briratecPager = new BriratecPager(getActivity(), null);
        briratecPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        result = briratecPager;

        return result;
    }

    /**
     * Every slide the tutorial can show, each matched to a key in the JSON array through its key
     * field. A slide uses onboarding_layout, has no buttons and shows dots unless it passes its
     * own layout and button Bundles. Those Bundles are built once, when the enum is initialised,
     * and the same instance serves every use of that constant.
     */
    private enum Slide {
        DOUBLE_TAP("double_tap",
                R.drawable.onboarding_double_tap,
                R.string.onboard_double_tap_header,
                R.string.onboard_double_tap_desc,
                true),
        WATER("not_waterproof",
                R.drawable.onboarding_not_waterproof,
                R.string.onboard_not_waterproof_header,
                R.string.onboard_not_waterproof_desc,
                true),
        HOMESCREEN_TILES("view_data",
                R.drawable.onboarding_tiles,
                R.string.onboard_homescreen_tiles_header,
                R.string.onboard_homescreen_tiles_desc,
                true),
        PERSONALIZE("rearrange_tiles",
                R.drawable.onboarding_rearrange,
                R.string.onboard_personalize_view_header,
                R.string.onboard_personalize_view_desc,
                true),
        COLLAPSING_TILES("collapse_tiles",
                R.drawable.onboarding_collapse,
                R.string.onboard_collapsing_tiles_header,
                R.string.onboard_collapsing_tiles_desc,
                true),
        CHARTS("see_charts",
                R.drawable.onboarding_charts,
                R.string.onboard_view_charts_header,
                R.string.onboard_view_charts_desc,
                true),
        SLEEP("track_sleep",
                R.drawable.onboarding_sleep,
                R.string.onboard_sleep_bar_header,
                R.string.onboard_sleep_bar_desc,
                true),
        HEART_RATE("heartrate",
                R.drawable.onboarding_heartrate,
                R.string.onboard_heart_rate_header,
                R.string.onboard_heart_rate_desc,
                true),
        LEADERBOARD("leaderboard",
                R.drawable.onboarding_leaderboard,
                R.string.onboard_leaderboard_tiles_header,
                R.string.onboard_leaderboard_tiles_desc,
                true),
        TRACKER_BAR("view_tracker_status",
                R.drawable.onboarding_trackerbar,
                R.string.onboard_tracker_bar_header,
                R.string.onboard_tracker_bar_desc,
                true),
        /**
         * Same image and texts as TRACKER_BAR, but it hides the dots and uses a one-button layout
         * whose button leads to TILES.
         */
        TRACKER_BAR_END("view_tracker_status_end",
                R.drawable.onboarding_trackerbar,
                R.string.onboard_tracker_bar_header,
                R.string.onboard_tracker_bar_desc,
                false,
                R.layout.tutorial_slide_one_button,
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.TILES).done()),
        VIBRATING_ALARMS("vibrating_alarms",
                R.drawable.slideshow_vibrating_alarms,
                R.string.onboard_alarm_header,
                R.string.onboard_alarm_desc,
                true),
        LOGGING("logging",
                R.drawable.onboarding_logs,
                R.string.onboard_logging_header,
                R.string.onboard_logging_desc,
                true),
        /**
         * Both buttons open ALARM_REMINDER and pass the JOURNAL_ALARMS_LIST ordinal under
         * "integer" and a JournalType under "serializable"; the primary button passes
         * BOTTLE_FEEDING and the secondary passes HYDRATION.
         */
        CREATE_REMINDER("create_reminder",
                R.drawable.onboarding_journal_alarms,
                R.string.onboard_journal_alarms_header,
                R.string.onboard_journal_alarms_desc,
                false,
                R.layout.tutorial_slide_two_button,
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.ALARM_REMINDER)
                        .putInt("integer",
                                BriratecMainActivity.FragmentType.JOURNAL_ALARMS_LIST.ordinal())
                        .putSerializable("serializable",
                                JournalType.BOTTLE_FEEDING).done(),
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.ALARM_REMINDER)
                        .putInt("integer",
                                BriratecMainActivity.FragmentType.JOURNAL_ALARMS_LIST.ordinal())
                        .putSerializable("serializable",
                                JournalType.HYDRATION).done()),
        /**
         * The primary button opens TIPS and the secondary opens TILES; the two constants below
         * differ from this one only in key.
         */
        ONBOARDING_TUTORIAL_VIDEO("watch_tutorial",
                R.drawable.onboarding_tutorial,
                R.string.onboard_tutorial_header,
                R.string.onboard_tutorial_desc,
                false,
                R.layout.tutorial_slide_two_button,
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.TIPS).done(),
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.TILES).done()),
        ONBOARDING_TUTORIAL_VIDEO_LYRICA("watch_tutorial_lyrica",
                R.drawable.onboarding_tutorial,
                R.string.onboard_tutorial_header,
                R.string.onboard_tutorial_desc,
                false,
                R.layout.tutorial_slide_two_button,
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.TIPS).done(),
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.TILES).done()),
        ONBOARDING_TUTORIAL_VIDEO_XELJANZ("watch_tutorial_xeljanz",
                R.drawable.onboarding_tutorial,
                R.string.onboard_tutorial_header,
                R.string.onboard_tutorial_desc,
                false,
                R.layout.tutorial_slide_two_button,
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.TIPS).done(),
                new BundleBuilder().putSerializable(NEXT_FRAG_KEY,
                        BriratecMainActivity.FragmentType.TILES).done());

        /**
         * String matched by getSlide. Keys must stay unique, otherwise only the first declared
         * constant with a given key is ever found.
         */
        private final String key;
        /**
         * Drawable id set on the page's onboarding_image view.
         */
        private final int imageId;
        /**
         * String resource ids shown in the page's header and desc views.
         */
        private final int titleId;
        private final int bodyId;
        /**
         * Read by the page change listener to show or hide the dot indicator.
         */
        private final boolean dotsVisible;
        /**
         * Layout inflated for each page. It must contain onboarding_image, header and desc views;
         * button and secondary_button are optional.
         */
        private final int layoutId;
        /**
         * can be null
         */
        private final Bundle buttonBundle;
        /**
         * Bundle for the secondary_button view. It is null on slides with fewer than two buttons,
         * in which case endOnboarding falls back to TILES.
         */
        private final Bundle secondaryButtonBundle;

        /**
         * Plain slide: uses the default onboarding_layout and has no button Bundles. integerBodyId
         * is passed on as bodyId.
         */
        Slide(String key,
              int imageId,
              int titleId,
              int integerBodyId,
              boolean dotsVisible) {
            this(key,
                    imageId,
                    titleId,
                    integerBodyId,
                    dotsVisible,
                    R.layout.onboarding_layout,
                    null);
        }

        /**
         * One-button slide, with no secondary Bundle.
         */
        Slide(String key,
              int imageId,
              int titleId,
              int bodyId,
              boolean dotsVisible,
              int layoutId,
              Bundle buttonBundle) {
            this(key, imageId, titleId, bodyId, dotsVisible, layoutId, buttonBundle, null);
        }

        Slide(String key,
              int imageId,
              int titleId,
              int bodyId,
              boolean dotsVisible,
              int layoutId,
              Bundle buttonBundle,
              Bundle secondaryButtonBundle) {
            this.key = key;
            this.bodyId = bodyId;
            this.imageId = imageId;
            this.titleId = titleId;
            this.dotsVisible = dotsVisible;
            this.layoutId = layoutId;
            this.buttonBundle = buttonBundle;
            this.secondaryButtonBundle = secondaryButtonBundle;
        }

        /**
         * Scans the constants in declaration order and returns the first whose key matches;
         * returns null when none does, which the caller treats as an error for that position.
         */
        private static Slide getSlide(String prettyString) {
            for (Slide slide : values()) {
                if (slide.key.equals(prettyString)) {
                    return slide;
                }
            }
            return null;
        }

        /**
         * Fluent helper that lets the enum constants build their Bundles inline; done returns the
         * same Bundle instance it has been filling, not a copy.
         */
        private static final class BundleBuilder {
            Bundle bundle;

            BundleBuilder() {
                bundle = new Bundle();
            }

            Bundle done() {
                return bundle;
            }

            BundleBuilder putInt(String key, int value) {
                bundle.putInt(key, value);
                return this;
            }

            BundleBuilder putSerializable(String key, Serializable value) {
                bundle.putSerializable(key, value);
                return this;
            }

            BundleBuilder putString(String key, String value) {
                bundle.putString(key, value);
                return this;
            }
        }
    }

    /**
     * Holds slides in insertion order and builds one page view for each; the view of each page is
     * also the key object the pager tracks for it.
     */
    private class SlidePagerAdapter extends PagerAdapter {
        private final List<Slide> entries;

        public SlidePagerAdapter() {
            entries = new ArrayList<>();
        }

        /**
         * Chooses the next screen from the NEXT_FRAG_KEY entry of the Bundle, or TILES when the
         * slide has no Bundle for this button.
         */
        private void endOnboarding(Bundle bundle) {
            BriratecMainActivity.FragmentType fragmentType = BriratecMainActivity.FragmentType.TILES;
            if (bundle != null) {
                fragmentType = (BriratecMainActivity.FragmentType) bundle.getSerializable(NEXT_FRAG_KEY);
            } else {
                bundle = new Bundle();
            }
            // The tutorial is recorded as seen before the activity switches screens.
            SharedPreferencesUtil.setHasSeenTutorial(getContext());
            BriratecMainActivity activity = ((BriratecMainActivity)getActivity());
            // Asks the activity to clear its back stack. The flag is written into the slide's own
            // shared Bundle, so it stays on that Bundle after this call.
            bundle.putBoolean("bundle_clear_stack", true);
            activity.switchToFragment(fragmentType, bundle);
        }

        /**
         * Called only while onActivityCreated builds the list, before the adapter is attached to
         * the pager.
         */
        void addEntry(Slide slide) {
            entries.add(slide);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added; object is that view because
            // instantiateItem returns it.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        Slide getEntry(int position) {
            return entries.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Slide entry = entries.get(position);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // attachToRoot is false so the view can be added explicitly below, once its children
            // are filled.
            View view = inflater.inflate(entry.layoutId, container, false);

            // These three views are looked up without null checks, so every slide layout must
            // define them.
            ImageView image = (ImageView) view.findViewById(R.id.onboarding_image);
            image.setImageResource(entry.imageId);

            TextView header = (TextView) view.findViewById(R.id.header);
            header.setText(entry.titleId);

            TextView desc = (TextView) view.findViewById(R.id.desc);
            desc.setText(entry.bodyId);

            // Only the button layouts define these ids; for onboarding_layout slides both lookups
            // return null and no listener is set.
            View btn = view.findViewById(R.id.button);
            if (btn != null) {
                // A null buttonBundle still ends onboarding, and the user goes to TILES.
                btn.setOnClickListener(v -> endOnboarding(entry.buttonBundle));
            }

            View secondaryBtn = view.findViewById(R.id.secondary_button);
            if (secondaryBtn != null) {
                secondaryBtn.setOnClickListener(v -> endOnboarding(entry.secondaryButtonBundle));
            }

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // An identity check is enough because the key object returned by instantiateItem is
            // the page view itself.
            return view == o;
        }

    }
}
