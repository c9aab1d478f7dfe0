/*
 * Passes the WebView's page-start and page-finish callbacks to one listener as PageState values,
 * and hands out the WebView it was built with so that the listener can load URLs into it.
 */
package com.dorlalin.BritishAccentLearn;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlalin.BritishAccentLearn.js_events.MainWebViewClientListener;

/**
 * Holds its WebView and tells its listener each new page state as pages start and finish.
 */
public class MainWebViewClient extends WebViewClient {

    /**
     * This class never sets None itself.
     */
    public enum PageState {
        None,
        StartLoad,
        FinishLoad
    }

    private final WebView mWebView;

    private MainWebViewClientListener mListener;

    public MainWebViewClient(WebView pWebView) {
        mWebView = pWebView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Must be called before the WebView begins loading, since both callbacks call mListener
     * without a null check.
     */
    public void setListener(MainWebViewClientListener pListener) {
        mListener = pListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The listener is told only after the base class has handled the callback.
        mListener.onChangeState(PageState.StartLoad);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mListener.onChangeState(PageState.FinishLoad);
    }
}
