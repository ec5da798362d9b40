/*
 * Shows one linked app's connection status and lets the user link or unlink it, driven by the
 * argument Bundle that AppGalleryFragment builds. Lifecycle order matters: onCreate caches the
 * arguments and onCreateView reads icon and title id from them. onActivityCreated then reads the
 * app tag, creates the progress dialog and wires the buttons, and onResume calls checkStatus.
 * checkStatus and unlink each map the tag to a REST key, start BriratecRestService with a result
 * receiver, and update the screen when the reply arrives. link opens the authorization URL using
 * the token that checkStatus stored.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment that shows your linking status with external apps (see AppGalleryFragment for the full
 * list of apps). The supported external apps are:
 * WG = Walgreens
 * RK = RunKeeper
 * MFP = MyFitnessPal
 * EM = EveryMove
 * 
 */
public class AppLinkFragment extends Fragment implements UpdatableFragment {

	public static final String FRAGMENT_TAG = "fragment_APP_LINK";
	
	/**
	 * Argument keys shared with AppGalleryFragment: ICON and TITLE hold resource ids, LINK a URL
	 * template that receives the token, APP_TAG a LinkedApp tag.
	 */
	public static final String BUNDLE_ICON = "bundle_icon";
	public static final String BUNDLE_TITLE = "bundle_title";
	public static final String BUNDLE_DESC_ONE = "bundle_desc_one";
	public static final String BUNDLE_DESC_TWO = "bundle_desc_two";
	public static final String BUNDLE_LINK = "bundle_link";
	public static final String BUNDLE_APP_TAG = "bundle_app_tag";
	
	/**
	 * Read in onActivityCreated; selects the endpoints and the WALGREENS-only branches.
	 */
	private String appTag;
	private BriratecProgressDialog progressDialog;
	/**
	 * Created on the thread that constructs the fragment, normally the main thread, so receiver
	 * callbacks posted through it can touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays null until a status reply contains the app's token key, and link() does nothing but
	 * log while it is null.
	 */
	private String accessToken;
	/**
	 * Cached in onCreate; setNewArguments merges into it.
	 */
	private Bundle arguments;
	/**
	 * Title string resource id, 0 if absent; set in onCreateView and used for the activity title
	 * and the already-linked texts.
	 */
	private int titleId;
	
	/**
	 * Asks the server whether the account is linked with the current app, reads the
	 * access token needed for linking and shows the link or unlink button accordingly.
	 */
	private void checkStatus() {
		progressDialog.setMessage(R.string.checking_connectivity);
		progressDialog.show();

		final String key;

		// For an unknown tag the error is reported and logged, and the dialog is dismissed before
		// returning so it does not stay on screen.
		if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
			key = AppUrl.GET_WG_STATUS.key();
		else if (appTag.equals(AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag()))
			key = AppUrl.GET_MFP_STATUS.key();
		else if (appTag.equals(AppLinkUtil.LinkedApp.RUN_KEEPER.getTag()))
			key = AppUrl.GET_RK_STATUS.key();
		else if (appTag.equals(AppLinkUtil.LinkedApp.EVERY_MOVE.getTag()))
			key = AppUrl.GET_EM_STATUS.key();
		else {
			IllegalStateException ise = new IllegalStateException("invalid appTag:"+appTag);
			Crashlytics.getInstance().core.logException(ise);
			Log.e(FRAGMENT_TAG, "problem in checkStatus()", ise);
			progressDialog.dismiss();
			return;
		}

		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				// Dismissed first so every result code ends the wait.
				progressDialog.dismiss();
				switch (resultCode) {
				case 200:
					try {
						String response = BaseRestService.getResponseStringFromBundle(resultData);
						JSONObject jo = new JSONObject(response);
						
						// The token key is app-specific; if the reply lacks it, any earlier token
						// is kept.
						if (jo.has(AndroidConstants.getAccessTokenKey(appTag)))
							accessToken = jo.getString(AndroidConstants.getAccessTokenKey(appTag));

						// Without a "linked" field nothing on screen changes.
						if (jo.has("linked")) {
							boolean linked = jo.getBoolean("linked");
							if (linked)
								setUnlinkButtonVisible();
							else 
								setLinkButtonVisible();

							setText(linked);
							
							// Only the WALGREENS link state is mirrored into AppLinkUtil.
							if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
								AppLinkUtil.setLinkedToWalgreens(linked);
						}
					}
					catch (JSONException jsone) {
						Crashlytics.getInstance().core.logException(jsone);
						Log.e(FRAGMENT_TAG, "problem getting status", jsone);
					}
					break;
				default:
					// Other codes are only logged; buttons and texts keep their previous state.
					Log.e(FRAGMENT_TAG, "couldnt get status for "+appTag+", httpCode:"+resultCode);
				}
			}
		};

		User ruser = ((BriratecMainActivity) getActivity()).getCurrentUser();

		// The Intent carries key, receiver and current user; startService runs the request, and
		// the reply comes back through resultReceiver.
		Intent intent = BriratecRestService.buildGetIntent(new IntentParams.Builder(
				getActivity(), key, resultReceiver).cls(BriratecRestService.class).user(ruser).build());
		getActivity().startService(intent);
	}

	/**
	 * Requires a token from checkStatus. For a non-WALGREENS template "...&state=%s&..." and token
	 * "abc", String.format gives "...&state=abc&...". The WALGREENS template ends with
	 * "transaction_id=", so the token is appended, giving "...transaction_id=abc".
	 */
	private void link() {
		if (accessToken != null) {
			
			HashMap<String, String> fields = new HashMap<>();
			fields.put("type", "linking "+appTag);

			LoggingManager.logEvent(LoggingManager.LOGEVENT.APP_GALLERY, fields);
			
			String link = arguments.getString(BUNDLE_LINK);

			// build the link with the access token; Walgreens opens in the
			// browser, the other apps in an embedded web view.
			String render;

			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
				render = link+accessToken;
			else
				render = String.format(link, accessToken);

			// Arguments for the WEB_VIEW fragment: target URI, title text and, for WALGREENS,
			// show_menu set to false.
			Bundle bundle = new Bundle();
			bundle.putString("bundle_uri", render);
			bundle.putString("bundle_title_string", getString(arguments.getInt(BUNDLE_TITLE)));

			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
				bundle.putBoolean("show_menu", false);
			}

			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
				// ACTION_VIEW hands the URI to whichever app the system resolves for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(render));
				startActivity(intent);
			}
			else
				((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.WEB_VIEW, bundle);

		}
		else {
			Log.e("fragment_APP_LINK", "no access token in AppLinkFragment");
		}
	}
	
	/**
	 * The view null checks here and in the other view helpers matter because they run from
	 * asynchronous replies that can arrive after the view is destroyed.
	 */
	private void setLinkButtonVisible() {
		if (getView() != null) {
			getView().findViewById(R.id.link_button).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.unlink_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * When not linked it shows the argument descriptions and clears the second one if that key is
	 * absent. When linked it builds both texts from the already_linked strings, with the app name
	 * and the linked app's title as arguments.
	 */
	private void setText(boolean isLinked) {
		if (getView() != null) {
			if (!isLinked) {
				((TextView) getView().findViewById(R.id.description_one)).setText(arguments.getString(BUNDLE_DESC_ONE));
				if (arguments.containsKey(BUNDLE_DESC_TWO)) {
					((TextView) getView().findViewById(R.id.description_two)).setText(arguments.getString(BUNDLE_DESC_TWO));
				}
				else {
					((TextView) getView().findViewById(R.id.description_two)).setText("");
				}
			}
			else {
				((TextView) getView().findViewById(R.id.description_one)).setText(String.format(getString(R.string.already_linked_one), getString(R.string.app_name), getString(titleId)));
				((TextView) getView().findViewById(R.id.description_two)).setText(String.format(getString(R.string.already_linked_two), getString(titleId)));
			}
		}
	}
	
	private void setUnlinkButtonVisible() {
		if (getView() != null) {
			getView().findViewById(R.id.link_button).setVisibility(View.GONE);
			getView().findViewById(R.id.unlink_button).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * POSTs an empty payload to the tag's unlink endpoint. On 200 it hides the unlink button,
	 * clears the WALGREENS flag when relevant and navigates back; any other code shows an error
	 * dialog and logs.
	 */
	private void unlink() {
		
		HashMap<String, String> fields = new HashMap<>();
		fields.put("type", "unlinking "+appTag);

		LoggingManager.logEvent(LoggingManager.LOGEVENT.APP_GALLERY, fields);
		
		progressDialog.setMessage(R.string.unlinking);
		progressDialog.show();

		final String key;
		if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
			key = AppUrl.POST_WG_UNLINK.key();
		else if (appTag.equals(AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag()))
			key = AppUrl.POST_MFP_UNLINK.key();
		else if (appTag.equals(AppLinkUtil.LinkedApp.RUN_KEEPER.getTag()))
			key = AppUrl.POST_RK_UNLINK.key();
		else if (appTag.equals(AppLinkUtil.LinkedApp.EVERY_MOVE.getTag()))
			key = AppUrl.POST_EM_UNLINK.key();
		else {
			// An unknown tag is handled as in checkStatus: it is reported, and the dialog is
			// dismissed so it does not stay up.
			IllegalStateException ise = new IllegalStateException("invalid appTag:"+appTag);
			Crashlytics.getInstance().core.logException(ise);
			Log.e(FRAGMENT_TAG, "problem in unlink()", ise);
			progressDialog.dismiss();
			return;
		}

		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				progressDialog.dismiss();
				
				switch (resultCode) {
				case 200:

					if (getView() != null)
						getView().findViewById(R.id.unlink_button).setVisibility(View.GONE);
					if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
						AppLinkUtil.setLinkedToWalgreens(false);
					// The fragment may be detached by the time the reply arrives, so activity
					// calls are guarded.
					if (getActivity() != null) {
						((BriratecMainActivity)getActivity()).pressBackButton();
					}
					
					break;
				default:
					if (getActivity() != null) {
						BriratecInfoDialog.showErrorDialog(getActivity(), R.string.error, getString(R.string.unlink_failed), false);
					}
					Log.e("fragment_APP_LINK", "failure to unlink, http code:"+resultCode);
				}
			}
		};

		User ruser = ((BriratecMainActivity) getActivity()).getCurrentUser();

		Intent intent = BriratecRestService.buildPostIntent(new IntentParams.Builder(
				getActivity(), key, resultReceiver).cls(BriratecRestService.class)
				.payload("").user(ruser).build());
		getActivity().startService(intent);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// arguments must already hold the tag; checkStatus calls appTag.equals and would fail on
		// null.
		appTag = arguments.getString(BUNDLE_APP_TAG);
		// The dialog must exist before onResume calls checkStatus.
		progressDialog = new BriratecProgressDialog(getActivity());
		
		((BriratecMainActivity)getActivity()).setFragmentTitle(titleId);
		
		getView().findViewById(R.id.link_button).setOnClickListener(v -> link());
		
		getView().findViewById(R.id.unlink_button).setOnClickListener(v -> unlink());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cached Bundle is what the later lifecycle methods and setNewArguments work on.
		this.arguments = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.app_link_layout, container, false);
		((ImageView) rootView.findViewById(R.id.app_gallery_icon)).setImageResource(arguments.getInt(BUNDLE_ICON));
		// 0 when the title is absent.
		titleId = arguments.getInt(BUNDLE_TITLE, 0);
		((TextView) rootView.findViewById(R.id.link_with)).setText(titleId);
		
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Status is queried again on every resume, so coming back from the web view or browser
		// after linking refreshes the buttons.
		checkStatus();
	}
	
	@Override
	public void setNewArguments(Bundle bundle) {
		// With existing arguments, keys in bundle overwrite matching keys and the rest stay; with
		// none, bundle is adopted; a null bundle is ignored. appTag and titleId take new values
		// only when onActivityCreated and onCreateView next run.
		if (arguments != null && bundle != null) {
			arguments.putAll(bundle);
		}
		else if (bundle != null) {
			this.arguments = bundle;
		}
	}
}
