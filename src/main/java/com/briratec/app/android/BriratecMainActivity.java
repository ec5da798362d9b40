/*
 * Hosts the app's screens in one content frame and keeps its own back stack as a list of
 * FragmentRecord entries. switchToFragment builds a fragment for a FragmentType through
 * setUpNewFragment, records it, swaps it in, and sets the header from the type's title id and
 * HeaderSpec; goBack pops a record and shows the previous one again. onCreate checks the user
 * before completeOnCreate starts and binds BackgroundService, binds the Play billing service, and
 * lays out the drawer and the first screen. The service answers through mMessenger, whose
 * SafeHandler is given this activity as listener, and handleMessage routes each Messages value to
 * the open fragments, the pairing manager or a dialog. The cached user, the stack and the service
 * messenger are shared across methods, so completeOnCreate must run before any navigation. Until
 * onServiceConnected sets the messenger, sends to the service are only logged.
 */
package com.briratec.app.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.briratec.BriratecFramework;
import com.briratec.app.android.alarm.AlarmAddFragment;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.alarm.AlarmsHubFragment;
import com.briratec.app.android.alarm.AlarmsMasterFragment;
import com.briratec.app.android.alarm.RemindersHubFragment;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.chat.ChatConversationFragment;
import com.briratec.app.android.chat.ChatNewFragment;
import com.briratec.app.android.chat.ChatThreadsFragment;
import com.briratec.app.android.customviews.ChartPopupMenu;
import com.briratec.app.android.customviews.HeaderBar;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.dialogs.FirmwareUpdateDialog;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.app.android.features.journal.JournalCalendarFragment;
import com.briratec.app.android.features.journal.JournalEditFragment;
import com.briratec.app.android.features.journal.JournalEntryFragment;
import com.briratec.app.android.features.journal.JournalHistoryFragment;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogViewFragment;
import com.briratec.app.android.features.onboarding.TutorialSlideFragment;
import com.briratec.app.android.features.pdfexport.ProcessingReportFragment;
import com.briratec.app.android.features.pdfexport.ShareMyDataFragment;
import com.briratec.app.android.features.questionnaire.QuestionnaireFragment;
import com.briratec.app.android.features.settings.AppSettingsFragment;
import com.briratec.app.android.features.settings.BabySettingsFragment;
import com.briratec.app.android.features.settings.GeneralNotificationSettingsFragment;
import com.briratec.app.android.features.settings.GoalSettingsFragment;
import com.briratec.app.android.features.settings.UserSettingsFragment;
import com.briratec.app.android.features.sleep.SleepDemoFragment;
import com.briratec.app.android.features.sleep.SleepSessionDetailFragment;
import com.briratec.app.android.features.sleep.SleepSessionEditFragment;
import com.briratec.app.android.features.sleep.SleepSummaryFragment;
import com.briratec.app.android.fragments.AddFriendsFragment;
import com.briratec.app.android.fragments.AddJournalLogFragment;
import com.briratec.app.android.fragments.AlarmReminderFragment;
import com.briratec.app.android.fragments.AppGalleryFragment;
import com.briratec.app.android.fragments.AppLinkFragment;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.android.fragments.DeviceDebugInfoFragment;
import com.briratec.app.android.fragments.DeviceOptionsFragment;
import com.briratec.app.android.fragments.FlowFragment;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.fragments.LogEditingDashboardFragment;
import com.briratec.app.android.fragments.LogEditingDayFragment;
import com.briratec.app.android.fragments.OptionsFragment;
import com.briratec.app.android.fragments.ParentTypeFragment;
import com.briratec.app.android.fragments.SinglePageSettingsFragment;
import com.briratec.app.android.fragments.StoreFragment;
import com.briratec.app.android.fragments.BriratecNavigationFragment;
import com.briratec.app.android.fragments.BriratecWebViewFragment;
import com.briratec.app.android.fragments.TestFragment;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.fragments.TipsFragment;
import com.briratec.app.android.fragments.TrackerEntitledFragment;
import com.briratec.app.android.fragments.UpdatableFragment;
import com.briratec.app.android.fragments.UserProfileFragment;
import com.briratec.app.android.fragments.WalgreensFragment;
import com.briratec.app.android.handler.SafeHandler;
import com.briratec.app.android.handler.SafeHandlerListener;
import com.briratec.app.android.leaderboard.LeaderboardFragment;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.pairing.PairingError;
import com.briratec.app.android.pairing.PairingManager;
import com.briratec.app.android.pairing.PairingScreen;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.constants.IntentConstants;
import com.briratec.app.constants.MobihelpConstants;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.Energy;
import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.temp.AspirationalSlidesActivity;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.ConfirmUserUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.PurchasesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.proto.scmp.NewDataAvailableMessage;
import com.briratec.rest.ActivityData;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.GaeApi;
import com.briratec.rest.InternalStorageUtil;
import com.briratec.rest.Motion;
import com.briratec.rest.User;
import com.briratec.sdk.PairingCallback;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.SyncResult;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primary activity of the app.
 */
@SuppressLint("NewApi")
public class BriratecMainActivity extends FragmentActivity implements SocialManager.SocialManagerListener,
        UserProfileFragment.UserProfileFragmentOnCompleteListener, FirmwareUpdateDialog.FirmwareUpdateCallBack,
        SafeHandlerListener, EnabledFeaturesUtil.ServiceResultListener, DependencyInjector, ChartPopupMenu.OptionClickListener {

    /**
     * Intent extra holding a serialized FragmentType; initStartingLayout reads it at launch and
     * onNewIntent reads it when the activity is already running.
     */
    public static final String STARTING_FRAGMENT_TYPE_INTENT = "starting_fragment_type_intent";
    /**
     * Args flag. When true, switchToFragment trims the stack before pushing the new record.
     */
    public static final String BUNDLE_CLEAR_STACK = "bundle_clear_stack";
    /**
     * Args flag read with a default of true. Null args and args without this key lead to different
     * left buttons; see setVisibilityAndTextFromFragmentType.
     */
    public static final String SHOW_MENU = "show_menu";
    /**
     * Local broadcast action that alarmsChangedReceiver is registered for.
     */
    public static final String ALARMS_CHANGED_RECEIVER = "alarms_changed";

    /**
     * Sentinel title ids, kept at zero or below so they can't clash with real string resource ids,
     * which are positive. HIDE_HEADER hides the header bar. DEFER_TITLE keeps the bar visible but
     * skips setFragmentTitle, so the title is left for someone else to set. TITLE_LOGO (0) shows
     * the logo instead of text.
     */
    private static final int HIDE_HEADER = -1;
    private static final int DEFER_TITLE = -2;
    private static final int TITLE_LOGO = 0;

    private static final String TAG = "BriratecMainActivity";
    private static final String DEBUG = "debug";

    /**
     * The activity's own navigation history, with the top at the end of the list. It is created in
     * completeOnCreate, so it stays null until the user check in onCreate succeeds.
     */
    private FragmentStack mStack;

    /**
     * Each screen type pairs three things: the tag used for FragmentManager lookups and for the
     * saved home screen, a title id (a string resource or one of the sentinels above), and a
     * HeaderSpec for the header's left and right buttons.
     */
    public enum FragmentType {
        MY_PROFILE("fragment_USER_PROFILE", R.string.my_profile),
        USER_PROFILE("fragment_USER_PROFILE:other", R.string.FRIENDS_PROFILE_TITLE),
        CHART("fragment_CHART", DEFER_TITLE, null),
        APP_GALLERY("fragment_APP_GALLERY", R.string.APP_GALLERY_TITLE),
        APP_LINK("fragment_APP_LINK", DEFER_TITLE),
        /**
         * The two literals differ, so the comparison is false and the left button here is MENU.
         * CHAT_CONVERSATION and CHAT_NEW use the same test.
         */
        ADD_FRIENDS("fragment_ADD_FRIENDS", R.string.MAIN_MENU_FRIENDS, new HeaderSpec.Builder()
                .left("brand_main".equals("brand_partner") ? HeaderBar.LeftButton.BACK : HeaderBar.LeftButton.MENU).build()),
        TIPS("fragment_TIPS", R.string.MAIN_MENU_HELP, new HeaderSpec.Builder().right(HeaderBar.RightButton.REFRESH)
                .build()),
        PAIRING("PAIRING", HIDE_HEADER, new HeaderSpec.Builder()
                .left(HeaderBar.LeftButton.NONE).build()),
        /**
         * setUpNewFragment has no case for this type, so switching to it reaches that method's
         * default branch and throws IllegalArgumentException.
         */
        FW_UPDATE("PairingFwUpdateFragment", TITLE_LOGO),
        TEST("fragment_TEST", R.string.testing),
        TILES("fragment_TILES", TITLE_LOGO),
        CHAT_THREADS("fragment_CHAT_THREADS", R.string.CHAT_TITLE, new HeaderSpec.Builder()
                .right(HeaderBar.RightButton.COMPOSE)
                .build()),
        CHAT_CONVERSATION("fragment_CHAT_CONV", DEFER_TITLE,
                new HeaderSpec.Builder()
                        .left("brand_main".equals("brand_partner") ? HeaderBar.LeftButton.BACK : HeaderBar.LeftButton.MENU)
                        .right(HeaderBar.RightButton.PORTRAIT)
                        .build()),
        CHAT_NEW("fragment_CHAT_NEW", R.string.CHAT_NEW_MESSAGE, new HeaderSpec.Builder()
                .left("brand_main".equals("brand_partner") ? HeaderBar.LeftButton.BACK : HeaderBar.LeftButton.MENU)
                .build()),
        LEADERBOARD("fragment_LEADERBOARD", R.string.friends,
                new HeaderSpec.Builder().right(HeaderBar.RightButton.ADD_FRIENDS).build()),
        GOAL_SETTINGS("fragment_GOAL_SETTINGS", R.string.GOALS_SETTINGS_HEADER),
        APP_SETTINGS("fragment_APP_SETTINGS", R.string.app_settings_title),
        USER_SETTINGS("UserSettingsFragment", R.string.user_settings_title),
        BABY_SETTINGS("BabySettingsFragment", R.string.baby_settings_title),
        WEB_VIEW("fragment_WEB_VIEW", DEFER_TITLE),
        SLEEP_DEMO("SleepDemoFragment", DEFER_TITLE),
        SLEEP_SUMMARY("SleepSummaryFragment", R.string.sleep_word),
        /**
         * SLEEP_DETAIL and SLEEP_EDIT share one tag. getFragmentTypeByTag resolves the tag to
         * SLEEP_DETAIL, which is declared first, and a tag lookup for either type finds whichever
         * sleep fragment currently holds the tag.
         */
        SLEEP_DETAIL("SleepSessionDetailFragment", R.string.sleep_detail, new HeaderSpec.Builder()
                .left(HeaderBar.LeftButton.BACK).right(HeaderBar.RightButton.EDIT).build()),
        SLEEP_EDIT("SleepSessionDetailFragment", R.string.sleep_session_edit, new HeaderSpec.Builder()
                .left(HeaderBar.LeftButton.BACK).build()),
        /**
         * Shares WEB_VIEW's tag, so a tag lookup for either type finds whichever of the two
         * fragments is attached.
         */
        QUESTIONNAIRE("fragment_WEB_VIEW", DEFER_TITLE),
        DEVICE_SETTINGS("fragment_DEVICE_OPTIONS", R.string.MAIN_MENU_TRACKER, new HeaderSpec.Builder()
                .left(HeaderBar.LeftButton.MENU)
                .build()),
        SINGLE_PAGE_SETTINGS("fragment_SINGLE_PAGE_SETTINGS", R.string.MAIN_MENU_TRACKER, new HeaderSpec.Builder()
                .left(HeaderBar.LeftButton.MENU)
                .build()),
        DEVICE_INFO("fragment_DEVICE_DEBUG_INFO", R.string.SETTINGS_DEVICE_TITLE, new HeaderSpec.Builder()
                .left(HeaderBar.LeftButton.BACK)
                .build()),
        /**
         * MY_LAND and FEEDBACK never reach setUpNewFragment through switchToFragment.
         * showSpecialUI starts an activity or the support screen for them and returns true first.
         */
        MY_LAND("my_land_not_a_fragment", TITLE_LOGO),
        FEEDBACK("feedback_not_a_fragment", TITLE_LOGO),
        ALARMS_LIST("AlarmsHubFragment", R.string.ALARM_SCRN_HEADER),
        ALARMS_MASTER_LIST("fragment_ALARMS", R.string.ALARM_MASTER_SCRN_HEADER,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.NONE).build()),
        JOURNAL_ALARMS_LIST("RemindersHub", R.string.REMINDER_SCRN_HEADER),
        ALARM_SET("fragment_ALARM_SET", DEFER_TITLE,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.NONE).build()),
        WALGREENS("fragment_WALGREENS", HIDE_HEADER,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.NONE).build()),
        IN_APP_PURCHASES("InAppPurchasesFragment", HIDE_HEADER,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.NONE).build()),
        TUTORIAL_SLIDES("fragment_TUTORIAL_SLIDES", HIDE_HEADER),
        GENERAL_NOTIFICATION_SETTINGS("fragment_NOTIFICATIONS", R.string.notifications),
        CHART_JOURNAL_EDIT("fragment_JOURNAL_EDIT", TITLE_LOGO),
        LOG_EDITING_DAYS("fragment_LOG_EDITING_DAY", R.string.LOG_DASHBOARD_HEADER,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.BACK).build()),
        LOG_EDITING_DASHBOARD("fragment_LOG_EDITING_DASHBOARD", R.string.LOG_DASHBOARD_HEADER,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.BACK).build()),
        JOURNAL_ENTRY("JournalEntry", TITLE_LOGO),
        JOURNAL_HISTORY("fragment_JOURNAL_HISTORY", DEFER_TITLE),
        JOURNAL_CALENDAR("JournalCalendarFrag", DEFER_TITLE),
        JOURNAL_DAY_VIEW("LogViewFragment", DEFER_TITLE,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.BACK).build()),
        ALARM_REMINDER("fragment_ALARM_REMINDER", R.string.LOG_DASHBOARD_HEADER,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.BACK).build()),
        SHARE_MY_DATA("ShareMyDataFragment", R.string.share_my_data_title,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.MENU).build()),
        SHARE_MY_DATA_PROCESSING_REPORT("ProcessingReportFragment", R.string.share_my_data_title,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.MENU).build()),
        TRACKER_ENTITLED("TrackerEntitledFragment", TITLE_LOGO),
        ADD_JOURNAL_LOG("AddJournalFragment", DEFER_TITLE),
        STORE("StoreFragment", R.string.store_title),
        PARENT_TYPE("ParentTypeFragment", R.string.user_type_header,
                new HeaderSpec.Builder().left(HeaderBar.LeftButton.NONE).build());

        private final String tag;
        /**
         * Read directly by setVisibilityAndTextFromFragmentType. Values below TITLE_LOGO are the
         * sentinels, not string resources.
         */
        private final int titleId;
        private final HeaderSpec headerSpec;

        /**
         * Types declared without a HeaderSpec get the builder defaults: MENU on the left and NONE
         * on the right.
         */
        FragmentType(String tag, int titleId) {
            this(tag, titleId, new HeaderSpec.Builder().build());
        }

        FragmentType(String tag, int titleId, HeaderSpec headerSpec) {
            this.tag = tag;
            this.titleId = titleId;
            this.headerSpec = headerSpec;
        }

        public String getTag() {
            return tag;
        }

        /**
         * TILES is used in two places: as the home screen when the saved home tag matches no type,
         * and as the record that removeAllButHome keeps at the bottom of the stack.
         */
        public static FragmentType getDefaultHomeType() {
            return TILES;
        }
    }


    /**
     * Immutable pair of header buttons, built once per FragmentType.
     * setVisibilityAndTextFromFragmentType applies it in its default branch, where it overrides
     * the left button chosen from SHOW_MENU.
     */
    private static class HeaderSpec {
        // Note: The default values are set by the builder
        private final HeaderBar.RightButton right;
        private final HeaderBar.LeftButton left;

        private HeaderSpec(Builder builder) {
            right = builder.right;
            left = builder.left;
        }

        public HeaderBar.LeftButton left() {
            return left;
        }

        public HeaderBar.RightButton right() {
            return right;
        }

        /**
         * Each setter returns the builder, so enum constants can chain left and right before
         * build. A side that is never set keeps MENU on the left and NONE on the right.
         */
        static class Builder {
            private HeaderBar.RightButton right = HeaderBar.RightButton.NONE;
            private HeaderBar.LeftButton left = HeaderBar.LeftButton.MENU;

            HeaderSpec build() {
                return new HeaderSpec(this);
            }

            Builder left(HeaderBar.LeftButton left) {
                this.left = left;
                return this;
            }

            Builder right(HeaderBar.RightButton right) {
                this.right = right;
                return this;
            }
        }
    }

    /**
     * Latest daily activity data. handleMessage stores each PEDOMETER_MSG_TYPE_ACTIVITY_DATA
     * payload here, and every new TILES fragment receives it as its activity_data argument.
     */
    private ActivityData currentActivityData;
    private PairingManager pairingManager;
    private View drawer;
    private DrawerLayout drawerLayout;
    /**
     * Tracker connection state as last reported. CONNECTED and DISCONNECTED messages set it, and
     * DEVICE_STATUS_RESPONSE overwrites it only while the tiles screen is attached. Read through
     * isConnected().
     */
    private boolean isConnected = false;
    /**
     * Makes the tiles screen's onConnected run only for the first status response that reports a
     * connection. Later responses just forward the status bundle.
     */
    private boolean firstStatusUpdate = true;

    /**
     * On first use, builds the manager with every PairingScreen except TUTORIALS and POST_PAIRING,
     * then keeps returning that same instance. As a result, all pairing, auth and
     * firmware-progress messages reach one manager.
     */
    @Override
    public PairingManager getPairingManager() {
        if (pairingManager == null) {
            List<PairingScreen> screens = new ArrayList<>(Arrays.asList(PairingScreen.values()));
            screens.remove(PairingScreen.TUTORIALS);
            screens.remove(PairingScreen.POST_PAIRING);
            pairingManager = new PairingManager(screens, this);
        }
        return pairingManager;
    }

    /**
     * ArrayList-backed stack of FragmentRecord with the top at the end. peek and pop throw
     * IndexOutOfBoundsException on an empty list, so check isEmpty first.
     */
    private class FragmentStack {
        private final ArrayList<FragmentRecord> mStack;

        /**
         * Bundle key that the two-argument switchToFragment reads. When set, the switch shows the
         * top record again instead of pushing a new one.
         */
        static final String FROM_STACK = "from_stack";

        FragmentStack() {
            mStack = new ArrayList<>();
        }

        public int size() {
            return mStack.size();
        }

        public void add(FragmentRecord fr) {
            mStack.add(fr);
        }

        public void clear() {
            mStack.clear();
        }

        public boolean isEmpty() {
            return mStack.isEmpty();
        }

        FragmentRecord peek() {
            return mStack.get(mStack.size() - 1);
        }

        FragmentRecord pop() {
            return mStack.remove(mStack.size() - 1);
        }

        /**
         * Leaves a single, freshly built home record with no bundle; for example, [TILES, CHART,
         * TIPS] becomes [new TILES]. switchToFragment then pushes the target on top of it.
         * Building it runs setUpNewFragment for TILES, which needs a loaded user.
         */
        void removeAllButHome() {
            mStack.clear();
            mStack.add(
                    new FragmentRecord(
                            setUpNewFragment(FragmentType.getDefaultHomeType(), null),
                            FragmentType.getDefaultHomeType(), null));

        }
    }

    /**
     * Each flag is set just before a system settings screen opens, so onPostResume can tell the
     * user is returning from it. It is cleared on the first resume afterwards.
     */
    private boolean mInLocationSettings = false;
    private boolean mInNotificationAccessSettings = false;

    /**
     * Binds dynamically to the Google Play Store in-app purchase API.
     */
    private IInAppBillingService mBillingService;

    /**
     * Tracks the Play billing binding. Connecting wraps the binder and starts fetching owned
     * purchases. Disconnecting sets the reference to null, which also makes
     * unbindInAppBillingService skip the unbind.
     */
    private final ServiceConnection mBillingServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            getPurchases();
        }
    };

    /**
     * Starts the purchase query at the first page, with no continuation token.
     */
    private void getPurchases() {
        getPurchases(null);
    }

    /**
     * Gets any purchases associated with this user in the Google Play Store.
     */
    private void getPurchases(String continuationToken) {
        // The billing query is a blocking binder call, so it runs in doInBackground. Parsing and
        // receipt upload happen in onPostExecute on the main thread. Each further page of results
        // starts another task.
        new AsyncTask<String, Void, Bundle>() {

            @Override
            protected Bundle doInBackground(String... params) {
                try {
                    String continuationToken = null;
                    // A null token is passed as a single String argument, so params holds one null
                    // element on the first page rather than being empty.
                    if (params.length > 0) {
                        continuationToken = params[0];
                    }
                    Bundle ownedItems;
                    Log.d("InAppPurchasesFragment", "getting purchases");
                    ownedItems = mBillingService.getPurchases(3 /* api version */, getPackageName(),
                            "inapp" /* item type */, continuationToken);
                    return ownedItems;
                } catch (RemoteException e) {
                    Crashlytics.getInstance().core.logException(e);
                }
                // On RemoteException the task returns null. onPostExecute then skips both the
                // receipt upload and the final enableFeaturesFromPurchases call for this run.
                return null;
            }

            @Override
            protected void onPostExecute(Bundle ownedItems) {
                if (ownedItems != null) {
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // 0 is the billing API's success code. Any other code ends the paging without
                    // enabling features.
                    if (response == 0) {
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        // The signature list is index-aligned with the purchase data list, so
                        // signatures.get(i) belongs to purchaseDataList.get(i).
                        ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        if (purchaseDataList != null) {
                            for (int i = 0; i < purchaseDataList.size(); i++) {
                                String purchaseData = purchaseDataList.get(i);
                                Log.d("InAppPurchasesFragment", "purchase data received");
                                try {
                                    JSONObject object = new JSONObject(purchaseData);
                                    String productId = object.getString("productId");
                                    // Each purchase carries a JSON developerPayload naming the
                                    // user who bought it. A missing field throws JSONException,
                                    // which is logged and skips only that purchase; the loop goes
                                    // on with the next one.
                                    String developerPayload = object.getString("developerPayload");
                                    JSONObject developerPayloadObject = new JSONObject(developerPayload);
                                    long userId = developerPayloadObject.getLong("userId");
                                    Log.d("InAppPurchasesFragment", userId + "");
                                    String purchaseToken = object.getString("purchaseToken");
                                    InAppPurchasesFragment.Product product = InAppPurchasesFragment.Product.getProductFromProductId(productId);
                                    if (product != null) {
                                        // Only purchases whose payload userId equals the signed-in
                                        // user's id are marked purchased and have their receipt
                                        // sent. For example, payload 42 with user 42 is recorded,
                                        // while payload 42 with user 7 is left untouched.
                                        if (me.getBriratecUserId() == userId) {
                                            product.setPurchased(true);
                                            product.setPurchaseToken(purchaseToken);
                                            if (signatures != null) {
                                                String signature = signatures.get(i);
                                                PurchasesUtil.sendReceiptData(BriratecMainActivity.this, null, purchaseData, signature, me);
                                            } else {
                                                PurchasesUtil.sendReceiptData(BriratecMainActivity.this, null, purchaseData, null, me);
                                            }
                                        }
                                    } else {
                                        Exception e = new RuntimeException("unknown productId: " + productId);
                                        Crashlytics.getInstance().core.logException(e);
                                        Log.e(TAG, "unknown productId: " + productId, e);
                                    }
                                } catch (JSONException e) {
                                    Crashlytics.getInstance().core.logException(e);
                                    Log.e(TAG, "failed to parse purchase data", e);
                                }
                            }
                        } else {
                            Exception e = new NullPointerException("purchase data list is null when retrieving IAPs");
                            Crashlytics.getInstance().core.logException(e);
                            Log.e(TAG, "purchase data list is null when retrieving IAPs", e);
                        }
                        // While a continuation token comes back, the method calls itself with it
                        // to fetch the next page. Features are enabled only after the page that
                        // returns no token.
                        if (continuationToken != null) {
                            getPurchases(continuationToken);
                        } else {
                            EnabledFeaturesUtil.enableFeaturesFromPurchases();
                        }
                    }
                }
            }
        }.execute(continuationToken);
    }


    /**
     * Binds to the background service.
     */
    private Messenger backgroundServiceMessenger;

    /**
     * The channel for getting messages from the background service.
     */
    private final Messenger mMessenger = new Messenger(new SafeHandler(this));

    /**
     * True from the first onServiceConnected until doUnbindBackgroundService. It guards the unbind
     * and the update request in onResume.
     */
    private boolean backgroundServiceBound;
    /**
     * On connect, registers mMessenger as the reply channel, asks for a data update, then sends
     * the requests that had to wait for a messenger.
     */
    private final ServiceConnection backgroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            backgroundServiceMessenger = new Messenger(service);
            Log.i(TAG, "Background Service Attached.");
            try {
                Message msg = Message.obtain();
                msg.obj = Messages.MSG_REGISTER_CLIENT;
                // replyTo tells the service where to answer: mMessenger's SafeHandler, which was
                // created with this activity as its listener.
                msg.replyTo = mMessenger;
                backgroundServiceMessenger.send(msg);
                Log.i(TAG, "requesting update from service");
                requestBackgroundServiceUpdate();
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                Log.e(TAG, "RemoteException in onServiceConnected()", e);
                Crashlytics.getInstance().core.logException(e);
            }
            Log.i(TAG, "Remote service connected");
            // Set even when the registration send failed, so a later doUnbindBackgroundService
            // still unbinds.
            backgroundServiceBound = true;
            // since the background service is only getting bound here
            // we have to make calls that are dependent on the service at this point.
            makeDeviceStatusRequest(); // need to initialize status bar updates
            sendGeneralNotificationGetRequest();
            // Rebroadcasts any push message carried by the launch intent's extras.
            sendFcmMessage(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, sends are logged and dropped until the service connects again.
            // backgroundServiceBound stays true, so the unbind still happens later.
            backgroundServiceMessenger = null;
            Log.i(TAG, "Remote service Disconnected.");
        }
    };

    /**
     * Created once and reused. The isShowing check below keeps repeated logout broadcasts from
     * stacking several dialogs.
     */
    private BriratecInfoDialog autoSignOutDialog;

    /**
     * Handles a forced sign-out broadcast ("loggedout"). It stops and unbinds the background
     * service, signs out the local database, ends feedback, logs AUTO_LOGOUT with the visible
     * screen's tag, and shows a non-cancelable dialog whose button restarts sign-in.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Got logged out broadcast");
            context.stopService(new Intent(context, BackgroundService.class));
            DatabaseHelper.getInstance(BriratecMainActivity.this).onSignOut(BriratecMainActivity.this);
            getFeedback().end(BriratecMainActivity.this);
            doUnbindBackgroundService();
            HashMap<String, String> params = new HashMap<>();
            // The screen tag is added only when the stack has a record, since peek throws on an
            // empty stack.
            if (!mStack.isEmpty()) {
                params.put("fragment", mStack.peek().mFragmentType.getTag());
            }
            LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTO_LOGOUT, params);
            if (autoSignOutDialog == null) {
                autoSignOutDialog = new BriratecInfoDialog(BriratecMainActivity.this);
                autoSignOutDialog.setTitle(R.string.force_sign_out_title);
                autoSignOutDialog.setMessage(R.string.force_sign_out_message);
                autoSignOutDialog.setCancelable(false);
                autoSignOutDialog.setPositiveButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoSignOutDialog.dismiss();
                        exitAndStartSignIn(true);
                    }
                });
            }
            if (!autoSignOutDialog.isShowing()) {
                autoSignOutDialog.show();
            }
        }
    };

    /**
     * Refreshes the alarm list and the tiles' alarm display, each only if attached. Registered in
     * onResume's success path and unregistered in onPause.
     */
    private final BroadcastReceiver alarmsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment alarmsMasterFragment = getExistingFragmentByFragmentType(FragmentType.ALARMS_MASTER_LIST);
            if (alarmsMasterFragment != null) {
                ((AlarmsMasterFragment) alarmsMasterFragment).refresh();
            }
            Fragment tilesFragment = getExistingFragmentByFragmentType(FragmentType.TILES);
            if (tilesFragment != null) {
                ((TilesFragment) tilesFragment).onAlarmsUpdated();
            }
        }
    };

    private BriratecInfoDialog needsConnectionDialog;
    private BriratecInfoDialog updateWaitDialog;

    /**
     * Offers a Bluetooth restart after a failed scan. The optional dialog's positive button sends
     * BLUETOOTH_RESTART to the background service.
     */
    private void displayBleResetPopup() {
        final BriratecInfoDialog dialog = new BriratecInfoDialog(this);
        dialog.setOptionalMode();
        dialog.setTitle(PairingError.SCAN_FAILED.getPrimaryTextId());
        dialog.setMessage(PairingError.SCAN_FAILED.getSecondaryTextId());
        dialog.setPositiveButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = Message.obtain();
                message.obj = Messages.BLUETOOTH_RESTART;
                sendMessageToBackgroundService(message);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private HeaderBar mHeader;
    /**
     * Default shared preferences. In this class they are only used to read the saved home screen
     * tag.
     */
    private SharedPreferences prefs;
    /**
     * The "user" preferences file in private mode. It holds the battery reminder time, tile layout
     * and chart ETags, and is also passed to user validation.
     */
    private SharedPreferences mPrefs;
    private User me;
    private SocialManager socialManager;
    private JournalManager journalManager;
    private ChartPopupMenu popupMenu;
    /**
     * Set when the user asks for a firmware check, so the INSTALL_UPDATE_FOUND reply shows a
     * result dialog. Cleared after that reply, after an INSTALL_UPDATE message, and when the
     * tracker is already updating.
     */
    private boolean userIsAskingForUpdate;

    /**
     * One stack entry: the fragment instance (reused when going back to it), its type, and the
     * bundle it was built with, which reincarnateOrUpdateCurrentFragment copies when showing the
     * entry again.
     */
    private class FragmentRecord {

        public final Fragment fragment;
        final FragmentType mFragmentType;
        public final Bundle bundle;

        private FragmentRecord(Fragment fragment, FragmentType fragmentType, Bundle bundle) {
            this.fragment = fragment;
            this.mFragmentType = fragmentType;
            this.bundle = bundle;
        }
    }

    /**
     * Highlights the drawer entry for the type, provided the navigation fragment is attached under
     * its tag.
     */
    private void updateMenuSelection(FragmentType fragmentType) {
        Fragment navFragment = getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment");
        if (navFragment != null) {
            ((BriratecNavigationFragment) navFragment).setSelected(fragmentType);
        }
    }

    /**
     * Searches linearly in declaration order and returns the first type with the tag, or null.
     * Shared tags resolve to the earlier type; for example, "fragment_WEB_VIEW" gives WEB_VIEW and
     * never QUESTIONNAIRE.
     */
    private FragmentType getFragmentTypeByTag(String tag) {
        for (FragmentType type : FragmentType.values()) {
            if (type.getTag().equals(tag)) {
                return type;
            }
        }
        return null;
    }

    //for updating existing fragments
    private Fragment getExistingFragmentByFragmentType(FragmentType type) {
        // Finds an attached fragment by the type's tag. Returns null when that screen is not in
        // the FragmentManager.
        return getSupportFragmentManager().findFragmentByTag(type.getTag());
    }

    /**
     * Builds a new fragment for a type and attaches the bundle as its arguments, creating an empty
     * bundle when none is given. Several types also get the current user under "user". This method
     * only creates; the caller decides whether to push a record. A passed bundle is changed in
     * place, so the record storing it sees the added keys.
     */
    private Fragment setUpNewFragment(FragmentType type, Bundle bundle) {
        Fragment nextFragment;
        if (bundle == null) {
            bundle = new Bundle();
        }

        switch (type) {
            case ADD_FRIENDS:
                nextFragment = new AddFriendsFragment();
                break;
            case ADD_JOURNAL_LOG:
                nextFragment = new AddJournalLogFragment();
                break;
            case ALARMS_LIST:
                nextFragment = new AlarmsHubFragment();
                break;
            case ALARMS_MASTER_LIST:
                nextFragment = new AlarmsMasterFragment();
                break;
            case ALARM_SET:
                nextFragment = new AlarmAddFragment();
                break;
            case ALARM_REMINDER:
                nextFragment = new AlarmReminderFragment();
                break;
            case APP_LINK:
                nextFragment = new AppLinkFragment();
                break;
            case APP_GALLERY:
                nextFragment = new AppGalleryFragment();
                break;
            case CHART_JOURNAL_EDIT:
                nextFragment = new JournalEditFragment();
                break;
            case CHAT_CONVERSATION:
                bundle.putSerializable("user", me);
                nextFragment = new ChatConversationFragment();
                break;
            case CHAT_NEW:
                nextFragment = new ChatNewFragment();
                break;
            case CHAT_THREADS:
                bundle.putSerializable("user", me);
                nextFragment = new ChatThreadsFragment();
                break;
            case GENERAL_NOTIFICATION_SETTINGS:
                nextFragment = new GeneralNotificationSettingsFragment();
                break;
            case TUTORIAL_SLIDES:
                nextFragment = new TutorialSlideFragment();
                break;
            case JOURNAL_ALARMS_LIST:
                nextFragment = new RemindersHubFragment();
                break;
            case JOURNAL_ENTRY:
                nextFragment = new JournalEntryFragment();
                break;
            case JOURNAL_CALENDAR:
                nextFragment = new JournalCalendarFragment();
                break;
            case JOURNAL_HISTORY:
                nextFragment = new JournalHistoryFragment();
                break;
            case JOURNAL_DAY_VIEW:
                nextFragment = new LogViewFragment();
                break;
            case CHART:
                bundle.putSerializable("user", me);
                nextFragment = new ChartFragment();
                break;
            case TIPS:
                nextFragment = new TipsFragment();
                break;
            case USER_PROFILE:
                nextFragment = new UserProfileFragment();
                break;
            case MY_PROFILE:
                bundle.putSerializable("user", me);
                bundle.putBoolean("isMe", true);
                nextFragment = new UserProfileFragment();
                break;
            case USER_SETTINGS:
                nextFragment = new UserSettingsFragment();
                break;
            case APP_SETTINGS:
                bundle.putSerializable("user", me);
                nextFragment = new AppSettingsFragment();
                break;
            case BABY_SETTINGS:
                nextFragment = new BabySettingsFragment();
                break;
            case GOAL_SETTINGS:
                bundle.putSerializable("user", me);
                nextFragment = new GoalSettingsFragment();
                break;
            case DEVICE_INFO:
                nextFragment = new DeviceDebugInfoFragment();
                break;
            case DEVICE_SETTINGS:
                nextFragment = new DeviceOptionsFragment();
                break;
            case WEB_VIEW:
                nextFragment = new BriratecWebViewFragment();
                break;
            case LEADERBOARD:
                bundle.putSerializable("user", me);
                nextFragment = new LeaderboardFragment();
                break;
            case LOG_EDITING_DAYS:
                nextFragment = new LogEditingDayFragment();
                break;
            case LOG_EDITING_DASHBOARD:
                nextFragment = new LogEditingDashboardFragment();
                break;
            case TILES:
                nextFragment = new TilesFragment();
                //this code will ensure we always have an activity data by the time this fragment is made.
                if (currentActivityData == null) {
                    // Falls back to the daily activity data stored on the user when no service
                    // update has arrived yet. This reads the cached user, so the user must be
                    // loaded before the home screen is built.
                    currentActivityData = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                }
                bundle.putSerializable("activity_data", currentActivityData);
                break;

            case PAIRING:
                // Without Bluetooth LE, the user sees a non-cancelable dialog whose button
                // switches to TILES. A FlowFragment is still returned and shown until that button
                // is pressed.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    nextFragment = new FlowFragment();
                } else {
                    final BriratecInfoDialog dialog = new BriratecInfoDialog(this);
                    dialog.setTitle(R.string.ble_not_supported_title);
                    dialog.setMessage(R.string.ble_not_supported_text);
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchToFragment(FragmentType.TILES, null);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    nextFragment = new FlowFragment();
                }
                break;
            case TEST:
                // The test screen receives the service messenger when it is built. The messenger
                // is null if the service has not connected yet.
                TestFragment testFragment = new TestFragment();
                testFragment.setService(backgroundServiceMessenger);
                nextFragment = testFragment;
                break;
            case QUESTIONNAIRE:
                nextFragment = new QuestionnaireFragment();
                break;
            case SINGLE_PAGE_SETTINGS:
                nextFragment = new SinglePageSettingsFragment();
                break;
            case SLEEP_SUMMARY:
                nextFragment = new SleepSummaryFragment();
                break;
            case SLEEP_DEMO:
                nextFragment = new SleepDemoFragment();
                break;
            case SLEEP_DETAIL:
                nextFragment = new SleepSessionDetailFragment();
                break;
            case SLEEP_EDIT:
                nextFragment = new SleepSessionEditFragment();
                break;
            case SHARE_MY_DATA:
                nextFragment = new ShareMyDataFragment();
                break;
            case SHARE_MY_DATA_PROCESSING_REPORT:
                nextFragment = new ProcessingReportFragment();
                break;
            case STORE:
                nextFragment = new StoreFragment();
                break;
            case WALGREENS:
                nextFragment = new WalgreensFragment();
                break;
            case IN_APP_PURCHASES:
                nextFragment = new InAppPurchasesFragment();
                break;
            case TRACKER_ENTITLED:
                nextFragment = new TrackerEntitledFragment();
                break;
            case PARENT_TYPE:
                nextFragment = new ParentTypeFragment();
                break;
            default:
                // Types with no case here, such as FW_UPDATE, MY_LAND and FEEDBACK, throw. The
                // last two are normally intercepted earlier by showSpecialUI.
                throw new IllegalArgumentException("Tried to switch to unhandled FragmentType " + type + ".");
        }

        nextFragment.setArguments(bundle);
        return nextFragment;
    }

    private FirmwareUpdateDialog firmwareUpdateDialog;
    private BriratecInfoDialog batteryWarningDialog;
    private BriratecInfoDialog alarmResultDialog;

    /**
     * Asks the server whether this app version is obsolete. On HTTP 200 with obsolete set to true,
     * it shows a non-cancelable dialog whose positive button finishes the activity. Other codes
     * and a false flag do nothing; a body without the field is logged and reported.
     */
    private void checkVersionValidation() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        try {
                            JSONObject responseBody = new JSONObject(BaseRestService.getResponseStringFromBundle(resultData));
                            boolean obsolete = responseBody.getBoolean("obsolete");
                            Log.d(TAG, "responseBody: " + responseBody);
                            if (obsolete) {
                                BriratecInfoDialog infoDialog = new BriratecInfoDialog(BriratecMainActivity.this);
                                infoDialog.setCancelable(false);
                                infoDialog.setTitle(R.string.force_update_header);
                                infoDialog.setMessage(R.string.force_update_desc);
                                infoDialog.setPositiveButton(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                                infoDialog.show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "exception thrown when getting response body for obsolete version validation: " + e.getMessage());
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                }
            }
        };
        startService(GaeApi.getInstance().getObsoleteVersionsIntent(this, resultReceiver));
    }

    /**
     * Runs once the user is confirmed valid. It starts the framework, builds the stack and layout,
     * starts and binds the services, sets up crash reporting and feedback for the user, then shows
     * the first screen. The stack, header and popup menu must exist before initStartingLayout,
     * which uses all three.
     */
    private void completeOnCreate(boolean fromLogin) {
        BriratecFramework.startFramework("YOUR_BRIRATEC_API_KEY", this);

        mStack = new FragmentStack();
        setTheme(R.style.AppTheme);
        setContentView(R.layout.content_frame);
        mHeader = (HeaderBar) findViewById(R.id.header_bar);
        popupMenu = new ChartPopupMenu(this, this);

        // Starts and binds BackgroundService. The binding completes asynchronously, in
        // backgroundServiceConnection.
        onUrlMapReady();

        Crashlytics.getInstance().core.setUserIdentifier(me.getBriratecUserId() + "");

        // Loads the feature set saved in shared preferences before the first screen is built.
        EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(this);

        if (me != null) {
            Crashlytics.getInstance().core.setUserEmail(me.getUsername());
            getFeedback().init(this, me);
        }

        // After a fresh login, clears the stored in-app purchase state. The billing query started
        // below fills it in again.
        if (getIntent().getBooleanExtra("from_login", false)) {
            InAppPurchasesFragment.Product.resetAllPurchases();
        }
        initStartingLayout();
        writeToHeartbeatFile();
        checkVersionValidation();
        // Once bound, the connection runs getPurchases, so purchase-based features are enabled
        // after startup.
        bindInAppBillingService();
    }

    /**
     * Appends one CSV line per creation, for example "m,<current UTC time>,BriratecMainActivity
     * onCreate()". The write runs in the background.
     */
    private void writeToHeartbeatFile() {
        StringBuilder sb = new StringBuilder();
        sb.append("m").append(",");
        sb.append(DateUtil.getCurrentTimeUTC()).append(",");
        sb.append("BriratecMainActivity onCreate()").append("\n");
        InternalStorageUtil.appendFileInBackground(this, "heartbeat.csv", sb.toString());
    }

    /**
     * The update dialog is created once, with this activity as its callback, and reused. The
     * INSTALL_UPDATE_FINISHED message dismisses it and sets the field back to null.
     */
    private void showFirmwareUpdateDialog() {
        if (firmwareUpdateDialog == null) {
            firmwareUpdateDialog = new FirmwareUpdateDialog(this, this);
        }
        firmwareUpdateDialog.show();
    }

    /**
     * Shown when the user asked for an update that is available but the tracker is not connected.
     * The dialog is created once and reused.
     */
    private void showFirmwareUpdateNeedsConnection() {
        if (needsConnectionDialog == null) {
            needsConnectionDialog = new BriratecInfoDialog(this);
            needsConnectionDialog.setTitle(R.string.DEVICE_UPDATE_TITLE);
            needsConnectionDialog.setMessage(R.string.needs_connection);
        }
        needsConnectionDialog.show();
    }

    /**
     * Replaces any earlier waiting dialog, so only one is on screen. The next INSTALL_UPDATE
     * message dismisses it.
     */
    private void showPreparingUpdate() {
        Log.v(TAG, "Showing manual firmware update available message");
        // first get rid of any previous update dialogs
        if (updateWaitDialog != null) {
            updateWaitDialog.dismiss();
            updateWaitDialog = null;
        }
        updateWaitDialog = new BriratecInfoDialog(this);
        updateWaitDialog.setMessage(R.string.preparing_update);
        updateWaitDialog.show();
    }

    /**
     * Wires the header buttons and the calendar popup, attaches the navigation drawer fragment,
     * then chooses and shows the first screen. It needs mHeader, popupMenu and mStack to be set.
     */
    private void initStartingLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawer = findViewById(R.id.drawer);
        // The menu button toggles the drawer. Opening it also hides the popup menu and the
        // keyboard and logs the menu screen event.
        mHeader.setButtonOnClickListener(R.id.nav_button, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(drawer)) {
                    GoogleAnalyticsUtil.createGaLog(getString(R.string.ga_category_button), getString(R.string.ga_action_click), GoogleAnalyticsUtil.MAIN_MENU_CLOSE);
                    drawerLayout.closeDrawer(drawer);
                } else {
                    GoogleAnalyticsUtil.createGaLog(getString(R.string.ga_category_button), getString(R.string.ga_action_click), GoogleAnalyticsUtil.MAIN_MENU_OPEN);
                    drawerLayout.openDrawer(drawer);
                    dismissPopUpViews();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.MENU_SCREEN);
                }
            }
        });

        // BACK and CANCEL both run the same back handling as the hardware key.
        mHeader.setButtonOnClickListener(R.id.back_button, new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mHeader.setButtonOnClickListener(HeaderBar.LeftButton.CANCEL.getViewId(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The calendar button opens the chart popup as a dropdown anchored to itself, or closes
        // the popup if it is already showing.
        final View calendarButton = mHeader.findViewById(HeaderBar.RightButton.CALENDAR.getViewId());
        calendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popupMenu.isShowing()) {
                    //hides options that are chart specific
                    popupMenu.setOptionVisibility(ChartPopupMenu.Option.DAY, View.GONE);
                    popupMenu.setOptionVisibility(ChartPopupMenu.Option.CHART, View.GONE);
                    popupMenu.setOptionVisibility(ChartPopupMenu.Option.LOG, View.GONE);
                    popupMenu.setOptionVisibility(ChartPopupMenu.Option.WEEK, View.GONE);

                    // Journal and heart-rate options are hidden when their feature is not enabled
                    // at the moment the menu opens.
                    if (!EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.HEARTRATE, View.GONE);
                    }
                    if (!EnabledFeaturesUtil.Feature.CONTINUOUS_HEARTRATE.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.CONTINUOUS_HEARTRATE, View.GONE);
                    }
                    if (!EnabledFeaturesUtil.Feature.PAIN_JOURNAL.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.PAIN, View.GONE);
                    }
                    if (!EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.ANXIETY, View.GONE);
                    }
                    if (!EnabledFeaturesUtil.Feature.SLEEP_QUALITY_JOURNAL.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.SLEEP_QUALITY, View.GONE);
                    }
                    if (!EnabledFeaturesUtil.Feature.MORNING_STIFFNESS_JOURNAL.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.MORNING_STIFFNESS, View.GONE);
                    }
                    if (!EnabledFeaturesUtil.Feature.FATIGUE_JOURNAL.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.FATIGUE, View.GONE);
                    }
                    if (!EnabledFeaturesUtil.Feature.GLOBAL_ASSESSMENT_OF_RA_JOURNAL.isEnabled()) {
                        popupMenu.setOptionVisibility(ChartPopupMenu.Option.RHEUMATOID_ARTHRITIS, View.GONE);
                    }
                    popupMenu.showAsDropDown(calendarButton, (int) calendarButton.getX(), (int) calendarButton.getY());
                } else {
                    dismissPopupMenu();
                }
            }
        });

        popupMenu.setOutsideTouchable(true);
        popupMenu.setFocusable(true);

        // In debug mode, the drawer fragment also gets the user's id as an argument.
        BriratecNavigationFragment navFragment = new BriratecNavigationFragment();
        if (BriratecApplication.isDebugMode()) {
            Bundle args = new Bundle();
            args.putLong("briratecUserId", me.getBriratecUserId());
            navFragment.setArguments(args);
        }

        // Attached under "Briratec_Navigation_Fragment", the tag that updateMenuSelection and
        // refreshMenu look up.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.nav_menu_frame, navFragment,
                "Briratec_Navigation_Fragment").commit();

        // These args carry the user but no SHOW_MENU key, so the first screen gets the menu button
        // by default.
        Bundle args = new Bundle();
        args.putSerializable("user", me);

        // The saved home tag picks the first screen. An unknown or missing tag matches no type and
        // falls back to TILES.
        FragmentType fragmentType = getFragmentTypeByTag(SharedPreferencesUtil.getHomeFragmentTag(prefs));
        if (fragmentType == null) {
            fragmentType = FragmentType.getDefaultHomeType();
        }
        // When the launch intent names a screen, the home screen is pushed underneath it first, so
        // going back from that screen lands on home instead of finishing. For example, home TILES
        // and requested CHART leave the stack as [TILES, CHART].
        if (getIntent().hasExtra(STARTING_FRAGMENT_TYPE_INTENT)) {
            Fragment contentFragment = setUpNewFragment(fragmentType, null);
            mStack.add(new FragmentRecord(contentFragment, fragmentType, null));
            fragmentType = (FragmentType) getIntent().getSerializableExtra(STARTING_FRAGMENT_TYPE_INTENT);
        }
        switchToFragment(fragmentType, args);
    }

    /**
     * Hides the chart popup and the soft keyboard, using the drawer's window token.
     */
    private void dismissPopUpViews() {
        dismissPopupMenu();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(drawer.getWindowToken(), 0);
    }

    private void showHeader(boolean show) {
        mHeader.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshMenu() {
        BriratecNavigationFragment navFragment = (BriratecNavigationFragment) getSupportFragmentManager()
                .findFragmentByTag("Briratec_Navigation_Fragment");

        if (navFragment != null) {
            navFragment.refreshMenu();
        }
    }

    private void setLeftButtonVisible(HeaderBar.LeftButton button) {
        mHeader.setLeftView(button);
    }

    private void setRightButtonVisible(HeaderBar.RightButton button) {
        mHeader.setRightView(button);
    }

    /**
     * Handles the types that are not ordinary content screens and returns true when
     * switchToFragment should stop. MY_LAND starts its own activity, FEEDBACK opens support, and
     * TIPS for the SBW vendor shows a contact dialog instead of the tips screen.
     */
    private boolean showSpecialUI(FragmentType fragmentType) {
        switch (fragmentType) {
            case TIPS:
                if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.SBW) {
                    BriratecInputAdditionalDialog additionalDialog = new BriratecInputAdditionalDialog(this);
                    additionalDialog.setAdditionalContent(View.inflate(this, R.layout.sbw_contact_support_layout, null));
                    additionalDialog.setPositiveButton(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            additionalDialog.dismiss();
                        }
                    });
                    additionalDialog.setNegativeButton(null);
                    additionalDialog.show();
                    return true;
                } else {
                    return false;
                }
            case MY_LAND:
                startActivity(new Intent(this, CCMyLandActivity.class));
                return true;
            case FEEDBACK:
                getFeedback().showSupport(this, me);
                return true;
            case QUESTIONNAIRE:
                return false;
            default:
                return false;
        }
    }

    /**
     * Sets up the header for a newly shown screen. The left button (menu or none) comes from
     * SHOW_MENU, visibility and title come from the type's title id, and then the per-type buttons
     * are applied.
     */
    private void setVisibilityAndTextFromFragmentType(FragmentType fragmentType, Bundle args) {
        // Null args give no menu button; args without the key give a menu button. For example,
        // GOAL_SETTINGS with null args gets NONE here, then MENU from its default HeaderSpec.
        boolean showMenu = args != null && args.getBoolean(SHOW_MENU, true);
        setLeftButtonVisible(showMenu ? HeaderBar.LeftButton.MENU : HeaderBar.LeftButton.NONE);
        // Only HIDE_HEADER hides the bar; DEFER_TITLE keeps it shown.
        showHeader(fragmentType.titleId != HIDE_HEADER);
        // Titles are set for ids of 0 and above, so TITLE_LOGO shows the logo and real string ids
        // show text. Both negative sentinels skip this step.
        if (fragmentType.titleId >= TITLE_LOGO) { //uses < 0 as magic numbers, this is a fudge so logo is shown
            setFragmentTitle(fragmentType.titleId);
        }

        switch (fragmentType) {
            // Web and questionnaire screens keep the left button chosen from SHOW_MENU and leave
            // the right button as it was.
            case QUESTIONNAIRE:
                return;
            case WEB_VIEW:
                return;
            // Charts add the calendar button only when the chart util enables its menu, and they
            // always get the menu button on the left.
            case CHART:
                if (getChartUtil().showMenu()) {
                    setRightButtonVisible(HeaderBar.RightButton.CALENDAR);
                }
                setLeftButtonVisible(HeaderBar.LeftButton.MENU);
                break;
            // The title can come from args under add_journal_fragment_title, so this type expects
            // non-null args. It then falls through to apply its HeaderSpec.
            case ADD_JOURNAL_LOG:
                String title = args.getString("add_journal_fragment_title");
                if (title != null) {
                    setFragmentTitle(title);
                } else {
                    setFragmentTitle(R.string.add_journal_log_title);
                }
                /* intentional fall-through */
            default:
                // For every type that reaches this branch, the HeaderSpec overrides the left
                // button set from SHOW_MENU.
                setRightButtonVisible(fragmentType.headerSpec.right());
                setLeftButtonVisible(fragmentType.headerSpec.left());
                break;
        }
    }

    /**
     * Created once and reused. The positive button stores -1 as the battery reminder time before
     * dismissing; the negative button only dismisses.
     */
    private void showBatteryWarningDialog() {
        if (batteryWarningDialog == null) {
            batteryWarningDialog = new BriratecInfoDialog(this);
            batteryWarningDialog.setTitle(R.string.battery_warning);
            batteryWarningDialog.setMessage(R.string.EVENT_MESSAGE_DEVICE_LOWBATTERY);
            batteryWarningDialog.setPositiveButton(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, -1L);
                    batteryWarningDialog.dismiss();
                }
            });
            batteryWarningDialog.setNegativeButton(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    batteryWarningDialog.dismiss();
                }
            });
        }
        batteryWarningDialog.show();
    }

    /**
     * Core navigation. A fresh switch pushes a new record unless that type is already on top. A
     * fromStack switch shows the top record again, reusing its fragment when the types match.
     * Either way, the fragment then replaces the content frame under the type's tag, and the
     * header, drawer and menu selection are updated.
     */
    private void switchToFragment(FragmentType fragmentType, Bundle args, boolean fromStack) {

        // Special types show their own UI and leave both the stack and the content frame
        // untouched.
        if (showSpecialUI(fragmentType)) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment nextFragment;
        if (!fromStack) {
            // Switching to the type already on top only closes the drawer and updates the
            // selection. For example, switching to TILES while TILES is on top builds nothing.
            if (!mStack.isEmpty() && mStack.peek().mFragmentType == fragmentType) {
                drawerLayout.closeDrawer(drawer);
                updateMenuSelection(fragmentType);
                return;
            }
            // A clear-stack request empties the history first. For the home type the stack is
            // emptied completely, so the new home record stands alone; for any other type, one
            // home record stays at the bottom. For example, [TILES, CHART] followed by LEADERBOARD
            // with the flag gives [TILES, LEADERBOARD].
            if (args != null && args.getBoolean(BUNDLE_CLEAR_STACK, false)) {
                if (fragmentType == FragmentType.getDefaultHomeType()) {
                    mStack.clear();
                } else {
                    mStack.removeAllButHome();
                }
            }
            // The record keeps the same bundle object that the fragment received as its arguments.
            nextFragment = setUpNewFragment(fragmentType, args);
            mStack.add(new FragmentRecord(nextFragment, fragmentType, args));
        } else {
            // In the fromStack case nothing is pushed. If the type differs from the top record, a
            // new fragment is built but not recorded.
            if (mStack.peek().mFragmentType == fragmentType && mStack.peek().fragment != null) {
                nextFragment = mStack.peek().fragment;
            } else {
                nextFragment = setUpNewFragment(fragmentType, args);
            }
        }
        FragmentTransaction ft = fragmentManager
                .beginTransaction();
        // replace swaps out the current content fragment. Fragments of earlier records stay
        // referenced from the stack so they can be reused when going back.
        ft.replace(R.id.content_frame, nextFragment, fragmentType.getTag());
        // The commit allows state loss because it can run after onSaveInstanceState, for example
        // from a service message. After destruction nothing is committed, but the stack has
        // already been changed above.
        if (!isDestroyed()) {
            ft.commitAllowingStateLoss();
            setVisibilityAndTextFromFragmentType(fragmentType, args);
            drawerLayout.closeDrawer(drawer);
            updateMenuSelection(fragmentType);
        }
    }

    public void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    //unlinks the linked vendor account from the app and updates the tiles.
    private void unlinkWalgreens() {
        AppLinkUtil.setLinkedToWalgreens(false);
        Fragment tilesFragment = getExistingFragmentByFragmentType(FragmentType.TILES);
        if (tilesFragment != null) {
            ((TilesFragment) tilesFragment).updateWalgreensStatus(false);
        }
    }

    /**
     * Before teardown, logs each journal type's reminder count and each tile's position in the
     * saved layout, then unbinds both services.
     */
    @Override
    protected void onDestroy() {
        for (JournalType type : JournalType.values()) { // journal closing analytics
            int count = AlarmTable.getInstance().getReminderCountForJournal(this, type);
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.REMINDERS, GoogleAnalyticsUtil.STATE_CLOSE, type.getKey(), count);
        }

        // tile reorder close app analytics
        List<DraggableTileView.TileSaveType> reorderedTiles = SharedPreferencesUtil.getTileConfiguration(mPrefs);
        // The loop index is the tile's position; for example, the third tile logs position 2.
        for (int i = 0; i < reorderedTiles.size(); i++) {
            DraggableTileView.TileSaveType type = reorderedTiles.get(i);
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.HOMESCREEN_TILE, GoogleAnalyticsUtil.STATE_CLOSE, String.format(Locale.US, GoogleAnalyticsUtil.TILE_POSITION, type.name()), i);
        }


        Log.i(TAG, "BriratecMainActivity onDestroy() " + DateUtil.getCurrentDateAsString());
        super.onDestroy();
        doUnbindBackgroundService();
        unbindInAppBillingService();
    }

    /**
     * Starts the background service as a started service before binding, so it keeps running after
     * this activity unbinds. It then syncs vendor link status, unsent receipts and alarms.
     */
    private void onUrlMapReady() {
        startService(new Intent(this, BackgroundService.class));
        doBindBackgroundService();

        AppLinkUtil.findWalgreensStatus(this);
        PurchasesUtil.sendUnsyncedReceipts(this, me);
        pullOrPushAlarms();
    }

    /**
     * If signing in, pulls the user's alarms from server.
     * Otherwise, sends any unsynced local alarms to server.
     */
    private void pullOrPushAlarms() {
        if (getIntent().getBooleanExtra("from_login", false)) {
            AlarmUtil.pullAlarmsFromServer(this);
        } else {
            AlarmUtil.pushUnsyncedAlarmsToServer(this);
        }
    }

    /**
     * Refreshes charts if they need to be refreshed
     */
    private void refreshCharts() {
        Log.d(TAG, "Charts refresh triggered.");

        // Opens the same "user" preferences file as the mPrefs field, under a local name.
        final SharedPreferences mPrefs = getSharedPreferences("user", 0);
        ExtendedResultReceiver webChartListReceiver = new ExtendedResultReceiver(new Handler(), this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String chartETagFromResponse = resultData.getString("ETag");
                String chartETagFromPrefs = SharedPreferencesUtil.getEtag(mPrefs, "webcharts");
                // Charts are downloaded only when the server reports an ETag different from the
                // stored one. For example, stored "a1" with response "a2" triggers a download; a
                // matching or missing response ETag does nothing.
                if (chartETagFromResponse != null && !chartETagFromResponse.equals(chartETagFromPrefs)) {
                    downloadCharts();
                }
            }
        };

        APIAccessUtil.refreshCharts(this, webChartListReceiver, getCurrentUser());
    }

    /**
     * Fetches again each chart type that has an app URL key and either no gating feature or an
     * enabled one. Each such type is marked unavailable just before its download is requested.
     */
    public void downloadCharts() {
        Log.d(TAG, "Charts download triggered.");

        // Resets the stored webcharts ETag before the downloads start.
        SharedPreferencesUtil.setEtag(mPrefs, "", "webcharts");

        for (ChartActivityType activityType : ChartActivityType.values()) {
            if (activityType.getAppUrlKey() != null) {
                if (activityType.getFeature() == null || activityType.getFeature().isEnabled()) { //if it is locked or disabled, don't pull the URL
                    SharedPreferencesUtil.setChartAvailableByType(this, activityType, false);
                    APIAccessUtil.downloadCharts(this, activityType, getCurrentUser());
                }
            }
        }
    }

    /**
     * Runs when the already-running activity receives a new intent: switches to the named screen
     * and forwards any push message. getIntent() still returns the launch intent, so later
     * from_login checks read that one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.hasExtra(STARTING_FRAGMENT_TYPE_INTENT)) {
            FragmentType fragmentType = (FragmentType) intent.getSerializableExtra(STARTING_FRAGMENT_TYPE_INTENT);
            switchToFragment(fragmentType, null);
        }
        sendFcmMessage(intent);
    }

    /**
     * Forwards a popup choice to the top screen if that screen listens for options. The stack is
     * expected to be non-empty here.
     */
    @Override
    public void onOptionClicked(ChartPopupMenu.Option option) {
        dismissPopupMenu();
        FragmentRecord fr = mStack.peek();
        if (fr != null) {
            Fragment f = fr.fragment;
            if (f != null && (f instanceof ChartPopupMenu.OptionClickListener)) {
                ((ChartPopupMenu.OptionClickListener) f).onOptionClicked(option);
            }
        }

    }

    /**
     * Unregisters the receivers that onResume's success path registered, so broadcasts are ignored
     * while paused.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "BriratecMainActivity onPause() " + DateUtil.getCurrentDateAsString());
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmsChangedReceiver);
    }

    /**
     * On return from a settings screen opened by openLocationSettings or
     * openNotificationAccessSettings, checks whether the user turned the feature on. If so, it
     * notifies the options screen or reloads the notification settings.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mInLocationSettings) {
            mInLocationSettings = false;
            if (LocationUtil.isLocationEnabled(this)) {
                // Looks up the options screen by the type OptionsFragment reports, and expects
                // that screen to be attached, since it opened the location settings.
                OptionsFragment optionsFragment = (OptionsFragment) getExistingFragmentByFragmentType(OptionsFragment.getOptionsFragmentType());
                optionsFragment.onLocationServicesTurnedOn();
            }
        }
        if (mInNotificationAccessSettings) {
            mInNotificationAccessSettings = false;
            if (GeneralNotificationSettingsUtil.isNotificationAccessOn(BriratecMainActivity.this)) {
                setUpGeneralNotificationSettingsFragment();
            }
        }
    }

    /**
     * Request code 1 is the one displayPermissionsPopup uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        // add each permission the user denies to the denied list.
        switch (requestCode) {
            case 1:
                List<String> deniedPermissions = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int result = grantResult[i];
                    if (result == PackageManager.PERMISSION_DENIED) {
                        // Only denials for which Android still allows a rationale are collected. A
                        // permission denied with "don't ask again" returns false here and is not
                        // requested again. For example, location denied once gives one entry and a
                        // rationale dialog.
                        if (shouldShowRequestPermissionRationale(permission)) {
                            // show rationale msg
                            deniedPermissions.add(permission);
                        }
                    }
                }
                if (deniedPermissions.size() > 0) {
                    String[] array = new String[deniedPermissions.size()];
                    // The rationale dialog's button requests these same permissions again.
                    showRationale(deniedPermissions.toArray(array));
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "BriratecMainActivity onRestart() " + DateUtil.getCurrentDateAsString());
        super.onRestart();
    }

    /**
     * Refreshes the cached user, then checks user and session. On success it registers the
     * receivers, asks the service for fresh data, loads social data, and may show the
     * tracker-entitled screen once. On failure the user is kicked out.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A nonzero status means Play services is missing or unusable, and the library's own error
        // dialog is shown.
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (errorCode != 0) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(BriratecMainActivity.this, errorCode, 0);
            dialog.show();
        }

        // getCurrentUser returns the cached user when one is set, so this reloads from storage
        // only after the cache was cleared.
        me = getCurrentUser();

        Runnable success = new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(BriratecMainActivity.this).registerReceiver(logoutReceiver, new IntentFilter("loggedout"));
                LocalBroadcastManager.getInstance(BriratecMainActivity.this).registerReceiver(alarmsChangedReceiver,
                        new IntentFilter(ALARMS_CHANGED_RECEIVER));
                Log.i(TAG, "BriratecMainActivity onResume() " + DateUtil.getCurrentDateAsString() + ". Setting service to interactive.");
                // An update is requested only once the service is bound and the user has a
                // tracker.
                if (backgroundServiceBound && me.hasTrackerId()) {
                    requestBackgroundServiceUpdate();
                }

                socialManager = SocialManager.getInstance();
                socialManager.setCurrentUser(me);
                socialManager.addSocialManagerListener(BriratecMainActivity.this);
                socialManager.loadAll(BriratecMainActivity.this);
                AppLinkUtil.getAllAvailabilities(BriratecMainActivity.this, me);
                // Do the tracker purchase actions only if user hasn't entitled his tracker purchase and have not seen the fragment
                if (!SharedPreferencesUtil.getTrackerEntitled(BriratecMainActivity.this) && SharedPreferencesUtil.getShowTrackerEntitled(BriratecMainActivity.this)) {
                    // The show flag is cleared before switching, so the entitled screen appears
                    // only once.
                    SharedPreferencesUtil.setShowTrackerEntitled(BriratecMainActivity.this, false);
                    switchToFragment(FragmentType.TRACKER_ENTITLED, null);
                }
            }
        };

        Runnable failure = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "User was kicked out by BriratecMainActivity because there wasn't a valid user in onResume()");
                UserPersister.getInstance().sendKickOut(BriratecMainActivity.this);
            }
        };
        ConfirmUserUtil.checkValidUserAndSession(this, me, mPrefs, success, failure);

        // When no push token is stored, asks Firebase for one.
        if (SharedPreferencesUtil.getFcmPushToken(this).equals("")) {
            Log.d(TAG, "firebase cloud messaging push token was an empty string.");
            FirebaseInstanceId.getInstance().getToken();
        }
    }

    /**
     * super is not called, so FragmentActivity saves no fragment or view state. A recreated
     * activity starts over through onCreate with nothing restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }

    /**
     * Called with the feature service result. Only HTTP 200 refreshes the screens for the new
     * feature set.
     */
    @Override
    public void onServiceResultReceived(int resultCode, boolean isObsolete, boolean forceClose) {
        switch (resultCode) {
            case 200:
                onUpdatedFeatureSet();
                break;
        }
    }

    /**
     * Starts the Flurry session with location reporting off. Refreshes charts except right after
     * login, where onUpdatedFeatureSet downloads them instead. Warns when Bluetooth is off.
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "BriratecMainActivity onStart() " + DateUtil.getCurrentDateAsString());
        super.onStart();
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(this);
        if (!getIntent().getBooleanExtra("from_login", false)) {
            refreshCharts();
        }

        if (!BluetoothUtil.isBluetoothOn()) {
            displayErrorDialog(R.string.error_bluetooth_off_two);
        }
    }

    /**
     * Persists the cached user each time the activity stops.
     */
    @Override
    protected void onStop() {
        Log.i(TAG, "BriratecMainActivity onStop() " + DateUtil.getCurrentDateAsString());
        UserPersister.getInstance().saveUser(this, me);
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Stops the background service, opens sign-in and finishes this activity. With forceSignIn,
     * the cached user is cleared and the logout extra is passed.
     */
    private void exitAndStartSignIn(boolean forceSignIn) {
        stopService(new Intent(this, BackgroundService.class));
        Intent registerIntent = new Intent();
        registerIntent.setClass(this, RegistrationSignInActivity.class);
        if (forceSignIn) {
            me = null;
            registerIntent.putExtra("logout", true);
        }
        startActivity(registerIntent);
        // As written, the literal comparison is true, so only the preference decides whether the
        // aspirational slides start. Because they start after sign-in, they open on top of it.
        if ("brand_main".equals("brand_main") && SharedPreferencesUtil.needsShowAspirationalSlides(this)) {
            Intent aspirationalIntent = new Intent();
            aspirationalIntent.setClass(this, AspirationalSlidesActivity.class);
            startActivity(aspirationalIntent);
        }
        finish();
    }

    /**
     * Asks the background service to start registering the tracker.
     */
    public void beginAuth() {
        Message msg = Message.obtain();
        msg.obj = Messages.PERIPHERAL_MSG_TYPE_REGISTER_DEVICE;
        sendMessageToBackgroundService(msg);
    }

    /**
     * Pushes the unread chat count to the tiles and the thread list when they are attached,
     * refreshes the drawer, and swaps the menu icon.
     */
    @Override
    public void chatThreadsUpdated(int numUnread) {
        TilesFragment tileFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
        if (tileFragment != null) {
            tileFragment.updateUnreadChatCount(numUnread);
        }

        ChatThreadsFragment chatThreadsFragment = (ChatThreadsFragment) getExistingFragmentByFragmentType(FragmentType.CHAT_THREADS);
        if (chatThreadsFragment != null) {
            chatThreadsFragment.loadChatThreads();
        }

        refreshMenu();

        ImageView navButton = (ImageView) findViewById(R.id.nav_button);
        // For example, 3 unread messages show the notification icon, and 0 restores the plain one.
        navButton.setImageResource(numUnread > 0 ? R.drawable.android_icon_menu_notification : R.drawable.android_icon_menu);
    }

    @Override
    public void conversationUpdated(long friendId) {
        ChatConversationFragment chatConversationFragment = (ChatConversationFragment) getExistingFragmentByFragmentType(FragmentType.CHAT_CONVERSATION);
        if (chatConversationFragment != null) {
            chatConversationFragment.conversationUpdated(friendId);
        }
    }

    /**
     * A user-initiated check clears the "don't show update" preference and remembers the request,
     * so the reply shows its outcome.
     */
    public void checkFirmwareFile(boolean userIsAskingForUpdate) {
        this.userIsAskingForUpdate = userIsAskingForUpdate;
        if (userIsAskingForUpdate) {
            SharedPreferencesUtil.setDontShowUpdate(this, false);
        }
        checkFirmwareFile();
    }

    /**
     * If the tracker is mid-update, goes straight to the pairing flow's installing state instead
     * of asking the service to check again.
     */
    private void checkFirmwareFile() {
        BriratecBluetoothManager btManager = BriratecBluetoothManager.getInstance(BriratecMainActivity.this);
        if (btManager.getPeripheral(me.getTrackerId()).isUpdating()) {
            userIsAskingForUpdate = false;
            moveToPairingFlow();
            getPairingManager().onInstalling();
        } else {
            Message message = Message.obtain();
            message.obj = Messages.CHECK_FIRMWARE_FILE;
            sendMessageToBackgroundService(message);
        }
    }

    public boolean checkNewInstalledApps() {
        return SharedPreferencesUtil.getNewAppInstalled(this);
    }

    @Override
    public void onCompleteWithUnfriend() {
        LeaderboardFragment leaderboardFragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);

        if (leaderboardFragment != null) {
            leaderboardFragment.reloadLeaderboardData(true);
        }
    }

    /**
     * arg1 carries the flag: 1 starts interactive mode, 0 stops it.
     */
    public void enableInteractiveMode(boolean enable) {
        Message message = Message.obtain();
        message.obj = Messages.PLAY_MSG_TYPE_START_INTERACTIVE;
        message.arg1 = enable ? 1 : 0;
        sendMessageToBackgroundService(message);
    }

    /**
     * Enables debug mode and restarts this activity.
     */
    public void enableTestFragmentAndRestart() {
        BriratecApplication.setDebugMode(true);
        // Start the same activity again
        Intent i = new Intent();
        i.setClass(this, BriratecMainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void friendsUpdated() {
        ChatNewFragment chatNewFragment = (ChatNewFragment) getExistingFragmentByFragmentType(FragmentType.CHAT_NEW);
        if (chatNewFragment != null) {
            chatNewFragment.loadFriends();
        }

        ChatThreadsFragment chatThreadsFragment = (ChatThreadsFragment) getExistingFragmentByFragmentType(FragmentType.CHAT_THREADS);
        if (chatThreadsFragment != null) {
            chatThreadsFragment.loadChatThreads();
        }
    }

    public IInAppBillingService getBillingService() {
        return mBillingService;
    }

    /**
     * Creates a new ChartUtil for the build's UI type on each call.
     */
    @Override
    public ChartUtil getChartUtil() {
        return ChartUtil.create(BuildConfig.UI_TYPE);
    }

    /**
     * Gets the current authenticated user.
     *
     * @return User The current user being managed by the app.
     */
    public User getCurrentUser() {
        // Loads the persisted user only when none is cached, and passes it to the profile screen
        // if that screen is attached.
        if (me == null) {
            me = UserPersister.getInstance().getUser(this);
            UserProfileFragment userProfileFragment =
                    (UserProfileFragment) getExistingFragmentByFragmentType(FragmentType.MY_PROFILE);
            if (userProfileFragment != null) {
                userProfileFragment.setUser(me, true);
            }
        }
        return me;
    }

    /**
     * Loads MobiFeedback by class name and creates a new instance on every call. A missing class,
     * or an instance that can't be created, throws RuntimeException.
     */
    @Override
    public Feedback getFeedback() {
        try {
            Class clazz = Class.forName("com.briratec.app.feedback.MobiFeedback");
            return (Feedback) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Selected Mobihelp feedback but MobiFeedback.java doesn't exist", e);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Created on first use, then the same manager is returned for all journal pulls.
     */
    @Override
    public JournalManager getJournalManager() {
        if (journalManager == null) {
            journalManager = new JournalManager();
        }
        return journalManager;
    }

    public View getRightButton(HeaderBar.RightButton rightButton) {
        return mHeader.findViewById(rightButton.getViewId());
    }

    /**
     * Returns a new resolver on each call.
     */
    @Override
    public AppUrlResolver getUrlResolver() {
        return new AppUrlResolver();
    }

    // pops the current screen and shows the previous one, finishing when the stack is empty
    public void goBack() {
        // For example, with [TILES, CHART], CHART is popped and TILES is shown again from its
        // stored fragment. With [TILES] alone, the pop empties the stack and the activity
        // finishes.
        if (!mStack.isEmpty()) {
            mStack.pop();
        }
        if (mStack.isEmpty()) {
            finish();
        } else {
            FragmentRecord fd = mStack.peek();
            switchToFragment(fd.mFragmentType, fd.bundle, true);
        }
    }

    /**
     * Dispatches each message from the background service by the Messages value in obj. The tiles
     * and device settings screens are looked up once up front, because many cases update them only
     * when attached. Payloads arrive in the message's data bundle, and small integers in arg1.
     */
    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();

        TilesFragment tilesFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
        OptionsFragment optionsFragment = (OptionsFragment) getExistingFragmentByFragmentType(FragmentType.DEVICE_SETTINGS);
        Messages msgType = (Messages) msg.obj;

        switch (msgType) {
            case PERIPHERAL_MSG_TYPE_AUTH_COMPLETE:
                getPairingManager().onAuthComplete();
                break;
            case PERIPHERAL_MSG_TYPE_AUTH_FAILED:
                // The failure reason arrives as a PairingError ordinal and is mapped back through
                // values(), so an out-of-range number throws.
                PairingError error = PairingError.values()[bundle.getInt("integer")];
                getPairingManager().onAuthFail(error);
                EnabledFeaturesUtil.onNoDeviceRegistered(this, me, null);
                break;
            case PAIRING_SEARCH_RESULT:
                // The pairing manager receives the result even when it is null. The switch below
                // only logs, and a value outside the three known cases throws.
                PairingCallback.SearchResult result = (PairingCallback.SearchResult) bundle.getSerializable("pairing_get_result");
                getPairingManager().onPairingSearchResult(result);
                if (result != null) {
                    switch (result) {
                        case MULTIPLE_DEVICES:
                            Log.d(TAG, "Multiple devices were found on scan");
                            break;
                        case NO_DEVICES:
                            Log.d(TAG, "No devices were found on scan");
                            break;
                        case ONE_DEVICE:
                            break;
                        default:
                            throw new IllegalArgumentException("Received an invalid search result when scanning");
                    }
                } else {
                    NullPointerException e = new NullPointerException("search result was null when getting pairing search result");
                    Crashlytics.getInstance().core.logException(e);
                    Log.e(TAG, "search result was null when getting pairing search result", e);
                }
                break;
            case PEDOMETER_MSG_TYPE_ACTIVITY_DATA:
                Log.v(TAG, "Received activity data from background service");
                ActivityData activityData = (ActivityData) bundle.getSerializable("activityData");
                // Stored so a later TILES fragment starts from it, then passed to the leaderboard,
                // tiles and test screens if attached, and saved onto the user as daily data.
                currentActivityData = activityData;
                LeaderboardFragment leaderboardFragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);
                if (leaderboardFragment != null) {
                    leaderboardFragment.updateActivityData(activityData);
                }
                if (tilesFragment != null) {
                    tilesFragment.updateActivityData(activityData);
                }

                TestFragment testFragment = (TestFragment) getExistingFragmentByFragmentType(FragmentType.TEST);
                if (testFragment != null) {
                    testFragment.showSteps(activityData.getWalkCount());
                }

                if (me != null) {
                    me.getMotionState().setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                }
                break;
            case PEDOMETER_MSG_TYPE_ENERGY_UPDATE:
                // Energy is stored only when a user is loaded, and the profile screen is then
                // refreshed with it.
                if (me != null) {
                    me.getMotionState().setEnergyData((Energy) bundle.getSerializable("energy"));
                    //also need to update userProfileFragment if it is open
                    UserProfileFragment userProfileFragment = (UserProfileFragment) getExistingFragmentByFragmentType(FragmentType.MY_PROFILE);
                    if (userProfileFragment != null) {
                        userProfileFragment.setUser(me, true);
                    }
                }
                break;
            case PEDOMETER_MSG_TYPE_GOAL_DATA:
                Log.i("TAG", "got goal data");
                break;
            case PEDOMETER_MSG_TYPE_GOAL_EXPIRED:
                Log.i("TAG", "got expired goal message");
                break;
            case DEVICE_DOWNLOAD_RESULT:
                SyncResult syncResult = (SyncResult) bundle.getSerializable("serializable");
                if (tilesFragment != null) {
                    tilesFragment.setManualDownloadResult(syncResult);
                }
                break;
            case DEVICE_INFO_RESULT:
                // Fills in the user's tracker id when the service sent no peripheral id, before
                // handing the bundle to the options screen.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                if (bundle.getString("bundle_peripheral") == null && me != null) {
                    bundle.putString("bundle_peripheral", me.getTrackerId());
                }
                if (optionsFragment != null) {
                    optionsFragment.onDataReceived(bundle);
                }
                break;
            case BRIRATEC_ERROR:
                // arg1, the string and the boolean are passed to the shared error dialog.
                BriratecInfoDialog.showErrorDialog(this, msg.arg1, bundle.getString("string"), bundle.getBoolean("boolean"));
                break;
            case BACKGROUND_BATTERY_PERCENT_RESULT:
                if (tilesFragment != null) {
                    tilesFragment.updateBatteryPercent(msg.arg1);
                }
                // The battery level in arg1 is used twice. For example, 80 is shown on the tiles
                // and added to the feedback data as the text "80".
                getFeedback().addCustomData(MobihelpConstants.BATTERY_LEVEL.getValue(), Integer.toString(msg.arg1));
                break;
            case BATTERY_SHOW_WARNING:
                showBatteryWarningDialog();
                break;
            case PERIPHERAL_MSG_TYPE_DEVICE_INFO_RECEIVED:
                String firmware = bundle.getString("string");
                getFeedback().addCustomData(MobihelpConstants.FIRMWARE_VERSION.getValue(), firmware);
                // The firmware version is added to the feedback data. When tiles are attached,
                // they are told about the connection and a status request refreshes them.
                if (tilesFragment != null) {
                    tilesFragment.onConnected();
                    makeDeviceStatusRequest(); // need to update bars
                }

                if (tilesFragment != null) {
                    tilesFragment.updateDevice();
                }
                break;
            case PERIPHERAL_MSG_TYPE_OPERATION_STATUS:
                Log.d(TAG, "Received operation status from service");
                if (bundle != null) {
                    // The operation status is rebuilt from the ordinal and progress, then sent to
                    // the tiles and the pairing manager.
                    BriratecOperationStatus status = new BriratecOperationStatus(bundle.getInt("ordinal"),
                            bundle.getInt("progress"));
                    if (tilesFragment != null) {
                        tilesFragment.onOpStateChange(status);
                    }
                    getPairingManager().onOpStatusUpdated(status);
                }
                break;
            case SLEEP_STATE:
                if (tilesFragment != null) {
                    tilesFragment.updateCurrentSleepState(msg.getData().getBoolean("boolean"));
                }
                if (optionsFragment != null) {
                    optionsFragment.updateCurrentSleepState(msg.getData().getBoolean("boolean"));
                }
                break;
            case PERIPHERAL_MSG_TYPE_DEVICE_STATE_UPDATED:
                break;
            case PERIPHERAL_MSG_TYPE_CONNECTING:
                break;
            case PERIPHERAL_MSG_TYPE_CONNECTED:
                isConnected = true;
                if (tilesFragment != null) {
                    tilesFragment.onConnected();
                    makeDeviceStatusRequest();
                }
                break;
            case DEVICE_STATUS_RESPONSE:
                if (tilesFragment != null) {
                    // Handled only when tiles are attached, so the connection flag is not updated
                    // otherwise.
                    isConnected = bundle.getBoolean("connection_status", false);

                    // For example, the first response reporting a connection calls onConnected. A
                    // first response reporting no connection leaves firstStatusUpdate true, so the
                    // next connected response still calls it.
                    if (firstStatusUpdate && isConnected) {
                        tilesFragment.onConnected();
                        firstStatusUpdate = false;
                    }
                    tilesFragment.onDeviceStatusResponse(bundle);
                }
                break;
            case BACKGROUND_MSG_TYPE_INSTALL_UPDATE:
                // Install-update messages carry their subtype in the bundle under
                // message_install_update_type.
                Messages installUpdateMessageType = (Messages) bundle.getSerializable("message_install_update_type");
                switch (installUpdateMessageType) {
                    case BACKGROUND_MSG_TYPE_INSTALL_UPDATE:
                        // An update is ready, so the preparing dialog from showPreparingUpdate is
                        // closed.
                        if (updateWaitDialog != null) {
                            if (updateWaitDialog.isShowing()) {
                                updateWaitDialog.dismiss();
                                updateWaitDialog = null;
                            }
                        }
                        boolean forced = bundle.getBoolean("forced_update");
                        // What happens next is decided in this order. On the pairing screen, the
                        // pairing manager decides whether to install. A forced update installs
                        // right away. Otherwise, unless the tutorial slides are open, the update
                        // dialog shows if the user has not turned it off.
                        if (getExistingFragmentByFragmentType(FragmentType.PAIRING) != null) {
                            if (getPairingManager().onUpdateFound()) {
                                onInstall(true);
                            }
                        } else if (forced) {
                            onInstall(true);
                        } else if (getExistingFragmentByFragmentType(FragmentType.TUTORIAL_SLIDES) == null) {
                            if (!SharedPreferencesUtil.getDontShowUpdate(this)) {
                                showFirmwareUpdateDialog();
                            } else {
                                Log.w(TAG, "Suppressing firmware update dialog; user preference");
                            }
                        }
                        // The user's request has been answered, so a later FOUND reply no longer
                        // shows a result dialog.
                        userIsAskingForUpdate = false;

                        if (tilesFragment != null) {
                            tilesFragment.setUpdateAvailable(true);
                        }
                        break;
                    case BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FINISHED:
                        // Completion closes the update dialog and clears the update-available
                        // state on the tiles and options screens.
                        getPairingManager().onUpdateCompleted();
                        if (firmwareUpdateDialog != null) {
                            firmwareUpdateDialog.dismiss();
                            firmwareUpdateDialog = null;
                        }

                        if (tilesFragment != null) {
                            tilesFragment.setUpdateAvailable(false);
                        }

                        if (optionsFragment != null) {
                            optionsFragment.updateAvailable(false);
                        }
                        break;
                    case BACKGROUND_MSG_TYPE_INSTALL_UPDATE_PROGRESS:
                        // Progress arrives as a double and goes straight to the pairing manager.
                        double progress = bundle.getDouble("message_install_update_progress");
                        getPairingManager().onUpdateProgress(progress);
                        break;
                    case BACKGROUND_MSG_TYPE_INSTALL_UPDATE_FOUND:
                        // The boolean says whether firmware is available. When none is, the
                        // pairing manager's update step is also marked complete.
                        boolean fwAvailable = bundle.getBoolean("boolean");
                        if (optionsFragment != null) {
                            optionsFragment.updateAvailable(fwAvailable);
                        }
                        if (!fwAvailable) {
                            getPairingManager().onUpdateCompleted();
                        }
                        // Only user-requested checks show a result: the preparing dialog if an
                        // update is available and the tracker is connected, a connection notice if
                        // it is not connected, or a "no update available" message.
                        if (userIsAskingForUpdate) {
                            if (fwAvailable) {
                                BriratecBluetoothManager btManager = BriratecBluetoothManager.getInstance(BriratecMainActivity.this);
                                if (btManager.getPeripheral(me.getTrackerId()).isConnected()) {
                                    showPreparingUpdate();
                                } else {
                                    showFirmwareUpdateNeedsConnection();
                                }
                            } else {
                                displayErrorDialog(R.string.no_update_available);
                            }
                            userIsAskingForUpdate = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case DATA_CHANGED:
                if (tilesFragment != null) { // only tiles care about activity data changes
                    tilesFragment.loadYesterdayData(true);
                }
                break;

            case PERIPHERAL_MSG_TYPE_SCAN_STOPPED:
                if (tilesFragment != null) {
                    // A nonzero arg1 means the scan stopped on timeout.
                    boolean timedOut = msg.arg1 != 0;
                    Log.d(TAG, "Scan stopped with timeout " + timedOut);
                    tilesFragment.onScanStopped(timedOut);
                }
                break;
            case PERIPHERAL_MSG_TYPE_SEARCHING:
                Log.d(TAG, "Searching message received");
                if (tilesFragment != null) {
                    tilesFragment.onSearching();
                }
                break;
            case BLUETOOTH_RESET_POPUP:
                displayBleResetPopup();
                break;
            case PERIPHERAL_MSG_TYPE_DISCONNECTED:
                isConnected = false;
                if (tilesFragment != null) {
                    tilesFragment.onDisconnected();
                }
                break;
            case PERIPHERAL_MSG_TYPE_DEREGISTERED:
                if (optionsFragment != null) {
                    optionsFragment.onDeviceDeregisteredFromServer(bundle.getBoolean("bundle_deregister_success"));
                }
                removeLinkedVendorInfo();
                break;
            case BACKGROUND_MSG_UNLINK_WALGREENS:
                unlinkWalgreens();
                break;
            case JOURNAL_STATE_CHANGED:
                if (tilesFragment != null) {
                    // When tiles are attached, the top screen is refreshed or shown again for the
                    // new journal state.
                    reincarnateOrUpdateCurrentFragment();
                }
                break;
            case FIT_EARNINGS_RECEIVED:
                if (tilesFragment != null) {
                    tilesFragment.updateFitEarningsValue();
                }
                break;
            case PDF_READY:
                View rootView = findViewById(android.R.id.content);
                Snackbar.make(rootView, getString(R.string.PDF_READY_BODY), Snackbar.LENGTH_LONG).show();
                // When the PDF is ready, the processing screen's record is popped before switching
                // to the share screen, so going back does not return to processing.
                if (mStack.peek().mFragmentType == FragmentType.SHARE_MY_DATA_PROCESSING_REPORT) {
                    mStack.pop();
                    switchToFragment(FragmentType.SHARE_MY_DATA, new Bundle());
                }
                break;
            case PERSIST_GOALS:
                if (tilesFragment != null) {
                    tilesFragment.updateGoals(bundle);
                }
                break;
            case NEW_DATA:
                NewDataAvailableMessage.DataType dataType = (NewDataAvailableMessage.DataType) bundle.getSerializable("new_data_type");
                // For sleep data, today's sleep is reloaded along with yesterday's tiles data. For
                // journal data, a range is pulled when a start date is given, otherwise only new
                // data. Any other type is logged.
                if (dataType == NewDataAvailableMessage.DataType.SLEEP) {
                    APIAccessUtil.loadTodaySleepData(this, getCurrentUser(), mPrefs);
                    if (tilesFragment != null) {
                        tilesFragment.loadYesterdayData(true);
                    }
                } else if (dataType == NewDataAvailableMessage.DataType.JOURNAL) {
                    if (EnabledFeaturesUtil.Feature.hasAnyJournal()) {
                        // A startDate of -1 means no range was given. For example, startDate 0
                        // pulls from 0 up to the current epoch seconds.
                        long startDate = bundle.getLong("startDate", -1L);
                        if (startDate >= 0) {
                            long endDate = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                            getJournalManager().pullDataForRange(this, getCurrentUser(), startDate, endDate);
                        } else {
                            getJournalManager().pullNewData(this, getCurrentUser());
                        }
                    }
                } else {
                    Log.e(TAG, "Unhandled type " + dataType + " in New Data Available message.");
                }
                break;
            case UPDATE_FEATURE_COMPLETE:
                onUpdatedFeatureSet();
                break;
            case DOWNLOAD_CHARTS:
                downloadCharts();
                break;
            case LAST_SYNC_TRACKER_BAR:
                Log.d(TAG, "updating last sync time: " + System.currentTimeMillis());
                SharedPreferencesUtil.setLastSyncTime(this, System.currentTimeMillis());
                if (tilesFragment != null) {
                    tilesFragment.setLastSync();
                }
                break;
            case BACKGROUND_MSG_FINISH_LOGOUT:
                // handle when the user clicks logout
                UserSettingsFragment userSettingsFragment = (UserSettingsFragment) getExistingFragmentByFragmentType(FragmentType.USER_SETTINGS);
                // A missing boolean counts as forced. Sign-in restarts only when the user settings
                // screen is attached; feedback ends either way.
                boolean forceLogout = msg.getData().getBoolean("boolean", true);
                if (userSettingsFragment != null) {
                    userSettingsFragment.finishSignOut();
                    if (forceLogout) {
                        exitAndStartSignIn(true);
                    }
                }
                getFeedback().end(this);
                break;
            case BABY_SETTINGS_ERROR:
                int resultCode = bundle.getInt("result_code");
                switch (resultCode) {
                    // Codes 500 and 0 both show the network error, 409 shows that the baby already
                    // exists, and any other code is only logged.
                    case 500:
                        displayErrorDialog(R.string.baby_settings_network_error);
                        break;
                    case 0:
                        displayErrorDialog(R.string.baby_settings_network_error);
                        break;
                    case 409:
                        displayErrorDialog(R.string.baby_already_exists);
                        break;
                    default:
                        Log.d(TAG, "Baby settings returned with a result code: " + resultCode);
                        break;
                }
                break;
            case HEART_RATE_UPDATE:
                if (tilesFragment != null) {
                    long lastUpdate = bundle.getLong("lastupdate");
                    int heartRate = bundle.getInt("value");
                    tilesFragment.updateHeartRateValue(lastUpdate, heartRate);
                } else {
                    Log.d(TAG, "tiles fragment was null in BriratecMainActivity.handleMessage() method");
                }
                break;
            case CONNECTION_FAILURE:
                // A connection failure fails pairing with TIMEOUT and marks the tiles
                // disconnected.
                getPairingManager().onAuthFail(PairingError.TIMEOUT);
                if (tilesFragment != null) {
                    tilesFragment.onDisconnected();
                }
                break;
            case TURN_ON_LOCATION_SERVICES_POPUP:
                displayLocationServicesPopup();
                break;
            case TURN_ON_LOCATION_SERVICES_PERMISSION:
                // Requests coarse location. displayPermissionsPopup drops it if it is already
                // granted.
                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                displayPermissionsPopup(permissions);
                break;
            // Unknown types are logged and reported to Crashlytics but not thrown.
            default:
                Log.e(TAG, "Unhandled message type in main activity, " + msgType + ".");
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("Unhandled message type in main activity, " + msgType + "."));
                break;
        }
    }

    /**
     * Checks the FragmentManager's own back stack, not mStack. Returns false when that back stack
     * is empty.
     */
    public boolean isAtTopOfStack(FragmentType fragmentType) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            return fragmentType.getTag().equals(fragmentManager.getBackStackEntryAt(count - 1).getName());
        }
        return false;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * The leader board has been updated so its easier if we fetch all friends again via
     * socialManager.
     */
    @Override
    public void leaderboardUpdated() {
        // socialManager is set in onResume's success path; until then, updates are ignored.
        if (socialManager == null) {
            return;
        }
        Log.i(TAG, "leaderboardUpdated");
        TilesFragment tilesFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
        // Friends are sorted only when the tiles screen is attached to use them.
        ArrayList allFriendsOnLeaderBoard = socialManager.getAllFriendsOnLeaderBoard(false);
        Log.d(TAG, "friends size = " + allFriendsOnLeaderBoard.size());
        if (tilesFragment != null) {
            Log.d(TAG, "tilesFragment not null");
            socialManager.sortFriends(allFriendsOnLeaderBoard);
            tilesFragment.updateFriends(allFriendsOnLeaderBoard);
            tilesFragment.refreshTiles();
            Log.i(TAG, "TilesFragment updated with new user info");
        }
        LeaderboardFragment leaderboardFragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);
        if (leaderboardFragment != null) {
            leaderboardFragment.reloadLeaderboardData(false);
            Log.i(TAG, "LeaderboardFragment updated with new user info");
        }
    }

    /**
     * Adds the tracker type (for non-default devices), phone model and API level to the given map,
     * which is changed in place, then logs the event to Flurry. A null map is replaced by a new
     * one. For example, an empty map gains "Phone Model" and "API Level".
     */
    public void logEvent(String eventName, Map<String, String> eventParams) {
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }

        if (!EnabledFeaturesUtil.isDefaultDevice()) {
            eventParams.put("Tracker Type", EnabledFeaturesUtil.getDeviceType().getName());
        }

        eventParams.put("Phone Model", Build.MODEL);
        eventParams.put("API Level", Build.VERSION.SDK_INT + "");

        FlurryAgent.logEvent(eventName, eventParams);
    }

    /**
     * Requests the device status from the background service.
     */
    public void makeDeviceStatusRequest() {
        Message message = Message.obtain();
        message.obj = Messages.DEVICE_STATUS_REQUEST;
        sendMessageToBackgroundService(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 and 1002 are purchase results. A successful one is recorded, then the purchases
        // screen (1001) or the store screen (1002) is refreshed if attached; 1002 also updates
        // premium journal alarms. Unsuccessful results are ignored.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    PurchasesUtil.onPurchaseAttemptComplete(this, data, me);
                    InAppPurchasesFragment existingIAP = (InAppPurchasesFragment) getExistingFragmentByFragmentType(FragmentType.IN_APP_PURCHASES);
                    if (existingIAP != null) existingIAP.notifyDataSetChanged();
                }
                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    PurchasesUtil.onPurchaseAttemptComplete(this, data, me);
                    StoreFragment existingStore = (StoreFragment) getExistingFragmentByFragmentType(FragmentType.STORE);
                    if (existingStore != null) existingStore.updatePurchasedItems();
                    updateJournalAlarmType();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // drawerLayout is null until initStartingLayout runs, so the default back behaviour
        // applies before then.
        if (drawerLayout == null) {
            super.onBackPressed();
            return;
        }

        // first, close the drawer
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
        } else {
            // next, see if the fragment wants to handle the back press
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Back is handled in this order: close the drawer, let a BackableFragment consume the
            // press, or else pop the activity's own stack.
            if (f instanceof BackableFragment && ((BackableFragment) f).onBackPressed(this)) {
                //nothing.
            } else {
                // finally, try to send it up the back stack
                goBack();
            }
        }
    }

    /**
     * Sets up crash reporting and preferences, then defers the rest of setup to completeOnCreate
     * until the user and session check succeeds. On failure, sign-in opens without forcing a
     * logout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize crashlytics as soon as possible
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        // Read before the callbacks are built, so completeOnCreate receives it.
        final boolean fromLogin = getIntent().getBooleanExtra("from_login", false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs = getSharedPreferences("user", 0);

        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                SharedPreferencesUtil.setAspirationalSlidesSeen(BriratecMainActivity.this);
                me = getCurrentUser();
                completeOnCreate(fromLogin);
            }
        };
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                exitAndStartSignIn(false);
            }
        };
        ConfirmUserUtil.checkValidUserAndSession(this, me, mPrefs, onSuccess, onFailure);
    }

    /**
     * Does something only when a user is loaded. It moves to the pairing flow when wasShown is
     * false, puts the pairing manager into its installing state, and tells the service to install.
     */
    @Override
    public void onInstall(boolean wasShown) {
        if (me != null) {
            if (!wasShown) {
                moveToPairingFlow();
            }
            getPairingManager().onInstalling();
            sendInstallMessage();
        }
    }

    /**
     * The install request is sent with an empty data bundle.
     */
    private void sendInstallMessage() {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        message.obj = Messages.FIRMWARE_MSG_TYPE_INSTALL_UPDATE;
        message.setData(bundle);
        sendMessageToBackgroundService(message);
    }

    /**
     * Clears vendor and feature state after the tracker is deregistered, passing this activity as
     * the result listener.
     */
    private void removeLinkedVendorInfo() {
        EnabledFeaturesUtil.onNoDeviceRegistered(this, me, this);
    }

    /**
     * Requests an update from the background service.
     */
    private void requestBackgroundServiceUpdate() {
        // Unlike sendMessageToBackgroundService, this sets replyTo so the service can answer with
        // data. It does nothing before the service connects.
        if (backgroundServiceMessenger != null) {
            Message msg = Message.obtain();
            msg.replyTo = mMessenger;
            msg.obj = Messages.PEDOMETER_MSG_TYPE_REQUEST_UPDATE;
            try {
                backgroundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed
                Log.e(TAG, "RemoteException in requestBackgroundServiceUpdate()", e);
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

    /**
     * Rebroadcasts the "message" extra of a push-opened intent as an "fcmMessage" broadcast,
     * limited to this package and the app broadcast permission, and marked as received in the
     * background. Intents without the extra send nothing.
     */
    private void sendFcmMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.d(TAG, "intentExtras: " + extras);
        if (extras != null) {
            String data = extras.getString("message");
            if (data != null) {
                Intent localIntent = new Intent("fcmMessage");
                localIntent.putExtra("data", data);
                localIntent.putExtra("RECEIVED_NOTIFICATION_IN_BACKGROUND", true);
                localIntent.setPackage(getPackageName());
                sendBroadcast(localIntent, IntentConstants.APP_BROADCAST_PERMISSION);
            }
        }
    }

    /**
     * Opens the home screen in a new task, leaving this activity running behind it.
     */
    public void sendAppToBackground() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Sends a get request to background service to retrieve all general notification settings
     */
    public void sendGeneralNotificationGetRequest() {
        Message message = Message.obtain();
        message.obj = Messages.GET_GENERAL_NOTIFICATION_SETTINGS;
        sendMessageToBackgroundService(message);
    }

    /**
     * Sends a post request to background service with general notification settings to persist
     *
     * @param generalNotificationSettingsJson A list of general notification settings in JSON format to post
     */
    public void sendGeneralNotificationPostRequest(String generalNotificationSettingsJson) {
        // The JSON goes under message_enabled_app_json.
        Message message = Message.obtain();
        message.obj = Messages.POST_GENERAL_NOTIFICATION_SETTINGS;
        Bundle data = new Bundle();
        data.putString("message_enabled_app_json", generalNotificationSettingsJson);
        message.setData(data);
        sendMessageToBackgroundService(message);
    }

    /**
     * Sends without replyTo. When the service is not connected, the message is only logged and
     * dropped. A RemoteException is logged and reported.
     */
    public void sendMessageToBackgroundService(Message msg) {
        if (backgroundServiceMessenger != null) {
            try {
                backgroundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed
                Log.e(TAG, "RemoteException in sendMessageToBackgroundService()", e);
                Crashlytics.getInstance().core.logException(e);
            }
        } else {
            Log.i(TAG, "background service is null, cant send message what: " + msg.what);
        }
    }

    /**
     * TITLE_LOGO swaps the middle view to the logo icon. Any other id is treated as a string
     * resource and shown as text.
     */
    public void setFragmentTitle(int idRes) {
        if (idRes == TITLE_LOGO) {
            mHeader.setMiddleViewById(R.id.briratecNavIcon);
        } else {
            mHeader.setMiddleViewById(R.id.briratecFragmentTitle);
            mHeader.setTitle(idRes);
        }
    }

    /**
     * Shows text in the middle view, for titles built at runtime.
     */
    public void setFragmentTitle(String title) {
        mHeader.setMiddleViewById(R.id.briratecFragmentTitle);
        mHeader.setTitle(title);
    }

    /**
     * Starts loading the notification settings list from its table.
     */
    public void setUpGeneralNotificationSettingsFragment() {
        GeneralNotificationSettingsUtil.populateGeneralNotificationSettingsListFromTable(this);
    }

    /**
     * Switches to the general notification settings fragment after retrieving data in background
     *
     * @param notificationSettingsList The data that was retrieved in the background service
     */
    public void setUpGeneralNotificationSettingsFragmentCallback(ArrayList<GeneralNotificationSettings> notificationSettingsList) {
        // Serializes the settings into a JSON array string under installedAppList and opens the
        // notification settings screen with it. An item that fails to convert is logged and left
        // out.
        Bundle bundle = new Bundle();
        JSONArray jsonArray = new JSONArray();
        for (GeneralNotificationSettings notificationSettings : notificationSettingsList) {
            try {
                jsonArray.put(GeneralNotificationSettingsUtil.toJSONObject(notificationSettings));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in setUpGeneralNotificationSettingsFragmentCallback()", e);
                Crashlytics.getInstance().core.logException(e);
            }
        }
        bundle.putString("installedAppList", jsonArray.toString());
        switchToFragment(FragmentType.GENERAL_NOTIFICATION_SETTINGS, bundle);
    }

    /**
     * True allows swipe-to-open and false locks the drawer closed.
     */
    public void swipeToOpenMenu(boolean allowSwipe) {
        if (allowSwipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawer);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer);
        }
    }

    /**
     * Entry point for other classes. The FROM_STACK flag in args selects showing the top record
     * again; null args mean a fresh switch.
     */
    public void switchToFragment(final FragmentType fragmentType, Bundle args) {
        switchToFragment(fragmentType, args, args != null ? args.getBoolean(FragmentStack.FROM_STACK, false) : false);
    }

    /**
     * Refreshes the current screen, downloads charts after a login, updates premium journal
     * alarms, and pulls all journal data from 0 up to the end of today.
     */
    public void onUpdatedFeatureSet() {
        // refresh the current screen for the updated feature set
        reincarnateOrUpdateCurrentFragment();
        // Also, if we're coming from login, we want to get the new charts
        if (getIntent().getBooleanExtra("from_login", false)) {
            downloadCharts();
        }
        updateJournalAlarmType();
        // The end of today converted to epoch seconds, the unit pullDataForRange receives here.
        long endDateForEverything = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getEndOfDay().getTime());
        getJournalManager().pullDataForRange(BriratecMainActivity.this, getCurrentUser(), 0L, endDateForEverything); // from the start of time up to the end of today
    }

    /**
     * arg1 is 1 to enable weather alerts and 0 to disable them.
     */
    public void onWeatherAlertToggled(boolean enabled) {
        Message message = Message.obtain();
        message.obj = Messages.WEATHER_SETTINGS_TOGGLE_MSG;
        message.arg1 = enabled ? 1 : 0;
        sendMessageToBackgroundService(message);
    }

    /**
     * Called after store purchases and feature-set updates, so the service can refresh the premium
     * journals.
     */
    private void updateJournalAlarmType() {
        Message message = Message.obtain();
        message.obj = Messages.UPDATE_PREMIUM_JOURNALS;
        sendMessageToBackgroundService(message);
    }

    /**
     * Refreshes the top screen after a state change. Tiles refresh in place; tutorial, pairing and
     * settings screens are left alone; any other type is shown again from its record. The drawer
     * menu is refreshed in all cases.
     */
    private void reincarnateOrUpdateCurrentFragment() {
        // Uses the record on top of our own stack rather than looking the fragment up by tag.
        if (mStack != null && !mStack.isEmpty()) {
            FragmentRecord fr = mStack.peek();
            // Reads the record on top of mStack instead of looking the fragment up by tag.
            switch (fr.mFragmentType) {
                case TILES:
                    TilesFragment tilesFragment = (TilesFragment) fr.fragment;
                    tilesFragment.refreshTileList();
                    tilesFragment.refreshTiles();
                    tilesFragment.refreshFloatingActionMenu();
                    break;
                case TUTORIAL_SLIDES:
                case PAIRING:
                case APP_SETTINGS:
                case USER_SETTINGS:
                    break;
                default:
                    Bundle b;
                    if (fr.bundle != null) {
                        // The stored bundle is copied, so the FROM_STACK flag is not added to the
                        // record's own arguments.
                        b = new Bundle(fr.bundle);
                    } else {
                        b = new Bundle();
                    }
                    // FROM_STACK makes switchToFragment reuse the top record's fragment instead of
                    // pushing a duplicate.
                    b.putBoolean(FragmentStack.FROM_STACK, true);
                    switchToFragment(fr.mFragmentType, b);
            }
        }
        // Runs even when the stack is null or empty.
        refreshMenu();
    }

    /**
     * Sends a down and an up event, so key handling sees a complete back key press.
     */
    public void pressBackButton() {
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Unbinds only while the billing service is connected; after a disconnect, the reference is
     * already null.
     */
    private void unbindInAppBillingService() {
        if (mBillingService != null) {
            unbindService(mBillingServiceConn);
        }
    }

    /**
     * An empty, non-null bundle selects MENU in setVisibilityAndTextFromFragmentType, and
     * PAIRING's HeaderSpec then replaces it with NONE.
     */
    private void moveToPairingFlow() {
        Bundle bundle = new Bundle();
        switchToFragment(FragmentType.PAIRING, bundle);
    }

    /**
     * One-button alert for a message resource; a new dialog is built on each call.
     */
    private void displayErrorDialog(int messageId) {
        final BriratecAlertDialog alertDialog = new BriratecAlertDialog(this);
        alertDialog.setMessage(messageId);
        alertDialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected fires later.
     */
    private void doBindBackgroundService() {
        bindService(new Intent(this, BackgroundService.class), backgroundServiceConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "Binding.");
    }

    /**
     * Unregisters this client before unbinding, so the service stops sending to mMessenger. A
     * second call does nothing, because the bound flag is cleared.
     */
    private void doUnbindBackgroundService() {
        if (backgroundServiceBound) {
            // Detach our existing connection.
            if (backgroundServiceMessenger != null) {
                try {
                    Message msg = Message.obtain();
                    msg.obj = Messages.MSG_UNREGISTER_CLIENT;
                    msg.replyTo = mMessenger;
                    backgroundServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException in doUnbindBackgroundService()", e);
                    Crashlytics.getInstance().core.logException(e);
                }
            }
            // Runs whether or not the unregister send succeeded.
            unbindService(backgroundServiceConnection);
            backgroundServiceBound = false;
            Log.i(TAG, "Unbinding.");
        }
    }


    /**
     * Requests only the permissions not yet granted, using request code 1, which
     * onRequestPermissionsResult handles. Returns true when a request was made and false when all
     * were already granted.
     */
    public boolean displayPermissionsPopup(String[] permissions) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked one by one, so a mixed array asks only for the missing
            // ones.
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        if (permissionsNeeded.size() > 0) {
            String[] array = new String[permissionsNeeded.size()];
            requestPermissions(permissionsNeeded.toArray(array), 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binding by action needs an explicit package on Android, so the intent is limited to the Play
     * Store package.
     */
    private void bindInAppBillingService() {
        // in-app purchase service setup
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mBillingServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Optional dialog whose button requests the denied permissions again. The message is picked
     * from the first permission only, and a permission not listed below shows no message.
     */
    private void showRationale(String[] permissions) {
        final BriratecInfoDialog dialog = new BriratecInfoDialog(this);
        dialog.setOptionalMode();
        dialog.setPositiveButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPermissionsPopup(permissions);
                dialog.dismiss();
            }
        });
        if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            dialog.addMessage(getResources().getString(R.string.permission_denied_location));
        } else if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
            dialog.addMessage(getResources().getString(R.string.permission_denied_phone));
        } else if (permissions[0].equals(Manifest.permission.READ_CONTACTS)) {
            dialog.addMessage(getResources().getString(R.string.permission_denied_phone));
        } else if (permissions[0].equals(Manifest.permission.READ_SMS)) {
            dialog.addMessage(getString(R.string.permission_denied_sms));
        } else if (permissions[0].equals(Manifest.permission.READ_CALENDAR)) {
            dialog.addMessage(getResources().getString(R.string.permission_denied_calendar));
        }

        dialog.show();
    }

    /**
     * Passes new arguments to a fragment only when it implements UpdatableFragment; other
     * fragments are left unchanged.
     */
    private void setNewArguments(Fragment fragment, Bundle args) {
        if (fragment instanceof UpdatableFragment) {
            ((UpdatableFragment) fragment).setNewArguments(args);
        }
    }

    /**
     * The flag tells onPostResume to check location services when the user comes back.
     */
    public void openLocationSettings() {
        mInLocationSettings = true;
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The flag tells onPostResume to check notification access when the user comes back.
     */
    public void openNotificationAccessSettings() {
        mInNotificationAccessSettings = true;
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    /**
     * Offers to open location settings, with the app name filled into the title.
     */
    private void displayLocationServicesPopup() {
        final BriratecInfoDialog dialog = new BriratecInfoDialog(this);
        dialog.setOptionalMode();
        dialog.setTitle(R.string.prompt_location_services_title, getResources().getString(R.string.app_name));
        dialog.setMessage(R.string.prompt_location_services_dialog);

        dialog.setPositiveButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(locationIntent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * isOOBE is sent to the service as IGNORE_DELTA in the search request.
     */
    public void beginSearch(boolean isOOBE) {
        Message msg = Message.obtain();
        msg.obj = Messages.PAIRING_START_SEARCH;
        Bundle b = new Bundle();
        b.putBoolean("IGNORE_DELTA", isOOBE);
        msg.setData(b);
        sendMessageToBackgroundService(msg);
    }
}
