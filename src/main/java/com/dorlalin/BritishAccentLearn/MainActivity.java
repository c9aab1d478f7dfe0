/*
 * Makes a JavaScript-enabled WebView the whole content view and wires the page to in-app
 * purchases. MainWebViewClient reports page-load states to JSEventDispatcher, which sends events
 * into the page. One ReceiptStorageAmazon and one InAppIdConverterAmazon are shared by two
 * objects: the purchasing listener, which relays the store's answers through InAppJsSender, and
 * the JavaScript interface that page script calls. The page is loaded last, and the dispatcher is
 * then told that the device is ready.
 */
package com.dorlalin.BritishAccentLearn;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingService;
import com.dorlalin.BritishAccentLearn.in_app.InAppJsSender;
import com.dorlalin.BritishAccentLearn.in_app.amazon.InAppCommReceiverAmazon;
import com.dorlalin.BritishAccentLearn.in_app.amazon.InAppIdConverterAmazon;
import com.dorlalin.BritishAccentLearn.in_app.amazon.InAppUpdateReceiverAmazon;
import com.dorlalin.BritishAccentLearn.in_app.amazon.ReceiptStorageAmazon;
import com.dorlalin.BritishAccentLearn.js_events.JSEventDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the bundled web app in a full-window WebView and joins it to the in-app purchases.
 */
public class MainActivity extends Activity
{
    public static final String PAGE_URL = "file:///android_asset/index.html";
    /**
     * The name under which the web app reaches the InAppCommReceiver.
     */
    public static final String IN_APP_JS_NAME = "InAppCommReceiver";

    /**
     * The web app's item ids and their Appstore SKUs.
     */
    public static final Map<String, String> SKU_BY_ITEM_ID = new HashMap<String, String>();

    /**
     * The map is filled once, when the class is loaded, before any activity uses it.
     */
    static
    {
        SKU_BY_ITEM_ID.put("all_lessons", "com.dorlalin.britishaccentlearn.all_lessons");
        SKU_BY_ITEM_ID.put("no_ads", "com.dorlalin.britishaccentlearn.no_ads");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // The client and the dispatcher refer to each other, and setListener must run before the
        // WebView starts a page, because the client calls its listener without a null check.
        final MainWebViewClient client = new MainWebViewClient(webView);
        final JSEventDispatcher dispatcher = new JSEventDispatcher(client);
        client.setListener(dispatcher);
        webView.setWebViewClient(client);

        final ReceiptStorageAmazon storage = new ReceiptStorageAmazon(this);
        final InAppIdConverterAmazon converter = new InAppIdConverterAmazon(SKU_BY_ITEM_ID);
        final InAppJsSender jsSender = new InAppJsSender(dispatcher);

        // The listener is registered before the page loads, so the store's answers to page
        // requests already have a receiver.
        PurchasingService.registerListener(this, new InAppUpdateReceiverAmazon(this, storage, converter, jsSender));
        // The interface is added before loadUrl because a WebView exposes added objects only to
        // pages loaded afterwards.
        webView.addJavascriptInterface(new InAppCommReceiverAmazon(storage, converter), IN_APP_JS_NAME);

        webView.loadUrl(PAGE_URL);
        // This runs before the page has finished loading; MainActivityTest expects the deviceReady
        // event to be held and sent only once the page finishes.
        dispatcher.onDeviceReady();
    }
}
