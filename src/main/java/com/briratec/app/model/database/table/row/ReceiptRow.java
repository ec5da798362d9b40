/*
 * Mutable record of a product id, a purchase data string with its signature string, a numeric user
 * id and a synced-to-server flag, kept as plain fields behind getters and setters on top of Row.
 */
package com.briratec.app.model.database.table.row;

public class ReceiptRow extends Row {
    private String productId;
    private String purchaseData;
    private String dataSignature;
    private long userId;
    private boolean syncedToServer;

    /**
     * Leaves both strings and the signature null, userId 0 and the synced flag false until the
     * setters fill them.
     */
    public ReceiptRow() {}

    /**
     * Assigns each argument to its field as given, with no checks or conversion.
     */
    public ReceiptRow(
            final String prodId,
            final String purchData,
            final String dataSig,
            final long uid,
            final boolean sync) {
        productId = prodId;
        purchaseData = purchData;
        dataSignature = dataSig;
        userId = uid;
        syncedToServer = sync;
    }

    public String getDataSignature() {
        return dataSignature;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isSyncedToServer() {
        return syncedToServer;
    }

    public void setDataSignature(final String dsig) {
        this.dataSignature = dsig;
    }

    public void setProductId(final String pid) {
        this.productId = pid;
    }

    public void setPurchaseData(final String pdata) {
        this.purchaseData = pdata;
    }

    public void setSyncedToServer(final boolean syncd) {
        this.syncedToServer = syncd;
    }

    public void setUserId(final long uid) {
        this.userId = uid;
    }
}
