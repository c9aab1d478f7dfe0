/*
 * Sends events into a WebView page by loading javascript: URLs, and holds them in a queue until
 * two things are true: onChangeState has reported FinishLoad, and onDeviceReady has been called.
 * Whichever of the two comes last does the flush. It fires the deviceReadyEvent custom event, then
 * loads the queued scripts in the order they were added, then empties the queue. While both
 * conditions hold, dispatchEvent and dispatchCustomEvent load their script at once, with
 * parameters turned into JSON by Gson.
 */
package com.dorlalin.BritishAccentLearn.js_events;

import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlalin.BritishAccentLearn.MainWebViewClient;

import java.util.ArrayList;
import java.util.List;

public class JSEventDispatcher implements MainWebViewClientListener {

    private static final String DEVICE_READY_EVENT ="deviceReadyEvent";

    private final WebView mWebView;

    /**
     * Built script URLs that are waiting for the page and device to be ready; they are replayed in
     * insertion order and then cleared.
     */
    private final List<String> mEvents;

    // Nulls are kept, so a missing field reaches the page as null.
    private final Gson mGson = new GsonBuilder().serializeNulls().create();

    /**
     * Starts at None, so every event queues until a FinishLoad arrives; any later non-FinishLoad
     * state makes events queue again.
     */
    private MainWebViewClient.PageState mPageState = MainWebViewClient.PageState.None;

    private boolean mIsDeviceReady = false;

    public JSEventDispatcher(MainWebViewClient pageStateListener) {

        mWebView = pageStateListener.getWebView();

        mEvents = new ArrayList<>();
    }

    @Override
    public void onChangeState(MainWebViewClient.PageState pageState) {

        mPageState = pageState;

        // Each FinishLoad that arrives after device ready sends deviceReadyEvent again, so a page
        // that reloads hears it once per load.
        if (mPageState == MainWebViewClient.PageState.FinishLoad) {

            if (mIsDeviceReady) {

                mWebView.loadUrl("javascript:dispatchCustomEvent(\"" + DEVICE_READY_EVENT + "\",null);");

                for (String event : mEvents) {

                    mWebView.loadUrl(event);
                }

                mEvents.clear();
            }
        }
    }

    public void onDeviceReady() {

        mIsDeviceReady = true;

        // If the page has already finished loading, this call completes both conditions and so
        // performs the flush.
        if (mPageState == MainWebViewClient.PageState.FinishLoad) {

            mWebView.loadUrl("javascript:dispatchCustomEvent(\"" + DEVICE_READY_EVENT + "\",null);");

            for (String event : mEvents) {

                mWebView.loadUrl(event);
            }

            mEvents.clear();
        }
    }

    public void dispatchEvent(String event, Object params) {

        StringBuilder builder = new StringBuilder();

        // With params, the JSON is stored in the page variable bufferEventVar before the event is
        // dispatched.
        if (params != null) {

            builder.append("javascript:");
            builder.append("bufferEventVar");// bufferEventVar global variable
            builder.append("=");
            builder.append(mGson.toJson(params));
            builder.append(";");
        }

        builder.append("javascript:window.dispatchEvent(");
        // This is inserted as is, so event must already be a valid JavaScript expression.
        builder.append(event);
        builder.append(")");
        builder.append(";");

        Log.i("genJsEvent", builder.toString());

        if (mPageState == MainWebViewClient.PageState.FinishLoad && mIsDeviceReady) {

            mWebView.loadUrl(builder.toString());

        } else {

            mEvents.add(builder.toString());
        }
    }

    public void dispatchCustomEvent(String event, Object params) {

        StringBuilder builder = new StringBuilder();
        // Example: event "score" with params 5 builds javascript:dispatchCustomEvent("score",5);
        // and null params build "score",null.
        builder.append("javascript:dispatchCustomEvent(");
        builder.append("\"" + event + "\"");

        if (params != null) {

            builder.append(",");
            builder.append(mGson.toJson(params));
        } else {

            builder.append(",null");
        }

        builder.append(");");

        if (mPageState == MainWebViewClient.PageState.FinishLoad && mIsDeviceReady) {

            // Only scripts sent at once are logged here, while dispatchEvent logs every script it
            // builds.
            Log.i("genJsEvent", builder.toString());
            mWebView.loadUrl(builder.toString());

        } else {

            mEvents.add(builder.toString());
        }
    }
}
