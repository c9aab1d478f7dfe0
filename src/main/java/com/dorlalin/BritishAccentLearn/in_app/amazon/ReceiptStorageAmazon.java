/*
 * Keeps receipt ids in two sets: complete ids, loaded from and saved to private SharedPreferences,
 * and temp ids held only in memory. add moves an id from temp to complete and queues a save of the
 * whole complete set. All methods are synchronized, so the sets are read and changed only under
 * the object's lock.
 */
package com.dorlalin.BritishAccentLearn.in_app.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlalin.BritishAccentLearn.in_app.ReceiptStorage;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handle information about purchases
 */
public class ReceiptStorageAmazon implements ReceiptStorage
{
    private static final String RECEIPTS_SHARED_KEY = "receipts_shared_amazon";
    /**
     * One worker thread with an unbounded queue, so saves run one at a time, in the order add
     * queued them, off the caller's thread.
     */
    private final ThreadPoolExecutor flushExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private final Set<String> mReceiptIds;
    private final SharedPreferences mSharedPref;
    private final Set<String> mTempReceiptIds;

    public ReceiptStorageAmazon(Context pContext)
    {
        SharedPreferences sharedPref = pContext.getSharedPreferences(RECEIPTS_SHARED_KEY, Context.MODE_PRIVATE);

        final Set<String> receipts;

        if (sharedPref.contains(RECEIPTS_SHARED_KEY))
        {
            final Set<String> savedSet = sharedPref.getStringSet(RECEIPTS_SHARED_KEY, null);
            // Copied so that later adds change this set and not the one returned by
            // SharedPreferences.
            receipts = new HashSet<String>(savedSet);
        }
        else
        {
            receipts = new HashSet<String>();
        }

        Log.i("ReceiptStorageAmazon", "restore for " + receipts.size() + " receipts");

        mReceiptIds = receipts;
        mSharedPref = sharedPref;
        mTempReceiptIds = new HashSet<String>();
    }

    @Override
    public synchronized void add(String pReceiptId)
    {
        // Removing from temp first keeps an id from being both temp and complete.
        mTempReceiptIds.remove(pReceiptId);

        mReceiptIds.add(pReceiptId);

        flushExecutor.execute(new FlushTask(this));
    }

    @Override
    public synchronized void addTemp(String pReceiptId)
    {
        mTempReceiptIds.add(pReceiptId);
    }

    @Override
    public synchronized boolean isComplete(String pReceiptId)
    {
        return mReceiptIds.contains(pReceiptId);
    }

    @Override
    public synchronized boolean isTemp(String pReceiptId)
    {
        return mTempReceiptIds.contains(pReceiptId);
    }

    synchronized void flushReceipts()
    {
        SharedPreferences.Editor editor = mSharedPref.edit();
        // Saves a copy taken under the lock; commit writes synchronously, on the executor thread
        // rather than the caller's.
        editor.putStringSet(RECEIPTS_SHARED_KEY, new HashSet<String>(mReceiptIds));
        editor.commit();
    }
}
