/*
 * Builds a list of four linked-app rows, each of which opens the APP_LINK fragment with a prepared
 * argument Bundle when tapped. onCreateView builds the four Bundles (icon, title, descriptions,
 * link template and LinkedApp tag) and wraps each in a row through makeEntry. It adds the rows to
 * the container in a fixed order, then registers with AppLinkUtil and calls onLinkedAppsLoaded
 * once. The row views are kept in fields because onLinkedAppsLoaded, which the listener interface
 * may call again, switches each of them between VISIBLE and GONE.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.User;

/**
 * Each external app connection is either shown or hidden depending on whether the app is available
 * and, for Walgreens, on the current vendor.
 * 
 * MFP = MyFitnessPal
 * RK = RunKeeper
 * EM = EveryMove
 * WG = Walgreens
 * 
 */
public class AppGalleryFragment extends Fragment implements AppLinkUtil.AppLinkUtilListener {

	public static final String FRAGMENT_TAG = "fragment_APP_GALLERY";
	
	/**
	 * Screen name sent to analytics on every onCreateView, so each time the view is recreated
	 * counts as a hit.
	 */
	private static final String GA_SCREEN_NAME = "AppGallery";
	
	/**
	 * Row views shared between onCreateView and onLinkedAppsLoaded; they stay null until
	 * onCreateView has built them.
	 */
	private View mfpView;
	private View rkView;
	private View emView;
	private View wgView;
		
	/**
	 * Link template ends with "?token=%s", the slot that AppLinkFragment.link() fills with
	 * String.format and the access token, so any other % in the resolved URL would be read as a
	 * format specifier. Needs an attached activity that implements DependencyInjector.
	 */
	private Bundle getBundleForEveryMove() {
		Bundle emBundle = new Bundle();
		emBundle.putInt(AppLinkFragment.BUNDLE_ICON, R.drawable.app_icon_em);
		emBundle.putInt(AppLinkFragment.BUNDLE_TITLE, R.string.EVERYMOVE_TITLE);
		emBundle.putString(AppLinkFragment.BUNDLE_DESC_ONE, getString(R.string.em_desc_one));
		// The second description is a format string whose single argument is the app name.
		emBundle.putString(AppLinkFragment.BUNDLE_DESC_TWO, String.format(getString(R.string.em_desc_two), getString(R.string.app_name)));
		
		emBundle.putString(AppLinkFragment.BUNDLE_LINK, 
				((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.URL_EM_LINK) + "?token=%s");
		emBundle.putString(AppLinkFragment.BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.EVERY_MOVE.getTag());
		
		return emBundle;
	}
	
	private Bundle getBundleForMyFitnessProfile() {
		Bundle mfpBundle = new Bundle();
		mfpBundle.putInt(AppLinkFragment.BUNDLE_ICON, R.drawable.app_icon_mfp);
		mfpBundle.putInt(AppLinkFragment.BUNDLE_TITLE, R.string.MYFITNESSPAL_TITLE);
		mfpBundle.putString(AppLinkFragment.BUNDLE_DESC_ONE, getString(R.string.mfp_desc_one));
		mfpBundle.putString(AppLinkFragment.BUNDLE_DESC_TWO, String.format(getString(R.string.mfp_desc_two), getString(R.string.app_name)));
		
		// The resolved redirect is concatenated as is into redirect_uri.
		String redirect = ((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.MFP_REDIRECT);
		// Parameters are joined with "&", so the resolved URL must already carry a query string;
		// "state=%s" is the slot link() fills with the access token.
		mfpBundle.putString(AppLinkFragment.BUNDLE_LINK, 
				((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.URL_MFP_LINK)
				+"&scope=diary&state=%s&display=mobile&redirect_uri="+redirect
				+"&access_type=offline&response_type=code");

		mfpBundle.putString(AppLinkFragment.BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag());
		
		return mfpBundle;
	}
	
	private Bundle getBundleForRunKeeper() {
		Bundle rkBundle = new Bundle();
		rkBundle.putInt(AppLinkFragment.BUNDLE_ICON, R.drawable.app_icon_rk);
		rkBundle.putInt(AppLinkFragment.BUNDLE_TITLE, R.string.RUNKEEPER_TITLE);
		rkBundle.putString(AppLinkFragment.BUNDLE_DESC_ONE, String.format(getString(R.string.rk_desc_one), getString(R.string.app_name)));
		rkBundle.putString(AppLinkFragment.BUNDLE_DESC_TWO, String.format(getString(R.string.rk_desc_two), getString(R.string.app_name)));
		
		// Same pattern as the MFP bundle: the redirect is appended raw and "state=%s" receives the
		// token via String.format in link().
		String redirectUri = ((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.RK_REDIRECT);
		rkBundle.putString(AppLinkFragment.BUNDLE_LINK, 
				((DependencyInjector) getActivity()).getUrlResolver().getUrl(AppUrl.URL_RK_LINK)
				+"&state=%s&response_type=code&redirect_uri="+redirectUri
				);
		
		rkBundle.putString(AppLinkFragment.BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.RUN_KEEPER.getTag());
		return rkBundle;
	}
	
	/**
	 * Static, so the Context must implement DependencyInjector or the cast throws
	 * ClassCastException. This link has no %s: state carries the Briratec user id, and it ends with
	 * "transaction_id=". AppLinkFragment.link() appends the token there by concatenation, so that
	 * parameter must stay last.
	 */
	public static Bundle getBundleForWalgreens(Context context, User user) {
		Bundle wgBundle = new Bundle();
		wgBundle.putInt(AppLinkFragment.BUNDLE_ICON, R.drawable.app_icon_walgreens);
		wgBundle.putInt(AppLinkFragment.BUNDLE_TITLE, R.string.WALGREENS_TITLE);
		// Only DESC_ONE is set, so AppLinkFragment.setText clears the second description for this
		// app when it is not linked.
		wgBundle.putString(AppLinkFragment.BUNDLE_DESC_ONE, context.getString(R.string.WALGREENS_LINK));
		
		String redirect = ((DependencyInjector) context).getUrlResolver().getUrl(AppUrl.WG_REDIRECT);
		// user must be non-null; its id goes into state as decimal text, e.g. an id of 42 gives
		// "state=42".
		String uid = String.valueOf(user.getBriratecUserId());
		wgBundle.putString(AppLinkFragment.BUNDLE_LINK, 
				((DependencyInjector) context).getUrlResolver().getUrl(AppUrl.URL_WG_LINK)
				+"?response_type=code&client_id=CLIENT_ID_PLACEHOLDER&redirect_uri="+redirect
				+"&scope=steps&state="+uid+"&channel=5&transaction_id="
				);

		// This tag makes AppLinkFragment pick the WG status and unlink endpoints and open the link
		// in a browser.
		wgBundle.putString(AppLinkFragment.BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.WALGREENS.getTag());
		
		return wgBundle;
	}
	
	/**
	 * Inflates one row with viewGroup as the parent for layout params but not attached (false),
	 * leaving addView to the caller. A tap passes appBundle unchanged to switchToFragment, so the
	 * Bundle built in onCreateView becomes the arguments AppLinkFragment reads; the activity must
	 * be a BriratecMainActivity at tap time.
	 */
	private LinearLayout makeEntry(final ViewGroup viewGroup, int icon, int header, String description, final Bundle appBundle) {
		final LinearLayout mLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.app_gallery_entry, viewGroup, false);
		((ImageView) mLayout.findViewById(R.id.app_gallery_icon)).setImageResource(icon);
		((TextView) mLayout.findViewById(R.id.header)).setText(header);
		((TextView) mLayout.findViewById(R.id.description)).setText(description);
		
		mLayout.setOnClickListener(v -> {
			((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.APP_LINK, appBundle);
		});
		
		return mLayout;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.app_gallery_layout, container, false);
		// Rows go into this container, while rootView is only the inflation parent.
		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.container);
		// All four Bundles are built now, resolving their URLs even for rows that end up hidden.
		mfpView = makeEntry(rootView, R.drawable.app_icon_mfp, R.string.MYFITNESSPAL_TITLE, getString(R.string.my_fitness_pal_description), getBundleForMyFitnessProfile());
		rkView = makeEntry(rootView, R.drawable.app_icon_rk, R.string.RUNKEEPER_TITLE, String.format(getString(R.string.run_keeper_description), getString(R.string.app_name)), getBundleForRunKeeper());
		emView = makeEntry(rootView, R.drawable.app_icon_em, R.string.EVERYMOVE_TITLE, getString(R.string.every_move_description), getBundleForEveryMove());
		// getActivity() serves as the Context, so the activity must implement DependencyInjector
		// as well as be a BriratecMainActivity.
		wgView = makeEntry(rootView, R.drawable.app_icon_walgreens, R.string.WALGREENS_TITLE, getString(R.string.walgreens_description), getBundleForWalgreens(getActivity(), ((BriratecMainActivity)getActivity()).getCurrentUser()));
		
		// The order of these calls fixes the on-screen order: MFP, RK, EM, WG.
		linearLayout.addView(mfpView);
		linearLayout.addView(rkView);
		linearLayout.addView(emView);
		linearLayout.addView(wgView);
		
		
		
		// The listener is set before the direct call, so a load that finishes later still updates
		// these rows, while the direct call applies whatever availability is known now.
		AppLinkUtil.setListener(this);
		onLinkedAppsLoaded();
		
		return rootView;
	}

	/**
	 * Relies on the row fields, so it must run after onCreateView. Three rows follow
	 * LinkedApp.isAvailable(). The WG row ignores availability and is visible only when the
	 * configured vendor is WALGREENS, e.g. any other vendor gives GONE.
	 */
	@Override
	public void onLinkedAppsLoaded() {
		mfpView.setVisibility(AppLinkUtil.LinkedApp.MY_FITNESS_PAL.isAvailable() ? View.VISIBLE : View.GONE);
		rkView.setVisibility(AppLinkUtil.LinkedApp.RUN_KEEPER.isAvailable() ? View.VISIBLE : View.GONE);
		emView.setVisibility(AppLinkUtil.LinkedApp.EVERY_MOVE.isAvailable() ? View.VISIBLE : View.GONE);
		wgView.setVisibility(EnabledFeaturesUtil.getVendor() != EnabledFeaturesUtil.Vendor.WALGREENS ? View.GONE : View.VISIBLE);
	}
}
