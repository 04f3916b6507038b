// Stand-in for the TikTok open SDK: sharing through the TikTok app, which answers by starting the
// request's result activity with the _aweme_open_sdk_params_* extras.
package com.tiktok.open.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class ShareApi {
    public static final String ACTION_SHARE = "com.tiktok.open.sdk.action.SHARE";
    private static final String PREFIX = "_aweme_open_sdk_params_";
    private final Activity activity;

    public ShareApi(Activity activity) {
        this.activity = activity;
    }

    public boolean share(ShareRequest request) {
        String tiktok = TikTokAppCheckUtil.installedPackage(activity);
        if (tiktok == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_SHARE).setPackage(tiktok)
                .putExtra(PREFIX + "client_key", request.clientKey)
                .putExtra(PREFIX + "media_type", request.mediaContent.getMediaType().name())
                .putStringArrayListExtra(PREFIX + "media_paths", request.mediaContent.getMediaPaths())
                .putExtra(PREFIX + "format", request.format.name())
                .putExtra(PREFIX + "caller_package", request.packageName)
                .putExtra(PREFIX + "caller_local_entry", request.resultActivityFullPath)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
        return true;
    }

    public ShareResponse getShareResponseFromIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        return new ShareResponse(intent.getIntExtra(PREFIX + "error_code", 0),
                intent.getStringExtra(PREFIX + "error_msg"));
    }
}
