/*
 * Opens a URL for the SDK, either as a browser view intent or in INTLWebViewActivity, and puts the
 * page settings into the intent as extras.
 */
package com.fenvitix.api.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

/**
 * Opens a page for the SDK (a web login, say): in the browser with ACTION_VIEW, or in the app's own
 * INTLWebViewActivity; the page's settings ride as extras.
 */
public class INTLWebView {
    public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode,
                               boolean isBrowser, String extraJson) {
        // Uses the current activity; with none, the URL is only logged.
        Activity activity = INTLSDK.getActivityCur();
        if (activity == null) {
            INTLLog.e("openUrl without an activity: " + url);
            return;
        }
        Uri uri = Uri.parse(isUseURLEncode ? Uri.encode(url, ":/?&=#%") : url);
        // The browser intent names no target class. The in-app intent carries the URL as its data,
        // which INTLWebViewActivity loads.
        Intent intent = isBrowser ? new Intent(Intent.ACTION_VIEW, uri)
                : new Intent(activity, INTLWebViewActivity.class).setData(uri);
        intent.putExtra("screen_type", screenType);
        intent.putExtra("is_full_screen", isFullScreen);
        intent.putExtra("is_browser", isBrowser);
        intent.putExtra("extra_json", extraJson);
        activity.startActivity(intent);
    }
}
