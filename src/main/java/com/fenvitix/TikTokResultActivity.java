/*
 * Opens only to forward its launching intent, by class and method name, to INTLTools.invokeMethod,
 * then finishes at once so nothing is shown. Because the target is named by strings, renaming
 * TikTokFriend or handleShareResponse is not caught at compile time.
 */
package com.fenvitix;

import android.app.Activity;
import android.os.Bundle;

import com.fenvitix.api.tool.INTLTools;

/**
 * The activity named by TIKTOK_RESULT_ACTIVITY: TikTok starts it with its answer to a share, or opens
 * it through the login redirect URI; the answer goes to TikTokFriend.handleShareResponse.
 */
public class TikTokResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INTLTools.invokeMethod("com.fenvitix.friend.TikTokFriend", "handleShareResponse", getIntent());
        finish();
    }
}
