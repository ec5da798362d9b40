/*
 * Drives the store against a hand-written billing service. PaidPlayStore is bound in place of
 * AppHost's default billing, records each buy request and reports the purchases a test puts in it.
 * Each test builds its own AppHost and signs a user in. It then either taps buy in the store
 * fragment and feeds the purchase result back through onActivityResult, or lets the app read owned
 * purchases at sign-in. receipts() reads ReceiptTable straight from the database to check what was
 * kept, and clearPurchases runs first so flags from an earlier test do not carry over.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.fragments.InAppPurchasesFragment.Product;
import com.briratec.app.android.fragments.StoreFragment;
import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.model.database.table.row.ReceiptRow;
import com.briratec.app.util.EnabledFeaturesUtil.Feature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 22, the store: buying premium journals in the store screen (FT.STORE, as the tracker options open it), the
 * purchases the Play Store reports at start (only those whose payload names the signed-in user count), receipts
 * sent with post_IAP and kept in ReceiptTable, and buying refused while billing answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * The Play Store as a paid-up account sees it, written here for the tests only: hands out a buy intent (and
     * records the sku and developer payload) and reports the purchases it is given.
     */
    static final class PaidPlayStore extends IInAppBillingService.Stub {
        /**
         * Purchase JSON strings returned as INAPP_PURCHASE_DATA_LIST; signatures is matched to it
         * by index, so tests add one entry to each together.
         */
        final ArrayList<String> owned = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        /**
         * Each entry is the sku and developer payload joined by one space, in call order.
         */
        final List<String> buyRequests = new ArrayList<>();

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            // Copies of the lists are handed out, so a test adding purchases later does not change
            // a bundle already returned.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            buyRequests.add(sku + " " + payload);
            Application app = RuntimeEnvironment.getApplication();
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            // The intent is never resolved: the activity starts it for result, the test reads that
            // launch back through getLastIntentSenderRequest and answers it itself. FLAG_IMMUTABLE
            // gives the mutability flag that newer platform levels insist on.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            // No sku details are reported.
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // 0 is the billing OK code, so every consume call succeeds whatever the token.
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearPurchases() {
        // Products and features are process-wide flags; a test starts from none bought.
        Product.resetAllPurchases();
        Feature.disableAllFeatures();
    }

    /** Hands the paid store to the app's bind of the billing service (AppHost binds the unpaid stand-in). */
    private PaidPlayStore installPaidStore() {
        PaidPlayStore store = new PaidPlayStore();
        // Robolectric hands store to a bindService call whose intent equals this one, action and
        // package both; the component name is what the connection's onServiceConnected receives.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** A purchase as the Play Store returns it. */
    private static String purchase(String sku, long payloadUserId, String token) throws Exception {
        // developerPayload is itself a JSON string holding userId, which the app matches against
        // the signed-in user. For example purchase("weather", 42, "tok-weather") gives orderId
        // "GPA.tok-weather" and payload {"userId":42}.
        return new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.briratec.app.android")
                .put("productId", sku).put("purchaseTime", 1500000000000L).put("purchaseState", 0)
                .put("developerPayload", new JSONObject().put("userId", payloadUserId).toString())
                .put("purchaseToken", token).toString();
    }

    /** The receipts the app keeps for a user, by product id. */
    private Map<String, ReceiptRow> receipts(long userId) {
        Map<String, ReceiptRow> rows = new HashMap<>();
        // All receipt rows are read with no selection and filtered by user here; if one user had
        // two rows for a product, the one read later replaces the earlier in the map.
        try (Cursor cursor = DatabaseHelper.getInstance(app).getReadableDatabase().query(
                ReceiptTable.getInstance().getTableName(), null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ReceiptRow row = ReceiptTable.getInstance().createFromRow(cursor);
                if (row.getUserId() == userId) {
                    rows.put(row.getProductId(), row);
                }
            }
        }
        return rows;
    }

    @Test
    public void buyingPremiumJournalsInStoreEnablesThemAndSendsReceipt() throws Exception {
        AppHost host = new AppHost();
        PaidPlayStore store = installPaidStore();
        BriratecMainActivity main = host.newUserSignedIn("store-buy@example.com");
        long userId = host.backend.getUserId("store-buy@example.com");
        // clearPurchases reset the flags, so a new user starts without premium journals.
        assertFalse(Feature.hasPremiumJournals());

        main.switchToFragment(FragmentType.STORE, null);
        host.pump();
        main.findViewById(R.id.buy_button).performClick();
        host.pump();
        // The buy request carries the sku and a payload of the user's id, e.g. premium_journals
        // {"userId":5} for user 5.
        assertEquals("premium_journals {\"userId\":" + userId + "}", store.buyRequests.get(0));
        assertEquals(StoreFragment.STORE_PURCHASE_REQUEST_CODE, shadowOf(main).getLastIntentSenderRequest().requestCode);

        // The Play Store's purchase screen answers.
        String bought = purchase("premium_journals", userId, "tok-journals");
        // Stands in for the purchase screen's result: the request code the fragment started with,
        // plus the purchase JSON and its signature.
        main.onActivityResult(StoreFragment.STORE_PURCHASE_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", bought).putExtra("INAPP_DATA_SIGNATURE", "sig-journals"));
        host.pump();

        assertTrue(Feature.hasPremiumJournals());
        assertEquals(View.GONE, main.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.premium_journal_purchased).getVisibility());
        ReceiptRow row = receipts(userId).get("premium_journals");
        assertEquals(bought, row.getPurchaseData());
        assertEquals("sig-journals", row.getDataSignature());
        assertTrue("post_IAP answered 200", row.isSyncedToServer());
    }

    @Test
    public void purchasesOwnedAtStartCountOnlyForTheirOwnUser() throws Exception {
        AppHost host = new AppHost();
        PaidPlayStore store = installPaidStore();
        long userId = host.backend.createAccount("store-owned@example.com", "secret12", "Ada", "Walker");
        store.owned.add(purchase("weather", userId, "tok-weather"));
        store.signatures.add("sig-weather");
        // Bought on the same store account by another user of the app.
        store.owned.add(purchase("music_control", userId + 1000, "tok-music"));
        store.signatures.add("sig-music");

        // Signing in makes the app read the owned purchases; nothing is bought in this test.
        host.signIn("store-owned@example.com", "secret12");

        assertTrue(Feature.WEATHER.isEnabled());
        assertFalse(Feature.MUSIC_CONTROL.isEnabled());
        Map<String, ReceiptRow> rows = receipts(userId);
        // The music purchase's payload names another user id, so it leaves no receipt and the map
        // holds only weather.
        assertEquals(1, rows.size());
        assertEquals("sig-weather", rows.get("weather").getDataSignature());
        assertTrue("post_IAP answered 200", rows.get("weather").isSyncedToServer());
    }

    @Test
    public void unpaidBillingRefusesToSell() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("store-unpaid@example.com");
        main.switchToFragment(FragmentType.STORE, null);
        host.pump();
        main.findViewById(R.id.buy_button).performClick();
        host.pump();

        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertFalse(Feature.hasPremiumJournals());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buy_button).getVisibility());
        assertTrue(receipts(host.backend.getUserId("store-unpaid@example.com")).isEmpty());
    }
}
