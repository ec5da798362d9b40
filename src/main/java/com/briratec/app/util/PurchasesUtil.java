/*
 * Records in-app purchase results locally and reports each receipt to the server.
 * onPurchaseAttemptComplete reads the purchase JSON and signature from the result Intent, marks
 * the matching product purchased, enables features, and hands off to sendReceiptData.
 * sendReceiptData stores the receipt through ReceiptTable on an AsyncTask background thread. Then,
 * on the main thread, it builds a "receipts" request body and starts BriratecRestService, whose
 * result receiver records the receipt as synced on HTTP 200 and unsynced otherwise.
 * sendUnsyncedReceipts sends every receipt ReceiptTable reports as needing sync through the same
 * path.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.model.database.table.row.ReceiptRow;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesUtil {

    private static final String TAG = "InAppPurchases";

    /**
     * Handles three failure cases differently. A missing data extra shows an error dialog, but
     * only when context is non-null. Unparsable JSON is only logged. An unknown productId skips
     * feature enabling but still sends the receipt.
     */
    public static void onPurchaseAttemptComplete(final Context context, Intent result, final User user) {

        Log.d(TAG, "purchase complete");
        final String data = result.getStringExtra("INAPP_PURCHASE_DATA");
        final String dataSignature = result.getStringExtra("INAPP_DATA_SIGNATURE");

        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                Log.d(TAG, "purchase data received");
                InAppPurchasesFragment.Product product = InAppPurchasesFragment.Product.getProductFromProductId(json.getString("productId"));
                if(product != null) {
                    product.setPurchased(true);
                    // Runs before the upload is attempted, so the purchase takes effect locally
                    // regardless of the server result.
                    EnabledFeaturesUtil.enableFeaturesFromPurchases(); // Enable purchased features immediately, even if sending the receipt fails
                }
                // Passes both the parsed object and the raw string. The raw string is what gets
                // stored and base64-encoded.
                PurchasesUtil.sendReceiptData(context, json, data, dataSignature, user);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else if(context != null) {
            BriratecInfoDialog.showErrorDialog(context, R.string.error, context.getString(R.string.unable_to_complete_purchase), false);
        }
    }


    /**
     * jsonStr may be null, in which case purchaseData is parsed here. Unparsable data or a missing
     * productId throws JSONException synchronously, before any background work starts. user must
     * be non-null because its id is read in the background task and in the callback.
     */
    public static void sendReceiptData(final Context context, JSONObject jsonStr, final String purchaseData, final String dataSignature, final User user) throws JSONException {
        final JSONObject finalJSON;
        if(jsonStr == null){
            finalJSON = new JSONObject(purchaseData);
        }else{
            finalJSON = jsonStr;
        }

        final String productId = finalJSON.getString("productId"); //may want to allow product ID to be loaded from elsewhere

        new AsyncTask<Void, Void, ReceiptRow>() {
            @Override
            protected ReceiptRow doInBackground(Void... params) {
                // Returns a row even for a receipt already stored, so onPostExecute can check
                // whether it was synced before.
                return ReceiptTable.insertIfNecessary(context, productId, purchaseData, dataSignature, user.getBriratecUserId());
            }

            @Override
            protected void onPostExecute(final ReceiptRow receiptRow) {
                //make sure this receipt hasn't been sent before; in the case of a receiptRow that has, isSyncedToServer will be true
                if (!receiptRow.isSyncedToServer()) {
                    Log.d(TAG, "sending purchase data to server");
                    try {
                        // Prefers the signature passed in, and falls back to the one on the stored
                        // row when it is null.
                        final String signature;
                        if (dataSignature != null) {
                            signature = dataSignature;
                        } else {
                            signature = receiptRow.getDataSignature();
                        }
                        //necessary data for new API
                        String orderId = finalJSON.getString("orderId");
                        String packageName = finalJSON.getString("packageName");
                        String purchaseTime = finalJSON.getString("purchaseTime");
                        String purchaseToken = finalJSON.getString("purchaseToken");

                        JSONObject bodyData = new JSONObject();

                        finalJSON.put("version", 1);


                        JSONObject productData = new JSONObject();

                        productData.put("source", "android");
                        productData.put("order_id", orderId);
                        // purchaseTime is read as epoch milliseconds and sent as whole seconds, so
                        // "1500000000000" becomes 1500000000.
                        productData.put("purchased_time", TimeUnit.MILLISECONDS.toSeconds(Long.valueOf(purchaseTime)));
                        productData.put("product_id", productId);
                        // Encodes the raw purchase JSON, not the parsed object. Base64.DEFAULT
                        // inserts line breaks in long output.
                        productData.put("receipt_base64", Base64.encodeToString(purchaseData.getBytes(), Base64.DEFAULT));
                        productData.put("receipt_signature", signature);
                        productData.put("receipt_token", purchaseToken);
                        productData.put("package_name", packageName);

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(productData);
                        // The server body holds only this single receipt, wrapped in an array
                        // under "receipts".
                        bodyData.put("receipts", jsonArray);

                        // new Handler() binds to the looper of the calling thread, here the main
                        // thread of onPostExecute, so results are delivered there.
                        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {

                            @Override
                            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                                Log.d(TAG, "purchase sent: " + resultCode);
                                switch (resultCode) {
                                    case HttpURLConnection.HTTP_OK: //case 200
                                        // Only HTTP 200 marks the row synced, which stops later
                                        // calls from resending it.
                                        ReceiptTable.insertOrUpdateReceipt(context, productId, purchaseData, signature, user.getBriratecUserId(), true);
                                        break;
                                    default:
                                        Log.e(TAG, "failure to submit receipt, http code:" + resultCode);
                                        // Any other code rewrites the row as not synced, so it
                                        // remains a candidate for getReceiptsNeedingSync.
                                        ReceiptTable.insertOrUpdateReceipt(context, productId, purchaseData, signature, user.getBriratecUserId(), false);
                                        break;
                                }
                            }
                        };

                        final Intent intent;
                        // Builds a "post_IAP" POST to BriratecRestService carrying the JSON body,
                        // with replies routed to the receiver above.
                        IntentParams intentParams = new IntentParams.Builder(context, "post_IAP", receiver)
                                .payload(bodyData.toString())
                                .cls(BriratecRestService.class)
                                .user(user)
                                .build();
                        intent = BriratecRestService.buildPostIntent(intentParams);

                        context.startService(intent);
                    } catch(JSONException e) {
                        // A JSON failure here sends nothing and leaves the row as inserted.
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        }.execute();
    }

    /**
     * Each receipt starts its own AsyncTask through sendReceiptData. A JSONException on one
     * receipt is logged, and the loop continues with the rest.
     */
    public static void sendUnsyncedReceipts(Context context, User user) {
        ReceiptRow[] receiptRows = ReceiptTable.getReceiptsNeedingSync(context, user.getBriratecUserId());
        for (ReceiptRow receiptRow : receiptRows) {
            try {
                sendReceiptData(context, null, receiptRow.getPurchaseData(), receiptRow.getDataSignature(), user);
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }
}
