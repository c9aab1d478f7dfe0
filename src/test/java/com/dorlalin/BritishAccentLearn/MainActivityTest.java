/*
 * Robolectric tests of MainActivity's WebView wiring and purchase flow, run with RecordingWebView
 * as the WebView shadow so that every loadUrl call is kept, in order, in shadow.loaded. The page's
 * side is played by calling the registered JavaScript interface object directly and by firing
 * onPageFinished by hand; what the page would receive is read back by parsing the javascript:
 * URLs. Before each test PurchasingService is reset and given two catalogue products. The service
 * posts its answers to the main looper, so tests call idle() before checking what was sent.
 */
package com.dorlalin.BritishAccentLearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.dorlalin.BritishAccentLearn.in_app.InAppCommReceiver;
import com.dorlalin.BritishAccentLearn.in_app.InAppJsSender;
import com.dorlalin.BritishAccentLearn.in_app.amazon.InAppIdConverterAmazon;
import com.dorlalin.BritishAccentLearn.in_app.amazon.InAppUpdateReceiverAmazon;
import com.dorlalin.BritishAccentLearn.in_app.amazon.ReceiptStorageAmazon;
import com.dorlalin.BritishAccentLearn.js_events.JSEventDispatcher;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Plays the WebView's part: finishes the page load and makes the page's calls through the
 * interface that MainActivity registered; what the page receives is what the WebView was asked to
 * load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    /**
     * These strings are the exact URLs, prefixes or suffixes that the app loads into the WebView,
     * and the assertions compare against them character for character.
     */
    private static final String DEVICE_READY = "javascript:dispatchCustomEvent(\"deviceReadyEvent\",null);";
    private static final String PURCHASE_EVENT = "javascript:dispatchCustomEvent(\"purchaseEvent\",";
    private static final String PURCHASE_EXIT = "javascript:window.dispatchEvent(purchaseExitEvent);";
    private static final String PRODUCTS_START = "javascript:bufferEventVar=";
    private static final String PRODUCTS_END = ";javascript:window.dispatchEvent(productDataEvent);";

    private MainActivity activity;
    private WebView webView;
    private RecordingWebView shadow;
    private InAppCommReceiver page;

    @Before
    public void start() {
        // PurchasingService keeps its catalogue, receipts, fulfilments, paying flag and listener
        // in static fields, so it must be reset or they carry over between tests.
        PurchasingService.reset();
        PurchasingService.addToCatalogue(new Product(MainActivity.SKU_BY_ITEM_ID.get("all_lessons"), "All lessons", "Every lesson", "$4.99"));
        PurchasingService.addToCatalogue(new Product(MainActivity.SKU_BY_ITEM_ID.get("no_ads"), "No ads", "Hides the ads", "$0.99"));
        startApp();
    }

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the content frame's first child, because MainActivity passes it to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadow = Shadow.extract(webView);
        // This is the object MainActivity registered under IN_APP_JS_NAME, and the tests call it
        // as page script would.
        page = (InAppCommReceiver) shadow.getJavascriptInterface(MainActivity.IN_APP_JS_NAME);
    }

    private void finishPage() {
        shadow.getWebViewClient().onPageFinished(webView, MainActivity.PAGE_URL);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        // shadow.loaded is never empty here, because onCreate loads PAGE_URL first.
        return shadow.loaded.get(shadow.loaded.size() - 1);
    }

    /** The details of each purchaseEvent sent to the page, oldest first. */
    private List<Map<String, String>> purchaseEvents() {
        List<Map<String, String>> events = new ArrayList<>();
        for (String url : shadow.loaded) {
            if (url.startsWith(PURCHASE_EVENT)) {
                // Stripping the prefix and the closing ");" leaves the JSON object. For example, a
                // URL ending in {"purchase":"no_ads"}); yields that object.
                String json = url.substring(PURCHASE_EVENT.length(), url.length() - 2);
                events.add(new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType()));
            }
        }
        return events;
    }

    private void awaitStored(String receiptId) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), reading through a new
        // ReceiptStorageAmazon each time, then asserts a final time so that a timeout fails the
        // test.
        for (int i = 0; i < 100 && !new ReceiptStorageAmazon(activity).isComplete(receiptId); i++) {
            Thread.sleep(50);
        }
        assertTrue(new ReceiptStorageAmazon(activity).isComplete(receiptId));
    }

    @Test
    public void loadsPageWithJavaScriptBridge() throws NoSuchMethodException {
        assertEquals(MainActivity.PAGE_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // WebView exposes only @JavascriptInterface methods to page script, so each method of
        // InAppCommReceiver must carry the annotation on the registered object's same-signature
        // method.
        for (Method method : InAppCommReceiver.class.getMethods()) {
            Method exposed = page.getClass().getMethod(method.getName(), method.getParameterTypes());
            assertTrue(method.getName(), exposed.isAnnotationPresent(JavascriptInterface.class));
        }
    }

    @Test
    public void holdsCallsUntilPageFinishedThenSendsDeviceReadyFirst() {
        // Before the page finishes, a product request loads nothing beyond the page itself, even
        // once the store's answer has been run.
        page.requestProductData();
        idle();
        assertEquals(Collections.singletonList(MainActivity.PAGE_URL), shadow.loaded);

        finishPage();
        // After the page finishes, three URLs are expected: the page, then deviceReady, then the
        // held product data.
        assertEquals(3, shadow.loaded.size());
        assertEquals(DEVICE_READY, shadow.loaded.get(1));
        assertTrue(shadow.loaded.get(2).endsWith(PRODUCTS_END));
    }

    @Test
    public void deviceReadyAfterPageFinishedAlsoSendsHeldCalls() {
        // A second dispatcher on the same client, whose held events are independent of the
        // activity's dispatcher.
        JSEventDispatcher dispatcher = new JSEventDispatcher((MainWebViewClient) shadow.getWebViewClient());
        dispatcher.dispatchCustomEvent("heldEvent", null);
        // A finished page alone does not release the held event.
        dispatcher.onChangeState(MainWebViewClient.PageState.FinishLoad);
        assertEquals(MainActivity.PAGE_URL, last());

        // deviceReady goes out first, followed by the held event, in the order it was dispatched.
        dispatcher.onDeviceReady();
        assertEquals(Arrays.asList(DEVICE_READY, "javascript:dispatchCustomEvent(\"heldEvent\",null);"),
                shadow.loaded.subList(1, 3));
    }

    @Test
    public void pageGetsProductData() {
        finishPage();
        page.requestProductData();
        idle();

        String sent = last();
        assertTrue(sent.startsWith(PRODUCTS_START) && sent.endsWith(PRODUCTS_END));
        // Takes the JSON between the prefix and the suffix.
        String json = sent.substring(PRODUCTS_START.length(), sent.length() - PRODUCTS_END.length());
        Map<String, List<Map<String, String>>> products =
                new Gson().fromJson(json, new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
        // Compared as sets because the store builds its product map as a HashMap, so the order is
        // not fixed. Products are keyed by the page's item ids, not by store SKUs.
        assertEquals(new HashSet<>(Arrays.asList(
                        Map.of("purchase", "all_lessons", "title", "All lessons", "description", "Every lesson", "price", "$4.99"),
                        Map.of("purchase", "no_ads", "title", "No ads", "description", "Hides the ads", "price", "$0.99"))),
                new HashSet<>(products.get("products")));
    }

    @Test
    public void purchaseFailsUnpaidThenGrantsOnceThenIsAlreadyPurchased() {
        finishPage();
        // The store is not paying yet, so the purchase FAILS and the page gets only the
        // purchase-exit event.
        page.purchase("all_lessons");
        idle();
        assertEquals(PURCHASE_EXIT, last());

        PurchasingService.setPaying(true);
        page.purchase("all_lessons");
        idle();
        // The paid purchase issues a receipt, and the page sees the item id rather than the SKU.
        assertEquals(1, purchaseEvents().size());
        assertEquals("all_lessons", purchaseEvents().get(0).get("purchase"));
        assertTrue(last().startsWith(PURCHASE_EVENT));

        // Buying the same SKU again comes back ALREADY_PURCHASED, which also reaches the page as
        // the exit event.
        page.purchase("all_lessons");
        idle();
        assertEquals(PURCHASE_EXIT, last());
    }

    @Test
    public void confirmedReceiptIsFulfilledAndStoredForGood() throws InterruptedException {
        finishPage();
        PurchasingService.setPaying(true);
        page.purchase("no_ads");
        idle();
        String receiptId = purchaseEvents().get(0).get("receiptId");

        page.confirmReceipt(receiptId);
        // Checked without idle(): fulfilment is expected to be reported to the store within the
        // confirmReceipt call itself.
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment(receiptId));
        awaitStored(receiptId);
    }

    @Test
    public void refreshSendsEachUnconfirmedReceiptOncePerRun() throws InterruptedException {
        finishPage();
        PurchasingService.setPaying(true);
        page.purchase("all_lessons");
        page.purchase("no_ads");
        idle();
        List<Map<String, String>> bought = purchaseEvents();
        String confirmed = bought.get(0).get("receiptId");
        page.confirmReceipt(confirmed);
        awaitStored(confirmed);

        // Both receipts were already sent in this run, so a refresh adds no purchaseEvent and the
        // count stays at 2.
        page.refreshPurchases();
        idle();
        assertEquals(2, purchaseEvents().size());

        // A new activity registers a new listener, while the store's static receipts remain. Only
        // the unconfirmed no_ads receipt is expected to be sent again, with details equal to its
        // first event.
        startApp();
        finishPage();
        page.refreshPurchases();
        idle();
        List<Map<String, String>> resent = purchaseEvents();
        assertEquals(1, resent.size());
        assertEquals(bought.get(1), resent.get(0));
    }

    /**
     * Builds a receiver around a fresh dispatcher that has already seen both deviceReady and page
     * finish, so events are sent at once. Tests then call the response methods directly, bypassing
     * the store.
     */
    private InAppUpdateReceiverAmazon updateReceiver() {
        finishPage();
        JSEventDispatcher dispatcher = new JSEventDispatcher((MainWebViewClient) shadow.getWebViewClient());
        dispatcher.onDeviceReady();
        dispatcher.onChangeState(MainWebViewClient.PageState.FinishLoad);
        return new InAppUpdateReceiverAmazon(activity, new ReceiptStorageAmazon(activity),
                new InAppIdConverterAmazon(MainActivity.SKU_BY_ITEM_ID), new InAppJsSender(dispatcher));
    }

    @Test
    public void canceledReceiptIsIgnored() {
        // A receipt marked canceled must send no purchaseEvent.
        updateReceiver().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                Collections.singletonList(new Receipt("canceled", MainActivity.SKU_BY_ITEM_ID.get("no_ads"), true)), false));
        assertTrue(purchaseEvents().isEmpty());
    }

    @Test
    public void failedProductRequestSendsEmptyList() {
        // A FAILED answer with null collections must still reach the page as an empty product
        // list.
        updateReceiver().onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, null, null));
        assertEquals(PRODUCTS_START + "{\"products\":[]}" + PRODUCTS_END, last());
    }

    @Test
    public void missingProductFieldReachesPageAsNull() {
        String sku = MainActivity.SKU_BY_ITEM_ID.get("no_ads");
        // Here description is null, and the page must receive it as a JSON null rather than lose
        // the field.
        updateReceiver().onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                Collections.emptySet(), Map.of(sku, new Product(sku, "No ads", null, "$0.99"))));
        assertTrue(last().contains("\"description\":null"));
    }
}
