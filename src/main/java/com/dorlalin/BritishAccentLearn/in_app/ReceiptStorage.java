package com.dorlalin.BritishAccentLearn.in_app;

/**
 * Handle information about perchases
 */
public interface ReceiptStorage
{
    public void add(String receiptId);
    /**
     * Temp ids mark receipts already sent to the web app that are not yet confirmed.
     */
    public void addTemp(String recipietId);
    public boolean isComplete(String reciptId);
    public boolean isTemp(String reciptId);
}
