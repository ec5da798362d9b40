/*
 * Runs the device pairing flow as a state machine that drives a ViewPager of pairing screens.
 * Button presses and SDK callbacks (search results, auth completion or failure, operation progress
 * and firmware update events) become StateEvents or PairingErrors. handleInput and handleError
 * turn those into calls to transitionToState, which moves the pager, starts activity work such as
 * search, auth and the firmware check, and posts delayed screen changes on mHandler. curState,
 * curError, searchAttempts and hadPairSuccess are shared across these paths. Screens only move
 * after setViewPager has attached a pager; the activity side effects still run without one.
 */
package com.briratec.app.android.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.PairingCallback;
import com.briratec.sdk.data.BriratecOperationStatus;

import java.util.List;

public class PairingManager {

  private static final String TAG = "PairingManager";

  private final static String CPF_FAIL = "CPF: Pair Fail";
  /**
   * Search-count threshold for asking the activity to auto-clean. searchAttempts is never reset
   * here, so searches one to three pass false and every search from the fourth onward passes true.
   */
  private final static int NUM_FAILURES_BEFORE_PROMPT = 3;
  /**
   * Pause after a fragment's progress is filled to 100, before the pager jumps to the next screen.
   */
  private final static int SUCCESS_DELAY_MS = 1000;
  /**
   * If no update result arrives within this time, the firmware check calls onUpdateCompleted
   * itself.
   */
  private final static int UPDATE_CHECK_TIMEOUT_MS = 60000;

  /**
   * Every transition clears this handler's pending callbacks, so a delayed screen change or
   * timeout posted in an earlier state never fires after the state has moved on.
   */
  final Handler mHandler = new Handler();
  private final List<PairingScreen> order;
  private final BriratecMainActivity activity;

  private State curState = State.IDLE;
  /**
   * Last operation status reported by the SDK; its progress is pushed to the current fragment at
   * the end of every transition.
   */
  private BriratecOperationStatus curOpStatus = new BriratecOperationStatus(
      BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 0);
  /**
   * Only meaningful in SEARCHING_ERROR or CONNECTING_ERROR; any transition to another state sets
   * it back to null.
   */
  @Nullable private PairingError curError;
  private int searchAttempts = 0;
  /**
   * Set on SUCCESS and cleared on return to IDLE, after exitFlow has read it to choose between the
   * tutorial slides and the home screen.
   */
  private boolean hadPairSuccess = false;

  @Nullable private ViewPager viewPager;
  @Nullable private PairingFlowAdapter adapter;

  public PairingManager(
      List<PairingScreen> pairingOrder,
      BriratecMainActivity briratecMainActivity
  ) {
    if (null == pairingOrder || null == briratecMainActivity) {
      throw new NullPointerException("Parameters to PairingManager constructor may not be null");
    }
    order = pairingOrder;
    activity = briratecMainActivity;
  }

  private enum State {
    IDLE,
    SEARCHING,
    SEARCHING_ERROR,
    CONNECTING,
    CONNECTING_ERROR,
    FIRMWARE_CHECK_UPDATE,
    FIRMWARE_UPDATE_FOUND,
    FIRMWARE_UPDATE_SUCCESS,
    TUTORIAL,
    SUCCESS
  }

  private enum StateEvent {
    CONTINUE,
    SEARCH_COMPLETE,
    PAIR_COMPLETE,
    BACK,
    UPDATE_FOUND,
    UPDATE_COMPLETE,
    EXIT
  }

  public void backButton() {
    handleInput(StateEvent.BACK);
  }

  public void continueButton() {
    handleInput(StateEvent.CONTINUE);
  }

  /**
   * Called from transitionToState after curState is already SEARCHING. handleError therefore
   * accepts a network or Bluetooth error raised here and moves the flow to SEARCHING_ERROR. The
   * attempt is counted even when the search never starts.
   */
  private void beginSearch(boolean autoCleanup) {
    searchAttempts++;
    if (!NetworkUtil.isNetworkAvailable(activity)) {
      handleError(PairingError.INTERNET_DISABLED);
      activity.logEvent(CPF_FAIL, null);
    }
    else if (!BluetoothUtil.isBluetoothOn()) {
      handleError(PairingError.BLE_DISABLED);
      activity.logEvent(CPF_FAIL, null);
    }
    else {
      activity.beginSearch(autoCleanup);
    }
  }

  void exit() {
    handleInput(StateEvent.EXIT);
  }

  /**
   * Does nothing unless a pager is attached. Both destinations are opened with the back stack
   * cleared.
   */
  private void exitFlow() {
    if (null != viewPager) {
      Bundle args = new Bundle();
      args.putBoolean("bundle_clear_stack", true);

      if (hadPairSuccess) {
        SharedPreferencesUtil.setHasSeenTutorial(activity);

        activity.switchToFragment(
            BriratecMainActivity.FragmentType.TUTORIAL_SLIDES,
            args
        );
      }
      else {
        activity.switchToFragment(
            BriratecMainActivity.FragmentType.getDefaultHomeType(),
            args
        );
      }
    }
  }

  /**
   * Records the error but only acts in SEARCHING or CONNECTING, moving to the matching error
   * state. A mismatch between that state and the error's target screen is logged, but the
   * transition has already happened.
   */
  private synchronized void handleError(PairingError error) {
    Log.e(TAG, "Pairing error: " + error);
    this.curError = error;

    // TODO: what about the fact that we could get errors in a different state?  Seems that we
    // should show an error on a currently displayed screen even if it's not the one we're currently
    // trying to do.

    // Sanity check that the error we got matched the state
    if (curState != State.SEARCHING && curState != State.CONNECTING) {
      String errMsg = "Received pairing error " + error +
          " from unexpected pairing state " + curState + ".  No action taken.";
      Crashlytics.getInstance().core.logException(new IllegalStateException(errMsg));
      Log.d(TAG, errMsg);
    }
    else {
      // Kept because transitionToState overwrites curState before the target-screen checks run.
      State stateAtError = curState;
      if (curState == State.SEARCHING) {
        transitionToState(State.SEARCHING_ERROR);
      }
      else {
        transitionToState(State.CONNECTING_ERROR);
      }

      // Sanity check that the target screen matches the current state
      if (stateAtError == State.SEARCHING && error.getTargetScreen() != PairingScreen.DETECT) {
        String errMsg = "Received pairing error " + error +
            " from incorrect pairing state " + stateAtError;
        Crashlytics.getInstance().core.logException(new IllegalStateException(errMsg));
        Log.i(TAG, errMsg);
      }
      else if (stateAtError == State.CONNECTING && error.getTargetScreen() != PairingScreen.CONNECT) {
        String errMsg = "Received pairing error " + error +
            " from incorrect pairing state " + stateAtError;
        Crashlytics.getInstance().core.logException(new IllegalStateException(errMsg));
        Log.i(TAG, errMsg);
      }
    }
  }

  private synchronized void handleInput(StateEvent input) {
    Log.d(TAG, "Handle input: " + input);
    switch (input) {
      case BACK:
        // From idle or an error screen, BACK leaves the flow. Mid-flow it only sends the app to
        // the background, so the pairing work keeps running.
        if (curState == State.IDLE || curState == State.SEARCHING_ERROR || curState == State.CONNECTING_ERROR) {
          transitionToState(State.IDLE);
        }
        else {
          // Send the app to the background
          Intent intent = new Intent(Intent.ACTION_MAIN);
          intent.addCategory(Intent.CATEGORY_HOME);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
        }
        break;

      case CONTINUE:
        if (curState == State.IDLE) {
          transitionToState(State.SEARCHING);
        }
        else if (curState == State.SEARCHING_ERROR) {
          transitionToState(State.SEARCHING);
          activity.logEvent("CPF: Try Again Button ", null);
        }
        else if (curState == State.CONNECTING_ERROR) {
          transitionToState(State.SEARCHING);
          activity.logEvent("CPF: Try Again Button ", null);
        }
        else if (curState == State.SUCCESS) {
          transitionToState(State.FIRMWARE_CHECK_UPDATE);
        }
        else if (null != viewPager && null != adapter) {
          if (viewPager.getCurrentItem() >= adapter.getCount() - 1) {
            transitionToState(State.IDLE);
          }
          else {
            // Go to the next visible screen
            // This assumes that all intermediate screens are not supposed to be seen if we get
            // a continue input.  Any intermediate screens should have their own state impl.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
          }
        }
        break;

      case EXIT:
        transitionToState(State.IDLE);
        break;

      // Accepted from any state, unlike UPDATE_COMPLETE below.
      case PAIR_COMPLETE:
        // Transition to the success screen
        transitionToState(State.SUCCESS);
        break;

      case SEARCH_COMPLETE:
        // Transition to the 'pairing in process' screen
        transitionToState(State.CONNECTING);
        break;

      case UPDATE_COMPLETE:
        // Accepted only while checking for or installing an update. A late completion in any other
        // state is logged and ignored.
        if (curState == State.FIRMWARE_CHECK_UPDATE || curState == State.FIRMWARE_UPDATE_FOUND) {
          transitionToState(State.FIRMWARE_UPDATE_SUCCESS);
        }
        else {
          Log.w(TAG, "State machine error, unexpected update success input.");
        }
        break;

      case UPDATE_FOUND:
        transitionToState(State.FIRMWARE_UPDATE_FOUND);
        break;

      default:
        throw new IllegalArgumentException("Unhandled input to pairing state machine: " + input);
    }
  }

  /**
   * Order matters: pending callbacks are cancelled first, then the new state is set and the error
   * is cleared unless the new state is an error state. After that comes the state's screen and
   * activity work, and finally the last operation progress is pushed.
   */
  private void transitionToState(State state) {
    Log.d(TAG, "transitionToState " + state);
    mHandler.removeCallbacksAndMessages(null);

    State oldState = curState;
    curState = state;
    if (curState != State.SEARCHING_ERROR && curState != State.CONNECTING_ERROR) {
      curError = null;
    }

    switch(curState) {
      // Coming from SEARCHING, the detect screen is first filled to 100% and the pager jumps to
      // the connect screen after SUCCESS_DELAY_MS. From any other state it jumps at once.
      case CONNECTING:
        if (null != viewPager) {
          if (oldState == State.SEARCHING) {
            // Quickly go to 100% first
            mHandler.postDelayed(() -> {
                  if (null != viewPager) viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.CONNECT));
                },
                SUCCESS_DELAY_MS
            );
            adapter.getCurrentFragment().onProgress(100.0);
          }
          else {
            // Switch to the connecting screen
            viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.CONNECT));
          }
        }

        activity.beginAuth();
        break;

      // Falls through so that CONNECTING_ERROR also routes to its error screen. The failure is
      // only logged when the error interrupted an active connection.
      case CONNECTING_ERROR:
        if (oldState == State.CONNECTING) {
          activity.logEvent(CPF_FAIL, null);
        }
        // No break, next statement applies to CONNECTING_ERROR as well.

      case SEARCHING_ERROR:
        // Route the flow to the appropriate error screen
        if (null != viewPager) {
          // curError is non-null here because only handleError enters the two error states, and it
          // sets curError first.
          viewPager.setCurrentItem(adapter.getScreenIndex(curError.getTargetScreen()));
          adapter.getCurrentFragment().initViewState();
          adapter.getCurrentFragment().onError(curError);
        }
        break;

      case FIRMWARE_CHECK_UPDATE:
        if (null != viewPager) {
          // Route the flow to the checking for update screen
          viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.FIRMWARE_CHECK_UPDATE));
        }

        // The check-for-update screen is shown and the check started, and then a timeout is
        // posted. If nothing reports back, that timeout completes the update step.
        activity.checkFirmwareFile(false);

        // Put in a timeout
        mHandler.postDelayed(() -> onUpdateCompleted(), UPDATE_CHECK_TIMEOUT_MS);
        break;

      case FIRMWARE_UPDATE_FOUND:
        if (null != viewPager) {
          // Slight delay in transition
          mHandler.postDelayed(() -> {
                if (null != viewPager) viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.FIRMWARE_UPDATE_FOUND));
              },
              SUCCESS_DELAY_MS
          );
          // Same pattern as the other delayed moves: show 100% on the current fragment now, and
          // change screen after SUCCESS_DELAY_MS.
          adapter.getCurrentFragment().onProgress(100.0);
        }
        break;

      case SUCCESS:
        // Route the flow to the success screen after a slight delay
        if (null != viewPager) {
          mHandler.postDelayed(() -> {
                if (null != viewPager) viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.SUCCESS));
              },
              SUCCESS_DELAY_MS
          );
          adapter.getCurrentFragment().onProgress(100.0);

          // Pairing success is recorded, and the home fragment preference is set to the default
          // home type, only when a pager is attached.
          hadPairSuccess = true;

          // Update this preference when we successfully pair
          SharedPreferencesUtil.setHomeFragmentTag(
              PreferenceManager.getDefaultSharedPreferences(activity), BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());

          activity.logEvent("CPF: Pair Success", null);
        }
        break;

      case FIRMWARE_UPDATE_SUCCESS:
        // Route the flow to the next screen after a slight delay
        if (null != viewPager) {
          mHandler.postDelayed(() -> {
                // The flow advances only if the page after FIRMWARE_UPDATE_FOUND comes before the
                // last page. With 8 pages and the found screen at 5, 6 < 7 moves to 6; at 6, 7 < 7
                // fails and the flow exits to IDLE.
                int updateFoundIdx = order.indexOf(PairingScreen.FIRMWARE_UPDATE_FOUND);
                if (null != viewPager && updateFoundIdx + 1 < adapter.getCount() - 1) {
                  // Go to the next screen
                  viewPager.setCurrentItem(updateFoundIdx + 1);
                }
                else {
                  // Just exit
                  transitionToState(State.IDLE);
                }
              },
              SUCCESS_DELAY_MS
          );
          adapter.getCurrentFragment().onProgress(100.0);
        }
        break;

      case SEARCHING:
        // Route the activity flow to the search screen (if any)
        if (null != viewPager) {
          viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.DETECT));
          adapter.getCurrentFragment().initViewState();
        }
        // Computed before beginSearch increments the counter, so the fourth search sees 3 >= 3 and
        // is the first to request auto-cleanup.
        boolean autoCleanup = searchAttempts >= NUM_FAILURES_BEFORE_PROMPT;
        beginSearch(autoCleanup);
        activity.logEvent("CPF: 2 Detecting Tracker", null);
        // "Pair Begin" is logged only for a fresh start, not for retries from an error screen.
        if (oldState == State.IDLE) {
          activity.logEvent("CPF: Pair Begin", null);
        }
        break;

      case TUTORIAL:
        if (null != viewPager) {
          mHandler.postDelayed(() -> {
                // Show the next screen
                if (null != viewPager) viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.TUTORIALS));
              },
              SUCCESS_DELAY_MS
          );
          adapter.getCurrentFragment().onProgress(100.0);
        }
        break;

      case IDLE:
        // exitFlow must run before hadPairSuccess is reset, because it reads that flag to pick the
        // destination.
        exitFlow();
        hadPairSuccess = false;

        if (oldState == State.SEARCHING_ERROR || oldState == State.CONNECTING_ERROR) {
          activity.logEvent("CPF: Pair User Abort", null); // user cancelled from an error state
        }
        break;

      default:
        throw new RuntimeException("state not yet implemented: " + curState);
    }

    if (null != viewPager) {
      adapter.getCurrentFragment().onProgress(curOpStatus.progress());
    }
  }

  @Nullable
  public synchronized PairingError getCurrentError() {
    // Outside the error states this returns null, even though curError may still be set during the
    // brief window inside handleError.
    if (curState == State.SEARCHING_ERROR || curState == State.CONNECTING_ERROR) {
      return curError;
    }

    return null;
  }

  public void onAuthComplete() {
    handleInput(StateEvent.PAIR_COMPLETE);
  }

  public void onAuthFail(PairingError error) {
    handleError(error);
  }

  /**
   * Entered regardless of the current state, unlike onUpdateFound, which only reports whether the
   * check is running.
   */
  public synchronized void onInstalling() {
    handleInput(StateEvent.UPDATE_FOUND);
  }

  public synchronized void onOpStatusUpdated(BriratecOperationStatus opStatus) {
    // Auth progress is capped at 99 so that only a completed transition shows 100. The status is
    // stored for every operation type, not just auth.
    if (opStatus.type() == BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_AUTH
        && null != viewPager && null != adapter && null != adapter.getCurrentFragment()) {
      adapter.getCurrentFragment().onProgress(Math.min(opStatus.progress(), 99.0));
    }

    curOpStatus = opStatus;
  }

  public synchronized void onPairingSearchResult(PairingCallback.SearchResult result) {
    switch (result) {
      case ONE_DEVICE:
        handleInput(StateEvent.SEARCH_COMPLETE);
        break;
      case MULTIPLE_DEVICES:
        handleError(PairingError.MULTIPLE_DEVICES);
        break;
      case NO_DEVICES:
        handleError(PairingError.NO_DEVICE_FOUND);
        break;
      default:
        throw new IllegalArgumentException("Unknown SearchResult value " + result);
    }
  }

  public void onUpdateCompleted() {
    handleInput(StateEvent.UPDATE_COMPLETE);
  }

  /**
   * Only reports whether an update would be taken up; the state is not changed until onInstalling
   * arrives.
   */
  public synchronized boolean onUpdateFound() {
    // An update is only taken up while the update check is running
    return curState == State.FIRMWARE_CHECK_UPDATE;
  }

  /**
   * Takes a 0 to 1 fraction and scales it to a percentage capped below 100: 0.42 shows 42, and 1.0
   * shows 99.9.
   */
  public void onUpdateProgress(double progress) {
    // Update progress
    if (null != viewPager && null != adapter && null != adapter.getCurrentFragment()) {
      adapter.getCurrentFragment().onProgress(Math.min(progress * 100, 99.9));
    }
  }

  /**
   * Each call builds a new adapter from the same screen order. The pager is then restored to the
   * update screen if an install is under way, and the prep screen is logged when the flow is idle.
   */
  public void setViewPager(ViewPager viewPager, FragmentManager fm) {
    if (null == viewPager) {
      throw new NullPointerException("Must provide non-null ViewPager");
    }
    this.viewPager = viewPager;
    adapter = new PairingFlowAdapter(
        fm,
        order,
        new PairingFragmentFactory()
    );
    this.viewPager.setAdapter(adapter);

    // Ensure we're on the corresponding screen of whatever our current state is
    if (curState == State.FIRMWARE_UPDATE_FOUND) {
      viewPager.setCurrentItem(adapter.getScreenIndex(PairingScreen.FIRMWARE_UPDATE_FOUND));
    } else if (curState == State.IDLE) {
      activity.logEvent("CPF: 1 Pairing Preparation", null);
    }
  }
}
