/*
 * Runnable that saves the storage's complete receipt ids; ReceiptStorageAmazon.add queues one per
 * call.
 */
package com.dorlalin.BritishAccentLearn.in_app.amazon;

class FlushTask implements Runnable
{
    private final ReceiptStorageAmazon mStorage;

    FlushTask(ReceiptStorageAmazon pStorage)
    {
        mStorage = pStorage;
    }

    @Override
    public void run()
    {
        mStorage.flushReceipts();
    }
}
