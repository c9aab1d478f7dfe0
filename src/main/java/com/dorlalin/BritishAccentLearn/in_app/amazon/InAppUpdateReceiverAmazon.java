/*
 * Handles the Amazon billing callbacks and forwards their outcome to the web app through
 * InAppJsSender. Product data has its SKUs converted to web item ids and is sent as a product
 * list. Purchase responses and purchase-update responses both pass receipts to handleReceipt,
 * which asks ReceiptStorage whether each receipt is new, awaiting the web app's confirmation, or
 * already granted. Completion happens in InAppCommReceiverAmazon.confirmReceipt, which marks the
 * id complete and notifies fulfillment.
 */
package com.dorlalin.BritishAccentLearn.in_app.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.dorlalin.BritishAccentLearn.in_app.InAppJsSender;
import com.dorlalin.BritishAccentLearn.in_app.ReceiptStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InAppUpdateReceiverAmazon implements PurchasingListener
{
    private final Activity mActivity;
    private final ReceiptStorage mStorage;
    private final InAppIdConverterAmazon mConverter;
    private final InAppJsSender mJsSender;

    /**
     * Latest product map from a product-data response; replaced with an empty map when the request
     * fails.
     */
    private Map<String, Product> mLastProducts = null;

    public InAppUpdateReceiverAmazon(
        Activity pActivity,
        ReceiptStorage pStorage,
        InAppIdConverterAmazon pConverter,
        InAppJsSender pJsSender)
    {
        mActivity = pActivity;
        mStorage = pStorage;
        mConverter = pConverter;
        mJsSender = pJsSender;
    }

    @Override
    public void onUserDataResponse(UserDataResponse uDataResponse)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onProductDataResponse(ProductDataResponse prodRes)
    {
        Log.i("InAppUpdateReceiverAmaz", "onProductDataResponse");

        // Only SUCCESSFUL and FAILED are handled; any other status sends nothing to the web app.
        switch (prodRes.getRequestStatus())
        {
            case SUCCESSFUL:
            {
                // Unavailable SKUs are only logged and never reach the web app.
                for (String s : prodRes.getUnavailableSkus())
                {
                    Log.v("InAppUpdateReceiverAmaz", "Unavailable SKU:" + s);
                }

                final Map<String, Product> products = prodRes.getProductData();
                mLastProducts = products;

                List<Map<InAppJsSender.ProductKey, String>> productDatas = new ArrayList<Map<InAppJsSender.ProductKey, String>>(products.size());

                for (String key : products.keySet())
                {
                    Product p = products.get(key);
                    Log.v("InAppUpdateReceiverAmaz", "Available SKU:" + p.getSku() + "with price " + p.getPrice());

                    Map<InAppJsSender.ProductKey, String> data = new HashMap<InAppJsSender.ProductKey, String>();
                    // The web app receives its own item id, not the SKU; a SKU missing from the
                    // converter map gives a null purchase entry.
                    data.put(InAppJsSender.ProductKey.Purchase, mConverter.getIdBySku(p.getSku()));
                    data.put(InAppJsSender.ProductKey.Title, p.getTitle());
                    data.put(InAppJsSender.ProductKey.Description, p.getDescription());
                    data.put(InAppJsSender.ProductKey.Price, p.getPrice());

                    productDatas.add(data);
                }

                mJsSender.processProductData(productDatas);

                break;
            }

            case FAILED:
            {
                Log.i("InAppUpdateReceiverAmaz", "ProductDataRequestStatus: FAILED");

                // On failure the web app still gets a productDataEvent, only with an empty
                // products list.
                mLastProducts = new HashMap<String, Product>();

                List<Map<InAppJsSender.ProductKey, String>> productDatas = new ArrayList<Map<InAppJsSender.ProductKey, String>>();

                mJsSender.processProductData(productDatas);

                break;
            }
        }
    }

    private static boolean isProductDataEquals(Map<String, Product> first, Map<String, Product> sec)
    {
        if (first.size() == sec.size())
        {
            final Set<String> firstKeys = first.keySet();
            final Set<String> secKeys = sec.keySet();

            for (String firstKey : firstKeys)
            {
                if (!secKeys.contains(firstKey))
                {
                    return false;
                }
            }

            for (String key : firstKeys)
            {
                final Product firstProd = first.get(key);
                final Product secProd = sec.get(key);

                if (
                    !firstProd.getSku().equals(secProd.getSku()) ||
                    !firstProd.getTitle().equals(secProd.getTitle()) ||
                    !firstProd.getDescription().equals(secProd.getDescription()) ||
                    !firstProd.getPrice().equals(secProd.getPrice())
                )
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse pPurchResp)
    {
        Log.i("InAppUpdateReceiverAmaz", "onPurchaseResponse");

        // ALREADY_PURCHASED, FAILED and NOT_SUPPORTED each send purchaseExitEvent. SUCCESSFUL goes
        // through handleReceipt instead, which sends a purchase event or, for a receipt already
        // known, no event. Statuses not listed send nothing.
        switch (pPurchResp.getRequestStatus())
        {
            case SUCCESSFUL:

                handleReceipt(pPurchResp.getReceipt());

                break;

            case ALREADY_PURCHASED:
                Log.i("InAppUpdateReceiverAmaz", "already purchased");

                mJsSender.processPurchaseExitEvent();

                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.i("InAppUpdateReceiverAmaz", "fail purchase");

                mJsSender.processPurchaseExitEvent();

                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purResp)
    {
        Log.i("InAppUpdateReceiverAmaz", "onPurchaseUpdatesResponse");

        switch (purResp.getRequestStatus())
        {
            // Restored receipts take the same handleReceipt path as a fresh purchase, so any that
            // are neither complete nor pending are offered to the web app again.
            case SUCCESSFUL:

                Log.i("InAppUpdateReceiverAmaz", "resp size " + purResp.getReceipts().size());

                for (Receipt receipt : purResp.getReceipts())
                {
                    handleReceipt(receipt);
                }

                // When the SDK reports more receipts, another getPurchaseUpdates call is made, and
                // its response comes back into this method.
                if (purResp.hasMore())
                {
                    PurchasingService.getPurchaseUpdates(true);
                }

                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.i("InAppUpdateReceiverAmaz", "fail update perchases ");

                break;
        }
    }

    /**
     * Canceled receipts are ignored. A complete one only has its fulfillment notice repeated. A
     * temp one is skipped because its event was already sent. An unknown one becomes temp and is
     * sent. Temp ids live only in memory, so after a restart a receipt that was sent but never
     * confirmed is sent again.
     */
    private void handleReceipt(Receipt receipt)
    {
        Log.i("InAppUpdateReceiverAmaz_handleReceipt", receipt.toString());

        if (!receipt.isCanceled())
        {
            // Checked first, so a receipt confirmed in an earlier session is found through the
            // saved ids.
            final boolean isComplete = mStorage.isComplete(receipt.getReceiptId());
            if (!isComplete)
            {
                final boolean isTemp = mStorage.isTemp(receipt.getReceiptId());
                if (!isTemp)
                {
                    // pending until the web app confirms the receipt
                    mStorage.addTemp(receipt.getReceiptId());

                    // purchaseId is null when the SKU is missing from the converter's map.
                    final String purchaseId = mConverter.getIdBySku(receipt.getSku());
                    mJsSender.processPurchaseFulfill(purchaseId, receipt.getReceiptId());
                }
            }
            else
            {
                // already granted, just report fulfillment again
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
        }
    }
}
