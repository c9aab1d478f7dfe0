package com.dorlalin.BritishAccentLearn.in_app;

/**
 * Receives requests from web app and translates it to platform specific comm SDKs.
 */
public interface InAppCommReceiver
{
    // web requests
    public void requestProductData();

    public void refreshPurchases();

    public void purchase(String itemId);

    /**
     * The web app calls this after it has granted the item tied to receiptId.
     */
    public void confirmReceipt(String receiptId);
}
