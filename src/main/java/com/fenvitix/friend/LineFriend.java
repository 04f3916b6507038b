/*
 * Sends text and images to the LINE app's chat picker with an explicit ACTION_SEND intent.
 * sendMessage checks that a current activity exists and that the request type has its required
 * field. sendToLine then picks the picker activity from the installed LINE version via
 * getLineComponentName. Text is sent at once; for images it waits for IT.queryBitmap, saves a PNG
 * under line-share and attaches it by URI. share and queryFriends never reach LINE and reply with
 * code 7, queryFriends on the query-friend observer instead of the base one.
 */
package com.fenvitix.friend;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.common.LineUtil;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LineFriend implements FriendInterface {

    /**
     * Used for the version lookup and in every component name built below.
     */
    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    /**
     * Appended to the host application's package name to form the FileProvider authority used from
     * API 23.
     */
    private static final String LINE_FILE_PROVIDER = ".line.provider";
    /**
     * Picker activity for LINE versions whose first version number is below 8.
     */
    private static final String LINE_SELECT_CHAT_ACTIVITY_0 = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    /**
     * Picker for major versions 8 through 10 and for 11.0.x.
     */
    private static final String LINE_SELECT_CHAT_ACTIVITY_8_0_0 = "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity";
    /**
     * Picker for 11.1 and later within major 11, and for every major version above 11.
     */
    private static final String LINE_SELECT_CHAT_ACTIVITY_11_1_0 = "com.linecorp.line.share.common.view.FullPickerLaunchActivity";

    public LineFriend(String seqId) {
        INTLLog.i("[ "+seqId+"]  Line Friend initialize start ");
        // Reports the plugin together with the LINE SDK version from LineUtil and this sequence
        // id.
        IT.reportPlugin("INTLLine", "1.17.04.867", "Line", LineUtil.getLineSDKVersion(seqId), seqId);
    }
    @Override
    public void share(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[ " + params.seq_id_ + " ] Line share is not support, with args reqInfo : " + reqInfo.toString());
        // No share is attempted; the caller gets code 7 right away.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(params.method_id_, 7), params.seq_id_);
    }
    @Override
    public void sendMessage(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[ " + baseParams.seq_id_ + " ] Line sendMessage with args reqInfo : " + reqInfo.toString());
        String seqId = baseParams.seq_id_;
        // Fails early with code 11 when there is no current activity, because sendToLine needs it
        // to read package info and to start the picker.
        if (null == INTLSDK.getActivity()) {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(baseParams.method_id_, 11, -1, "ActivityCached or reqInfo is null"), seqId);
            INTLLog.e("[ "+seqId+" ] Line sendMessage fail, ActivityCached or reqInfo is null");
            return;
        }
        switch (reqInfo.type_) {
            // Text requests (10000) need a non-empty description, which becomes the message text;
            // title_ is not checked.
            case 10000:
                if (EmptyUtils.isEmpty(reqInfo.description_)) {
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(baseParams.method_id_, 11, -1, ""), seqId);
                    INTLLog.e("[ "+seqId+" ] Line sendMessage text failed, reqInfo.desc is null");
                    return;
                }
                break;
            // Image requests (10002) need image_path_, which is later both the load path and the
            // bitmap map key.
            case 10002:
                if (EmptyUtils.isEmpty(reqInfo.image_path_)) {
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(baseParams.method_id_, 11, -1, ""), seqId);
                    INTLLog.e("[ "+seqId+" ] Line sendMessage image failed, reqInfo.imagePath is null");
                    return;
                }
                break;
            // Any other type gets code 7 here and never reaches sendToLine.
            default:
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(baseParams.method_id_, 7, -1, ""), seqId);
                INTLLog.w("[ "+seqId+" ] Line sendMessage type not support "+reqInfo.type_);
                return;
        }
        // Every later reply from sendToLine goes to the base result observer with this method id.
        sendToLine(reqInfo, seqId, INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, baseParams.method_id_);
    }
    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int platformID) {
        return false;
    }

    @Override
    public boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        return false;
    }

    @Override
    public void queryFriends(INTLBaseParams params, int start, int limit, boolean isInGame){
        INTLLog.e("[ "+params.seq_id_+" ] not support queryFriends");
        // Stays null if the JSONObject constructor throws, and then null is what the callback
        // receives.
        INTLFriendResult friendResult = null;
        try {
            // Built from an empty JSON object; only code, message and method id are filled in
            // afterwards.
            friendResult = new INTLFriendResult(new JSONObject());
            friendResult.ret_code_ = 7;
            friendResult.ret_msg_ = IT.getRetMsg(friendResult.ret_code_);
            friendResult.method_id_ = params.method_id_;
        } catch (JSONException e){
            INTLLog.e("[ "+params.seq_id_+" ] queryFriends json exception");
        }
        // Unlike the other replies in this class, this one goes to the query-friend observer.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, friendResult, params.seq_id_);
    }

    /**
     * Observer and method ids are passed in so that every reply, including those from the
     * asynchronous image callback, is routed with them.
     */
    private void sendToLine(final INTLFriendReqInfo reqInfo, final String seqId, final int observerID, final int methodID) {
        INTLLog.i("[ " + seqId + " ] sendToLine is start with observerID : " + observerID + ", info : " + reqInfo.toString());

        ComponentName selectChatActivity = getLineComponentName(seqId);
        // Null means LINE is missing or its version could not be read. Code 15 is returned and no
        // intent is built.
        if (selectChatActivity == null) {
            IT.onPluginRetCallback(observerID, new INTLResult(methodID, 15, -1, ""), seqId);
            INTLLog.w("[ "+seqId+" ] Line sendMessage image failed, need Line app installed");
            return;
        }
        INTLLog.i("["+seqId+"] line component name : "+selectChatActivity);

        final Intent sendIntent = new Intent();
        // Read and write URI grants let LINE open the image content URI attached later in the
        // image branch.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sendIntent.setAction(Intent.ACTION_SEND);
        // The explicit component pins the intent to the picker chosen for this LINE version.
        sendIntent.setComponent(selectChatActivity);

        switch (reqInfo.type_) {
            case 10000:
                // title_ goes into EXTRA_SUBJECT and description_ into EXTRA_TEXT.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, reqInfo.title_);
                sendIntent.putExtra(Intent.EXTRA_TEXT, reqInfo.description_);
                // The intent is wrapped in a chooser titled "SendToLine". Success is reported once
                // startActivity returns, not when a message is actually sent.
                INTLSDK.getActivity().startActivity(Intent.createChooser(sendIntent, "SendToLine"));
                INTLLog.i("[ "+seqId+" ] Line send with text success");
                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 0,0,""), seqId);
                break;
            case 10002:
                // This branch finishes asynchronously. sendToLine returns right after queryBitmap,
                // and the reply comes later from onNotify or onResult; the final intent captures
                // the component and flags set above.
                IT.queryBitmap(new INTLInnerCallback<HashMap<String,Bitmap>>(seqId) {
                    @Override
                    public void onNotify(HashMap<String, Bitmap> bitmapMap) {
                        // An empty map, or no entry for image_path_, gives code 11 before any file
                        // is touched.
                        if (EmptyUtils.isEmpty(bitmapMap) || bitmapMap.get(reqInfo.image_path_) == null) {
                            INTLLog.e("[ " + seqId+" ] failed to deal image:" + reqInfo.image_path_);
                            IT.onPluginRetCallback(observerID, new INTLResult(methodID, 11, -1, "failed to deal image"), seqId);
                            return;
                        }
                        Bitmap bitmap = bitmapMap.get(reqInfo.image_path_);
                        FileOutputStream fileOutputStream = null;
                        try {
                            // The "line-share" folder under IT.getStoragePath holds saved images;
                            // a null folder gives code 3.
                            File file = IT.getStoragePath(INTLSDK.getActivity(), "line-share");
                            if (file == null) {
                                INTLLog.e("[ " + seqId + " ] failed to save image : " + reqInfo.image_path_);
                                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 3, -1, "failed to save image"), seqId);
                                return;
                            }
                            // Named by the current time in milliseconds, so each send writes a new
                            // PNG file.
                            File image = new File(file, System.currentTimeMillis() + ".png");
                            fileOutputStream = new FileOutputStream(image);
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output. A false return from compress gives code 3.
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                                INTLLog.e("[ " + seqId + " ] save bitmap fail");
                                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 3, -1, "save bitmap fail"), seqId);
                                return;
                            }
                            Uri imageUri;
                            // From API 23 the image goes out as a content URI under
                            // "<package>.line.provider", which the app must declare. Older
                            // releases pass a file URI instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String providerAuth = INTLSDK.getActivity().getApplication().getPackageName() + LINE_FILE_PROVIDER;
                                INTLLog.i("[ " + seqId + " ] providerAuth path : " + providerAuth);
                                imageUri = FileProvider.getUriForFile(INTLSDK.getActivity(), providerAuth, image);
                            } else {
                                imageUri = Uri.fromFile(image);
                            }

                            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            sendIntent.setType("image/*");
                            INTLLog.i("[ " + seqId + " ] Line send with image success");
                            // As with text, success is reported once the chooser has been started.
                            INTLSDK.getActivity().startActivity(Intent.createChooser(sendIntent, "SendToLine"));
                            IT.onPluginRetCallback(observerID, new INTLResult(methodID, 0,0,""), seqId);
                        } catch (Exception e) {
                            // Any exception while writing the file or building the URI is reported
                            // as code 3; this includes FileProvider rejecting an authority the app
                            // does not declare. The exception message is only logged.
                            INTLLog.e("[ "+ seqId + " ] compress bitmap fail : " + e.getMessage());
                            IT.onPluginRetCallback(observerID, new INTLResult(methodID, 3, -1, "compress bitmap fail"), seqId);

                        } finally {
                            // Closes the stream on every path, including the early returns inside
                            // the try.
                            if (fileOutputStream != null)
                                try {
                                    fileOutputStream.close();
                                } catch (Exception e){
                                    INTLLog.e("[ " +seqId+" ] close output stream error : " + e.getMessage());
                                }
                        }
                    }
                    @Override
                    public void onResult(INTLResult result) {
                        INTLLog.i("[ "+seqId+" ] queryBitmap onResult : "+result.toString());
                        // Overwrites the method id in queryBitmap's own result so the caller can
                        // match it to this send.
                        result.method_id_ = methodID;
                        IT.onPluginRetCallback(observerID, result, seqId);
                    }
                }, reqInfo.image_path_);
                break;
            default:
                INTLLog.e("[ "+seqId+" ] ,no support for Line sendMessage type : " + reqInfo.type_);
                // Types other than 10000 and 10002 get code 7.
                IT.onPluginRetCallback(observerID, new INTLResult(methodID, 7), seqId);
                break;
        }
    }

    // Line's share target activity differs by installed app version
    private ComponentName getLineComponentName(String seqId) {
        // Returns the picker for the installed LINE version, or null when LINE is absent or the
        // version cannot be read. Every exception is caught and logged here rather than thrown.
        try {
            PackageInfo packageInfo = INTLSDK.getActivity().getPackageManager().getPackageInfo(LINE_PACKAGE_NAME, 0);
            if (packageInfo != null) {
                String version = packageInfo.versionName;
                INTLLog.i("[ "+seqId+" ] Line APP Version is : " + version);

                // versionName is split on dots. A null versionName or a non-numeric first part
                // throws, is caught below and yields null.
                String[] splits = version.split("\\.");
                if(splits.length == 0){
                    return null;
                }
                // For "10.21.5" the first part is 10, which is not below 8, not above 11 and not
                // 11, so the 8.0.0 picker is returned at the end.
                int firstLevel = Integer.parseInt(splits[0]);
                if (firstLevel < 8)
                    return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_0);
                if (firstLevel > 11)
                    return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_11_1_0);
                if (firstLevel == 11) {
                    // A bare "11" with no second part returns null instead of choosing a picker.
                    if(splits.length <= 1){
                        return null;
                    }
                    int secondLevel = Integer.parseInt(splits[1]);
                    // "11.1.0" or "11.5.2" selects the full picker. "11.0.3" has second part 0, so
                    // it falls through to the 8.0.0 picker.
                    if(secondLevel >= 1){
                        return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_11_1_0);
                    }
                }
                // Reached for major versions 8 to 10 and for 11.0.x.
                return new ComponentName(LINE_PACKAGE_NAME, LINE_SELECT_CHAT_ACTIVITY_8_0_0);
            } else {
                INTLLog.e("[ "+seqId+" ] PackageInfo is null! ");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws this when no package with LINE's name is installed.
            INTLLog.e("["+seqId+"] getLineComponentName "+LINE_PACKAGE_NAME+" NameNotFoundException : "+e.getMessage());
        } catch (Exception e) {
            INTLLog.e("["+seqId+"] getLineComponentName catch exception : "+e.getMessage());
        }
        return null;
    }
}
