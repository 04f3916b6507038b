/*
 * Sends text, web page, image and video messages to WeChat through the WeChat open SDK, posting to
 * the timeline for share and to a chat session for sendMessage. Both entry points check that the
 * API object exists and WeChat is installed, clear the wechat_share cache directory, and then hand
 * off to handleWXMessage. handleWXMessage stores a response handler in WeChatAgentActivity's
 * message queue before it builds the request, so WeChat's answer can be reported against the right
 * request. Image and video payloads are built inside IT.queryBitmap callbacks. When the installed
 * WeChat is recent enough and Android is N or later, files are passed as FileProvider content URIs
 * with a read grant to the WeChat package. Results are reported under the friend base-result
 * observer id, together with the request's method id and sequence id.
 */
package com.fenvitix.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fenvitix.WeChatAgentActivity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatFriend implements FriendInterface {
    private final String WECHAT_SHARE_DIRECTORY = "wechat_share";
    private final int IMAGE_COMPRESSION_QUALITY = 100;
    /**
     * Built from the current activity's package name plus ".wechat.provider" when the instance is
     * created, so INTLSDK.getActivityCur() must return an activity at that point. Both
     * FileProvider.getUriForFile calls use this value, so it has to match a provider authority
     * declared in the app manifest.
     */
    private final String WECHAT_PROVIDER_AUTH =
            INTLSDK.getActivityCur().getPackageName()
                    + ".wechat.provider";
    /**
     * The package that receives the temporary read permission on each content URI handed to
     * WeChat.
     */
    private final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    /**
     * Copied from the static WeChatAgentActivity.mWXApi in the constructor. If it stays null,
     * share and sendMessage stop in checkInited.
     */
    private IWXAPI mWXApi = null;

    public WeChatFriend(String sid) {
        INTLLog.i("[" + sid + "] WeChatFriend init");
        // The field initializer has just set mWXApi to null, so this branch runs on every
        // construction. It calls initialWXEnv with INTLSDK.getActivity() and then takes over the
        // static API object.
        if (mWXApi == null) {
            WeChatAgentActivity.initialWXEnv(INTLSDK.getActivity());
            mWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    @Override
    public void share(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        // Returns before the cache is touched when the API object is missing or WeChat is absent;
        // checkInited has already reported the error.
        if (!checkInited(params)) return;
        // 清理上一次的缓存
        new FileUtils()
                .deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), WECHAT_SHARE_DIRECTORY));
        // Passing true selects the timeline scene in sendMessage2WX.
        handleWXMessage(true, params, reqInfo);
    }

    @Override
    public void sendMessage(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        if (!checkInited(params)) return;
        // Clears the cache the same way share does, so files left in wechat_share by an earlier
        // request are removed before new ones are written.
        new FileUtils()
                .deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), WECHAT_SHARE_DIRECTORY));
        // Passing false selects a chat session instead of the timeline.
        handleWXMessage(false, params, reqInfo);
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams params, int type) {
        return false;
    }

    @Override
    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        return false;
    }

    /**
     * Empty body: a friend query through WeChat reports no result at all.
     */
    @Override
    public void queryFriends(INTLBaseParams params, int page, int count, boolean isInGame) {}

    /**
     * 注册一个新的WXAPIEventHandler，来接收微信返回的消息
     */
    private void setWXClientCallback(final String sid, final int methodId) {
        INTLLog.i("[ " + sid + " ] setWXClientCallback");
        // The handler is stored under key 2 of the shared queue. It captures sid and methodId, so
        // whatever response reaches it is reported for this request.
        WeChatAgentActivity.mWeChatMessagesQueue.put(
                2,
                new IWXAPIEventHandler() {
                    @Override
                    public void onReq(BaseReq baseReq) {
                        INTLLog.i("[ " + sid + " ] IWXAPIEventHandler onReq");
                        // An incoming request, as opposed to a response, also removes the handler,
                        // but reports nothing.
                        WeChatAgentActivity.mWeChatMessagesQueue.delete(2);
                    }

                    @Override
                    public void onResp(BaseResp baseResp) {
                        INTLLog.i("[ " + sid + " ] IWXAPIEventHandler onResp");
                        // A null response is reported as an INTLAuthResult with 9999 and -1. The
                        // method returns before the delete below, so this handler stays under key
                        // 2.
                        if (baseResp == null) {
                            INTLLog.e("[ " + sid + "] baseResp is null");
                            IT.onPluginRetCallback(
                                    INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                    new INTLAuthResult(
                                            methodId,
                                            9999,
                                            -1,
                                            "baseResp is null"),
                                    sid);
                            return;
                        }
                        WeChatAgentActivity.mWeChatMessagesQueue.delete(2);
                        // Maps WeChat's error code to a result. Auth denied gives 26 with 9999 and
                        // the WeChat error string, user cancel gives 2, and OK gives 0.
                        switch (baseResp.errCode) {
                            case BaseResp.ErrCode.ERR_AUTH_DENIED: // 权限被拒绝
                                INTLLog.i("[ " + sid + " ] WeChat share denied!");
                                IT.onPluginRetCallback(
                                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                        new INTLResult(
                                                methodId,
                                                26,
                                                9999,
                                                "wechat response error : " + baseResp.errStr),
                                        sid);
                                break;
                            case BaseResp.ErrCode
                                    .ERR_USER_CANCEL: // 微信界面取消
                                INTLLog.i("[ " + sid + " ] WeChat share cancel!");
                                IT.onPluginRetCallback(
                                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                        new INTLResult(methodId, 2),
                                        sid);
                                break;
                            case BaseResp.ErrCode.ERR_OK: // 微信界面确定
                                INTLLog.i("[ " + sid + " ] WeChat share done!");
                                IT.onPluginRetCallback(
                                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                        new INTLResult(methodId, 0),
                                        sid);
                                break;
                            // Any other errCode, for example -3, is passed through as the third
                            // argument of a 9999 result, along with errStr.
                            default:
                                IT.onPluginRetCallback(
                                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                        new INTLResult(
                                                methodId,
                                                9999,
                                                baseResp.errCode,
                                                "wechat response error : " + baseResp.errStr),
                                        sid);
                        }
                    }
                });
    }

    /**
     * 微信分享/sendMessage
     */
    private void handleWXMessage(
            final boolean isMoment, final INTLBaseParams params, final INTLFriendReqInfo reqInfo) {
        final String sid = params.seq_id_;
        final int methodId = params.method_id_;
        // Registered before the switch, so the handler is already in place when sendReq runs in
        // any branch below.
        setWXClientCallback(sid, methodId);
        // type_ selects the payload: 10000 is text, 10001 a web page, 10002 an image and 10004 a
        // video. Any other value reports 7 and sends nothing.
        switch (reqInfo.type_) {
            case 10000:
                {
                    WXTextObject textObj = new WXTextObject();
                    // The text body comes from description_; title_ and description_ are also set
                    // on the message itself.
                    textObj.text = reqInfo.description_;
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObj;
                    msg.title = reqInfo.title_;
                    msg.description = reqInfo.description_;
                    // The prefix "text" plus the current millisecond count becomes this request's
                    // transaction id.
                    sendMessage2WX(
                            isMoment, "text", setWXMediaMessageExtra(msg, reqInfo.extra_json_));
                }
                break;
            case 10001:
                // The bitmap is requested for thumb_path_, and onNotify looks up that same path in
                // the returned map to find the thumbnail.
                IT.queryBitmap(
                        new INTLInnerCallback<HashMap<String, Bitmap>>() {

                            @Override
                            public void onNotify(HashMap<String, Bitmap> bitmapMap) {
                                WXWebpageObject webpage = new WXWebpageObject();
                                webpage.webpageUrl = reqInfo.link_;
                                WXMediaMessage msg = new WXMediaMessage(webpage);
                                msg.title = reqInfo.title_;
                                msg.description = reqInfo.description_;
                                // A null map sends the page without a thumbnail; otherwise the
                                // bitmap stored under thumb_path_ becomes the thumb.
                                if (bitmapMap != null)
                                    msg.setThumbImage(bitmapMap.get(reqInfo.thumb_path_));
                                sendMessage2WX(
                                        isMoment,
                                        "webPage",
                                        setWXMediaMessageExtra(msg, reqInfo.extra_json_));
                            }

                            // Whatever queryBitmap reports through onResult goes to the caller
                            // with this request's method id.
                            @Override
                            public void onResult(INTLResult intlResult) {
                                INTLLog.i(
                                        "[ " + sid + " ] queryBitmap onResult: " + intlResult.toString());
                                intlResult.method_id_ = methodId;
                                IT.onPluginRetCallback(
                                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, intlResult, sid);
                            }
                        },
                        reqInfo.thumb_path_);
                break;
            case 10002:
                // Here the image itself is queried by image_path_, and the returned map must hold
                // a usable bitmap before anything is sent.
                IT.queryBitmap(
                        new INTLInnerCallback<HashMap<String, Bitmap>>() {

                            @Override
                            public void onNotify(HashMap<String, Bitmap> result) {
                                // An empty map reports 8 and nothing is sent.
                                if (EmptyUtils.isEmpty(result)) {
                                    INTLLog.w(
                                            "[" + sid + "] query bitmap onNotify has empty result");
                                    IT.onPluginRetCallback(
                                            INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                            new INTLResult(
                                                    methodId, 8),
                                            sid);
                                    return;
                                }
                                Bitmap imageData = result.get(reqInfo.image_path_);
                                // A bitmap that is missing for image_path_ or already recycled
                                // also reports 8. The check happens before createScaledBitmap or
                                // the file save touches it.
                                if (imageData == null || imageData.isRecycled()) {
                                    INTLLog.w(
                                            "["
                                                    + sid
                                                    + "] saveBitmapToFile invalid bitmap");
                                    IT.onPluginRetCallback(
                                            INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                            new INTLResult(
                                                    methodId, 8),
                                            sid);
                                    return;
                                }
                                WXMediaMessage msg = new WXMediaMessage();
                                // The thumbnail is a filtered 64 by 64 copy, whatever the source's
                                // size or aspect ratio. For example, a 1920 by 1080 image is
                                // squeezed to 64 by 64.
                                msg.setThumbImage(
                                        Bitmap.createScaledBitmap(imageData, 64, 64, true));
                                WXImageObject imgObj = null;
                                // When the installed WeChat reports a support API above 0x27000D00
                                // and Android is N or later, the image is written to a file and
                                // passed as a content URI. Otherwise the bitmap itself is embedded
                                // in the image object.
                                if (mWXApi.getWXAppSupportAPI() > 0x27000D00
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 存储卡文件提供给微信一个Uri
                                    INTLLog.i(
                                            "[ "
                                                    + sid
                                                    + " ] providerAuth path : "
                                                    + WECHAT_SHARE_DIRECTORY);
                                    // Written into wechat_share with the prefix "image" and a
                                    // quality argument of 100. The next share or sendMessage
                                    // clears this directory.
                                    File file =
                                            IT.saveBitmapToLocal(
                                                    INTLSDK.getActivityCur(),
                                                    imageData,
                                                    WECHAT_SHARE_DIRECTORY,
                                                    "image",
                                                    IMAGE_COMPRESSION_QUALITY);

                                    Uri imageUri =
                                            FileProvider.getUriForFile(
                                                    INTLSDK.getActivityCur(),
                                                    WECHAT_PROVIDER_AUTH,
                                                    file);
                                    imgObj = new WXImageObject();
                                    // WeChat gets read access to this single URI. The image path
                                    // set next is the URI string, not a filesystem path.
                                    INTLSDK.getActivityCur()
                                            .grantUriPermission(
                                                    WECHAT_PACKAGE_NAME,
                                                    imageUri,
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    imgObj.setImagePath(imageUri.toString());
                                } else {
                                    imgObj = new WXImageObject(imageData);
                                }
                                msg.mediaObject = imgObj;
                                sendMessage2WX(
                                        isMoment, "img", setWXMediaMessageExtra(msg, reqInfo.extra_json_));
                            }

                            @Override
                            public void onResult(INTLResult intlResult) {
                                INTLLog.i(
                                        "[ " + sid + " ] queryBitmap onResult: " + intlResult.toString());
                                intlResult.method_id_ = methodId;
                                IT.onPluginRetCallback(
                                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, intlResult, sid);
                            }
                        },
                        reqInfo.image_path_);
                break;
            case 10004:
                // The thumbnail bitmap is queried by thumb_path_, while the video itself comes
                // from media_path_.
                IT.queryBitmap(
                        new INTLInnerCallback<HashMap<String, Bitmap>>() {

                            @Override
                            public void onNotify(HashMap<String, Bitmap> result) {
                                Uri uri = null;
                                File videoFile = new File(reqInfo.media_path_);
                                // An existing local file is copied into wechat_share under a
                                // millisecond-stamped name such as video123456.mp4. The URI sent
                                // to WeChat therefore points at the cache copy, not at the
                                // caller's file.
                                if (videoFile.exists()) {
                                    File tempFile =
                                            new File(
                                                    IT.getStoragePath(
                                                            INTLSDK.getActivityCur(),
                                                            WECHAT_SHARE_DIRECTORY),
                                                    "video"
                                                            + System.currentTimeMillis()
                                                            + ".mp4");
                                    // A failed copy reports 3 and nothing is sent.
                                    if (!copyFile(videoFile, tempFile)) {
                                        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(methodId, 3), sid);
                                        return;
                                    }
                                    // Uses the same version and Android gate as images: a content
                                    // URI with a read grant, or else a plain file URI of the copy.
                                    if (mWXApi.getWXAppSupportAPI() > 0x27000D00
                                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        uri = FileProvider.getUriForFile(
                                                INTLSDK.getActivityCur(),
                                                WECHAT_PROVIDER_AUTH,
                                                tempFile);
                                        INTLSDK.getActivityCur()
                                                .grantUriPermission(
                                                        WECHAT_PACKAGE_NAME,
                                                        uri,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        uri = Uri.fromFile(tempFile);
                                    }
                                } else {
                                    // A media_path_ that is not an existing file is passed through
                                    // unchanged via Uri.parse.
                                    uri = Uri.parse(reqInfo.media_path_);
                                }
                                WXVideoObject video = new WXVideoObject();
                                video.videoUrl = uri.toString();
                                WXMediaMessage msg = new WXMediaMessage(video);
                                msg.title = reqInfo.title_;
                                msg.description = reqInfo.description_;
                                // A null map sends the video without a thumbnail.
                                if (result != null)
                                    msg.setThumbImage(result.get(reqInfo.thumb_path_));
                                sendMessage2WX(
                                        isMoment,
                                        "video",
                                        setWXMediaMessageExtra(msg, reqInfo.extra_json_));
                            }

                            @Override
                            public void onResult(INTLResult intlResult) {
                                INTLLog.i(
                                        "[ " + sid + " ] queryBitmap onResult: " + intlResult.toString());
                                intlResult.method_id_ = methodId;
                                IT.onPluginRetCallback(
                                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, intlResult, sid);
                            }
                        },
                        reqInfo.thumb_path_);
                break;
            default:
                INTLLog.w("[" + params.seq_id_ + "], no support for message type : " + reqInfo.type_);
                IT.onPluginRetCallback(
                        INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                        new INTLResult(params.method_id_, 7),
                        params.seq_id_);
        }
    }

    /**
     * Wraps the message in a SendMessageToWX.Req with a fresh transaction id and the scene chosen
     * by isMoment, then sends it. The outcome arrives later through the handler stored under key
     * 2.
     */
    private void sendMessage2WX(boolean isMoment, String transaction, WXMediaMessage bizObj) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // For example, the prefix "img" and a clock reading of 123456 ms give the transaction
        // "img123456".
        req.transaction = buildTransaction(transaction);
        req.message = bizObj;
        req.scene = isMoment ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXApi.sendReq(req);
    }

    private boolean checkInited(INTLBaseParams params) {
        // Null here means the constructor found no API object in WeChatAgentActivity. The result
        // carries 17 and 13, with a hint about the WECHAT_APP_ID setting.
        if (mWXApi == null) {
            IT.onPluginRetCallback(
                    INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLResult(
                            params.method_id_,
                            17,
                            13,
                            "make sure WECHAT_APP_ID in 'assets/INTLConfig.ini'"),
                    params.seq_id_);
            return false;
        }
        // A device without WeChat installed gets code 15, reported as an INTLAuthResult.
        if (!mWXApi.isWXAppInstalled()) {
            IT.onPluginRetCallback(
                    INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLAuthResult(params.method_id_, 15),
                    params.seq_id_);
            return false;
        }
        return true;
    }

    private String buildTransaction(final String type) {
        // A null type yields only the millisecond digits. Every caller in this class passes a
        // non-null prefix: text, webPage, img or video.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Copies the optional mediaTagName, messageExt and messageAction strings from extraStr onto
     * msg. Absent keys leave the corresponding message fields untouched.
     */
    private WXMediaMessage setWXMediaMessageExtra(WXMediaMessage msg, final String extraStr) {
        JSONObject extra;
        try {
            extra = new JSONObject(extraStr);
            if (extra.has("mediaTagName")) msg.mediaTagName = extra.getString("mediaTagName");
            if (extra.has("messageExt")) msg.messageExt = extra.getString("messageExt");
            if (extra.has("messageAction"))
                msg.messageAction = extra.getString("messageAction");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * The whole source is copied in one transferTo call. On a missing source or an IO failure the
     * exception is printed and false is returned, so the caller reports the error instead of
     * sending whatever dst holds. Both streams are closed either way.
     */
    private boolean copyFile(File src, File dst) {
        FileChannel inChannel;
        FileChannel outChannel;
        try (FileInputStream inStream = new FileInputStream(src);
                FileOutputStream outStream = new FileOutputStream(dst)) {
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
