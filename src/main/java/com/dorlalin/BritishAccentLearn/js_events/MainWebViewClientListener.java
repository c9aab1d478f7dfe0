/*
 * Callback through which a page-state source reports each new PageState.
 */
package com.dorlalin.BritishAccentLearn.js_events;

import com.dorlalin.BritishAccentLearn.MainWebViewClient;

public interface MainWebViewClientListener {

    void onChangeState(MainWebViewClient.PageState pageState);
}
