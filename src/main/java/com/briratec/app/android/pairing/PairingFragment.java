/*
 * Each page reads its layout id from the "LAYOUT" argument when it creates its view. Once the
 * activity exists, it wires the links and the continue button, looks up the progress views, puts
 * itself into the waiting state and replays any error the PairingManager already holds. After
 * that, onError and onProgress update the same view fields that onActivityCreated looked up.
 * Tapping continue returns the page to the waiting state before calling the manager, so a retry
 * drops the error panel.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.ui.transformations.CropCircleTransformation;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.rest.AppUrl;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One page of the pairing flow. It shows a waiting state, progress and the current PairingError,
 * and hands button taps to the PairingManager of the host BriratecMainActivity.
 */
public class PairingFragment extends Fragment {
	private static final String TAG = "PairingFragment";

    /**
     * This field is package-private and set in onActivityCreated. It stays null when the layout
     * has no continue button.
     */
    Button continueButton;

    private PairingManager pairingManager;

    /**
     * The last error passed to onError. The troubleshoot link reads it to log which error the user
     * was looking at.
     */
    private PairingError lastError;
    /**
     * This formatter is created on the first onProgress call that has a percent text view, then
     * reused for later calls.
     */
    private NumberFormat percentFormat;

    /**
     * These views are looked up in onActivityCreated. Any of them is null when the current layout
     * lacks its id.
     */
    ImageView progressSpinner;
    ImageView progressCheck;
    ProgressBar progressBar;
    TextView updatePercentText;

    /**
     * Puts the page into the waiting look: the error panel and button frame are hidden, the
     * rotating spinner is shown, the check mark is hidden and the please-wait text is shown. The
     * method does nothing when the fragment has no view yet.
     */
    void initViewState() {
        final View view = getView();
        if (view == null)
            return;

        // The button frame is hidden only inside this branch, so a layout without an error
        // container keeps its button frame as it is.
        View v = getView().findViewById(R.id.error_container);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);

            v = view.findViewById(R.id.button_frame);
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }

        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.VISIBLE);

            if (progressCheck != null) {
                progressCheck.setVisibility(View.INVISIBLE);
            }

            // The image is set again here because onError swaps the spinner to the error icon and
            // stops its animation.
            progressSpinner.setImageResource(R.drawable.tinted_spinner);
            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_counterclockwise);
            progressSpinner.startAnimation(rotation);
        }

        v = view.findViewById(R.id.please_wait_text);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must be a BriratecMainActivity, or this cast fails.
		final BriratecMainActivity activity = (BriratecMainActivity)getActivity();
		// The manager is fetched here, so onError's DISENTITLED branch and the continue button
		// rely on this method having run.
		pairingManager = activity.getPairingManager();

		final View view = getView();

		if (view != null) {
			continueButton = (Button)view.findViewById(R.id.continue_button);
			if (continueButton != null) {
				// The page goes back to the waiting state before the manager is told to continue,
				// which clears any error shown for the previous attempt.
				continueButton.setOnClickListener(v -> {
	                initViewState();
	                pairingManager.continueButton();
	            });
			}

			View textV = view.findViewById(R.id.troubleshoot_link);
			if (textV != null) {
				// Opens the troubleshooting URL in the activity's web view. The "CPF: Help" event
				// is logged only if an error has been shown, with that error's code as its entry
				// point.
				textV.setOnClickListener(v -> {
	                final Bundle args = new Bundle();
	                args.putString("bundle_uri",
	                        activity.getUrlResolver().
	                        getUrl(AppUrl.URL_PAIR_TROUBLESHOOT));
	                args.putString("bundle_title_string",
	                        getString(R.string.MAIN_MENU_HELP));
	                activity.switchToFragment(BriratecMainActivity.FragmentType.WEB_VIEW, args);
	                if (lastError != null) {
	                    final Map<String, String> params =
	                            new HashMap<>();
	                    params.put("Entry Point", lastError.getCodeNum());
	                    activity.logEvent("CPF: Help", params);
	                }
	            });
			}

			textV = view.findViewById(R.id.support_link);
			if (textV != null) {
				textV.setOnClickListener(v -> activity.getFeedback().showFeedback
	                    (getContext(), activity.getCurrentUser(),
	                            null));
			}

	        progressSpinner = (ImageView)view.findViewById(R.id.progress_spinner);
	        progressCheck = (ImageView)view.findViewById(R.id.progress_check);
	        progressBar = (ProgressBar)view.findViewById
	                (R.id.pair_progress_bar);
	        updatePercentText = (TypefaceTextView)view.findViewById
	                (R.id.firmware_update_percent_string);
	        // The percent text starts at "0%" until the first onProgress call.
	        if (updatePercentText != null) {
	            updatePercentText.setText("0%");
	        }

	        final ImageView imageView =
	                (ImageView) view.findViewById(R.id.profile_photo);
	        if (imageView != null) {
	            final ProfilePhotoLibrary library =
	                    ProfilePhotoLibrary.getInstance();
	            final String profilePhotoUrl = library.getProfilePhotoUrl(
	                    activity.getCurrentUser().getBriratecUserId());
	            // The photo is loaded only for a non-empty URL. Otherwise the image view keeps
	            // whatever the layout gives it. Glide crops the image into a circle, caches it on
	            // disk and shows the user drawable while loading.
	            if (profilePhotoUrl != null &&
	                    profilePhotoUrl.length() > 0) {

	                Glide.with(PairingFragment.this)
	                     .load(profilePhotoUrl)
	                     .diskCacheStrategy(DiskCacheStrategy.ALL)
	                     .centerCrop()
	                     .dontAnimate()
	                     .placeholder(R.drawable.user)
	                     .bitmapTransform(new CropCircleTransformation
	                             (getActivity()))
	                     .into(imageView);
	            }
	        }
		}

        // This call comes after the view lookups above because initViewState uses the progress
        // views.
        initViewState();

        // Replaying the manager's current error means a page created after the failure still shows
        // it instead of the waiting state.
        final PairingError currentError = pairingManager.getCurrentError();
        if (currentError != null) {
            onError(currentError);
        }
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	        final Bundle savedInstanceState) {

		// apply the pairing theme
        final LayoutInflater localInflater = inflater.cloneInContext(
        		new ContextThemeWrapper(
        				getActivity(),
						R.style.AppTheme_Pairing));

		// The "LAYOUT" argument is set by PairingFragmentFactory. If the arguments or the key are
		// missing, the cast and unboxing throw a NullPointerException.
		return localInflater
		        .inflate(((Integer)getArguments().get("LAYOUT")).intValue(),
		                 container, false);
	}

	public void onError(PairingError error) {
        View v;

		// The error is recorded even when there is no view, so the troubleshoot logging still sees
		// it.
		lastError = error;

		final View view = getView();

		// The panel is filled only when both the view and the error container exist. The
		// DISENTITLED handling below runs either way.
		if (view != null) {
            final View errorContainer =
                    getView().findViewById(R.id.error_container);
			if (errorContainer != null) {
				((TextView)errorContainer.findViewById(R.id.error_primary))
				        .setText(error.getPrimaryTextId());
				((TextView)errorContainer.findViewById(R.id.error_secondary))
				        .setText(error.getSecondaryTextId());
				((TextView)errorContainer.findViewById(R.id.error_code))
				        .setText(getString(R.string.pairing_error_code,
				                 error.getCodeNum()));

                // TIMEOUT and NO_DEVICE_FOUND add three extra hint lines and show the tertiary
                // block. Every other error sets that block to GONE so it takes no space.
                switch (error) {
                    case TIMEOUT:
                        ((TextView)errorContainer.findViewById(R.id.error_tertiary_1))
                                .setText(R.string.pairing_error_msg_timeout_secondary_a);
                        ((TextView)errorContainer.findViewById(R.id.error_tertiary_2))
                                .setText(R.string.pairing_error_msg_timeout_secondary_b);
                        ((TextView)errorContainer.findViewById(R.id.error_tertiary_3))
                                .setText(R.string.pairing_error_msg_timeout_secondary_c);

                        errorContainer.findViewById(R.id.error_tertiary).setVisibility(View.VISIBLE);
                        break;

                    case NO_DEVICE_FOUND:
                        ((TextView)errorContainer.findViewById(R.id.error_tertiary_1))
                                .setText(R.string.pairing_error_msg_no_tracker_secondary_a);
                        ((TextView)errorContainer.findViewById(R.id.error_tertiary_2))
                                .setText(R.string.pairing_error_msg_no_tracker_secondary_b);
                        ((TextView)errorContainer.findViewById(R.id.error_tertiary_3))
                                .setText(R.string.pairing_error_msg_no_tracker_secondary_c);

                        errorContainer.findViewById(R.id.error_tertiary).setVisibility(View.VISIBLE);
                        break;

                    default:
                        errorContainer.findViewById(R.id.error_tertiary).setVisibility(View.GONE);
                        break;
                }

                errorContainer.setVisibility(View.VISIBLE);

                final View buttonFrame = view.findViewById(R.id.button_frame);
                buttonFrame.setVisibility(View.VISIBLE);

                // This is the reverse of initViewState: the spinner shows the error icon and stops
                // rotating.
                progressSpinner.setImageResource(R.drawable.error_icon);
                progressSpinner.clearAnimation();

                v = view.findViewById(R.id.please_wait_text);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                // One animation instance is started on both the error panel and the button frame.
                final Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_out);
                errorContainer.startAnimation(fadeInAnim);
                buttonFrame.startAnimation(fadeInAnim);
			}
		}

		// A DISENTITLED error also ends the pairing session and sends the user to the
		// TRACKER_ENTITLED screen, but only while the fragment is still attached to its activity.
		if (error == PairingError.DISENTITLED) {
            if (getActivity() != null) {
                pairingManager.exit();
                ((BriratecMainActivity)getActivity())
                        .switchToFragment(BriratecMainActivity.FragmentType.TRACKER_ENTITLED,
                        null);
            }
        }
	}

	/**
	 * Progress is a percentage from 0 to 100. For example, 37.5 sets the bar to 37 and, in an
	 * English locale, the text to "37.5%".
	 */
	public void onProgress(double progress) {
		// Bail out if we're no longer attached to a context.
		final Context context = getContext();
		if (context == null)
			return;

        // Once complete, swap the spinner for the check mark
        if (progress >= 99.999 && progressSpinner != null &&
                progressCheck != null) {

            final Animation fadeIn = AnimationUtils.loadAnimation (context,
                    R.anim.fade_in_out);
            final Animation fadeOut = AnimationUtils.loadAnimation (context,
                    R.anim.fade_out_in);

            progressSpinner.setVisibility(View.INVISIBLE);
            progressSpinner.startAnimation(fadeOut);
            progressCheck.setVisibility(View.VISIBLE);
            progressCheck.startAnimation(fadeIn);
        }
		if (progressBar != null) {
			// The cast truncates the value, so 99.9 shows as 99 on the bar.
			progressBar.setProgress((int)progress);
		}

		if (updatePercentText != null) {
            if (percentFormat == null) {
                percentFormat = NumberFormat.getPercentInstance(Locale
                        .getDefault());
                percentFormat.setMaximumFractionDigits(1);
            }
            // The value is divided by 100 because a percent NumberFormat multiplies by 100. With
            // one fraction digit allowed, 0.375 formats as "37.5%".
            String percent = percentFormat.format(progress / 100.0);
            updatePercentText.setText(percent);
		}
	}
}
