/*
 * Serves the pairing flow as pages of a ViewPager, one page per PairingScreen in the given order.
 * Each page is built on demand through PairingFragmentFactory. The adapter remembers the page that
 * the pager marks as primary, so callers can reach the visible PairingFragment through
 * getCurrentFragment.
 */
package com.briratec.app.android.pairing;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;
import java.util.NoSuchElementException;

public class PairingFlowAdapter extends FragmentPagerAdapter {
	private final List<PairingScreen> order;
	private final PairingFragmentFactory fragmentFactory;
	/**
	 * This field is null until the pager first calls setPrimaryItem.
	 */
	private PairingFragment curFragment;

	public PairingFlowAdapter(final FragmentManager fm,
	        final List<PairingScreen> order,
	        final PairingFragmentFactory fragmentFactory) {

		super(fm);

		this.order = order;
		this.fragmentFactory = fragmentFactory;
	}

	@Override
	public int getCount() {
		return order.size();
	}

	public PairingFragment getCurrentFragment() {
		return curFragment;
	}

	@Override
	public Fragment getItem(final int position) {
		return fragmentFactory.getFragment(order.get(position));
	}

	/**
	 * This method throws NoSuchElementException for a screen that is not in the flow, so callers
	 * never receive -1.
	 */
	public int getScreenIndex(final PairingScreen item) {

		if (!order.contains(item)) {
			throw new NoSuchElementException("Screen " + item +
			        " does not appear in this flow");
		}

		return order.indexOf(item);
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int position,
	        final Object object) {

		// The cast requires every page object the pager hands back to be a PairingFragment.
		final PairingFragment fragment = (PairingFragment)object;
		if (getCurrentFragment() != fragment) {
			curFragment = fragment;
		}

		super.setPrimaryItem(container, position, fragment);
	}
}
