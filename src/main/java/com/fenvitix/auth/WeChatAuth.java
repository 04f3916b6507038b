/*
 * Runs WeChat login for the SDK along one of two paths chosen from the login's extra JSON. One
 * path sends a SendAuth request to the installed WeChat app. The other is a QR-code flow: it first
 * asks the SDK for a signature, and a later login whose extra JSON carries that signature starts a
 * scan session whose image WeChatQRCodeActivity shows. loginWeChatChannel stores the method ID,
 * observer ID, sequence ID and extra JSON in fields that the callbacks read, so results are
 * reported against the most recent login call. Both paths end in wxLoginSuccess or
 * notifyWeChatErrorResult, and a broadcast from the QR screen is handled here as a user cancel.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvitix.WeChatAgentActivity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.TokenRefreshInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.tools.permission.StringUtils;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAuth
        implements AuthInterface, TokenRefreshInterface, OAuthListener
{
    /**
     * Path picked by checkShouldRunWXQRCodeWhichProgress: plain app login, request a signature,
     * show the QR code, or fail because the signature came back empty.
     */
    public enum WXCheckType {
        NotQRCode,
        GetSignature,
        GetSignatureSuccess,
        GetSignatureFailed
    }

    /**
     * Taken from WeChatAgentActivity in the constructor and may be null if that setup gives none;
     * the app path reports that as an error instead of sending a request.
     */
    private IWXAPI mIWXApi = null;
    /**
     * Set by each loginWeChatChannel call and read later by the app and QR callbacks and by both
     * result helpers, so a new login replaces the context of one still running.
     */
    private int mMethodID = -1;
    private int mObserverID = -1;
    private String mSeqID = "";
    private String mExtraJSON = "";
    /**
     * Static because the texts are copied here during the extra-JSON check and later put into the
     * QR screen's intent in onAuthGotQrcode.
     */
    public static String qrTextString = "";

    /**
     * Key read by isAutoRefreshTokenEnabled; when it is absent from the config, token refresh
     * defaults to enabled.
     */
    private static final String WECHAT_AUTO_REFRESH_ENABLE = "WECHAT_AUTO_REFRESH_ENABLE";
    private static final boolean WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE = true;

    // JSON parse
    public static final String JSON_CHANNEL = "channel_";
    /**
     * Keys of the JSON handed to INTLAuth.RequestWXSignature by getWXSignature.
     */
    public static final String JSON_METHOD_ID = "method_id_";
    public static final String JSON_SEQ_ID = "seq_id_";
    public static final String JSON_EXTRA_JSON = "extra_json_";
    /**
     * Keys read from the extra JSON by getWXQRCode; JSON_APP_ID is also the key for the app ID in
     * the success plugin data.
     */
    public static final String JSON_APP_ID = "app_id";
    public static final String JSON_WX_RANDOM = "wx_random";
    public static final String JSON_WX_TIMESTAMP = "wx_timestamp";
    /**
     * is_got_wxsig marks that a signature request has completed, and wx_sig holds the signature,
     * which is empty when the request failed.
     */
    public static final String WX_SIG = "wx_sig";
    public static final String IS_GOT_WXSIG = "is_got_wxsig";

    /**
     * QR (diff-device) session; getWXQRCode starts it with this object as listener, and it is
     * stopped on finish, on cancel, or when the QR screen cannot start.
     */
    private IDiffDevOAuth oauth ;

    private int mWXCheckTypeGetSignature = WXCheckType.GetSignature.ordinal();
    private int mWXCheckTypeGetQRCode = WXCheckType.GetSignatureSuccess.ordinal();


    /**
     * Slot for this login's event handler in WeChatAgentActivity.mWeChatMessagesQueue; set in
     * setWXClientCallback and deleted when a request or a non-null response arrives.
     */
    public final static int WECHAT_LOGIN_CALLBACK = 3;                          // wechat login call back activity
    /**
     * Extra-JSON keys that turn on the QR path and set its screen texts, with the defaults used
     * when a key is absent.
     */
    public static final String NO_APP_SHOW_QRCODE = "show_qrcode";
    public static final String QRCODE_LABEL_TEXT = "qrcode_label";
    public static final String QRCODE_BACK_TEXT = "qrcode_back_name";
    public static final String QRCODE_LABEL_TEXT_STRING = "Please use WeChat to scan the code";
    public static final String QRCODE_BACK_TEXT_STRING = "Back";

    public static String qrBackString = "";
    /**
     * Passes the QR image to WeChatQRCodeActivity, which copies the buffer and resets it to null
     * in onCreate.
     */
    public static byte[] qrBitmapBuffer;


    /**
     * Sets up the WeChat environment on the SDK's current activity and keeps the API handle and a
     * QR session object; seqID is only logged.
     */
    public WeChatAuth(final String seqID){
        INTLLog.i("[ " + seqID + " ] WeChatLogin Login initialize start " );
        if (mIWXApi == null) {
            WeChatAgentActivity.initialWXEnv(INTLSDK.getActivity());
            mIWXApi = WeChatAgentActivity.mWXApi;

            oauth = DiffDevOAuthFactory.getDiffDevOAuth();
        }
    }

    /**
     * Registers a handler that sends the WeChat app's reply to wxCallbackOnResp, tagged with this
     * login's seqID.
     */
    private void setWXClientCallback(final String seqID) {
        INTLLog.i("[ " + seqID + " ] setWXClientCallback");
        IWXAPIEventHandler observer = new IWXAPIEventHandler() {

            @Override
            public void onResp(BaseResp baseResp) {
                wxCallbackOnResp(baseResp, seqID);
            }

            @Override
            public void onReq(BaseReq baseReq) {
                INTLLog.i("[ " + seqID + " ] IWXAPIEventHandler onReq");
                // A request instead of a response also clears the slot, so this handler is not
                // used again.
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WECHAT_LOGIN_CALLBACK);
            }
        };
        WeChatAgentActivity.mWeChatMessagesQueue.put(WECHAT_LOGIN_CALLBACK, observer);
    }

    /**
     * Receives the broadcast WeChatQRCodeActivity sends on back or on a display failure. It
     * unregisters itself, stops the QR session and reports a cancel with codes 2 and 2.
     */
    private final BroadcastReceiver mWeChatAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            INTLLog.i("[ " + mSeqID + " ] WeChat login user cancel!");
            INTLSDK.getActivity().getApplicationContext().unregisterReceiver(mWeChatAuthReceiver);
            oauth.stopAuth();
            notifyWeChatErrorResult(2,
                    2, "User Cancelled");
        }
    };

    /**
     * Parses the extra JSON, with an empty string read as {}, and stores the label and back texts
     * in the static fields as it goes. Without show_qrcode the result is NotQRCode whatever else
     * is set. {"show_qrcode":true} alone gives GetSignature, and
     * {"show_qrcode":true,"is_got_wxsig":true,"wx_sig":""} gives GetSignatureFailed. Malformed
     * JSON is logged and leaves show_qrcode false, so it falls back to NotQRCode.
     */
    public WXCheckType checkShouldRunWXQRCodeWhichProgress(){
        String wxSig = "";
        boolean isGotWxsig = false;
        String qrcodeLabelTextString = "";
        String qrcodeBackTextString = "";
        boolean isShowQrcode = false;

        try {
            String localExtraJson = mExtraJSON;
            if(StringUtils.checkIsEmpty(localExtraJson)) {
                localExtraJson = "{}";
            }

            JSONObject extraJson = new JSONObject(localExtraJson);

            isShowQrcode = extraJson.optBoolean(NO_APP_SHOW_QRCODE, false);
            isGotWxsig = extraJson.optBoolean(IS_GOT_WXSIG, false);
            wxSig = extraJson.optString(WX_SIG, "");
            qrcodeLabelTextString = extraJson.optString(QRCODE_LABEL_TEXT, QRCODE_LABEL_TEXT_STRING);
            qrcodeBackTextString = extraJson.optString(QRCODE_BACK_TEXT, QRCODE_BACK_TEXT_STRING);
            qrTextString = qrcodeLabelTextString;
            qrBackString = qrcodeBackTextString;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WXCheckType checkType;
        if(!isShowQrcode){
            checkType = WXCheckType.NotQRCode;
        }else if (!isGotWxsig){
            checkType = WXCheckType.GetSignature;
        }else{
            if (wxSig.length() > 0){
                checkType = WXCheckType.GetSignatureSuccess;
            }else if(wxSig.length() == 0){
                checkType = WXCheckType.GetSignatureFailed;
            }else{
                checkType = WXCheckType.NotQRCode;
            }
        }
        return checkType;

    }
    /**
     * Get signature
     */
    public void getWXSignature(String permissions) {
        INTLLog.i("[ " + mSeqID + " ] getWXSignature " );

        // Packs the current login context, with the extra JSON unchanged, so the signature request
        // can be matched to this login; a JSONException here is only logged.
        JSONObject loginJson = new JSONObject();
        try {
            loginJson.put(JSON_SEQ_ID, mSeqID);
            loginJson.put(JSON_CHANNEL, "WeChat");
            loginJson.put(JSON_EXTRA_JSON, mExtraJSON);
            loginJson.put(JSON_METHOD_ID, mMethodID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No result is reported here; the QR path goes on only when a later login brings
        // is_got_wxsig and wx_sig in its extra JSON.
        INTLAuth.RequestWXSignature(loginJson.toString(), permissions);
    }

    /**
     * Gets the QR code
     */
    public void getWXQRCode(String permissions) {
        INTLLog.i("[ " + mSeqID + " ] getWXQRCode " );
        String wxAppId = "";
        String wxRandom = "";
        String wxTimestamp = "";
        String wxsig = "";

        try {
            // The empty-to-{} fallback is not applied here, since this path is reached only when
            // the extra JSON held show_qrcode; a parse error is logged and empty values are passed
            // on.
            JSONObject extraJson = new JSONObject(mExtraJSON);

            wxAppId = extraJson.optString(JSON_APP_ID, "");
            wxRandom = extraJson.optString(JSON_WX_RANDOM, "");
            wxTimestamp = extraJson.optString(JSON_WX_TIMESTAMP, "");
            wxsig = extraJson.optString(WX_SIG, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Starts the scan session with this object as OAuthListener, so onAuthGotQrcode and
        // onAuthFinish follow; a false return is reported at once with codes 17 and -1.
        boolean authRet = oauth.auth(wxAppId, permissions, wxRandom, wxTimestamp, wxsig, this);
        INTLLog.i("[ " + mSeqID + " ] getWXQRCode authRet:" + authRet);
        if (!authRet) {
            notifyWeChatErrorResult(17, -1, "wechat qrcode auth start failed");
        }
    }

    /**
     * SDK entry point: forwards the params so that results go to the auth-result observer.
     */
    @Override
    public void login(final INTLBaseParams baseParams, String permission) {
        INTLLog.i("[ " + baseParams.seq_id_+ " ] loginType : " + baseParams.method_id_
                + " channel : " + baseParams.channel_
                + " login with permissions : " + permission
                + ", extra : " + baseParams.extra_json_);

        loginWeChatChannel(permission, baseParams.method_id_, INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT,
                baseParams.seq_id_, baseParams.extra_json_);
    }

    /**
     * Saves the call context that the callbacks read, normalizes the scope, then dispatches on
     * checkShouldRunWXQRCodeWhichProgress.
     */
    public void loginWeChatChannel(String permission,
                                   int loginMethodId,
                                   int observerID,
                                   final String seqID,
                                   final String extraJSON) {
        mMethodID = loginMethodId;
        mObserverID = observerID;
        mSeqID = seqID;
        mExtraJSON = extraJSON;
        // An empty permission becomes "snsapi_userinfo,snsapi_friend", and "snsapi_friend" becomes
        // "snsapi_friend,snsapi_userinfo", so the scope always contains snsapi_userinfo.
        if(EmptyUtils.isEmpty(permission)){
            permission = "snsapi_userinfo,snsapi_friend";
        }
        if(!permission.contains("snsapi_userinfo")){
            permission += ",snsapi_userinfo";
        }

        WXCheckType checkType = checkShouldRunWXQRCodeWhichProgress();
        if (checkType == WXCheckType.GetSignature) {
            INTLLog.i("[ " + mSeqID + " ] Into GetWXSignature");
            getWXSignature(permission);
        } else if (checkType == WXCheckType.GetSignatureSuccess) {
            INTLLog.i("[ " + mSeqID + " ] Into getWXQRCode");
            getWXQRCode(permission);
        } else if (checkType == WXCheckType.GetSignatureFailed){
            INTLLog.i("[ " + mSeqID + " ] Into getWXQRCode");
            notifyWeChatErrorResult(17, 4, "network error ");
        } else {
            INTLLog.i("[ " + mSeqID + " ] Into normal wxlogin");
            // App path: a missing API handle or a missing WeChat app is reported before any
            // handler is registered, so no callback is left waiting.
            if (mIWXApi == null) {
                notifyWeChatErrorResult(17,
                        13,
                        "make sure WECHAT_APP_ID in 'assets/INTLConfig.ini'");
                return;
            } else if (!mIWXApi.isWXAppInstalled()) {
                notifyWeChatErrorResult(15,
                        15, "");
                return;
            }
            // Registered before sendReq so the app's reply finds a handler when it comes back.
            setWXClientCallback(seqID);
            INTLLog.i("[ " + seqID + " ] login with permission : " + permission);
            if (mIWXApi != null)
            {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = permission;
                req.state = "WeChatLogin";

                mIWXApi.sendReq(req);
            } else {
                INTLLog.e("[ " + seqID + " ] mIWXApi is null, please init");
                notifyWeChatErrorResult(17, 17,
                        "mIWXApi is null, please init");
            }
        }
    }

    @Override
    public void logout(INTLBaseParams baseParams) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] logout success");
        INTLResult logoutResult = new INTLResult(107,
                0);

        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN, logoutResult, baseParams.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel wechat");
        // Looks up the plugin's auth timeout under the WeChat package name, with 90 passed as the
        // default.
        return INTLAuth.getPluginAuthOverTime("com.tencent.mm", 90);
    }

    @Override
    public boolean isAutoRefreshTokenEnabled(String seqID) {
        INTLLog.i("[ " + seqID + " ] isTokenAutoRefreshEnabled");
        return INTLConfig.getConfig(WECHAT_AUTO_REFRESH_ENABLE, WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE);
    }

    /**
     * A null or empty image, no host activity, or a QR screen that cannot be started is reported
     * as 16. No QR screen is opened in those cases.
     */
    @Override
    public void onAuthGotQrcode(String qrcodeImgPath, byte[] imgBuf)
    {
        INTLLog.i("onAuthGotQrcode get imgBuf size:" + (imgBuf == null ? 0 : imgBuf.length));
        if(imgBuf == null) {
            INTLLog.e("onAuthGotQrcode get imgBuf null:" );
            notifyWeChatErrorResult(16, 16, "Not Support");
            return;
        }
        if(INTLSDK.getActivity() == null || imgBuf.length == 0) {
            INTLLog.e("getActivity null, or imgBuf:" + imgBuf.length);
            notifyWeChatErrorResult(16, 16, "Not Support");
            return;
        }

        Intent intent = new Intent(INTLSDK.getActivity(), WeChatQRCodeActivity.class);
        // Cloned into the static hand-off before the screen starts, because the activity reads the
        // image from there in onCreate and not from the intent.
        qrBitmapBuffer = imgBuf.clone();
        intent.putExtra("descString", qrTextString);
        intent.putExtra("backString",qrBackString);
        // Registered before startActivity so a back press on the new screen reaches the receiver;
        // if the start fails it is unregistered again below.
        INTLSDK.getActivity().getApplicationContext().registerReceiver(mWeChatAuthReceiver,
                new IntentFilter("com.fenvitix.auth.WeChatAuth"));
        try
        {
            INTLSDK.getActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            INTLLog.i("can't start WeChatQRCodeActivity，Make sure you have register \"WeChatQRCodeActivity\"");
            INTLSDK.getActivity().getApplicationContext().unregisterReceiver(mWeChatAuthReceiver);
            oauth.stopAuth();
            notifyWeChatErrorResult(16, 16, "Not Support");
        }
    }

    @Override
    public void onQrcodeScanned() {
        INTLLog.i(" onQrcodeScanned");
    }

    /**
     * Stops the QR session, drops the cancel receiver and closes the QR screen, matched by class
     * simple name through getActivityCur, before reporting.
     */
    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode)
    {
        INTLLog.i("[ " + mSeqID + " ] onAuthFinish. ErrorCode" + errCode);
        oauth.stopAuth();
        try {
            INTLSDK.getActivity().getApplicationContext().unregisterReceiver(mWeChatAuthReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: the session ended before a QR code was shown.
        }
        Activity curActivity = INTLSDK.getActivityCur();
        if (curActivity != null && "WeChatQRCodeActivity".equals(curActivity.getClass().getSimpleName())) {
            INTLLog.i("[ " + mSeqID + " ] onAuthFinish finish WeChatQRCodeActivity");
            curActivity.finish();
        }

        if (errCode == OAuthErrCode.WechatAuth_Err_OK)
        {
            wxLoginSuccess(authCode,"");
        }
        else
        {
            // Network error, cancel and timeout map to 4, 2 and 6, and any other code to -1; the
            // same value is passed as both public and internal code.
            int retCode = -1;
            switch (errCode)
            {
                case WechatAuth_Err_NetworkErr:
                    retCode = 4;
                    break;
                case WechatAuth_Err_Cancel:
                    retCode = 2;
                    break;
                case WechatAuth_Err_Timeout:
                    retCode = 6;
                    break;
                default:
                    break;
            }
            notifyWeChatErrorResult(retCode,retCode, "");
        }
    }

    /**
     * Only a SendAuth.Resp with ERR_OK becomes a success, passing its code and openId. Denial,
     * cancel and other errors get their own public codes, and WeChat's errCode is kept as the
     * internal code.
     */
    private void wxCallbackOnResp(BaseResp baseResp, final String seqID) {
        INTLLog.i("[ " + seqID + " ] IWXAPIEventHandler onResp");
        // A null reply returns before the delete below, so the handler stays registered.
        if (baseResp == null) {
            final String msg = "baseResp is null";
            INTLLog.e("[ " + seqID + "] " + msg);
            notifyWeChatErrorResult(9999, -1, msg);
            return;
        }

        // whether receive it now or after, remove this callback
        WeChatAgentActivity.mWeChatMessagesQueue.delete(WECHAT_LOGIN_CALLBACK);

        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp response = (SendAuth.Resp) baseResp;

            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {
                    wxLoginSuccess(response.code, response.openId);
                }
                break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    INTLLog.i("[ " + seqID + " ] WeChat login denied!");
                    notifyWeChatErrorResult(26,
                            response.errCode, "Denied");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    INTLLog.i("[ " + seqID + " ] WeChat login cancel!");
                    notifyWeChatErrorResult(2, response.errCode, "Cancelled");
                    break;
                default:
                    INTLLog.i("[ " + seqID + " ] WeChat login errorcode : " + baseResp.errCode);
                    notifyWeChatErrorResult(9999,
                            response.errCode, "wechat response error : " + response.errStr);
                    break;
            }
        }
        else
        {
            final String msg = "baseResp is not instance of SendAuth.Resp";
            INTLLog.e("[ " + seqID + " ] " + msg);
            notifyWeChatErrorResult(9999, -1, msg);
        }
    }

    /**
     * Builds the result for the login plugin observer: the code and the configured WECHAT_APP_ID
     * go into plugin_data_ as JSON, plus a reauthorizeWeChatFriend flag for method ID 1301. QR
     * logins pass an empty openId, so channel_openid_ is empty for them.
     */
    private void wxLoginSuccess(final String wxCode, final String wxOpenID){
        INTLLog.i("[ " + mSeqID + " ] WeChat login success!");
        INTLAuthPluginResult loginRet = new INTLAuthPluginResult(mMethodID);
        loginRet.channel_ = "WeChat";
        loginRet.channelid_ = 1;
        loginRet.channel_openid_ = (wxOpenID == null) ? "" : wxOpenID;

        JSONObject pluginJsonRequest = new JSONObject();
        try {
            pluginJsonRequest.put("code", wxCode);
            pluginJsonRequest.put(JSON_APP_ID, INTLConfig.getConfig("WECHAT_APP_ID", ""));
            if(isReauthorizeWeChatFriend()){
                pluginJsonRequest.put("reauthorizeWeChatFriend", true);
            }

            loginRet.plugin_data_ = pluginJsonRequest.toString();
        } catch (JSONException e) {
            INTLLog.e("[ " + mSeqID + " ] login build request error : " + e.getMessage());
        }

        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, loginRet, mSeqID);
    }

    /**
     * Reports a failure to the observer saved at login. For method ID 1301 an INTLExtendResult
     * carries only the public code; otherwise an INTLAuthResult carries both codes and the
     * message, tagged with channel WeChat and id 1.
     */
    private void notifyWeChatErrorResult(final int errorCode,
                                         final int internalErrorCode,
                                         final String internalErrorMsg) {
        INTLResult result;
        if(isReauthorizeWeChatFriend()){
            result = new INTLExtendResult(mMethodID, errorCode, "WeChat", "reauthorizeWeChatFriend");
        }else{
            INTLAuthResult loginResult = new INTLAuthResult(mMethodID, errorCode, internalErrorCode, internalErrorMsg);
            loginResult.channel_ = "WeChat";
            loginResult.channelid_ = 1;
            result = loginResult;
        }
        IT.onPluginRetCallback(mObserverID, result, mSeqID);
    }

    /**
     * Method ID 1301 picks the reauthorizeWeChatFriend form for both success and failure results.
     */
    private boolean isReauthorizeWeChatFriend(){
        return mMethodID == 1301;
    }

}
