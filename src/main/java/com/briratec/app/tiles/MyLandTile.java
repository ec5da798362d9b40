/*
 * Expandable tile that launches the MyLand fragment and can switch between a collapsed and an
 * expanded height. The constructor reads both heights from layout attributes. Once inflation
 * finishes, the tap text is styled, the saved expanded state is read from user preferences and a
 * TileAnimation is built around the toggle button. Taps in the right third of the tile run the
 * animation when the button exists, other taps are logged and launch the fragment, and
 * setIsExpanded stores the new state so a later inflation restores it.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class MyLandTile extends Tile implements Expandable {
	//Constants
	private static final String MY_LAND_TILE_STATE_TRACKED = "myland_tile_state_tracked";
	/**
	 * Preference key under which the expanded state is saved and restored.
	 */
	private static final String MY_LAND_TILE = MyLandTile.class.getSimpleName();
	
	//Instance members
	private View mExpandButton;
	private final int expandedHeight;
	private final int collapsedHeight;
	private TileAnimation tileAnimation;
	private final SharedPreferences userPrefs;
	private boolean isExpanded;

	public static MyLandTile inflate(Context context, ViewGroup parent) {
		return (MyLandTile) LayoutInflater.from(context).inflate(R.layout.my_land_tile, parent, false);
	}

	/**
	 * Reads the same attribute as the leaderboard tile's size, but defaults to 1 when it is unset.
	 */
	private static int readTileSize(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
		int size = a.getInteger(0, 1);
		a.recycle();
		return size;
	}

	public MyLandTile(Context context, AttributeSet attrs) {
		super(context, attrs, readTileSize(context, attrs));
		
		userPrefs = SharedPreferencesUtil.getUserPrefs(context);
		
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        // Attribute indices 3 and 2 give the collapsed and expanded heights in pixels; the
        // defaults are 63dp and 100dp, e.g. 126 and 200 px at density 2.
        collapsedHeight = a.getDimensionPixelSize(3, (int)(context.getResources().getDisplayMetrics().density * 63));
        expandedHeight = a.getDimensionPixelSize(2, (int)(context.getResources().getDisplayMetrics().density * 100));
        a.recycle();

        setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_MYLAND);
	}

	@Override
	public BriratecMainActivity.FragmentType getFragmentType() {
		return BriratecMainActivity.FragmentType.MY_LAND;
	}

	@Override
	public boolean isExpanding() {
		// tileAnimation is assigned only in onFinishInflate, so this must not be called before
		// inflation completes.
		return tileAnimation.isExpanding();
	}

	@Override
	public void onAnimationEnd(boolean result) { }

	@Override
	public void onClick(TilesFragment.FragmentLauncher launcher) {
		
        // Only logs the click; unlike the positional overload it does not call super, so no
        // fragment is launched from here.
        GoogleAnalyticsUtil.createGaLog(getContext().getString(R.string.ga_category_button),
        		getContext().getString(R.string.ga_action_click), "MyLand Tile");
	}

	@Override
	public void onClick(TilesFragment.FragmentLauncher launcher, int x, int y) {
		// Taps up to two-thirds of the width launch the fragment; e.g. on a 300 px wide tile, x of
		// 200 launches and x of 201 toggles expansion.
		if(mExpandButton == null || x <= getMeasuredWidth() * 2/3) {
	        GoogleAnalyticsUtil.createGaLog(getContext().getString(R.string.ga_category_button),
	        		getContext().getString(R.string.ga_action_click), "MyLand Tile - launch fragment");
			super.onClick(launcher);
		} else {
			tileAnimation.fire(this);
		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		((TextView) findViewById(R.id.my_land_text)).setText(makeCustomTapString());
		mExpandButton = findViewById(R.id.tileToggleBtn);
		
		// userPrefs is set in the constructor, which runs before this, so the saved state is
		// available when the animation is built.
		isExpanded = SharedPreferencesUtil.isTileExpanded(userPrefs, MY_LAND_TILE);
		tileAnimation = new TileAnimation.Builder(collapsedHeight, expandedHeight, getRootView(), mExpandButton).build(isExpanded);
		
		// Marks the tile state as tracked on first inflation; later inflations find the flag
		// already set.
		if(!SharedPreferencesUtil.getTileStateTracked(getContext(), MY_LAND_TILE_STATE_TRACKED)) {
			SharedPreferencesUtil.setTileStateTracked(getContext(), MY_LAND_TILE_STATE_TRACKED);
		}
		
		//change the layout params for the expandButton
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mExpandButton.getLayoutParams();
		// The cast assumes the button sits in a RelativeLayout; the button is pinned to the bottom
		// with a 5dp margin instead of being centered vertically.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.removeRule(RelativeLayout.CENTER_VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		lp.bottomMargin = (int)(5.0f * density);
		mExpandButton.setLayoutParams(lp);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i = 0 ; i < getChildCount() ; i++) {
			getChildAt(i).layout(getPaddingLeft(), 
					getPaddingTop(), 
					getPaddingLeft() +getChildAt(i).getMeasuredWidth(), 
					getPaddingTop() + getChildAt(i).getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Children are measured with the tile's own specs; an unspecified height makes the tile as
		// tall as its first child.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
		}
	}

	/**
	 * Builds the tap prompt with its middle word, or middle two words, shrunk to 75% size; with
	 * two or fewer words the text is returned unstyled.
	 */
	private Spannable makeCustomTapString() {
		String originalString = getResources().getString(R.string.TILE_MYLAND_TAP_TO_PLAY);
		Spannable spString = new SpannableString(originalString);

		ArrayList<Integer> wordStartIndexes = new ArrayList<Integer>();

		//Collect the start index of each word
		//If the first character is not a space, the first word starts at 0
		int index = 0;
		// Word starts are recorded as the indexes that follow each whitespace run, plus 0 if the
		// text does not begin with whitespace.
		if(!Character.isWhitespace(originalString.charAt(0))) {
			wordStartIndexes.add(index);
		}
		index++;

		//add the index of each word that follows whitespace
		while(index < originalString.length()) {			
			if(Character.isWhitespace(originalString.charAt(index))) {
				while(index < originalString.length() && Character.isWhitespace(originalString.charAt(index))) {
					index++;
				}
				if(index < originalString.length()){
					wordStartIndexes.add(index);
				}
			} else {
				index++;
			}
		}

		int listSize = wordStartIndexes.size();
		if(listSize > 2) { //if there are more than two words				
			boolean even = false;
			if(listSize % 2 == 0) {
				even = true;
			}
			int topSpan;
			if(!even) {
				// For an odd count the scan starts at the middle word, and for an even count at
				// the later of the two middle words, so the span covers both. E.g. "aa bb cc dd"
				// has starts 0,3,6,9: the scan starts at 6, stops at the space at 8, and the span
				// covers "bb cc" from 3 to 8.
				topSpan = wordStartIndexes.get((listSize - 1)/2);
			} else {
				topSpan = wordStartIndexes.get((listSize)/2);
			}

			int end = -1;
			// Advances to the first whitespace after the chosen word to find the exclusive end of
			// the span.
			while(end < 0) {
				if(!Character.isWhitespace(originalString.charAt(topSpan))) {
					topSpan++;
				} else {
					end = topSpan;
				}
			}

			//shrink the middle word(s)
			spString.setSpan(new RelativeSizeSpan(0.75f), wordStartIndexes.get((listSize - 1)/2), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spString;
	}

	@Override
	public void setIsExpanded(boolean isExpanded) {
		// Persists the state before updating the field, so a recreated tile reads the same state
		// in onFinishInflate.
		SharedPreferencesUtil.setIsTileExpanded(userPrefs, MY_LAND_TILE, isExpanded);
		this.isExpanded = isExpanded;
	}
}
