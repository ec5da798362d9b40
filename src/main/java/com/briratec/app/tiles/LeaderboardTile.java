/*
 * Leaderboard tile that shows the current user's position among friends. Once inflation finishes
 * it looks up optional children tagged "race_bar" and "leaderboard_rank". updateFriends then gets
 * a rank, either from the race bar or by scanning the list itself, and writes a localized ordinal
 * string into the rank text. How children are measured depends on the tile size: the ANY size lets
 * children size themselves, and every other size forces them to the tile's own measured
 * dimensions.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;
import com.briratec.rest.FriendUser;

import java.util.ArrayList;

public class LeaderboardTile extends Tile {
	/* Instance members */
	private RaceBarView raceBarView;
	private TextView rankView;

	public LeaderboardTile(Context context, AttributeSet attrs) {
		super(context, attrs, readTileSize(context, attrs));
		setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_LEADERBOARD);
	}

	/**
	 * Reads the tile size from the first TileAttributes entry, defaulting to 2; the finally block
	 * recycles the TypedArray even if reading throws.
	 */
	private static int readTileSize(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
		try {
			return a.getInteger(0, 2);
		} finally {
			a.recycle();
		}
	}
	
	/**
	 * Returns the 1-based position of the current user in the list, or 0 when the user is absent;
	 * e.g. if the user is the third entry, the rank is 3.
	 */
	private int findRank(ArrayList<FriendUser> friends) {
		int rank = 0;
		for(int i = 0 ; i < friends.size() ; i++) {
			if(friends.get(i).getBriratecUserId() == SocialManager.getInstance().getCurrentUser().getBriratecUserId()) {
				rank = i+1;
				break;
			}
		}
		return rank;
	}
	
	public static LeaderboardTile inflate(Context context) {
		return (LeaderboardTile) View.inflate(context, R.layout.leaderboard_tile_layout, null);
	}

	@Override
	public BriratecMainActivity.FragmentType getFragmentType() {
		return BriratecMainActivity.FragmentType.LEADERBOARD;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Both children are optional: a missing tag leaves its field null, and later calls check
		// for null before using it.
		View rankViewTest = findViewWithTag("leaderboard_rank");
		if(rankViewTest != null) {
			rankView = (TextView) rankViewTest;
		}

		View raceBarViewTest = findViewWithTag("race_bar");
		if(raceBarViewTest != null) {
			raceBarView = (RaceBarView) raceBarViewTest;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child is placed at the top-left padding corner at its measured size, so children
		// overlap rather than stack.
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
		// size selects a Size constant by its ordinal.
		switch(Size.values()[size]) {
		case ANY:
			measureChildren(widthMeasureSpec, heightMeasureSpec);
			// With an unspecified height the tile takes its first child's height, which requires
			// at least one child.
			if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
				setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
			}
			break;
			default:
				// Other sizes keep the dimensions set by super.onMeasure and force every child to
				// exactly that width and height.
				measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	public void refreshImages() {
		if(raceBarView != null) {
			raceBarView.refreshImages();
		}
	} 

	public void updateFriends(ArrayList<FriendUser> friendList) {
		// A null list leaves the displayed rank unchanged.
		if(friendList == null) return;
		int rank;
		if(raceBarView != null) {
			// The race bar computes the rank while it updates; without a race bar the list is
			// scanned directly.
			rank = raceBarView.updateFriends(friendList);
		} else {
			rank = findRank(friendList);
		}
		
		if(rankView != null) {
			String rankStr;

			// The suffix resource is picked by the last decimal digit of the rank, e.g. 22 uses
			// rank_2, 14 uses rank_other, and 0 (user not found) uses rank_other.
			if(String.valueOf(rank).endsWith("1")) {
				rankStr = String.format(getResources().getString(R.string.rank_1), rank); 
			} else if(String.valueOf(rank).endsWith("2")) {
				rankStr = String.format(getResources().getString(R.string.rank_2), rank);
			} else if(String.valueOf(rank).endsWith("3")) {
				rankStr = String.format(getResources().getString(R.string.rank_3), rank);
			} else {
				rankStr = String.format(getResources().getString(R.string.rank_other), rank);
			}

			// The ordinal string is then inserted into the leaderboard label template.
			String rankText = String.format(getResources().getString(R.string.TILES_LEADERBOARD_RANK), rankStr);
			rankView.setText(rankText);
		}
	}
}
