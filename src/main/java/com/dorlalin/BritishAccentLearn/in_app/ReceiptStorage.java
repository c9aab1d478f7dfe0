/*
 * Contract for tracking receipt ids as temp while awaiting confirmation, or complete once granted.
 */
package com.dorlalin.BritishAccentLearn.in_app;

/**
 * Handle information about purchases
 */
public interface ReceiptStorage
{
    public void add(String receiptId);
    public void addTemp(String receiptId);
    public boolean isComplete(String receiptId);
    public boolean isTemp(String receiptId);
}
