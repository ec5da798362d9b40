/*
 * Store screen for premium journals: it shows whether they are bought and starts the in-app
 * purchase. The buy button runs an AsyncTask that asks the activity's billing service for a buy
 * intent off the main thread. onPostExecute then reads RESPONSE_CODE and launches the purchase UI
 * through the activity with STORE_PURCHASE_REQUEST_CODE, so the result goes to the activity rather
 * than to this fragment.
 */
package com.briratec.app.android.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceButton;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.dialogs.BriratecInfoDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment {

    public static final String FRAGMENT_TAG = "StoreFragment";
    /**
     * Passed to startIntentSenderForResult so the activity can recognise the purchase result.
     */
    public static final int STORE_PURCHASE_REQUEST_CODE = 1002;

    private TypefaceTextView readMore;
    private TypefaceTextView premiumJournalDesc;

    private TypefaceButton buyButton;
    private TypefaceButton purchasedButton;

    private ArrayList<String> skuList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.store_layout, container, false);
    }


    private void purchaseItem(InAppPurchasesFragment.Product product) {
        new AsyncTask<Void, Void, Bundle>() {

            @Override
            protected Bundle doInBackground(Void... voids) {
                // The fragment may detach while this runs; null is then returned and onPostExecute
                // only logs.
                if(getActivity() != null) {
                    try {

                        // The developer payload is a JSON object holding the user's id, sent along
                        // with the purchase request.
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("userId",
                                ((BriratecMainActivity) (getActivity())).getCurrentUser().getBriratecUserId());

                        String developerPayload = requestBody.toString();

                        // Only PREMIUM_JOURNALS is purchasable. Any other product throws
                        // IllegalArgumentException, which the catch below does not handle.
                        switch (product) {
                            case PREMIUM_JOURNALS:
                                String productSku = product.getProductId();
                                // The first argument is the billing API version; "inapp" marks a
                                // one-time product rather than a subscription.
                                return ((BriratecMainActivity) (getActivity())).getBillingService().getBuyIntent(3, getActivity().getPackageName(),
                                        productSku, "inapp", developerPayload);
                            default:
                                throw new IllegalArgumentException("Product cannot be purchased: " + product);
                        }
                    } catch (RemoteException | JSONException e) {
                        // Remote and JSON failures are only logged and fall through to return
                        // null.
                        Log.e(FRAGMENT_TAG, e.getMessage(), e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bundle result) {
                if (result == null) {
                    Log.e(FRAGMENT_TAG, "No buy intent result");
                    return;
                }

                int response = result.getInt("RESPONSE_CODE");

                switch (response) {
                    // Only this case launches the purchase UI; the three zeros are flagsMask,
                    // flagsValues and extraFlags.
                    case 0: // OK
                        PendingIntent pendingIntent = result.getParcelable("BUY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        STORE_PURCHASE_REQUEST_CODE, new Intent(),0,0,0);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(FRAGMENT_TAG, e.getMessage(), e);
                            }
                        } else {
                            // The exception is created only so Crashlytics records a stack trace;
                            // it is never thrown.
                            final NullPointerException e =
                                    new NullPointerException("Pending intent is null when purchasing item.");
                            Crashlytics.getInstance().core.logException(e);
                            Log.e(FRAGMENT_TAG, "Pending intent is null when purchasing item.", e);
                        }

                        break;
                    case 7: // item already owned
                        // getString needs an attached fragment, so the dialog is skipped once it
                        // is detached.
                        if(getActivity() != null) {

                            // Fills the error template with the app name and the general contact
                            // string.
                            String message = String.format(getString(R.string.already_purchased_error),
                                    getString(R.string.briratec), getString(R.string.PAIRING_CONTACT_GENERAL));

                            BriratecInfoDialog.showErrorDialog(getActivity(), R.string.error, message, false);

                            Log.e(FRAGMENT_TAG, "result came back with response:" + response);
                        }
                        break;
                    default:
                        // Any other response code is only logged; the user sees nothing.
                        Log.e(FRAGMENT_TAG, "result came back with response:" + response);
                }
            }
        }.execute();
    }

    private void setClickables() {
        // Read more hides itself and lets the description wrap over several lines.
        readMore.setOnClickListener((view) -> {
            readMore.setVisibility(View.GONE);
            premiumJournalDesc.setSingleLine(false);
        });

        buyButton.setOnClickListener((view) -> purchaseItem(InAppPurchasesFragment.Product.PREMIUM_JOURNALS));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is usable here because onCreateView has already returned the inflated layout.
        readMore = (TypefaceTextView) getView().findViewById(R.id.premium_journal_read_more);
        premiumJournalDesc = (TypefaceTextView) getView().findViewById(R.id.premium_journal_desc);
        buyButton = (TypefaceButton) getView().findViewById(R.id.buy_button);
        purchasedButton = (TypefaceButton) getView().findViewById(R.id.premium_journal_purchased);

        // The purchased state is applied before listeners are set, so an owned item never shows an
        // active buy button.
        updatePurchasedItems();

        setClickables();

    }

    /**
     * Only switches from buy to purchased; if the item is not bought, visibility stays as the
     * layout or an earlier call left it.
     */
    public void updatePurchasedItems() {
        if (InAppPurchasesFragment.Product.PREMIUM_JOURNALS.isPurchased()) {
            //swap buy button for purchased button
            buyButton.setVisibility(View.GONE);
            purchasedButton.setVisibility(View.VISIBLE);
        }
    }
}
