/*
 * Routes share and send-message requests from the SDK's friend interface to the QQ client through
 * a Tencent SDK instance built in the constructor. Each request first checks that the instance
 * exists and that QQ is installed. It then fills a Bundle with title, summary and type-specific
 * keys and passes it to sendMessageToQQ, which picks the Tencent call and registers an
 * activity-result handler in QQLifeCycleObserver's queue. Image requests first load the bitmap
 * asynchronously, save it through QQFileProvider, and continue from that callback. The
 * mQQShareListener field is shared state: each send replaces it, and the queued handler reads
 * whatever it holds when the activity result arrives.
 */
package com.fenvitix.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvitix.QQAgent;
import com.fenvitix.QQLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.qq.QQFileProvider;
import com.fenvitix.tools.IT;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Description: QQ 分享以及发消息接口
 */
public class QQFriend implements FriendInterface {

    /**
     * Internal selectors for sendMessageToQQ: 1 calls shareToQQ, 2 calls shareToQzone, and 3 calls
     * publishToQzone; they are separate from the req_type values put into the Bundle.
     */
    private static final int TYPE_SHARE_TO_QQ = 1;

    private static final int TYPE_SHARE_TO_QZONE = 2;

    private static final int TYPE_PUBLISH_TO_QZONE = 3;

    /**
     * Set only in the constructor; it stays null when no activity existed at construction, and
     * share and sendMessage then report code 17.
     */
    private Tencent mTencent = null;
    /**
     * Replaced on every sendMessageToQQ call, and the activity-result handler reads this field
     * when it runs, so a second send before the first result arrives routes that result to the
     * newer listener.
     */
    private QQShareListener mQQShareListener = null;


    /**
     * Needs INTLSDK.getActivity() to be non-null; only its application context is passed to
     * Tencent, so the instance does not hold the activity itself.
     */
    public QQFriend(String seq_id_ ){
        INTLLog.d("[ " + seq_id_ + " ]  QQ Login initialize start ");
        if (INTLSDK.getActivity() != null) {
            Context context = INTLSDK.getActivity().getApplicationContext();
            if (mTencent == null) {
                String appName = IT.getAppName(context);
                // For example, an app name of "demo" gives the authority "demo.QQFileProvider".
                String qqSdkProviderAuthorities = appName + ".QQFileProvider";
                INTLLog.d("qqSdkProviderAuthorities = " + qqSdkProviderAuthorities);
                mTencent = Tencent.createInstance(QQAgent.getQQAppId(), context, qqSdkProviderAuthorities);

                Tencent.setIsPermissionGranted(true);

            }
        } else {
            INTLLog.e("[ " + seq_id_ + "] must execute INTLSDK.initialize() first !!!");
        }
        // Runs whether or not the Tencent instance was created, reporting the plugin and QQ SDK
        // version strings under this request's seq id.
        IT.reportPlugin("INTLQQ", "1.17.04.867",
                "QQ", "3.5.11.lite", seq_id_);
    }

    /**
     * @description QQ分享
     */
    @Override
    public void share(final INTLBaseParams baseParams, final INTLFriendReqInfo reqInfo) {
        // Type codes: 10000 publishes text to Qzone (req_type 3), 10001 shares a link to Qzone
        // (req_type 1), 10002 publishes a loaded image (req_type 3), and 10004 publishes a video
        // (req_type 4); any other type reports code 7.
        INTLLog.i("[" + baseParams.seq_id_ + "] share with args reqInfo : " + reqInfo.toString());
        // judge if QQ client is Installed
        if (mTencent != null) {
            // Stops with result 15 when the client is missing; a null mTencent stops with 17.
            if(!QQAgent.isQQInstalled(INTLSDK.getActivity(), mTencent)){
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201,
                        15), baseParams.seq_id_);
                return;
            }
        } else {
            INTLLog.e("[ "+  baseParams.seq_id_ + "] must execute INTLSDK.initialize() first !!!");
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 17, 13,
                    "make sure QQ_APP_ID in 'assets/INTLConfig.ini'"), baseParams.seq_id_);
            return;
        }

        // This try only catches exceptions thrown inside the bitmap callbacks if queryBitmap runs
        // them before it returns.
        try {
            final Bundle params = new Bundle();
            params.putString("title", reqInfo.title_);
            params.putString("summary", reqInfo.description_);

            // Captured by the image callback below; for type 10001 it may stay empty, but the
            // imageUrl key is still set.
            final ArrayList<String> imageUrls = new ArrayList<>();
            switch (reqInfo.type_) {
                case 10000:
                    params.putInt("req_type", 3);
                    sendMessageToQQ(baseParams, TYPE_PUBLISH_TO_QZONE, params);
                    break;

                case 10001:
                    params.putString("targetUrl", reqInfo.link_);
                    if (!TextUtils.isEmpty(reqInfo.thumb_path_)) {
                        imageUrls.add(reqInfo.thumb_path_);
                    }
                    params.putStringArrayList("imageUrl", imageUrls);
                    params.putInt("req_type", 1);
                    sendMessageToQQ(baseParams, TYPE_SHARE_TO_QZONE, params);
                    break;

                case 10002:
                    // An empty or null path ends with method id and code 11, and no bitmap is
                    // queried.
                    if (!TextUtils.isEmpty(reqInfo.image_path_)) {

                        IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                            @Override
                            public void onNotify(HashMap<String, Bitmap> result) {
                                // Looks up the bitmap by the same path used as the query key; the
                                // saved file's absolute path, not the Bitmap, is what goes into
                                // the Bundle.
                                File file = QQFileProvider.saveBitmapToLocal(result.get(reqInfo.image_path_));
                                if (file != null && file.exists()) {
                                    imageUrls.add(file.getAbsolutePath());
                                    params.putStringArrayList("imageUrl", imageUrls);
                                    params.putInt("req_type", 3);
                                    sendMessageToQQ(baseParams, TYPE_PUBLISH_TO_QZONE, params);
                                } else {
                                    // A null or missing file reports -1 as both the method id and
                                    // the code.
                                    onPluginErrorCallback(baseParams.seq_id_, -1, -1, "share loadImage error");
                                }
                            }

                            @Override
                            public void onResult(INTLResult result) {
                                INTLLog.w("[" + baseParams.seq_id_ + "] INTLInnerCallback onResult : " + result);
                                // Failures from the bitmap query go to observer 201 with this
                                // request's method id.
                                result.method_id_ = baseParams.method_id_;
                                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, baseParams.seq_id_);

                            }
                        }, reqInfo.image_path_);
                    } else {
                        onPluginErrorCallback(baseParams.seq_id_, 11, 11, "share image_path_ is null obj");
                    }
                    break;

                case 10004:
                    // The video path is passed through without an emptiness check.
                    params.putString("videoPath", reqInfo.media_path_);
                    params.putInt("req_type", 4);
                    sendMessageToQQ(baseParams, TYPE_PUBLISH_TO_QZONE, params);
                    break;

                default:
                    INTLLog.w("[" + baseParams.seq_id_ + "] ,no support for facebook share type : " + reqInfo.type_);
                    // Unknown types get code 7 under method id 201.
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                            new INTLResult(201, 7),
                            baseParams.seq_id_);
                    break;
            }
        } catch (Exception e) {
            // Any exception while building the request reports code -1.
            INTLLog.d("unknown exception : " + e.getMessage());
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLResult(201, -1), baseParams.seq_id_);
        }
    }


    private void sendMessageToQQ(INTLBaseParams baseParams, final int sendType, final Bundle paras) {
        INTLLog.d("sendType = " + sendType + ", paras = " + paras.toString());
        // Uses getActivityCur for the launch, while the installation check uses getActivity.
        Activity activity = INTLSDK.getActivityCur();

        // Label 2 matches the key under which the result handler is queued below; the seq and
        // method ids tie the eventual result to this request.
        mQQShareListener = new QQShareListener(2,
                baseParams.seq_id_, baseParams.method_id_, INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT);
        switch (sendType) {
            case TYPE_SHARE_TO_QQ:
                mTencent.shareToQQ(activity, paras, mQQShareListener);
                break;

            case TYPE_SHARE_TO_QZONE:
                mTencent.shareToQzone(activity, paras, mQQShareListener);
                break;

            case TYPE_PUBLISH_TO_QZONE:
                mTencent.publishToQzone(activity, paras, mQQShareListener);
                break;
            // An unknown sendType makes no Tencent call, but the handler below is still
            // registered.
            default:
                break;
        }
        // Tencent.onActivityResultData dispatches the result to the listener, and the handler then
        // removes itself, so each handler serves one result; onDestroy clears the share files
        // saved by QQFileProvider.
        QQLifeCycleObserver.mQQMessageQueue.put(2, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.d("onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
                Tencent.onActivityResultData(requestCode, resultCode, data, mQQShareListener);
                QQLifeCycleObserver.mQQMessageQueue.remove(2);
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                QQFileProvider.deletedQQShareFile();
            }
        });
    }
    /**
     * @description QQ 发消息
     */
    @Override
    public void sendMessage(final INTLBaseParams baseParams, final INTLFriendReqInfo reqInfo) {
        // Only 10001 (link share to a QQ chat, req_type 1) and 10002 (local image to a QQ chat,
        // req_type 5) are handled; Qzone targets are not used here.
        INTLLog.d("handleQQMessage info = " + reqInfo.toString());

        // judge if QQ client is Installed
        if (mTencent != null) {
            if(!QQAgent.isQQInstalled(INTLSDK.getActivity(), mTencent)){
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201,
                        15), baseParams.seq_id_);
                return;
            }
        } else {
            INTLLog.e("[ "+  baseParams.seq_id_ + "] must execute INTLSDK.initialize() first !!!");
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 17, 13,
                    "make sure QQ_APP_ID in 'assets/INTLConfig.ini'"), baseParams.seq_id_);
            return;
        }

        try {
            final Bundle params = new Bundle();
            params.putString("title", reqInfo.title_);
            params.putString("summary", reqInfo.description_);

            switch (reqInfo.type_) {

                case 10001:
                    params.putString("targetUrl", reqInfo.link_);
                    if (!TextUtils.isEmpty(reqInfo.thumb_path_)) {
                        // Here imageUrl is a single string, whereas the Qzone link share puts a
                        // string list.
                        params.putString("imageUrl", reqInfo.thumb_path_);
                    }
                    params.putInt("req_type", 1);
                    // 自定义参数
                    Bundle bundle = new Bundle();
                    bundle.putString("hulian_extra_scene", "");
                    bundle.putString("hulian_call_back", "");
                    params.putBundle("extMap", bundle);

                    sendMessageToQQ(baseParams, TYPE_SHARE_TO_QQ, params);
                    break;

                case 10002:
                    if (!TextUtils.isEmpty(reqInfo.image_path_)) {

                        IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                            @Override
                            public void onNotify(HashMap<String, Bitmap> result) {
                                File file = QQFileProvider.saveBitmapToLocal(result.get(reqInfo.image_path_));
                                if (file != null && file.exists()) {
                                    // The local image goes under imageLocalUrl instead of an
                                    // imageUrl list.
                                    params.putString("imageLocalUrl", file.getAbsolutePath());
                                    params.putInt("req_type", 5);
                                    sendMessageToQQ(baseParams, TYPE_SHARE_TO_QQ, params);
                                } else {
                                    // Same -1 method id and code as the share image path.
                                    onPluginErrorCallback(baseParams.seq_id_, -1, -1, "share loadImage error");
                                }
                            }

                            @Override
                            public void onResult(INTLResult result) {
                                INTLLog.w("[" + baseParams.seq_id_ + "] INTLInnerCallback onResult : " + result);
                                // The bitmap-query failure is reported with this request's method
                                // id before being forwarded.
                                result.method_id_ = baseParams.method_id_;
                                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, baseParams.seq_id_);

                            }
                        }, reqInfo.image_path_);
                    } else {
                        // Same code 11 as share when the image path is empty or null.
                        onPluginErrorCallback(baseParams.seq_id_, 11, 11, "share image_path_ is null obj");
                    }
                    break;

                default:
                    // Unsupported message types report code 7 under method id 201.
                    INTLLog.w("[" + baseParams.seq_id_ + "] ,no support for facebook share type : " + reqInfo.type_);
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                            new INTLResult(201, 7),
                            baseParams.seq_id_);
                    break;
            }
        } catch (Exception e) {
            // Any exception while building the message reports code -1.
            INTLLog.d("unknown exception : " + e.getMessage());
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLResult(201, -1), baseParams.seq_id_);
        }
    }

    /**
     * Every error from this class goes to observer 201, with the method id, code and message the
     * caller gives.
     */
    private void onPluginErrorCallback(String seqId, int methodId, int retCode, String retMsg) {
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                new INTLResult(methodId, retCode, retMsg), seqId);
    }

    /**
     * Always reports code 7 with method id 203 to the query-friend observer, which is a different
     * observer from the share and message results.
     */
    @Override
    public void queryFriends(INTLBaseParams baseParams, int page, int count, boolean isInGame) {
        INTLLog.e("[" + baseParams.seq_id_ + "], no support for sendMessage");
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT,
                new INTLResult(203, 7), baseParams.seq_id_);
    }

    /**
     * Always false, for every type.
     */
    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int type) {
        return false;
    }

    /**
     * Always false, so no channel uid is requested for any request.
     */
    @Override
    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        return false;
    }

    //  ============ 【QQ 分享】回调处理  ==============
    private static class QQShareListener extends QQAgent.QQListener {

        /**
         * The label, seq id, method id and observer id are handed to QQAgent.QQListener, which
         * supplies the seqID, methodID and observerID fields used below.
         */
        private QQShareListener(int label, String seq_id_, int methodID, int observerID) {
            super(label, seq_id_, methodID, observerID);
        }

        /**
         * Warnings are only logged and send no result to any observer.
         */
        @Override
        public void onWarning(int code) {
            INTLLog.w("QQShareListener onWarning result:" + code);
        }

        /**
         * Any received data counts as success: it is logged and then reported with code 0, and
         * none of its contents are read.
         */
        @Override
        protected void doReceiveData(JSONObject jsonData) {
            INTLLog.d("[ " + seqID + " ] doReceiveData, jsonData : " + jsonData.toString());

            try {
                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 0), seqID);
            } catch (Exception ex) {
                INTLLog.e("[ " + seqID + " ] get key from json error, message : " + ex.getMessage());
                // If the success callback throws, the error is reported as an INTLAuthResult with
                // code 9999, extra code 11 and the exception message.
                IT.onPluginRetCallback(observerID, new INTLAuthResult(methodID, 9999,
                        "QQ login error when get key from doReceiveData jsonData", 11, ex.getMessage()), seqID);
            }
        }
    }

}
