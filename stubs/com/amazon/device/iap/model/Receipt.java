/*
 * Stand-in for the Amazon Appstore SDK, which no machine here has: only the members that the app
 * calls. See PurchasingService.
 */
package com.amazon.device.iap.model;

public class Receipt {

    private final String receiptId;
    private final String sku;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "Receipt " + receiptId + " for " + sku + (canceled ? ", canceled" : "");
    }
}
