package com.fenvitix.api.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;

/** Opens a page for the SDK (a web login, say) with ACTION_VIEW; the page's settings ride as extras. */
public class INTLWebView {
    public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode,
                               boolean isBrowser, String extraJson) {
        Activity activity = INTLSDK.getActivityCur();
        if (activity == null) {
            INTLLog.e("openUrl without an activity: " + url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(isUseURLEncode ? Uri.encode(url, ":/?&=#%") : url));
        intent.putExtra("screen_type", screenType);
        intent.putExtra("is_full_screen", isFullScreen);
        intent.putExtra("is_browser", isBrowser);
        intent.putExtra("extra_json", extraJson);
        activity.startActivity(intent);
    }
}
