/*
 * Bridges the SDK's friend/share interface to the TikTok Open SDK, supporting either a local-video
 * share through ShareApi or an authorize-then-share flow through AuthApi that returns a URL and
 * auth code. share() records the caller's seq and method IDs and the chosen mode in static fields,
 * then starts the TikTok activity. When TikTok returns, the host passes the result Intent to
 * handleShareResponse, which reads the same static mode flag to pick the matching response
 * handler. Each handler builds an INTLResult and sends it through IT.onPluginRetCallback under the
 * friend base-result observer ID, tagged with the stored seqID. Because this state is static, a
 * second share started before the first response arrives replaces the IDs and mode the first
 * response will be reported with.
 */
package com.fenvitix.friend;

import android.content.Intent;
import android.net.Uri;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;
import com.tiktok.open.sdk.share.Format;
import com.tiktok.open.sdk.share.MediaType;
import com.tiktok.open.sdk.share.ShareApi;
import com.tiktok.open.sdk.share.ShareRequest;
import com.tiktok.open.sdk.share.ShareResponse;
import com.tiktok.open.sdk.share.model.MediaContent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TikTokFriend implements FriendInterface {


    //callback
    private static int methodID = 0;
    /**
     * Static, like methodID: set by share() and read later by the response handlers, so every
     * instance reports against the most recent share request.
     */
    private static String seqID;

    /**
     * Static and true by default; it decides both which share path share() starts and which
     * handler handleShareResponse dispatches to, so both must see the same value.
     */
    private static boolean shareLocalVideoFlag = true;
    /**
     * Static; filled from extra_json_ in shareCDNUrl and echoed as share_url in every result of
     * the auth flow.
     */
    public static String shareUrl = "";

    //TikTok's channel id
    public static final int TIKTOK_CHANNELID = 42;

    /**
     * Config keys, not values: each is looked up with INTLSDK.Config.getString and an empty-string
     * default.
     */
    public final String TIKTOK_CLIENT_KEY = "TIKTOK_CLIENT_KEY";
    public final String TIKTOK_RESULT_ACTIVITY = "TIKTOK_RESULT_ACTIVITY";
    public final String TIKTOK_REDIRECT_URI = "TIKTOK_REDIRECT_URI";

    public final static String TIKTOK_SCOPE = "TIKTOK_SCOPE";


    public static final String TIKTOK_CHANNEL = "TikTok";

    public final String TIKTOK_FRIEND_REPORT_TYPE = "TikTokFriend";

    /**
     * PKCE verifier created in shareCDNUrl and kept statically so handleCDNUrlShareResponse can
     * return it beside the auth code; PKCE needs the same verifier when that code is exchanged.
     */
    private static String codeVerifier;

    public TikTokFriend()
    {
        INTLLog.i("TikTokFriend initialize start");
    }

    public TikTokFriend(String seqID) {
    }


    @Override
    public void sendMessage(INTLBaseParams params, INTLFriendReqInfo reqInfo) {

    }

    @Override
    public void share(INTLBaseParams params, INTLFriendReqInfo reqInfo) {

        // Saved before any branch so that a later response, even a failed one, can be tagged with
        // this request's IDs.
        seqID = params.seq_id_;
        methodID = params.method_id_;

        try {
            // An empty extra_json_ skips parsing and keeps the flag from the previous share (true
            // before any share); a present key without a boolean value throws JSONException, which
            // the catch below logs.
            if (!reqInfo.extra_json_.isEmpty() ){
                JSONObject json = new JSONObject(reqInfo.extra_json_);
                this.shareLocalVideoFlag = json.has("shareLocalVideoFlag") ? json.getBoolean("shareLocalVideoFlag") : true;
            }
            // Example: extra_json_ {"shareLocalVideoFlag":false} goes to shareCDNUrl; {} or a
            // missing key goes to shareLocalVedio.
            if (this.shareLocalVideoFlag)
                shareLocalVedio(params, reqInfo);
            else
                shareCDNUrl(params, reqInfo);

        }catch (Exception ex)
        {
            ex.printStackTrace();
            INTLLog.e("TikTokFriend share occ exception:" + ex.getMessage());
        }

    }

    /**
     * Starts TikTok authorization when needLoginTikTok is true, otherwise reports success straight
     * away with the share URL and empty auth fields. If TikTok is not installed in the login case,
     * no authorization starts and no result is sent from here.
     */
    public void shareCDNUrl(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo)
    {

        try {
            boolean needLoginTikTok = true;
            // As in share(), an empty extra_json_ leaves shareUrl as it was from an earlier call
            // instead of clearing it.
            if (!reqInfo.extra_json_.isEmpty())
            {
                JSONObject jsonObject = new JSONObject(reqInfo.extra_json_);
                needLoginTikTok = jsonObject.has("needLoginTikTok") ? jsonObject.getBoolean("needLoginTikTok") : true;
                this.shareUrl = jsonObject.has("shareUrl") ? jsonObject.getString("shareUrl") : "";
            }

            if (needLoginTikTok)
            {
                boolean isTikTokInstalled = TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(INTLSDK.getActivityCur());
                if (isTikTokInstalled) {
                    final String clientKey = INTLSDK.Config.getString(TIKTOK_CLIENT_KEY, "");
                    final String redirectUri = INTLSDK.Config.getString(TIKTOK_REDIRECT_URI, "");
                    final String permission = INTLSDK.Config.getString(TIKTOK_SCOPE, "");

                    // A new verifier for every authorization, replacing the stored one; the
                    // response handler must read it before another authorization begins.
                    this.codeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();
                    INTLLog.i("Tiktok Auth: clientKey " + clientKey + " redirectUri :" + redirectUri
                            + "permission: " + permission);
                    final AuthApi authApi = new AuthApi(INTLSDK.getActivityCur());
                    // The redirect URI given here must be the same config value that
                    // handleCDNUrlShareResponse passes when parsing the reply.
                    AuthRequest authRequest = new AuthRequest(clientKey /* Client key */,
                            permission /*Permission scope*/,
                            redirectUri /*Custom redirect URI scheme */,
                            codeVerifier/*PKCE code verifier*/,
                            null /* State string */,
                            null /*Extra parameters */
                    );

                    authApi.authorize(authRequest, AuthApi.AuthMethod.TikTokApp);

                    // Reported right after authorize() is called, before any user answer arrives.
                    IT.reportLog(TIKTOK_FRIEND_REPORT_TYPE, baseParams.seq_id_);
                }
            }
            else
            {
                // Without login no TikTok activity starts, so the result is delivered
                // synchronously with empty auth_code and code_verifier and the login-for-share
                // flag still true.
                INTLResult result = new INTLResult();
                result.method_id_ = methodID;
                result.ret_code_ = 0;
                result.third_code_ = 0;
                JSONObject json = new JSONObject();
                json.put("tiktiok_auth_code", "");
                json.put("code_verifier", "");
                json.put("tiktiok_login_for_share", true);
                json.put("share_url", shareUrl);
                json.put("channel_id", TIKTOK_CHANNELID);
                result.extra_json_ = json.toString();
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqID);
            }
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
            INTLLog.e("TikTokFriend shareCDNUrl occ exception:" + exception.getMessage());
        }
    }


    /**
     * Handles the reply from ShareApi after a local-video share. Both branches send a result with
     * channel_id and a login-for-share flag of false; a JSONException while building that JSON
     * only logs, and the result still goes out with no extra_json_.
     */
    public void handleLocalVideoShareResponse(Intent data)
    {
        ShareApi shareApi = new ShareApi(INTLSDK.getActivityCur());
        ShareResponse response = shareApi.getShareResponseFromIntent(data);

        // Error code 0 is success. Otherwise ret_code_ is 9999 and TikTok's own code and message
        // go in third_code_ and ret_msg_. A null response (no or unreadable Intent) gets
        // ret_code_ and third_code_ of -1.
        if (response != null && response.getErrorCode() == 0) {

            INTLLog.i("[" + seqID + "] tiktok share methodID : "+methodID+" , onSuccess called, result :  " + response.getErrorMsg());
            INTLResult result = new INTLResult();
            result.method_id_ = methodID;
            result.ret_code_ = 0;
            result.third_code_ = 0;
            result.ret_msg_ = "Success";
            JSONObject json = new JSONObject();
            try {
                json.put("channel_id", TIKTOK_CHANNELID);
                json.put("tiktiok_login_for_share", false);
                result.extra_json_ = json.toString();
            } catch (JSONException exception) {
                INTLLog.w("[ " + seqID + " ] login json op error: " + exception.getMessage());
            }
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqID);


        }
        else {

            INTLLog.i("[" + seqID + "] tiktok share methodID : "+methodID+" , onError called,  ");
            INTLResult result = new INTLResult();
            result.method_id_ = methodID;
            result.ret_code_ = response != null ? 9999 : -1;
            result.third_code_ = response != null ? response.getErrorCode() : -1;
            result.ret_msg_ = response != null ? response.getErrorMsg() : "";

            JSONObject json = new JSONObject();
            try {
                json.put("channel_id", TIKTOK_CHANNELID);
                json.put("tiktiok_login_for_share", false);
                result.extra_json_ = json.toString();
            } catch (JSONException exception) {
                INTLLog.w("[ " + seqID + " ] login json op error: " + exception.getMessage());
            }
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqID);
        }

    }

    /**
     * Parses the TikTok authorization reply. On success the caller gets the auth code, the stored
     * code verifier and shareUrl; the caller is expected to finish the share with these.
     */
    public void handleCDNUrlShareResponse(Intent data)
    {
        final AuthApi authApi = new AuthApi(INTLSDK.getActivityCur());
        // Parsing uses the configured redirect URI, which should equal the one sent in the
        // AuthRequest.
        AuthResponse response = authApi.getAuthResponseFromIntent(data,INTLSDK.Config.getString(TIKTOK_REDIRECT_URI, ""));

        if (response != null) {
            if (response.getErrorCode() == 0) {

                INTLLog.i("[" + seqID + "] tiktok login and share methodID : "+methodID+" , onSuccess called, result :  " + response.getErrorMsg());
                INTLResult result = new INTLResult();
                result.method_id_ = methodID;
                result.ret_code_ = 0;
                result.third_code_ = 0;
                JSONObject json = new JSONObject();
                try {
                    json.put("tiktiok_auth_code", response.getAuthCode());
                    json.put("tiktiok_login_for_share", true);
                    json.put("share_url", shareUrl);
                    json.put("channel_id", TIKTOK_CHANNELID);
                    json.put("code_verifier", codeVerifier);
                    result.extra_json_ = json.toString();
                } catch (JSONException exception) {
                    INTLLog.w("[ " + seqID + " ] login json op error: " + exception.getMessage());
                }
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqID);

            } else {

                INTLLog.i("[" + seqID + "] tiktok share methodID : "+methodID+" , onError called, result :  " + response.getErrorMsg());
                INTLResult result = new INTLResult();
                result.method_id_ = methodID;
                result.ret_code_ = 9999;
                result.third_code_ = response.getErrorCode();

                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqID);

            }
        }
        else
        {
            // Reached when no auth response can be read from the Intent, for example a null
            // Intent; the result carries ret_code_ and third_code_ of -1 and empty auth fields.
            INTLLog.i("[" + seqID + "] tiktok login and share methodID : "+methodID+" , onError called,  ");
            INTLResult result = new INTLResult();
            result.method_id_ = methodID;
            result.ret_code_ = -1;
            result.third_code_ = -1;
            JSONObject json = new JSONObject();
            try {
                json.put("tiktiok_auth_code", "");
                json.put("tiktiok_login_for_share", false);
                json.put("share_url", shareUrl);
                json.put("channel_id", TIKTOK_CHANNELID);
                json.put("code_verifier", "");
                result.extra_json_ = json.toString();
            } catch (JSONException exception) {
                INTLLog.w("[ " + seqID + " ] login json op error: " + exception.getMessage());
            }
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqID);
        }


        // Runs after the callback has been sent, only for logging.
        if (response != null) {
            INTLLog.d("Tiktok Auth: AuthError :" + response.getAuthError() + " ErrorMsg:" + response.getErrorMsg()
                    + "ErrorCode:  "  + response.getErrorCode());
        }
    }


    /**
     * Entry point for the Intent TikTok returns to the host activity. It depends on share() having
     * run first in this process, because the static flag, seqID and methodID it uses come from
     * there.
     */
    public void handleShareResponse(Intent data)
    {
        // Debug logging only; the extras keys read here do not affect which handler runs or what
        // it reports.
        if ( data!= null && data.getExtras() != null)
        {
            INTLLog.d("handleShareResponse      Tiktok: error_code " + data.getExtras().getInt("_aweme_open_sdk_params_error_code")
                    + " sub_error_code :" + data.getExtras().getInt("_aweme_open_sdk_params_sub_error_code")
                    + " error_msg:" + data.getExtras().getString("_aweme_open_sdk_params_error_msg") + " ");
        }

        if(this.shareLocalVideoFlag)
            handleLocalVideoShareResponse(data);
        else
            handleCDNUrlShareResponse(data);

    }

    /**
     * Shares one video file, reqInfo.media_path_, through TikTok's ShareApi. A missing or
     * non-regular file, or TikTok not installed, returns after logging and sends no result
     * callback.
     */
    public void shareLocalVedio(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo)
    {
        boolean isTikTokInstalled = TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(INTLSDK.getActivityCur());
        if (isTikTokInstalled)
        {
            final String clientKey = INTLSDK.Config.getString(TIKTOK_CLIENT_KEY, "");
            final String resultActivity = INTLSDK.Config.getString(TIKTOK_RESULT_ACTIVITY, "");

            try {
                final String videoPath = reqInfo.media_path_;

                File shareVideoFile = new File(videoPath);
                INTLLog.d("tiktok share videoPath :" + videoPath);
                if (!shareVideoFile.isFile() || !shareVideoFile.exists())
                {
                    INTLLog.e( "tiktok share video is null: ");
                    return;
                }

                // TikTok receives a content Uri instead of a file path, so the grants below are
                // what let the other app open it.
                final Uri shareVideoUri = TikTokFileProvider.getUriFromFile(INTLSDK.getActivityCur(), shareVideoFile);
                INTLLog.i("Tiktok app shareVideoUri: " + shareVideoUri.toString());
                // grant read/write access to both TikTok app packages
                INTLSDK.getActivityCur().grantUriPermission("com.zhiliaoapp.musically", shareVideoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Both read and write grants are made for each of the two packages; if the
                // installed TikTok package is not one of these, it gets no grant for this Uri.
                INTLSDK.getActivityCur().grantUriPermission("com.zhiliaoapp.musically", shareVideoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                INTLSDK.getActivityCur().grantUriPermission("com.ss.android.ugc.trill", shareVideoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                INTLSDK.getActivityCur().grantUriPermission("com.ss.android.ugc.trill", shareVideoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // MediaContent takes a list, but this path always fills it with this single video
                // Uri.
                final ArrayList<String> mediaUris = new ArrayList<String>();
                mediaUris.add(shareVideoUri.toString());
                MediaContent mediaContent = new MediaContent(MediaType.VIDEO, mediaUris);

                final String appName = IT.getAppName(INTLSDK.getActivityCur());
                // The configured result activity is passed as the ShareRequest's last argument,
                // which startShare names itemFullPath.
                startShare(clientKey, mediaContent, Format.DEFAULT, appName,resultActivity);

            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                INTLLog.e("TikTokFriend shareLocalVedio occ exception:" + exception.getMessage());
            }

        } else {
            INTLLog.i("Tiktok app is not install ");
        }
    }

    /**
     * Builds a ShareRequest from the client key, media, app name and result activity, then
     * launches TikTok through ShareApi; the answer later returns as an Intent to
     * handleShareResponse.
     */
    public void startShare(String clientKey, MediaContent mediaContent,
                                      Format supportFormat, String appName,
                                      String itemFullPath){
        INTLLog.i("Tiktok app startShare: " + clientKey + "," + itemFullPath + "," + appName);
        final ShareRequest mediaRequest = new ShareRequest(
                clientKey,
                mediaContent, Format.DEFAULT, appName,itemFullPath
        );
        final ShareApi mediaShareApi = new ShareApi(INTLSDK.getActivityCur());
        mediaShareApi.share(mediaRequest);
    }

    /**
     * Builds an absolute path under the app's external files directory. Example: package
     * com.example.game and fileName a.png give
     * /storage/emulated/0/Android/data/com.example.game/files/intl-test/a.png. The path is built
     * as a string; the file itself is not checked.
     */
    public String getImagePathByDefaultSetting(String fileName)
    {
        String packageName = INTLSDK.getActivityCur().getPackageName();
        String appFileDir = "/storage/emulated/0/Android/data/";
        appFileDir += packageName;
        appFileDir += "/files/intl-test/";
        appFileDir += fileName;
        INTLLog.i("get image path " + appFileDir);
        return appFileDir;
    }

    @Override
    public void queryFriends(INTLBaseParams baseParams, int queryType, int page, boolean forceReload) {

    }

    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int shareType) {
        return false;
    }

    @Override
    public boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        return false;
    }

}
