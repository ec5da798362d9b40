/*
 * Drives the home screen's tile grid and the journal create-menu above it, filling the grid from a
 * saved tile order and then keeping each tile in step with activity data, device status and
 * feature flags. The host main activity pushes updates into the public methods, which look up the
 * matching tile in the grid and forward the new value, often also to the tracker setting bar child
 * fragment. Yesterday's summary is read from shared preferences first and fetched from the server
 * when missing, with the sleep total added before it reaches the activity tiles. The lifecycle
 * callbacks set the order of work: the arguments give the first activity data, the tiles are built
 * once the activity exists, a connectivity receiver runs only between resume and pause, and a
 * changed tile order is posted back to the server on stop.
 */
package com.briratec.app.android.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.anim.SlidingToolbarController;
import com.briratec.app.android.datastructures.Messages;
import com.briratec.app.android.datastructures.UiType;
import com.briratec.app.android.features.journal.JournalFabMenuItem;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.sleep.SleepDataManager;
import com.briratec.app.android.features.sleep.SleepSummaryRow;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.database.table.row.Row;
import com.briratec.app.tiles.ActivityTile;
import com.briratec.app.tiles.ChatTile;
import com.briratec.app.tiles.CustomerSupportTile;
import com.briratec.app.tiles.DeviceTile;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.app.tiles.HeartrateTile;
import com.briratec.app.tiles.LeaderboardTile;
import com.briratec.app.tiles.MyLandTile;
import com.briratec.app.tiles.OldActivityTile;
import com.briratec.app.tiles.StoreTile;
import com.briratec.app.tiles.Tile;
import com.briratec.app.tiles.TileType;
import com.briratec.app.tiles.WalgreensTile;
import com.briratec.app.tiles.savvySherpaTiles.EarningsTile;
import com.briratec.app.tiles.savvySherpaTiles.FitTile;
import com.briratec.app.tiles.savvySherpaTiles.SupportTile;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.FriendUser;
import com.briratec.rest.Goal;
import com.briratec.rest.RestError;
import com.briratec.rest.RestResult;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.BriratecBluetoothManager;
import com.briratec.sdk.data.BriratecOperationStatus;
import com.briratec.sdk.data.SyncResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the draggable tile grid, the sliding sleep and notification headers, a web
 * banner and the journal floating action menu. It registers as a profile photo listener for the
 * span from onCreate to onDestroy, and as the app link listener in onCreateView.
 */
public class TilesFragment extends Fragment implements ProfilePhotoLibrary.ProfilePhotoLibraryListener, AppLinkUtil.AppLinkUtilListener {
    public static final String FRAGMENT_TAG = "fragment_TILES";
    public static final String BUNDLE_ARG_ACTIVITY_DATA = "activity_data";
    private static final String GA_SCREEN_NAME = "TilesFragment";
    private static final boolean TEST_USE_DEFAULT_TILES = false;

    /**
     * Journal types that currently have their own mini button in the floating menu, mapped to that
     * button so it can be removed again when the feature turns off.
     */
    private Map<JournalType, FloatingActionButton> enabledJournals = new HashMap<>();
    /**
     * Menu items that lead to the add-journal-log screen, mapped to their button in the floating
     * menu so a refresh neither adds a second copy nor leaves a stale button behind.
     */
    private Map<JournalFabMenuItem, FloatingActionButton> enabledJournalCategories = new HashMap<>();

    private DraggableTileView tileGridView;
    private ArrayList<FriendUser> friends;
    private ActivityData currentActivityData;
    private FloatingActionsMenu createJournalsMenu;
    private View backgroundDimmer;
    private NestedScrollView scrollView;
    /**
     * Set once the tile grid has been built in onActivityCreated; until then updateActivityData
     * only stores the data and does not touch the tiles.
     */
    private boolean initialized;
    private TrackerSettingBarFragment trackerSettingBarFragment;
    private SwipeRefreshLayout swipeRefresh;
    private SleepModeFragment sleepModeFragment;
    private SlidingToolbarController slidingToolbarController;
    private SlidingToolbarController slidingNotificationController;
    private NotificationBarFragment notificationBarFragment;
    private AddFloatingActionButton createJournalLogFab;

    /**
     * Registered in onResume and unregistered in onPause, so connectivity and Bluetooth state
     * changes only reach the notification bar while the fragment is in the foreground.
     */
    private final BroadcastReceiver internetChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    };

    public TilesFragment() {

    }

    /**
     * Fetches yesterday's sleep summary for the current user and merges it into yesterday's
     * activity response before caching both and pushing them to the activity tiles.
     */
    private void addSleepToYesterdayData(String activityDataResponseBody, final Context context) {
        // The calendar is moved back one day, and its time is the date passed to the sleep request
        // as its last argument.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
        new SleepDataManager().getSingleSleepSummaryData(context, user, new SleepDataManager.SleepDataListener() {
            @Override
            public void onDataRetrieved(Row[] rows, boolean fromFile) {
                // Sleep minutes are deep plus light sleep; for example deep 120 and light 300
                // gives 420 minutes.
                SleepSummaryRow summary = (SleepSummaryRow) rows[0];
                int sleepMinutes = summary.getDeep() + summary.getLight();
                // Minutes and the raw response body are saved together, so a later
                // loadYesterdayData(boolean) can rebuild the same data from preferences without
                // another request.
                SharedPreferencesUtil.setYesterdaySleepMinutes(context, sleepMinutes);
                SharedPreferencesUtil.saveYesterdayData(context, activityDataResponseBody);
                // The cached body is parsed again here, and tiles are only updated when it parses
                // to a non-null ActivityData.
                ActivityData activityData = SharedPreferencesUtil.getActivityData(activityDataResponseBody);
                if (activityData != null) {
                    activityData.setSleepMinutes(sleepMinutes);
                    loadYesterdayData(activityData);
                }
            }

            @Override
            public void onErrorRetrieved(RestResult result, RestError[] errors) {
                // Joins every error title with a trailing comma and space, so two errors "A" and
                // "B" log as "A, B, "; a null array logs an empty list.
                String error = "";
                if (errors != null) {
                    for (RestError err : errors) {
                        error += err.getTitle() + ", ";
                    }
                }
                Log.e(FRAGMENT_TAG, "something went wrong fetching yesterday summary data: " + error);
            }
        }, cal.getTime());
    }

    /**
     * Builds one tile for a saved tile type, first through its TileType mapping and otherwise
     * through the older switch below.
     */
    private void addTileFromTileSaveType(TileSaveType tileSaveType) {
        User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
        TileType tileType = TileType.fromTileSaveType(tileSaveType);

        // Both a missing TileType mapping and a mapping whose getTile returns null fall back to
        // the older switch, so every saved type gets a second chance there.
        if (tileType != null) {
            Tile tile = tileType.getTile(getContext(), tileGridView, user);
            if (tile != null) {
                tileGridView.addTile(tile);
            } else {
                addTileFromTileSaveTypeOld(user, tileSaveType);
            }
        } else {
            addTileFromTileSaveTypeOld(user, tileSaveType);
        }
    }

    /**
     * Older per-type tile builder, in which each case checks its own feature flag, vendor, device
     * ability or UI type before adding a tile and quietly adds nothing when the check fails.
     */
    private void addTileFromTileSaveTypeOld(User user, TileSaveType tileSaveType) {
        switch (tileSaveType) {
            case TILE_CONTENT_CALORIES:
                Tile calorieTile;
                // In the DEFAULT UI type an ActivityTile is built from the current activity data;
                // any other UI type gets an OldActivityTile bound to the matching goal category
                // instead.
                if (BuildConfig.UI_TYPE == UiType.DEFAULT) {
                    calorieTile = ActivityTile.inflate(getContext(), tileGridView, TileType.TILE_CALORIES, user, currentActivityData);
                    calorieTile.setContentDescription(getString(R.string.calorie_tile_cont_desc));
                    tileGridView.addTile(calorieTile);
                } else {
                    calorieTile = OldActivityTile.inflate(getContext());
                    ((OldActivityTile) calorieTile).setActivity(Goal.Category.CALORIE, user);
                    calorieTile.setContentDescription(getString(R.string.calorie_tile_cont_desc));
                    tileGridView.addTile(calorieTile);
                }
                break;
            case TILE_CONTENT_CHAT:
                // The chat tile needs both the chat feature flag and a non-DEFAULT UI type, and it
                // starts with the unread count held by the social manager.
                if (EnabledFeaturesUtil.Feature.CHAT_TILE.isEnabled()) {
                    if (BuildConfig.UI_TYPE != UiType.DEFAULT) {
                        Tile chatTile = ChatTile.inflate(getContext());
                        int count = SocialManager.getInstance().getUnreadMessagesCount();
                        ((ChatTile) chatTile).setUnreadCount(count);
                        chatTile.setContentDescription(getString(R.string.chat_tile_cont_desc));
                        tileGridView.addTile(chatTile);
                    }
                }
                break;
            case TILE_CONTENT_CUSTOMER_SUPPORT:
                if (EnabledFeaturesUtil.Feature.SUPPORT_TILE.isEnabled()) {
                    Tile customerSupportTile = CustomerSupportTile.inflate(getContext(), tileGridView);
                    customerSupportTile.setContentDescription(getString(R.string.customer_support_tile_cont_desc));
                    tileGridView.addTile(customerSupportTile);
                }
                break;
            case TILE_CONTENT_DISTANCE:
                Tile distanceTile;
                if (BuildConfig.UI_TYPE == UiType.DEFAULT) {
                    distanceTile = ActivityTile.inflate(getContext(), tileGridView, TileType.TILE_DISTANCE, user, currentActivityData);
                    distanceTile.setContentDescription(getString(R.string.distance_tile_cont_desc));
                    tileGridView.addTile(distanceTile);
                } else {
                    distanceTile = OldActivityTile.inflate(getContext());
                    ((OldActivityTile) distanceTile).setActivity(Goal.Category.DISTANCE, user);
                    distanceTile.setContentDescription(getString(R.string.distance_tile_cont_desc));
                    tileGridView.addTile(distanceTile);
                }
                break;
            case TILE_CONTENT_HEARTRATE:
                // Either heart rate feature flag is enough to show the tile, which starts from the
                // resting value and the time it was last updated, both read from the user
                // preferences.
                if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled() || EnabledFeaturesUtil.Feature.CONTINUOUS_HEARTRATE.isEnabled()) {
                    Tile hrTile = HeartrateTile.inflate(getContext(), tileGridView);
                    hrTile.setContentDescription(getString(R.string.heartrate_tile_cont_desc));
                    SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(getContext());
                    long hrUpdated = SharedPreferencesUtil.getHeartRateLastUpdated(prefs);
                    int hr = SharedPreferencesUtil.getMedianHeartRateValue(prefs);
                    ((HeartrateTile) hrTile).updateRestingData(hrUpdated, hr);

                    // Active heart rate is read from the "heart_rate_active" preference key and
                    // defaults to 0 when it was never stored.
                    int active = prefs.getInt("heart_rate_active", 0);
                    ((HeartrateTile) hrTile).updateActiveData(active);
                    tileGridView.addTile(hrTile);
                }
                break;
            case TILE_CONTENT_JOURNAL_AVOID_SUGAR:
            case TILE_CONTENT_JOURNAL_BLOOD_SUGAR:
            case TILE_CONTENT_JOURNAL_BREAST_PUMPING:
            case TILE_CONTENT_JOURNAL_CHILD_WEIGHT:
            case TILE_CONTENT_JOURNAL_CHORES:
            case TILE_CONTENT_JOURNAL_DIAPER:
            case TILE_CONTENT_JOURNAL_DIET:
            case TILE_CONTENT_JOURNAL_EXERCISE:
            case TILE_CONTENT_JOURNAL_FETAL_MOVEMENT:
            case TILE_CONTENT_JOURNAL_GLUTEN:
            case TILE_CONTENT_JOURNAL_GOAL_1:
            case TILE_CONTENT_JOURNAL_GOAL_2:
            case TILE_CONTENT_JOURNAL_HYDRATION:
            case TILE_CONTENT_JOURNAL_MEDICATION:
            case TILE_CONTENT_JOURNAL_MEDITATION:
            case TILE_CONTENT_JOURNAL_NAPS:
            case TILE_CONTENT_JOURNAL_NURSING:
            case TILE_CONTENT_JOURNAL_PET:
            case TILE_CONTENT_JOURNAL_WEIGHT:
                // All journal save types share one path: the journal type found for the save type
                // supplies the tile type, the content description and the feature flag, and a null
                // lookup or a disabled feature adds nothing.
                JournalType type = JournalType.getTypeFromTileSaveType(tileSaveType);
                if (type != null && type.getFeature().isEnabled()) {
                    Tile journalTile = ActivityTile.inflate(getContext(), tileGridView, type.getTileType(), user, currentActivityData);
                    journalTile.setContentDescription(getString(type.getContentDescId()));
                    tileGridView.addTile(journalTile);
                }
                break;
            case TILE_CONTENT_LEADERBOARD:
                if (EnabledFeaturesUtil.Feature.LEADERBOARD_TILE.isEnabled()) {
                    Tile friendsTile = LeaderboardTile.inflate(getContext());
                    friendsTile.setContentDescription(getString(R.string.friends_tile_cont_desc));
                    tileGridView.addTile(friendsTile);
                }
                break;
            case TILE_CONTENT_MYLAND:
                if (EnabledFeaturesUtil.Feature.MYLAND.isEnabled()) {
                    Tile myLandTile = MyLandTile.inflate(getActivity(), tileGridView);
                    myLandTile.setContentDescription(getString(R.string.myland_tile_cont_desc));
                    tileGridView.addTile(myLandTile);
                }
                break;
            case TILE_CONTENT_PLAY:
                // The device tile is only shown when the current user has a paired tracker and the
                // UI type is not DEFAULT.
                if (((BriratecMainActivity) getActivity()).getCurrentUser().hasTrackerId()) {
                    if (BuildConfig.UI_TYPE != UiType.DEFAULT) {
                        Tile deviceTile = DeviceTile.inflate(getContext());
                        deviceTile.setContentDescription(getString(R.string.device_tile_cont_desc));
                        tileGridView.addTile(deviceTile);
                    }
                }
                break;
            case TILE_CONTENT_SHARE_MY_DATA:
                break;
            case TILE_CONTENT_SLEEP:
                if (BuildConfig.UI_TYPE == UiType.DEFAULT) {
                    Tile sleepTile = ActivityTile.inflate(getContext(), tileGridView, TileType.TILE_SLEEP, user, currentActivityData);
                    sleepTile.setContentDescription(getString(R.string.sleep));
                    tileGridView.addTile(sleepTile);
                } else {
                    // Outside the DEFAULT UI type the sleep tile also needs a paired tracker whose
                    // peripheral name reports sleep counting.
                    if (user.hasTrackerId() && PeripheralUtil.hasSleepCountingAbilities(user.getTrackerId())) {
                        Tile sleepTile = OldActivityTile.inflate(getContext());
                        ((OldActivityTile) sleepTile).setActivity(Goal.Category.SLEEP, user);
                        sleepTile.setContentDescription(getString(R.string.sleep_tile_cont_desc));
                        tileGridView.addTile(sleepTile);
                    }
                }
                break;
            case TILE_CONTENT_STAIRS:
                // The stairs tile depends only on the tracker's stair counting ability, with no UI
                // type branch, and it always uses OldActivityTile.
                if (PeripheralUtil.hasStairCountingAbilities(user.getTrackerId())) {
                    Tile stairTile = OldActivityTile.inflate(getContext());
                    ((OldActivityTile) stairTile).setActivity(Goal.Category.STAIR, user);
                    stairTile.setContentDescription(getString(R.string.stair_tile_cont_desc));
                    tileGridView.addTile(stairTile);
                }
                break;
            case TILE_CONTENT_STEPS:
                Tile stepTile;
                if (BuildConfig.UI_TYPE == UiType.DEFAULT) {
                    stepTile = ActivityTile.inflate(getContext(), tileGridView, TileType.TILE_STEPS, user, currentActivityData);
                    stepTile.setContentDescription(getString(R.string.step_tile_cont_desc));
                    tileGridView.addTile(stepTile);
                } else {
                    stepTile = OldActivityTile.inflate(getContext());
                    ((OldActivityTile) stepTile).setActivity(Goal.Category.STEP, user);
                    stepTile.setContentDescription(getString(R.string.step_tile_cont_desc));
                    tileGridView.addTile(stepTile);
                }
                break;
            case TILE_CONTENT_STORE:
                // The store tile needs the vendor check and an existing app link; device type
                // SH05_YF is then skipped and every other device type gets the tile.
                if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS && AppLinkUtil.isLinkedToWalgreens()) {
                    switch (EnabledFeaturesUtil.getDeviceType()) {
                        case SH05_YF:

                            break;
                        default:
                            Tile storeTile = StoreTile.inflate(getContext(), tileGridView);
                            storeTile.setContentDescription(getString(R.string.walgreens_store_cont_desc));
                            tileGridView.addTile(storeTile);
                    }
                }
                break;
            case TILE_CONTENT_TIME:
                Tile timeTile;
                if (BuildConfig.UI_TYPE == UiType.DEFAULT) {
                    timeTile = ActivityTile.inflate(getContext(), tileGridView, TileType.TILE_ACTIVE_MINUTES, user, currentActivityData);
                    timeTile.setContentDescription(getString(R.string.activity_minutes_cont_desc));
                    tileGridView.addTile(timeTile);
                } else {
                    timeTile = OldActivityTile.inflate(getContext());
                    ((OldActivityTile) timeTile).setActivity(Goal.Category.ACTIVITY_MINUTES, user);
                    timeTile.setContentDescription(getString(R.string.activity_minutes_cont_desc));
                    tileGridView.addTile(timeTile);
                }
                break;
            case TILE_CONTENT_WALGREENS:
                // After the vendor tile is added its status is set at once from the current link
                // state; onLinkedAppsLoaded repeats this when the linked apps finish loading.
                if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
                    Tile walgreensTile = new WalgreensTile(getActivity(), null);
                    walgreensTile.setContentDescription(getString(R.string.walgreens_tile_cont_desc));
                    tileGridView.addTile(walgreensTile);
                    updateWalgreensStatus(AppLinkUtil.isLinkedToWalgreens());
                }
                break;
            case TILE_CONTENT_ONBOARDING:
                break;
            case TILE_EARNINGS:
                // flavor-specific tile, never added in this build
                if ("brandone".equals("brandtwo")) {
                    Tile earningsTile = EarningsTile.inflate(getActivity(), tileGridView);
                    earningsTile.setContentDescription(getString(R.string.myland_tile_cont_desc));
                    ((EarningsTile) earningsTile).updateEarningsTile();
                    tileGridView.addTile(earningsTile);
                }
                break;
            case TILE_FIT:
                if ("brandone".equals("brandtwo")) {
                    Tile fitTile = FitTile.inflate(getContext(), tileGridView, user);
                    fitTile.setContentDescription(getString(R.string.fit_tile_cont_desc));
                    tileGridView.addTile(fitTile);
                }
                break;
            case TILE_SUPPORT:
                if ("brandone".equals("brandtwo")) {
                    Tile supportTile = SupportTile.inflate(getContext(), tileGridView, user);
                    supportTile.setContentDescription(getString(R.string.support_tile_cont_desc));
                    tileGridView.addTile(supportTile);
                }
                break;
            // Save types with no case here, such as several entries in the default tile list built
            // by refreshTileList, end up here and only log a warning.
            default:
                Log.w(FRAGMENT_TAG, "Unknown tile in tile configuration: " + tileSaveType.name());
        }
    }

    /**
     * Applies a device status result bundle to the device tile and the tracker setting bar; both
     * are optional and are skipped when absent.
     */
    public void onDeviceStatusResponse(final Bundle resultData) {
        DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
        // A bundle without "connection_status" counts as disconnected, and missing "battery_level"
        // or "last_sync" values read as 0 by Bundle's defaults.
        boolean connectionStatus = resultData.getBoolean("connection_status", false);

        if (deviceTile != null) {
            deviceTile.setBatteryPercent(resultData.getInt("battery_level"));
            deviceTile.setConnected(connectionStatus);
            deviceTile.setSynced(connectionStatus, resultData.getLong("last_sync"));
        }
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.setConnected(connectionStatus);
            trackerSettingBarFragment.setBatteryPercent(resultData.getInt("battery_level"));
        }
    }

    /**
     * Forwards to the tracker setting bar, which is only created in onActivityCreated under the
     * DEFAULT UI type.
     */
    public void setLastSync() {
        trackerSettingBarFragment.setLastSync();
    }

    /**
     * Only stores the friend list; the leaderboard tile picks it up on the next refreshTiles call.
     */
    public void updateFriends(ArrayList<FriendUser> result) {
        friends = result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(FRAGMENT_TAG, "TileFragment onActivityCreated");
        // The tile grid must be filled before initialized is set, so that no activity data update
        // reaches a grid that is still empty.
        refreshTileList();
        initialized = true;
        ((BriratecMainActivity) getActivity()).leaderboardUpdated();
        // Data stored earlier by onCreate or updateActivityData is applied now that the tiles
        // exist.
        if (currentActivityData != null) {
            refreshTiles();
        }
        // For a paired user this adds the sleep header fragment, sets the device type on the grid
        // and shows the update icon.
        checkPeripheralInfo();

        // The notification bar must exist before onResume registers the connectivity receiver,
        // because onConnectivityChanged calls it without a null check.
        setUpNotificationBarFragment();
        ((BriratecMainActivity) getActivity()).makeDeviceStatusRequest();

        WebBannerFragment bannerFragment = new WebBannerFragment();
        // commitAllowingStateLoss lets the child transaction go through even if the state has
        // already been saved.
        getChildFragmentManager().beginTransaction().add(R.id.banner_container, bannerFragment).commitAllowingStateLoss();

        // The tracker bar, the journal floating menu and yesterday's data are set up only in the
        // DEFAULT UI type.
        if (BuildConfig.UI_TYPE == UiType.DEFAULT) {
            View container = getView().findViewById(R.id.tracker_fragment_container);
            container.setVisibility(View.VISIBLE);
            // Tapping the tracker bar opens pairing when the user has no tracker and the options
            // screen when one is paired.
            container.setOnClickListener((view) -> {
                if (!((BriratecMainActivity) getActivity()).getCurrentUser().hasTrackerId()) {
                    ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.PAIRING, null);
                } else {
                    ((BriratecMainActivity) getActivity()).switchToFragment(OptionsFragment.getOptionsFragmentType(), null);
                }
            });
            trackerSettingBarFragment = new TrackerSettingBarFragment();
            getChildFragmentManager().beginTransaction().add(R.id.tracker_fragment_container, trackerSettingBarFragment).commitAllowingStateLoss();

            // Both button maps are cleared so that refreshFloatingActionMenu adds a fresh button
            // for every enabled journal.
            enabledJournals.clear();
            enabledJournalCategories.clear();
            refreshFloatingActionMenu();
            // true forces a server request even when yesterday's data is already cached.
            loadYesterdayData(true);
        }

        // Pull to refresh starts a device download only when the tracker is connected and a
        // network is available; each other case stops the spinner at once and logs its outcome.
        swipeRefresh.setOnRefreshListener(() -> {
            User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
            if (user.hasTrackerId()) {
                String result;
                Peripheral peripheral = BriratecBluetoothManager.getInstance(getActivity()).getPeripheral(user.getTrackerId());
                // A connected tracker with network leaves the spinner running until
                // setManualDownloadResult is called with the sync result.
                if (peripheral.isConnected()) {
                    if (NetworkUtil.isNetworkAvailable(getContext())) {
                        Message msg = Message.obtain();
                        msg.obj = Messages.DEVICE_DOWNLOAD;
                        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
                        result = "Success";
                    } else {
                        swipeRefresh.setRefreshing(false);
                        result = "Failure - No Internet";
                    }
                } else {
                    // When the tracker is not connected the background service is asked to connect
                    // the registered device, and the pull counts as a failure.
                    swipeRefresh.setRefreshing(false);
                    Message msg = Message.obtain();
                    msg.obj = Messages.PERIPHERAL_MSG_TYPE_CONNECT_REGISTERED_DEVICE;
                    ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
                    result = "Failure - Not Connected";
                }
                Log.i(FRAGMENT_TAG, "Swipe to refresh result: " + result);
                GoogleAnalyticsUtil.createGaLog("Sync", "Pull Down", result);
            } else {
                // Without a paired tracker nothing is sent and nothing goes to analytics; the
                // spinner just stops.
                swipeRefresh.setRefreshing(false);
                Log.w(FRAGMENT_TAG, "Swipe to refresh without paired tracker.");
            }
        });
    }

    public void onAlarmsUpdated() {
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.onAlarmsUpdated();
        }
    }

    /**
     * Marks the tracker as connected on the device tile and the tracker bar, and turns interactive
     * mode back on unless the fragment is paused.
     */
    public void onConnected() {
        DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
        if (deviceTile != null) {
            deviceTile.setConnected(true);
        }
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.setConnected(true);
        }

        // The paused check stops a connect event that arrives between onPause and onResume from
        // turning interactive mode on again.
        if (getActivity() != null && !paused) {
            ((BriratecMainActivity) getActivity()).enableInteractiveMode(true);
        }
    }

    /**
     * Registers for profile photo updates and reads the starting activity data from the arguments,
     * unless data was already set on this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfilePhotoLibrary.getInstance().addListener(this);
        // getArguments() is read without a null check, so the fragment must be created with an
        // arguments bundle, which may hold the activity data under BUNDLE_ARG_ACTIVITY_DATA.
        if (currentActivityData == null) {
            currentActivityData = (ActivityData) getArguments().getSerializable(BUNDLE_ARG_ACTIVITY_DATA);
        }
    }

    /**
     * Inflates the layout and keeps references to the grid, the scroll view, the dimmer, the
     * floating menu and the swipe layout used by later callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);

        Log.i(FRAGMENT_TAG, "TileFragment onCreateView");
        View view = inflater.inflate(R.layout.tile_view, container, false);
        tileGridView = (DraggableTileView) view.findViewById(R.id.tileGridView);
        // Tiles get this launcher so they can switch the main activity's fragment or message the
        // background service without holding the activity themselves.
        tileGridView.setFragmentLauncher(new FragmentLauncher());

        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);
        backgroundDimmer = view.findViewById(R.id.background_dimmer);

        // The sleep header slides against anchor_two and the notification bar against the tracker
        // container, both with the same 300 and 300 timing values.
        slidingToolbarController = new SlidingToolbarController(view.findViewById(R.id.sleep_header_container), R.id.anchor_two, 300, 300, true);
        slidingNotificationController = new SlidingToolbarController(view.findViewById(R.id.notification_bar_container), R.id.tracker_fragment_container, 300, 300, true);

        createJournalLogFab = (AddFloatingActionButton) view.findViewById(R.id.fab_expand_menu_button);
        createJournalsMenu = (FloatingActionsMenu) view.findViewById(R.id.create_journals_menu);

        // Sets this fragment as the app link listener so onLinkedAppsLoaded can refresh the vendor
        // tile status.
        AppLinkUtil.setListener(this);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        return view;
    }

    /**
     * Removes the profile photo listener that onCreate added, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        ProfilePhotoLibrary.getInstance().removeListener(this);
        super.onDestroy();
        if (slidingToolbarController != null) {
            slidingToolbarController = null;
        }
    }

    /**
     * Marks the tracker as disconnected and, with continuous heart rate enabled, clears the active
     * heart rate on its tile to 0.
     */
    public void onDisconnected() {
        Log.d(FRAGMENT_TAG, "Tiles fragment reports disconnected, setting sleepmode");
        DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
        if (deviceTile != null) {
            deviceTile.setConnected(false);
        }
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.setConnected(false);
        }

        HeartrateTile heartrateTile = (HeartrateTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_HEARTRATE);
        if (heartrateTile != null && EnabledFeaturesUtil.Feature.CONTINUOUS_HEARTRATE.isEnabled()) {
            heartrateTile.updateActiveData(0);
        }
    }

    /**
     * Called once linked apps are loaded, since the vendor tile may have been built before the
     * link state was known.
     */
    @Override
    public void onLinkedAppsLoaded() {
        updateWalgreensStatus(AppLinkUtil.isLinkedToWalgreens());
    }

    /**
     * Forwards an operation status change to the device tile and the tracker bar, each only when
     * present.
     */
    public void onOpStateChange(BriratecOperationStatus status) {
        DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
        if (deviceTile != null) {
            deviceTile.onOpStateChange();
        }
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.onOpStateChange(status);
        }
    }

    /**
     * Paired with onResume: interactive mode goes off, the paused flag is set and the receiver
     * registered in onResume is unregistered.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BriratecMainActivity) getActivity()).enableInteractiveMode(false);
        paused = true;
        getActivity().unregisterReceiver(internetChangedReceiver);
    }

    /**
     * Walks the grid's linked list of tiles from firstTile through next() and reloads images on
     * every leaderboard tile.
     */
    @Override
    public void onPhotosUpdated() {
        Tile tile = tileGridView.firstTile;
        while (tile != null) {
            if (tile instanceof LeaderboardTile) {
                ((LeaderboardTile) tile).refreshImages();
            }
            tile = tile.next();
        }
    }

    /**
     * Passes the scan outcome to the tracker bar only; no tile shows scan state.
     */
    public void onScanStopped(boolean found) {
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.onScanStopped(found);
        }
    }

    public void onSearching() {
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.onSearching();
        }
    }

    /**
     * Turns interactive mode on, clears the paused flag and listens for Bluetooth state and
     * connectivity broadcasts until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BriratecMainActivity) getActivity()).enableInteractiveMode(true);
        paused = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(internetChangedReceiver, filter);
    }

    /**
     * A tile order changed by dragging, or a default list built in refreshTileList, is saved
     * before the fragment stops, provided it is still attached.
     */
    @Override
    public void onStop() {
        if (tileGridView.isConfigChanged()) {
            if (getActivity() != null) {
                saveTileConfig();
            }
        }

        super.onStop();
    }

    /**
     * Syncs the floating journal menu with the enabled features: it adds buttons for newly enabled
     * journal types and menu items, removes buttons for disabled ones and decides what the main
     * button does.
     */
    public void refreshFloatingActionMenu() {
        final ArrayList<JournalType> journalsInList = new ArrayList<>();
        JournalType[] journalTypes = JournalType.values();
        boolean enabledJournalsAvailable = false;
        boolean enabledJournalsWithExistingEntries = false;

        // enabledJournalsAvailable becomes true for any enabled journal type;
        // enabledJournalsWithExistingEntries only for enabled types shown as a menu button, or for
        // any enabled menu item.
        for (JournalType type : journalTypes) {
            if (type.getFeature().isEnabled()) {
                journalsInList.add(type);
                if (type.isFabMenu()) {
                    // A new button is built on every pass, but it is only attached when the type
                    // has no mapped button yet; otherwise the existing button stays and this one
                    // is dropped.
                    FloatingActionButton createJournalLogButton = new FloatingActionButton(getActivity());
                    createJournalLogButton.setColorNormalResId(R.color.floating_action_menu_button);
                    createJournalLogButton.setColorPressedResId(R.color.floating_action_menu_button);
                    createJournalLogButton.setIcon(type.getCreateJournalId());
                    createJournalLogButton.setSize(FloatingActionButton.SIZE_MINI);
                    createJournalLogButton.setOnClickListener((view) -> {
                        GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.LOGS, GoogleAnalyticsUtil.SELECT, Goal.Category.getSafeConstant(type.getCategoryType()));

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("serializable", type);
                        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.JOURNAL_ENTRY, bundle);
                        createJournalsMenu.toggle();
                    });
                    if (!enabledJournals.containsKey(type)) {
                        createJournalsMenu.addButton(createJournalLogButton);
                        enabledJournals.put(type, createJournalLogButton);
                        enabledJournalsAvailable = true;
                        enabledJournalsWithExistingEntries = true;
                    } else {
                        enabledJournalsAvailable = true;
                        enabledJournalsWithExistingEntries = true;
                    }
                } else {
                    enabledJournalsAvailable = true;
                }
            } else {
                // A type whose feature is now off loses its button from both the menu and the map.
                if (enabledJournals.containsKey(type)) {
                    FloatingActionButton button = enabledJournals.get(type);
                    createJournalsMenu.removeButton(button);
                    enabledJournals.remove(type);
                }
            }
        }

        // Menu items follow the same add-or-remove rule and open the add-journal-log screen with
        // the item's journal type list.
        for (JournalFabMenuItem item : JournalFabMenuItem.values()) {
            if (item.isEnabled()) {
                FloatingActionButton button = new FloatingActionButton(getActivity());
                button.setColorNormalResId(item.getColorId());
                button.setColorPressedResId(item.getColorId());
                button.setIcon(item.getIconId());
                button.setSize(item.getSize());
                // Titles are set only for a positive string resource id, so an item with id 0
                // shows no title.
                if (item.getTitleId() > 0) {
                    button.setTitle(getString(item.getTitleId()));
                }
                button.setOnClickListener((view) -> {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("add_journal_type", item.getAddJournalType());
                    bundle.putSerializable("add_journal_fragment_title", getString(item.getFragmentTitleId()));
                    bundle.putSerializable("journal_type_list", (ArrayList) item.getAddJournalType().getJournalTypes());
                    ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ADD_JOURNAL_LOG, bundle);
                    createJournalsMenu.toggle();
                });
                if (!enabledJournalCategories.containsKey(item)) {
                    createJournalsMenu.addButton(button);
                    enabledJournalCategories.put(item, button);
                    enabledJournalsWithExistingEntries = true;
                } else {
                    enabledJournalsWithExistingEntries = true;
                }
            } else {
                if (enabledJournalCategories.containsKey(item)) {
                    FloatingActionButton button = enabledJournalCategories.get(item);
                    createJournalsMenu.removeButton(button);
                    enabledJournalCategories.remove(item);
                }
            }
        }

        // Copies into effectively final locals so the click lambda can capture the flags.
        boolean finalEnabledJournalsAvailable = enabledJournalsAvailable;
        boolean finalEnabledJournalsWithExistingEntries = enabledJournalsWithExistingEntries;
        // The main button either opens the add screen directly or toggles the menu together with
        // the dimmer behind it.
        createJournalLogFab.setOnClickListener((view) -> {
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.LOGS, GoogleAnalyticsUtil.SELECT, GoogleAnalyticsUtil.FLOATING_ACTION_BUTTON);
            // For example, one enabled journal type that is not a menu button and no enabled menu
            // items gives available true and existing false, so a tap goes straight to the add
            // screen with the full list of enabled journal types.
            if (finalEnabledJournalsAvailable && !finalEnabledJournalsWithExistingEntries) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("journal_type_list", journalsInList);
                bundle.putSerializable("add_journal_type", AddJournalLogFragment.AddJournalLogType.ADD_DEFAULT_JOURNAL_TYPE);
                ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ADD_JOURNAL_LOG, bundle);
            } else {
                // Closing the menu switches the dimmer off and puts back a touch listener that
                // returns false, so the scroll view scrolls again.
                if (backgroundDimmer.isActivated()) {
                    backgroundDimmer.setClickable(false);
                    backgroundDimmer.setActivated(false);
                    scrollView.setOnTouchListener((v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        return false;
                    });
                } else {
                    backgroundDimmer.setActivated(true);
                    backgroundDimmer.setClickable(true);
                    // While the menu is open the listener returns true and consumes touches, so
                    // the tiles behind the dimmer do not scroll; ACTION_UP still fires
                    // performClick on both paths.
                    scrollView.setOnTouchListener((v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        return true;
                    });
                }
                createJournalsMenu.toggle();
            }
        });

        // Visibility depends only on whether any journal type is enabled, so enabled menu items
        // alone do not show the menu.
        createJournalsMenu.setVisibility(enabledJournalsAvailable ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds every tile from the saved order, falling back to a built-in default order, and then
     * appends any tile type the order does not list.
     */
    public void refreshTileList() {
        BriratecMainActivity mainActivity = (BriratecMainActivity) getActivity();
        if (mainActivity != null) {
            tileGridView.removeAllViews();
            // The configuration is read from the "user" preferences file in mode 0, i.e. private
            // mode.
            List<TileSaveType> tileList = SharedPreferencesUtil.getTileConfiguration(getActivity().getSharedPreferences("user", 0));

            // A null or empty saved list is replaced by the default order, and the config is
            // flagged as changed so onStop saves it.
            if (tileList == null || tileList.size() <= 0) {
                Log.i(FRAGMENT_TAG, "couldn't find tileList, creating default");
                tileGridView.setConfigChanged(true);
                tileList = new ArrayList<>();
                tileList.add(TileSaveType.TILE_CONTENT_MYLAND);
                tileList.add(TileSaveType.TILE_CONTENT_WALGREENS);
                tileList.add(TileSaveType.TILE_CONTENT_STORE);
                tileList.add(TileSaveType.TILE_CONTENT_STAIRS);
                tileList.add(TileSaveType.TILE_CONTENT_PLAY);
                tileList.add(TileSaveType.TILE_CONTENT_CHAT);
                tileList.add(TileSaveType.TILE_CONTENT_STRESS);
                tileList.add(TileSaveType.TILE_CONTENT_HEALTH_STATUS);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_BREAST_PUMPING);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_HYDRATION);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_EXERCISE);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_DIET);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_GLUTEN);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_AVOID_SUGAR);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_WEIGHT);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_MEDICATION);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_BLOOD_SUGAR);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_PET);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_CHORES);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_MEDITATION);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_GOAL_1);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_GOAL_2);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_PAIN);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_ANXIETY);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_SLEEP_QUALITY);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_MORNING_STIFFNESS);
                tileList.add(TileSaveType.TILE_CONTENT_FATIGUE);
                tileList.add(TileSaveType.TILE_CONTENT_GLOBAL_ASSESSMENT_OF_RA);
                tileList.add(TileSaveType.TILE_CONTENT_JOURNAL_SLEEP_TIME);
                tileList.add(TileSaveType.TILE_CONTENT_SLEEP);
                tileList.add(TileSaveType.TILE_CONTENT_SHARE_MY_DATA);
                tileList.add(TileSaveType.TILE_CONTENT_ONBOARDING);
                tileList.add(TileSaveType.TILE_CONTENT_CUSTOMER_SUPPORT);
                tileList.add(TileSaveType.TILE_CONTENT_STEPS);
                tileList.add(TileSaveType.TILE_CONTENT_DISTANCE);
                tileList.add(TileSaveType.TILE_CONTENT_LEADERBOARD);
                tileList.add(TileSaveType.TILE_CONTENT_HEARTRATE);
                tileList.add(TileSaveType.TILE_CONTENT_CALORIES);
                tileList.add(TileSaveType.TILE_CONTENT_TIME);
            }

            TileSaveType[] tileSaveTypes = TileSaveType.values();
            boolean[] seen = new boolean[tileSaveTypes.length];
            Log.i(FRAGMENT_TAG, "tileList is of length " + tileList.size());

            // Saved types are added in their stored order; a duplicated entry is passed to
            // addTileFromTileSaveType again.
            for (TileSaveType type : tileList) {
                try {
                    // seen is indexed by ordinal, so each enum value is tracked once however often
                    // it occurs in the list.
                    seen[type.ordinal()] = true;
                    addTileFromTileSaveType(type);

                } catch (IndexOutOfBoundsException ex) {
                    // An IndexOutOfBoundsException while adding one tile is logged and the loop
                    // moves on to the next type.
                    Log.e(FRAGMENT_TAG, ex.getMessage(), ex);
                }
            }

            //Check for missing tiles
            for (int i = 0; i < seen.length; i++) {
                // Every type not in the saved list is offered in enum order after the saved ones,
                // so a newly added tile type shows up at the end of an older saved layout.
                if (!seen[i]) {
                    addTileFromTileSaveType(tileSaveTypes[i]);
                }
            }


            // Journal data is pulled only when at least one journal feature is enabled; the
            // journal manager decides whether a pull is needed.
            if (EnabledFeaturesUtil.Feature.hasAnyJournal()) {
                mainActivity.getJournalManager().pullAllDataIfNeeded(mainActivity, mainActivity.getCurrentUser());
            }
        }
    }

    /**
     * Pushes the current activity data, friends, unread count and heart rate into the matching
     * tiles, and in the DEFAULT UI type reloads yesterday's data from the cache.
     */
    public void refreshTiles() {
        ActivityData data = currentActivityData;
        Tile tile = tileGridView.firstTile;
        while (tile != null) {
            // Activity tiles are skipped while the fragment is detached or no activity data exists
            // yet; the other tile kinds update regardless.
            if (tile instanceof OldActivityTile || tile instanceof ActivityTile) {
                if (getActivity() != null && data != null) {
                    tile.updateProgress(data, (((BriratecMainActivity) getActivity()).getCurrentUser()));
                }
            } else if (tile instanceof LeaderboardTile) {
                ((LeaderboardTile) tile).updateFriends(friends);
            } else if (tile instanceof WalgreensTile) {
                ((WalgreensTile) tile).setPoints(data);
            } else if (tile instanceof ChatTile) {
                int count = SocialManager.getInstance().getUnreadMessagesCount();
                ((ChatTile) tile).setUnreadCount(count);
            } else if (tile instanceof HeartrateTile) {
                if (data != null) {
                    ((HeartrateTile) tile).updateActiveData(data.getHeartRate());
                }
            }
            tile = tile.next();
        }

        // false here means yesterday's data comes from preferences, and the server is only asked
        // when nothing is cached.
        if (BuildConfig.UI_TYPE == UiType.DEFAULT) {
            loadYesterdayData(false);
        }
    }

    /**
     * Ends the pull-to-refresh spinner with the sync result; analytics only logs when the spinner
     * was still showing, and a null result is logged as -1.
     */
    public void setManualDownloadResult(SyncResult result) {
        if (swipeRefresh.isRefreshing()) {
            int gaResult = -1;
            if (result != null) {
                gaResult = result.ordinal();
            }
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.MANUAL_SYNC, GoogleAnalyticsUtil.PULL_DOWN, GoogleAnalyticsUtil.RESULT, gaResult);
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Shows or hides the firmware update marker on the device tile and the update icon in the
     * tracker bar.
     */
    public void setUpdateAvailable(boolean updateAvailable) {
        DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
        if (deviceTile != null) {
            deviceTile.setHasUpdate(updateAvailable);
        }
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.showSpecificIcon(TrackerSettingBarFragment.TrackerSettingBarIcons.UPDATE_NOTIFICATION_ICON, updateAvailable);
        }
    }

    /**
     * Stores the data at every call, but only refreshes tiles once onActivityCreated has built
     * them; earlier data is applied there instead.
     */
    public void updateActivityData(ActivityData activityData) {
        currentActivityData = activityData;
        if (initialized) {
            refreshTiles();
        }
    }

    public void updateBatteryPercent(int percent) {
        DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
        if (deviceTile != null) {
            deviceTile.setBatteryPercent(percent);
        }
        if (trackerSettingBarFragment != null) {
            trackerSettingBarFragment.setBatteryPercent(percent);
        }
    }

    /**
     * Passes the sleep state to the sleep header fragment and slides the header open while
     * sleeping and closed otherwise.
     */
    public void updateCurrentSleepState(boolean isSleeping) {
        if (sleepModeFragment != null) {
            sleepModeFragment.setCurrentSleepState(isSleeping);
        }

        // The header is only slid when its controller exists, which onCreateView sets up.
        if (slidingToolbarController != null) {
            if (isSleeping) {
                slidingToolbarController.open();
            } else {
                slidingToolbarController.close();
            }
        }
    }

    /**
     * Sets the grid's device type from the tracker's peripheral name; a null user is logged to
     * Crashlytics rather than thrown.
     */
    public void updateDevice() {
        if (getActivity() != null) {
            User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
            if (user != null) {
                PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(user.getTrackerId());
                tileGridView.updateDevice(device);
            } else {
                Crashlytics.getInstance().core.logException(new IllegalStateException("User was null when trying to update device"));
            }
        }
    }

    /**
     * Refreshes the earnings tile's value when that tile is in the grid.
     */
    public void updateFitEarningsValue() {
        Tile tile = tileGridView.getTileFromType(TileSaveType.TILE_EARNINGS);
        EarningsTile earningsTile;
        if (tile != null) {
            earningsTile = (EarningsTile) tile;
            earningsTile.updateEarningsTile();
        }
    }

    /**
     * Reloads goals from the current user on every activity tile in the grid; the bundle is not
     * read.
     */
    public void updateGoals(Bundle bundle) {
        Tile tile = tileGridView.firstTile;
        while (tile != null) {
            if (tile instanceof OldActivityTile) {
                ((OldActivityTile) tile).updateGoal(((BriratecMainActivity) getActivity()).getCurrentUser());
            } else if (tile instanceof ActivityTile) {
                ((ActivityTile) tile).updateGoal(((BriratecMainActivity) getActivity()).getCurrentUser());
            }
            tile = tile.next();
        }
    }

    /**
     * Sets the resting heart rate value and its time on the heart rate tile, if it exists.
     */
    public void updateHeartRateValue(long time, int heartRate) {
        HeartrateTile tile = (HeartrateTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_HEARTRATE);
        if (tile != null) {
            tile.updateRestingData(time, heartRate);
        }
    }

    /**
     * Sets the unread count on the chat tile, if it is in the grid.
     */
    public void updateUnreadChatCount(int count) {
        ChatTile tile = (ChatTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_CHAT);
        if (tile != null) {
            tile.setUnreadCount(count);
        }
    }

    /**
     * Switches the vendor tile between its SYNCED and UNSYNCED category according to the link
     * state.
     */
    public void updateWalgreensStatus(boolean isAuthed) {
        WalgreensTile tile = (WalgreensTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_WALGREENS);
        if (tile != null) {
            if (isAuthed) {
                tile.changeCategory(WalgreensTile.Category.SYNCED);
            } else {
                tile.changeCategory(WalgreensTile.Category.UNSYNCED);
            }
        }
    }

    /**
     * Set-up that applies only to a user with a paired tracker: the sleep header, the grid's
     * device type and the update marker.
     */
    private void checkPeripheralInfo() {
        User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
        if (user.hasTrackerId()) {
            setUpSleepFragment();
            tileGridView.updateDevice(PeripheralUtil.getDeviceFromPeripheralName(user.getTrackerId()));

            BriratecBluetoothManager bluetoothManager = BriratecBluetoothManager.getInstance(getContext());
            Peripheral peripheral = bluetoothManager.getPeripheral(user.getTrackerId());
            // The update check is skipped when the Bluetooth manager has no peripheral for the
            // tracker id.
            if (peripheral != null) {
                setUpdateAvailable(bluetoothManager.hasUpdateAvailable(peripheral));
            }
        }
    }

    /**
     * Hands yesterday's data to every ActivityTile; OldActivityTile and the other tile kinds do
     * not show it.
     */
    private void loadYesterdayData(ActivityData data) {
        Tile tile = tileGridView.firstTile;
        while (tile != null) {
            if (tile instanceof ActivityTile) {
                ((ActivityTile) tile).updateYesterdayData(data);
            }
            tile = tile.next();
        }
    }

    /**
     * The notification bar's update() result decides whether the bar slides open (true) or closed
     * (false).
     */
    private void onConnectivityChanged() {
        if (notificationBarFragment.update()) {
            slidingNotificationController.open();
        } else {
            slidingNotificationController.close();
        }
    }

    /**
     * Stores the grid's tile order locally and posts it to the server as "tiles_configuration";
     * users without a tracker save neither.
     */
    private void saveTileConfig() {
        User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
        if (user != null && user.hasTrackerId()) {
            SharedPreferencesUtil.putTileConfiguration(SharedPreferencesUtil.getUserPrefs(getActivity()), tileGridView.getListOfTiles());
            JSONArray intArray = new JSONArray();
            // Each tile type is put into the array in the grid's current order.
            for (TileSaveType s : tileGridView.getListOfTiles()) {
                // flavor check: ordinals for one flavor, names otherwise
                if ("brandone".equals("brandthree")) {
                    intArray.put(s.ordinal());
                } else {
                    intArray.put(s.name());
                }
            }

            JSONObject jsonParams = new JSONObject();
            try {
                // A JSONException is logged and reported, and the request is still sent with
                // whatever the object holds.
                jsonParams.put("tiles_configuration", intArray);
            } catch (JSONException e) {
                Log.e(FRAGMENT_TAG, e.getMessage(), e);
                Crashlytics.getInstance().core.logException(e);
            }

            String requestBodyJson = jsonParams.toString();

            // The receiver handles the server reply on a Handler on the calling thread.
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        case 200:
                            Log.i(FRAGMENT_TAG, "tiles configuration persisted");
                            // Only a 200 reply clears the changed flag, so after any other code
                            // the next onStop tries the save again.
                            tileGridView.setConfigChanged(false);
                            break;
                        default:
                            String response = BaseRestService.getResponseStringFromBundle(resultData);
                            Log.e(FRAGMENT_TAG, response);
                    }
                }
            };

            APIAccessUtil.postTileConfiguration(getActivity(), user, resultReceiver, requestBodyJson);
        }
    }

    /**
     * Creates the notification bar fragment once, attaches it to its container and sets the bar's
     * open state at once, before any broadcast arrives.
     */
    private void setUpNotificationBarFragment() {
        if (notificationBarFragment == null) {
            notificationBarFragment = new NotificationBarFragment();
        }

        // The transaction is committed on every call, so calling this twice adds the same fragment
        // instance to the container again.
        getChildFragmentManager().beginTransaction().add(R.id.notification_bar_container, notificationBarFragment).commitAllowingStateLoss();
        onConnectivityChanged();
    }

    /**
     * Creates the sleep header fragment once and attaches it to the sleep header container that
     * slidingToolbarController moves.
     */
    private void setUpSleepFragment() {
        if (sleepModeFragment == null) {
            sleepModeFragment = new SleepModeFragment();
        }

        getChildFragmentManager().beginTransaction().add(R.id.sleep_header_container, sleepModeFragment).commitAllowingStateLoss();
    }

    /**
     * Set in onPause and cleared in onResume; onConnected reads it to avoid turning interactive
     * mode on while in the background.
     */
    private boolean paused = false;

    /**
     * Shows yesterday's data from the preferences cache at once and, when asked or when nothing is
     * cached, requests it from the server and updates the tiles again after the sleep merge.
     */
    public void loadYesterdayData(boolean getApi) {
        if (getActivity() != null) {
            ActivityData activityData = SharedPreferencesUtil.getYesterdayData(getActivity());
            if (activityData != null) {
                int sleepMinutes = SharedPreferencesUtil.getYesterdaySleepMinutes(getActivity());
                activityData.setSleepMinutes(sleepMinutes);
                loadYesterdayData(activityData);
            } else {
                // A missing cache forces the request even when the caller passed false.
                getApi = true;
            }

            if (getApi) {
                ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle resultData) {
                        // The reply is dropped when the fragment has detached meanwhile, since the
                        // sleep lookup needs a context.
                        if (TilesFragment.this.getActivity() != null) {
                            switch (resultCode) {
                                case 200:
                                    String responseBody = BriratecRestService.getResponseStringFromBundle(resultData);
                                    // A 200 reply is passed on to addSleepToYesterdayData, which
                                    // caches it and updates the tiles once sleep minutes are
                                    // known.
                                    addSleepToYesterdayData(responseBody, TilesFragment.this.getActivity());
                                    break;
                                default:
                                    Log.e(FRAGMENT_TAG, "problem retrieving yesterday's activity data " + resultCode);
                            }
                        }
                    }
                };

                APIAccessUtil.getYesterdayActivityData(getContext(), ((BriratecMainActivity) getActivity()).getCurrentUser(), resultReceiver);
            }
        }
    }

    /**
     * Runnable handed to the tile grid; a tile sets a fragment type and an optional bundle and
     * then runs it to switch screens in the main activity.
     */
    public class FragmentLauncher implements Runnable {

        private BriratecMainActivity.FragmentType fragmentType;
        private Bundle bundle;

        public void setFragmentType(BriratecMainActivity.FragmentType type) {
            fragmentType = type;
        }

        public void setBundle(Bundle b) {
            bundle = b;
        }

        /**
         * Does nothing when no fragment type was set or the fragment is no longer attached to an
         * activity.
         */
        public void run() {
            if (fragmentType != null && getActivity() != null) {
                ((BriratecMainActivity) getActivity()).switchToFragment(fragmentType, bundle);
            }
        }

        /**
         * Forwards a message to the main activity's background service.
         */
        public void sendMessage(Message msg) {
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
        }
    }
}
