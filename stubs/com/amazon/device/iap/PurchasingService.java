/*
 * Stand-in for the Amazon Appstore SDK, which no machine here has: only the members that the app
 * calls, plus the calls a test makes to set the store up. It plays the store from its own data: a
 * catalogue that a test's own call fills, the receipts it has issued and their fulfilment. It
 * answers unpaid: a purchase FAILS unless a test's own call has set it to pay. Answers reach the
 * registered listener later, on the main thread, as the store's do.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    private static boolean paying = false;
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener pListener) {
        listener = pListener;
    }

    /**
     * SKUs missing from the catalogue come back unavailable.
     */
    public static synchronized void getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final PurchasingListener to = listener;
        answer(() -> to.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, products)));
    }

    /**
     * Fails when unpaid or for a SKU outside the catalogue; a SKU already bought comes back
     * ALREADY_PURCHASED; otherwise a new receipt is issued.
     */
    public static synchronized void purchase(String sku) {
        final PurchaseResponse response;
        if (!paying || !catalogue.containsKey(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        } else if (isBought(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
        } else {
            final Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, false);
            receipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        }
        final PurchasingListener to = listener;
        answer(() -> to.onPurchaseResponse(response));
    }

    /**
     * Every receipt issued so far, in one page.
     */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        final List<Receipt> issued = new ArrayList<>(receipts);
        final PurchasingListener to = listener;
        answer(() -> to.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, issued, false)));
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
    }

    // For tests: set the store up and read what it recorded.

    public static synchronized void addToCatalogue(Product product) {
        catalogue.put(product.getSku(), product);
    }

    public static synchronized void setPaying(boolean pPaying) {
        paying = pPaying;
    }

    public static synchronized FulfillmentResult getFulfillment(String receiptId) {
        return fulfillments.get(receiptId);
    }

    public static synchronized void reset() {
        catalogue.clear();
        receipts.clear();
        fulfillments.clear();
        paying = false;
        listener = null;
    }

    private static boolean isBought(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
