/*
 * Bridges web-app calls, exposed to JavaScript through @JavascriptInterface, to the Amazon
 * PurchasingService. Web item ids are turned into SKUs by the converter, and results arrive later
 * through the SDK's PurchasingListener, not as return values of these methods.
 */
package com.dorlalin.BritishAccentLearn.in_app.amazon;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.dorlalin.BritishAccentLearn.in_app.InAppCommReceiver;
import com.dorlalin.BritishAccentLearn.in_app.ReceiptStorage;

import java.util.HashSet;
import java.util.Set;

public class InAppCommReceiverAmazon implements InAppCommReceiver
{
    private final ReceiptStorage mStorage;
    private final InAppIdConverterAmazon mConverter;

    public InAppCommReceiverAmazon(ReceiptStorage pStorage, InAppIdConverterAmazon pConverter)
    {
        mStorage = pStorage;
        mConverter = pConverter;
    }

    @Override
    @JavascriptInterface
    public void requestProductData()
    {
        // Copied into a HashSet because getProductData takes a Set, while the converter returns
        // the map's values as a Collection.
        final Set<String> productSkus = new HashSet<String>(mConverter.getSkus());
        PurchasingService.getProductData(productSkus);
    }

    @Override
    @JavascriptInterface
    public void refreshPurchases()
    {
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    @JavascriptInterface
    public void purchase(String itemId)
    {
        final String sku = mConverter.getSkuById(itemId);

        Log.i("InAppCommReceiverAmazon", "try purchase " + sku);
        PurchasingService.purchase(sku);
    }

    @Override
    @JavascriptInterface
    public void confirmReceipt(String id)
    {
        Log.i("InAppCommReceiverAmazon", "confirmReceipt " + id);

        // Marking the id complete before notifying means a later purchase-updates pass finds it
        // complete and only repeats the fulfillment notice.
        mStorage.add(id);
        PurchasingService.notifyFulfillment(id, FulfillmentResult.FULFILLED);
    }
}
