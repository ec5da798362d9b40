/*
 * Shows a full-screen pager of three slides, each with an image, a header and a body text, and
 * closes once the user taps the button on the last slide. onCreate builds the Entry list, hands it
 * to a SlidePagerAdapter set on a BriratecPager, and registers a page listener. The listener and
 * the adapter both treat the last index of the same list as the final slide: the listener hides
 * the dots there, and the adapter shows the button only there. The tap writes the seen flag to
 * shared preferences and then finishes the activity.
 */
package com.briratec.app.temp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.BriratecPager;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class AspirationalSlidesActivity extends FragmentActivity {

    /**
     * One listener is shared by every slide's button; it is created before the adapter is
     * attached, so the adapter never reads it as null.
     */
    private View.OnClickListener onButtonClickListener;

    private BriratecPager briratecPager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The seen flag is written before finish(), and nothing else in this activity writes it,
        // so leaving by any other route leaves it unset.
        onButtonClickListener = v -> {
            SharedPreferencesUtil.setAspirationalSlidesSeen(AspirationalSlidesActivity.this);
            finish();
        };

        // The pager is built in code with the given layout, fills the window and is the whole
        // content view.
        briratecPager = new BriratecPager(this, R.layout.aspirational_layout);
        briratecPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(briratecPager);
        briratecPager.setCircleId(R.drawable.aspirational_dot_selected, R.drawable.aspirational_dot);

        // The order of entries is the page order, and the last entry added becomes the final
        // slide, the one that carries the button.
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry(R.drawable.adobe_stock_120670555, R.string.aspirational_slide_one_header, R.string.aspirational_slide_one_text));
        entries.add(new Entry(R.drawable.aspiration_heart_rate, R.string.aspirational_slide_two_header, R.string.aspirational_slide_two_text));
        entries.add(new Entry(R.drawable.aspiration_sleep_lady, R.string.aspirational_slide_three_header, R.string.aspirational_slide_three_text));

        SlidePagerAdapter adapter = new SlidePagerAdapter(entries);

        // Only onPageSelected does any work: with three entries, selecting position 2 hides the
        // dots, and positions 0 and 1 show them.
        briratecPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                briratecPager.setDotsVisibility(position == entries.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        briratecPager.setPagerAdapter(adapter);
    }

    /**
     * Resolves the drawable and both strings once, through the activity's resources, so the
     * adapter binds values that are already loaded; as an inner class it needs the activity
     * instance.
     */
    private class Entry {
        private Drawable image;
        private String header;
        private String text;

        Entry(int imageId, int headerId, int textId) {
            // A null theme loads the drawable without applying any theme attributes.
            image = ResourcesCompat.getDrawable(getResources(), imageId, null);
            header = getString(headerId);
            text = getString(textId);
        }
    }

    /**
     * Inflates a new view for each position and removes it on destroy; the view itself is the key
     * object, which isViewFromObject matches by identity.
     */
    private class SlidePagerAdapter extends PagerAdapter {

        private List<Entry> entries;

        SlidePagerAdapter(List<Entry> entries) {
            this.entries = entries;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View slide = LayoutInflater.from(AspirationalSlidesActivity.this).inflate(R.layout.aspirational_slide, container, false);

            // The tag is read before it is set at the end, so for a freshly inflated view the
            // holder is built here and stored on the slide afterwards.
            Holder holder = (Holder) slide.getTag();
            if (holder == null) {
                holder = new Holder();
                holder.imageView = (ImageView) slide.findViewById(R.id.slide_image);
                holder.headerText = (TextView) slide.findViewById(R.id.slide_header);
                holder.textView = (TextView) slide.findViewById(R.id.slide_text);
                holder.button = slide.findViewById(R.id.slide_button);
                holder.button.setOnClickListener(onButtonClickListener);
            }

            Entry entry = entries.get(position);
            holder.imageView.setImageDrawable(entry.image);
            holder.headerText.setText(entry.header);
            holder.textView.setText(entry.text);
            // With three entries, only position 2 shows the button; on 0 and 1 it is INVISIBLE, so
            // it still takes up layout space.
            holder.button.setVisibility(position == entries.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            slide.setTag(holder);

            // The adapter must add the slide to the container itself, and destroyItem removes that
            // same view.
            container.addView(slide);
            return slide;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Caches the four child views of one slide.
         */
        private class Holder {
            ImageView imageView;
            TextView headerText;
            TextView textView;
            View button;
        }
    }

}
