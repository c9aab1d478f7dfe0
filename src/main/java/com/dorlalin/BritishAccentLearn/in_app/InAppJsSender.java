/*
 * Turns in-app billing results into events for the web app through a JSEventDispatcher. Product
 * lists arrive keyed by ProductKey, are rewritten into maps keyed by web-side names, and go out
 * under "products" as productDataEvent. A granted purchase is sent as purchaseEvent with its
 * purchase id and receipt id, and a purchase that ended without a grant sends purchaseExitEvent
 * with no payload.
 */
package com.dorlalin.BritishAccentLearn.in_app;

import android.util.Log;

import com.dorlalin.BritishAccentLearn.js_events.JSEventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppJsSender
{
    private static final String WEB_PRODUCT_DATA_EVENT = "productDataEvent";
    private static final String WEB_PRODUCT_DATA_KEY = "products";
    private static final String WEB_PRODUCT_DATA_PURCHASE_KEY = "purchase";
    private static final String WEB_PRODUCT_DATA_TITLE_KEY = "title";
    private static final String WEB_PRODUCT_DATA_DESCRIPTION_KEY = "description";
    private static final String WEB_PRODUCT_DATA_PRICE_KEY = "price";

    private static final String WEB_PURCHASE_EVENT = "purchaseEvent";
    private static final String WEB_PURCHASE_PURCHASE_KEY = "purchase";
    private static final String WEB_PURCHASE_RECEIPTID_KEY = "receiptId";

    private static final String WEB_PURCHASE_EXIT_EVENT = "purchaseExitEvent";

    /**
     * Keys the platform side uses to describe a product; processProductData maps each one to one
     * web-side key.
     */
    public static enum ProductKey
    {
        Purchase,
        Title,
        Description,
        Price
    };

    private final JSEventDispatcher mDispatcher;

    public InAppJsSender(JSEventDispatcher pDispatcher)
    {
        mDispatcher = pDispatcher;
    }

    /**
     * Sent with dispatchCustomEvent rather than dispatchEvent; purchase may be null when the store
     * SKU has no id in the converter map.
     */
    public void processPurchaseFulfill(String purchase, String receiptId)
    {
        Log.i("InAppJsSender", "grant purchase " + purchase + " with receipt " + receiptId);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(WEB_PURCHASE_PURCHASE_KEY, purchase);
        params.put(WEB_PURCHASE_RECEIPTID_KEY, receiptId);
        mDispatcher.dispatchCustomEvent(WEB_PURCHASE_EVENT, params);
    }

    /**
     * Every output entry gets all four keys, with null for any the source map lacks, e.g.
     * {Purchase:"a", Price:"1"} becomes {purchase:"a", title:null, description:null, price:"1"}.
     * An empty input list still fires the event, with an empty products list.
     */
    public void processProductData(List<Map<ProductKey, String>> pDatas)
    {
        List<Map<String, String>> webDatas = new ArrayList<Map<String, String>>();

        for (Map<ProductKey, String> data : pDatas)
        {
            Map<String, String> webData = new HashMap<String, String>();

            webData.put(WEB_PRODUCT_DATA_PURCHASE_KEY, data.get(ProductKey.Purchase));
            webData.put(WEB_PRODUCT_DATA_TITLE_KEY, data.get(ProductKey.Title));
            webData.put(WEB_PRODUCT_DATA_DESCRIPTION_KEY, data.get(ProductKey.Description));
            webData.put(WEB_PRODUCT_DATA_PRICE_KEY, data.get(ProductKey.Price));

            webDatas.add(webData);
        }

        Map<String, List<Map<String, String>>> params = new HashMap<String, List<Map<String, String>>>();
        params.put(WEB_PRODUCT_DATA_KEY, webDatas);

        mDispatcher.dispatchEvent(WEB_PRODUCT_DATA_EVENT, params);
    }

    public void processPurchaseExitEvent()
    {
        mDispatcher.dispatchEvent(WEB_PURCHASE_EXIT_EVENT, null);
    }
}
