/*
 * Shares text, a link and an optional image to Twitter through a TweetComposer built on the
 * current activity. share() picks the image source: no image path means text only; without the
 * Twitter app installed it shares no image at all; a local file is used directly; anything else is
 * fetched as a bitmap asynchronously, saved to local storage and exposed as a Uri. All paths end
 * in composeTwitter, which reports through IT.onPluginRetCallback, and the remaining interface
 * methods report code 7 or return false.
 */
package com.fenvitix.friend;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.common.TwitterUtil;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

/**
 * 接入Twitter分享功能
 *
 */
public class TwitterFriend implements FriendInterface {

    private final String TWITTER_PACKAGE = "com.twitter.android";
    private final String TWITTER_SHARE_DIRECTORY = "twitter_share";
    private final String TWITTER_SHARE_FILE = "image";
    private final int IMAGE_COMPRESSION_QUALITY = 100;
    /**
     * Computed when the instance is constructed, so a current activity must already exist; it must
     * match the authority of a FileProvider the app declares, or getUriForFile throws.
     */
    private final String TWITTER_PROVIDER_AUTH = INTLSDK.getActivityCur().getPackageName() + ".twitter.provider";

    public TwitterFriend(String seqID) {
        INTLLog.i("[" + seqID + "] TwitterFriend init");
        TwitterUtil.initialize(seqID);
    }

    @Override
    public void share(final INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {

        final String seqID = baseParams.seq_id_;

        INTLLog.i("[" + seqID + "] with args reqInfo : " + reqInfo.toString());

        // Types 10000, 10001 and 10002 all follow the same logic; other types report (201, 7)
        // under default.
        switch (reqInfo.type_)
        {
            case 10000:
            case 10001:
            case 10002:
                final String text = reqInfo.description_;
                final String url = reqInfo.link_;
                final String imagePath = reqInfo.image_path_;

                // share without image
                if (EmptyUtils.isEmpty(imagePath))
                {
                    composeTwitter(text, url, null, seqID);
                    break;
                }

                // cannot share image without twitter installed
                if (!IT.isAppInstalledNative(TWITTER_PACKAGE)) {
                    INTLLog.w("twitter app not installed, cannot share image");
                    // Code 15 is reported only when nothing else could be shared; otherwise the
                    // image is dropped and only text and link are posted.
                    if (EmptyUtils.isEmpty(text) && EmptyUtils.isEmpty(url))
                    {
                        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 15), seqID);
                    }
                    else
                    {
                        composeTwitter(text, url, null, seqID);
                    }
                    break;
                }

                File f = new File(imagePath);
                try {
                    // The break below leaves the whole switch, so the async bitmap query runs only
                    // when the path is not a regular file or isFile threw.
                    if (f.isFile())
                    {
                        composeTwitter(text, url, Uri.fromFile(f), seqID);
                        break;
                    }
                }
                catch (Exception e) {
                    INTLLog.e("check image exception, msg = " + e.getMessage());
                }

                // post query bitmap operation if the image path is not a local file
                IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                    @Override
                    public void onNotify(HashMap<String, Bitmap> bitmapMap) {

                        Uri imageUri = null;
                        if (EmptyUtils.isEmpty(bitmapMap)) {
                            INTLLog.w("[" + seqID + "] query bitmap onNotify has empty result");
                        }
                        else {
                            // The result map is keyed by the path that was queried; a missing
                            // entry gives a null bitmap, which getFileUri turns into a null Uri
                            // and a share without image.
                            Bitmap bitmap = bitmapMap.get(imagePath);
                            imageUri = getFileUri(bitmap, seqID);
                            if (imageUri == null) {
                                INTLLog.w("[" + seqID + "] fail to create image Uri");
                            }
                        }

                        composeTwitter(text, url, imageUri, seqID);
                    }
                    @Override
                    public void onResult(INTLResult result) {
                        INTLLog.i("[ " + seqID + " ] queryBitmap onResult: " + result.toString());

                        // just share text and url
                        composeTwitter(text, url, null, seqID);
                    }
                }, imagePath);

                break;

            default:
                INTLLog.e("[" + baseParams.seq_id_ + "], no support for system share type : " + reqInfo.type_);
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 7), baseParams.seq_id_);
                break;
        }
    }

    @Override
    public void sendMessage(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.e("[" + baseParams.seq_id_ + "], no support for twitter sendMessage");
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(baseParams.method_id_, 7), baseParams.seq_id_);
    }

    @Override
    public void queryFriends(INTLBaseParams params, int queryType, int page, boolean forceReload) {
        INTLLog.e("[" + params.seq_id_ + "], no support for twitter queryFriends");
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                new INTLResult(params.method_id_, 7),
                params.seq_id_);
    }

    @Override
    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        return false;
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int shareType) {
        return false;
    }


    /**
     * Writes the bitmap to the twitter_share directory as file image at quality 100 and returns a
     * Uri for it, or null for a null or recycled bitmap.
     */
    private Uri getFileUri(Bitmap bitmap, final String seqID) {
        if (bitmap == null || bitmap.isRecycled()) {
            INTLLog.w("[" + seqID + "] saveBitmapToFile invalid bitmap");
            return null;
        }
        final File f = IT.saveBitmapToLocal(
                INTLSDK.getActivityCur(),
                bitmap,
                TWITTER_SHARE_DIRECTORY,
                TWITTER_SHARE_FILE,
                IMAGE_COMPRESSION_QUALITY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            INTLLog.i("[ " + seqID + " ] providerAuth path : " + TWITTER_PROVIDER_AUTH);
            return FileProvider.getUriForFile(INTLSDK.getActivityCur(), TWITTER_PROVIDER_AUTH, f);
        }
        else {
            return Uri.fromFile(f);
        }
    }

    /**
     * share text/link/image
     */
    private void composeTwitter(String text, String url, Uri imageUri, String seqID)
    {

        TweetComposer.Builder builder = new TweetComposer.Builder(INTLSDK.getActivityCur());
        builder.type(0);

        boolean hasData = false;

        if (!EmptyUtils.isEmpty(text))
        {
            hasData = true;
            builder.text(text);
        }

        // The link counts as data only if it parses as a URL; for example "not a url" throws
        // MalformedURLException, is logged and dropped, and the share continues without it.
        if (!EmptyUtils.isEmpty(url))
        {
            try {
                builder.url(new URL(url));
                hasData = true;
            }
            catch (Exception e) {
                INTLLog.e("link to url error, msg = " + e.getMessage());
            }
        }

        if (imageUri != null)
        {
            hasData = true;
            builder.image(imageUri);
        }

        if (!hasData)
        {
            INTLLog.e("[" + seqID + "] : no data to share");
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 11), seqID);
            return;
        }

        builder.show();

        // Success (201, 0) is reported as soon as show() returns, not after a post is confirmed.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 0), seqID);
    }
}
