/*
 * Shows the store's in-app products in a list and starts a purchase when one is tapped, using the
 * billing service held by BriratecMainActivity. loadInAppStore collects ids from the Product enum
 * and fetches their details on a background task. loadStoreResult parses each entry into an Sku
 * for the adapter. A tap maps the Sku back to a Product and either requests a buy intent, launched
 * with PURCHASE_REQUEST_CODE, or in debug mode consumes an owned item. Purchase state lives on the
 * shared Product constants.
 */
package com.briratec.app.android.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.InAppPurchasesAdapter;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.util.EnabledFeaturesUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display a list of Briratec Apps and let the user buy them from the store.
 */
public class InAppPurchasesFragment extends ListFragment {

    public static final String FRAGMENT_TAG = "InAppPurchasesFragment";
    /**
     * Passed to startIntentSenderForResult so that the activity's result handling can pick out
     * purchase results.
     */
    public static final int PURCHASE_REQUEST_CODE = 1001;
    private static final String TAG = "InAppPurchasesFragment";

    private InAppPurchasesAdapter inAppPurchasesAdapter;

    /**
     * Buy a product from the Android store.
     *
     * @param productId - [required] a String representing the product ID of
     * the product that should be bought by the user.
     */
    private void buyItemFromStore(String productId) {
        // The service call runs on a background thread. A null Bundle, from a detached fragment or
        // a caught exception, makes onPostExecute return without doing anything.
        final AsyncTask<Void, Void, Bundle> getBuyIntentTask = new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                Bundle response = null;
                if (getActivity() != null) {
                    try {
                        // keep track of the userId in the developerPayload
                        JSONObject obj = new JSONObject();
                        // The payload JSON carries the current user's id so the purchase can be
                        // tied to that user. The cast assumes the host activity is a
                        // BriratecMainActivity.
                        obj.put("userId", ((BriratecMainActivity) getActivity()).getCurrentUser().getBriratecUserId());
                        String developerPayload = obj.toString();
                        response = ((BriratecMainActivity) getActivity()).getBillingService().getBuyIntent(3, getActivity().getPackageName(), productId, "inapp", developerPayload);
                    } catch (RemoteException | JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                if (bundle == null) {
                    return;
                }
                // Bundle.getInt returns 0 when the key is missing, so an absent code takes the
                // first branch.
                final int response = bundle.getInt("RESPONSE_CODE");
                switch (response) {
                    case 0:
                        // BUY_INTENT holds the PendingIntent that launches the store's purchase
                        // screen. A null value is reported to Crashlytics instead of being
                        // launched.
                        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // The empty fill-in Intent and the zero flags leave the sent
                                // intent unchanged. The result arrives at the activity, not at
                                // this fragment.
                                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            final NullPointerException exception = new NullPointerException("pendingIntent is null when trying to buy item from store");
                            Crashlytics.getInstance().core.logException(exception);
                            Log.e(TAG, "pendingIntent is null when trying to buy item from store", exception);
                        }
                        break;
                    // This code is the case the error text reports as already purchased. The
                    // message is formatted with the app name and a contact string.
                    case 7:
                        if (getActivity() != null) {
                            String alreadyBought = String.format(getString(R.string.already_purchased_error), getString(R.string.briratec), getString(R.string.PAIRING_CONTACT_GENERAL));
                            BriratecInfoDialog.showErrorDialog(getActivity(), R.string.error, alreadyBought, false);
                            Log.e(TAG, "result came back with response:" + response);
                        }
                        break;
                    default:
                        Log.e(TAG, "result came back with response:" + response);
                }
            }
        };
        getBuyIntentTask.execute();
    }

    /**
     * Load the in app purchase items from the store and display
     * them using the InAppPurchasesAdapter.
     */
    private void loadInAppStore() {
        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(getActivity());
        final ArrayList<String> skus = new ArrayList<>();
        // Only products marked inStore are requested, which leaves out the four test ids, music
        // and general notifications. A default build therefore asks for meeting_reminders, weather
        // and premium_journals.
        for (Product product : Product.values()) {
            if (product.inStore) {
                String productId = product.getProductId();
                // For the vendor checked here, premium_journals is dropped, so that build requests
                // only meeting_reminders and weather.
                final boolean isGreenDuckBuild = EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS;
                final boolean notPremiumSkuForGreenDuck = product != Product.PREMIUM_JOURNALS;
                if (!isGreenDuckBuild || notPremiumSkuForGreenDuck)
                    skus.add(productId);
            }
        }
        final Bundle skusBundle = new Bundle();
        // getSkuDetails reads the requested ids from the ITEM_ID_LIST key.
        skusBundle.putStringArrayList("ITEM_ID_LIST", skus);
        final AsyncTask<Bundle, Void, Bundle> getSkuDetailsTask = new AsyncTask<Bundle, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Bundle... params) {
                Bundle result = null;
                if (getActivity() != null) {
                    try {
                        result = ((BriratecMainActivity) getActivity()).getBillingService().getSkuDetails(3, getActivity().getPackageName(), "inapp", params[0]);
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bundle result) {
                // The progress dialog shown in onPreExecute is dismissed on every outcome, before
                // the result is checked.
                progressDialog.dismiss();
                if (result != null) {
                    // If the fragment was detached while the request ran, the list is not filled.
                    if (getActivity() != null) {
                        loadStoreResult(result);
                    }
                } else {
                    Log.e(TAG, "unable to retrieve in app purchases data");
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show();

            }
        };
        getSkuDetailsTask.execute(skusBundle);
    }

    /**
     * Process the response from the getSkuDetails() request and populate
     * the list using the InAppPurchaseAdapter.
     *
     * @param result - [required] a Bundle that contains the result from
     * getSkuDetails(). This should be the onPostExecute result from the getSkuDetails() AsyncTask.
     */
    private void loadStoreResult(Bundle result) {
        int response = result.getInt("RESPONSE_CODE");
        switch (response) {
            case 0:
                ArrayList<String> responseList = result.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {
                    // The array is sized from the reply and filled in reply order, so list
                    // positions follow DETAILS_LIST order and onListItemClick can look items up by
                    // position.
                    Sku[] products = new Sku[responseList.size()];
                    String data;
                    try {
                        for (int i = 0; i < responseList.size(); i++) {
                            data = responseList.get(i);
                            JSONObject object = new JSONObject(data);
                            products[i] = new Sku(object);
                        }
                    } catch (JSONException e) {
                        Crashlytics.getInstance().core.logException(e);
                        Log.e(TAG, e.getMessage(), e);
                    }

                    inAppPurchasesAdapter = new InAppPurchasesAdapter(getActivity(), products);
                    setListAdapter(inAppPurchasesAdapter);
                } else {
                    final NullPointerException error = new NullPointerException("response list for loading store result is null.");
                    Crashlytics.getInstance().core.logException(error);
                    Log.e(TAG, "response list for loading store result is null", error);
                }
                break;
            default:
                Log.e(TAG, "unable to load store with response:" + response);
                // Any non-zero code sets the list's empty view to a store-unavailable message.
                // This step expects the layout to provide an empty view.
                TextView emptyView = (TextView) getListView().getEmptyView();
                emptyView.setText(R.string.store_unavailable);
        }
    }

    /**
     * Before loadStoreResult has built an adapter, this call does nothing.
     */
    public void notifyDataSetChanged() {
        if (inAppPurchasesAdapter != null) {
            inAppPurchasesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadInAppStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_app_purchases_layout, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Sku sku = inAppPurchasesAdapter.getItem(position);
        // The Sku's id is mapped back to the Product constant that holds the purchase state.
        final Product clickedProduct = Product.getProductFromProductId(sku.getProductId());

        if (clickedProduct != null) {
            // A product is bought only when it is not marked purchased and its feature, if it has
            // one, is not already enabled. PREMIUM_JOURNALS has no feature, so only its purchased
            // flag counts.
            final boolean buy = !clickedProduct.isPurchased() && !(clickedProduct.getFeature() != null && clickedProduct.getFeature().isEnabled());
            if (buy) {
                buyItemFromStore(sku.getProductId());
            } else if (BriratecApplication.isDebugMode()) {
                Log.d(TAG, clickedProduct.getProductId() + " already bought " + clickedProduct.purchaseToken);
                String purchaseToken = clickedProduct.purchaseToken;
                if (purchaseToken == null) {
                    purchaseToken = "inapp:" + getActivity().getPackageName() + ":" + clickedProduct.productId;
                }
                try {
                    // Only a response of 0 clears the purchased flag, refreshes the rows and
                    // removes the local receipt. Any other code is only logged.
                    final int response = ((BriratecMainActivity) getActivity()).getBillingService().consumePurchase(3, getActivity().getPackageName(), purchaseToken);
                    if (response == 0) {
                        clickedProduct.setPurchased(false); // so that it can be purchased again for debugging
                        inAppPurchasesAdapter.notifyDataSetChanged();
                        // On a background task, removes the receipt stored in ReceiptTable for
                        // this product id and the current user.
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... params) {
                                ReceiptTable.removeReceiptIfFound(getActivity(), params[0], ((BriratecMainActivity) getActivity()).getCurrentUser().getBriratecUserId());
                                return null;
                            }
                        }.execute(clickedProduct.getProductId());


                    } else {
                        Log.e(TAG, "unable to consume token:" + purchaseToken + " code:" + response);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.getMessage(), e);
                    Crashlytics.getInstance().core.logException(e);
                }


            }
        } else {
            // A Sku whose id matches no Product is logged to Crashlytics and the tap is otherwise
            // ignored.
            final RuntimeException exception = new RuntimeException("unknown productId " + sku.getProductId());
            Crashlytics.getInstance().core.logException(exception);
        }
    }

    /**
     * Each constant holds its store id, its icon, whether it is requested from the store, and the
     * feature it unlocks. The purchased flag and the token can change, and because each enum
     * constant is a single instance, that state is shared by all code that uses Product.
     */
    public enum Product {
        MEETING_NOTIFICATIONS("meeting_reminders", R.drawable.icon_meetings, true, EnabledFeaturesUtil.Feature.MEETING_REMINDERS),
        GENERAL_NOTIFICATIONS("general_notifications", R.drawable.icon_general, false, EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS),
        MUSIC("music_control", R.drawable.icon_music, false, EnabledFeaturesUtil.Feature.MUSIC_CONTROL),
        WEATHER("weather", R.drawable.icon_purchase_weather, true, EnabledFeaturesUtil.Feature.WEATHER),
        PREMIUM_JOURNALS("premium_journals", R.drawable.store_premium_journal_icon, true, null),
        TEST_PURCHASED("android.test.purchased", R.drawable.icon_meetings, false, EnabledFeaturesUtil.Feature.MUSIC_CONTROL),
        TEST_CANCELED("android.test.canceled", R.drawable.icon_meetings, false, EnabledFeaturesUtil.Feature.MUSIC_CONTROL),
        TEST_REFUNDED("android.test.refunded", R.drawable.icon_meetings, false, EnabledFeaturesUtil.Feature.MUSIC_CONTROL),
        TEST_UNAVAILABLE("android.test.item_unavailable", R.drawable.icon_meetings, false, EnabledFeaturesUtil.Feature.MUSIC_CONTROL);
        private final String productId;
        private final int iconResId;


        private final boolean inStore;
        /**
         * Null for PREMIUM_JOURNALS. The four test products reuse MUSIC_CONTROL.
         */
        private final transient EnabledFeaturesUtil.Feature feature;
        private boolean purchased;
        private String purchaseToken;

        Product(String productId, int iconResId, boolean inStore, EnabledFeaturesUtil.Feature feature) {
            this.productId = productId;
            this.iconResId = iconResId;
            this.inStore = inStore;
            this.feature = feature;
            purchased = false;
            purchaseToken = null;
        }

        /**
         * Return a Product given a productId. Return null if product is unknown.
         *
         * @param productId - [required] a String indicating the
         * ID of the Product that should be found.
         * @return a Product found or a null value if productId was unknown.
         */
        public static Product getProductFromProductId(String productId) {
            // Scans values() in order. A null or unknown id matches nothing and returns null.
            for (Product product : Product.values()) {
                if (product.productId.equals(productId)) {
                    return product;
                }
            }

            return null;
        }

        /**
         * Clears only the purchased flags. Stored purchase tokens are kept.
         */
        public static void resetAllPurchases() {
            for (Product product : values()) {
                product.purchased = false;
            }
        }

        public EnabledFeaturesUtil.Feature getFeature() {
            return feature;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getProductId() {
            return productId;
        }

        public boolean isPurchased() {
            return purchased;
        }

        public void setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        public void setPurchased(boolean purchased) {
            this.purchased = purchased;
        }
    }

    /**
     * Data structure for fields returned by Google when calling getSkuDetails.
     */
    public class Sku {
        private String productId;
        private String type;
        private String price;
        private String priceAmountMicros;
        private String priceCurrencyCode;
        private String title;
        private String description;

        /**
         * Every key is read with getString, so a missing field throws JSONException and
         * loadStoreResult stops parsing at that entry. Prices stay as the strings the reply gives.
         */
        Sku(JSONObject sku) throws JSONException {
            productId = sku.getString("productId");
            type = sku.getString("type");
            price = sku.getString("price");
            priceAmountMicros = sku.getString("price_amount_micros");
            priceCurrencyCode = sku.getString("price_currency_code");
            title = sku.getString("title");
            description = sku.getString("description");
        }

        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }

        public String getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getProductId() {
            return productId;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }
    }
}
