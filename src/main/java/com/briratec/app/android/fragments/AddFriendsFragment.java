/*
 * Lets the user search for other users and add one as a friend. The search box's Search action and
 * the search button both call runSearch, which hides the keyboard, shows the progress dialog and
 * sends the trimmed text to the API. A 200 reply is parsed into searchResults, the list that backs
 * the adapter, and then the adapter is refreshed. The adapter calls back into addFriend, which
 * sends the request and reruns the search on any reply. The view and dialog come from onCreateView
 * and the list and adapter from onActivityCreated, so searches depend on that order having run.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.AddFriendsArrayAdapter;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.FriendUser;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * A fragment for searching for users and adding them as friends.
 */
public class AddFriendsFragment extends ListFragment implements
        AddFriendsArrayAdapter.AddFriendsCallback, ProfilePhotoLibrary.ProfilePhotoLibraryListener {

    /**
     * Also used as the log tag for every log message in this fragment.
     */
    public final static String FRAGMENT_TAG = "fragment_ADD_FRIENDS";
    /**
     * Adapter for the search results list.
     */
    private AddFriendsArrayAdapter arrayAdapter;

    /**
     * Created in onCreateView and shared by the search and add-friend requests; each reply
     * dismisses it.
     */
    private BriratecProgressDialog dialog;

    /**
     * Obtained from ProfilePhotoLibrary.getInstance() in onCreate; this fragment is a listener
     * from then until onDestroy.
     */
    private ProfilePhotoLibrary photoLibrary;

    /**
     * The same list object is handed to the adapter and to the response parser, which fills it in
     * place. The adapter only shows the change after notifyDataSetChanged.
     */
    private ArrayList<FriendUser> searchResults;

    /**
     * Root view inflated in onCreateView; runSearch finds the search box through it.
     */
    private View view;
	private static final String GA_SCREEN_NAME = "AddFriends";

    /**
     * Hides the keyboard and searches for friends matching the search box text.
     */
    private void runSearch() {
        // A search can be triggered from an addFriend reply after the fragment has left its
        // activity, so this skips the work when there is no activity to cast or to ask for the
        // input service.
        if (isAdded() && getActivity() != null) {
            final EditText et = (EditText) view
                    .findViewById(R.id.searchBox);
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // A flag of 0 hides the keyboard whatever way it was opened.
            inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
            Log.i(FRAGMENT_TAG, "sending " + et.getText().toString());

            dialog.setMessage(R.string.searching);
            dialog.show();

            // Only the trimmed box text is sent. The host activity must be a BriratecMainActivity to
            // supply the current user.
            APIAccessUtil.searchForFriends(getActivity(),
                    ((BriratecMainActivity) getActivity()).getCurrentUser(), et
                    .getText().toString().trim(),
                    new ExtendedResultReceiver(new Handler(),
                            getActivity()) {
                        @Override
                        public void onReceiveValidResult(int resultCode,
                                Bundle resultData) {

                            // Dismissed before the code is checked, so the dialog goes away on
                            // failures too.
                            dialog.dismiss();

                            String body = BaseRestService
                                    .getResponseStringFromBundle(resultData);

                            // Only 200 counts as success; any other code, for example 404, is
                            // logged with the body and the previous results stay on screen.
                            switch (resultCode) {
                                case 200:

                                    if (isResumed())
                                        dialog.dismiss();
                                    try {

                                        // The parser receives the shared results list and the
                                        // photo library along with the raw body.
                                        APIResponseParser
                                                .handleSearchFriendsResult(AddFriendsFragment.this.getActivity(), body,
                                                        searchResults,
                                                        photoLibrary);
                                        // Needed so the list view re-reads searchResults after the
                                        // parser has changed it.
                                        arrayAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        // Parse failures are logged locally and also reported to
                                        // Crashlytics.
                                        Log.e(FRAGMENT_TAG,
                                                "Couldn't parse friend search response.",
                                                e);
                                Crashlytics.getInstance().core
                                        .logException(e);
                                    }
                                    break;

                                default:
                                    Log.e(FRAGMENT_TAG,
                                            "friend search resultCode: "
                                                    + resultCode
                                                    + ", body: " + body);
                                    break;
                            }

                        }

                    });
        }
    }

    /**
     * Called through the adapter callback with the chosen user's id. It shows the dialog, sends
     * the add request for the current user, and on any reply reruns the search with the box's
     * current text so the rows are reloaded; the result code is only logged.
     */
    @Override
    public void addFriend(final long userID) {
        if (getActivity() == null)
            return;

        dialog.setMessage(R.string.adding_friend);
        dialog.show();

        ExtendedResultReceiver receiver =
                new ExtendedResultReceiver(new Handler(),
                        getActivity()) {
                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle resultData) {

                        dialog.dismiss();

                        // Runs before the code is checked, so the list is reloaded whether or not
                        // the add succeeded.
                        runSearch();

                        switch (resultCode) {
                            case 200:
                                Log.d(FRAGMENT_TAG, "friend " + userID + " added successfully.");
                                break;
                            default:
                                String body =
                                        BaseRestService
                                                .getResponseStringFromBundle(resultData);

                                Log.e(FRAGMENT_TAG, "failure to add friend " + userID
                                        + ", http code:" + resultCode + ", body: " + body);
                                break;
                        }

                    }

                };

        // The host activity must be a BriratecMainActivity, or this cast throws a
        // ClassCastException.
        APIAccessUtil.addFriend(getActivity(),
                ((BriratecMainActivity) getActivity()).getCurrentUser(),
                userID, receiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new empty list and adapter are made each time the activity is created, and this
        // fragment is set as the adapter's callback so row actions reach addFriend.
        searchResults = new ArrayList<>();
        arrayAdapter = new AddFriendsArrayAdapter(getActivity(), searchResults);
        arrayAdapter.setCallBack(this);
        setListAdapter(arrayAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		 // Logs the analytics screen hit, then registers for photo updates; the registration is
		 // undone in onDestroy.
		 GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
         super.onCreate(savedInstanceState);
        photoLibrary = ProfilePhotoLibrary.getInstance();
        photoLibrary.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.add_friends_view,
                container, false);
        // The dialog is bound to the current activity and recreated with each new view.
        dialog = new BriratecProgressDialog(getActivity());

        // The font is loaded from the assets each time the view is created and applied only to the
        // search box.
        Typeface defTf = Typeface.createFromAsset(getActivity()
                .getAssets(),
                "fonts/OpenSans-CondBold.ttf");
        EditText et = (EditText) view.findViewById(R.id.searchBox);
        et.setTypeface(defTf);
        et.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only the Search action is consumed; any other action returns false so the editor's
            // default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch();
                handled = true;
            }
            return handled;
        });

        view.findViewById(R.id.searchButton).setOnClickListener(
                v -> runSearch());

        return view;
    }

    @Override
    public void onDestroy() {

        // Unregisters here so the shared library stops notifying this fragment once it is
        // destroyed.
        photoLibrary.removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onPhotosUpdated() {
        // Photo updates can arrive after onCreate registers the listener but before
        // onActivityCreated creates the adapter.
        if (arrayAdapter != null)
            arrayAdapter.notifyDataSetChanged();
    }
}
