/*
 * Connects the VK SDK to the friend interface: share posts text, a link or an image to the user's
 * VK wall, and queryFriends fetches one page of the user's friends. Other operations answer at
 * once with fixed values or fixed results. Every outcome, success or failure, goes back
 * asynchronously through IT.onPluginRetCallback with the caller's seq id, which lets the caller
 * match a reply to its request. Share checks first that the VK app is installed and then that the
 * user is logged in, and only then builds a VKShareRequest. queryFriends checks login, reads an
 * optional photo field name from the extra JSON and hands it to VKFriendsRequest.
 */
package com.fenvitix.friend;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.api.friend.INTLPersonInfo;
import com.fenvitix.common.VKUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VKFriend implements FriendInterface {
    private final String VK_FRIEND_REPORT_TYPE = "VKFriend";

    public VKFriend(String seqID) {
        INTLLog.i("[ " + seqID + "]  Line Friend initialize start ");
        VKUtil.initialize(seqID);
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams params, int methodID) {
        // Returns false for every method id, so no friend method is reported as backend-supported.
        return false;
    }

    @Override
    public void share(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[" + params.seq_id_ + "] with args reqInfo : " + reqInfo.toString());

        // If the VK app package is missing, a result with codes 15 and -1 goes to the base-result
        // channel and nothing further runs.
        if (!IT.isAppInstalledNative("com.vkontakte.android")) {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(params.method_id_, 15, -1, ""), params.seq_id_);
            INTLLog.w("[ " + params.seq_id_ + " ] vk share failed, need vk app installed");
            return;
        }

        // The login check comes after the install check, so a device without the app never reaches
        // this branch.
        if (!VK.isLoggedIn()) {
            INTLLog.i("[ " + params.seq_id_ + " ] vk share need login");
            INTLFriendResult result = new INTLFriendResult();
            result.ret_code_ = 10;
            result.ret_msg_ = IT.getRetMsg(result.ret_code_);
            result.method_id_ = 201;
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, params.seq_id_);
            return;
        }

        // All three accepted types take the same path, and sendTextLinkOrImage posts whichever of
        // description, image path and link are non-empty, so the type value itself does not change
        // what gets posted.
        switch (reqInfo.type_) {
            case 10000:
            case 10001:
            case 10002:
                sendTextLinkOrImage(params.method_id_, reqInfo, params.seq_id_);
                break;
            default:
                INTLLog.w("[" + params.seq_id_ + "] ,no support for vk share type : " + reqInfo.type_);
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 7), params.seq_id_);
                break;
        }
    }

    /**
     * image_path_ and link_ must be non-null because their length is read. Empty strings become
     * null, and VKShareRequest then skips the bitmap query and the link attachment; for example,
     * an empty image path with a non-empty link posts the text with only the link.
     */
    private void sendTextLinkOrImage(final int methodID, final INTLFriendReqInfo reqInfo, final String seqID) {
        INTLLog.i("[" + seqID + "] with args methodID : " + methodID + ", reqInfo : " + reqInfo);

        String message = reqInfo.description_;
        String picPath = null;
        String url = null;
        if (reqInfo.image_path_.length() > 0)
            picPath = reqInfo.image_path_;

        if (reqInfo.link_.length() > 0)
            url = reqInfo.link_;

        // success receives the value returned by VKShareRequest.onExecute. When an image is used,
        // failures during the later bitmap and upload steps are reported separately by
        // VKShareRequest with the same seq id.
        VK.execute(new VKShareRequest(seqID, message, picPath, url), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer result) {
                INTLLog.i("[" + seqID + "] vk share finish");
                INTLResult ret = new INTLFriendResult();
                ret.ret_code_ = 0;
                ret.ret_msg_ = IT.getRetMsg(ret.ret_code_);
                ret.method_id_ = methodID;
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, ret, seqID);
            }

            @Override
            public void fail(Exception error) {
                INTLLog.i("[" + seqID + "] vk share error : " + error.getMessage());
                INTLResult ret = new INTLFriendResult();
                // Code 1100 is also the failure code that VKShareRequest.requestFailed sends on
                // the same channel.
                ret.ret_code_ = 1100;
                ret.ret_msg_ = IT.getRetMsg(ret.ret_code_);
                ret.method_id_ = methodID;
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, ret, seqID);

            }
        });
    }

    @Override
    public void sendMessage(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        INTLLog.w("[ " + params.seq_id_ + " ] no support for vk share type : " + reqInfo.type_);
        // Makes no VK call and always replies with INTLResult(202, 7), whatever the request type.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(202, 7), params.seq_id_);
    }

    @Override
    public boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        // Always false, so callers never need a channel uid for VK.
        return false;
    }

    @Override
    public void queryFriends(final INTLBaseParams params, final int pageID, final int pageSize, boolean isInGame) {
        INTLLog.i("[" + params.seq_id_ + "] vk queryFriends start");
        // Reports on the query-friend channel with method id 203, unlike share, which uses the
        // base-result channel.
        if (!VK.isLoggedIn()) {
            INTLLog.i("[ " + params.seq_id_ + " ] vk queryFriends need login");

            INTLFriendResult result = new INTLFriendResult();
            result.ret_code_ = 10;
            result.ret_msg_ = IT.getRetMsg(result.ret_code_);
            result.method_id_ = 203;

            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, result, params.seq_id_);
            return;
        }

        // An invalid extra_json_ is only logged and leaves the map empty, so the request then asks
        // for just sex, country and city, and picture_url_ is not filled.
        Map<String, String> extraParamsMap = new HashMap<String, String>();
        try {
            JSONObject extraData = new JSONObject(params.extra_json_);
            if (extraData.optString("photoFieldName").length() > 0) {
                extraParamsMap.put("photo", extraData.optString("photoFieldName"));
            }
        } catch (JSONException e) {
            INTLLog.e("[" + params.seq_id_ + "] vk queryFriends parse extraJson error : " + e.getMessage());
        }

        // The offset is pageID times pageSize, so pages are zero-based: pageID 2 with pageSize 20
        // skips 40 friends.
        VK.execute(new VKFriendsRequest(VK.getUserId(), pageSize, pageID * pageSize, extraParamsMap), new VKApiCallback<ArrayList<INTLPersonInfo>>() {
            @Override
            public void success(ArrayList<INTLPersonInfo> result) {
                INTLLog.i("[" + params.seq_id_ + "] vk queryFriends finish");
                INTLFriendResult ret = new INTLFriendResult();
                ret.friend_info_list_ = result;
                ret.ret_code_ = 0;
                ret.ret_msg_ = IT.getRetMsg(ret.ret_code_);
                ret.method_id_ = 203;
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, ret, params.seq_id_);
            }

            @Override
            public void fail(Exception error) {
                INTLLog.i("[" + params.seq_id_ + "] vk queryFriends error");
                INTLFriendResult ret = new INTLFriendResult();
                // Failure gives -1 whatever the exception, and the error message is not logged
                // here.
                ret.ret_code_ = -1;
                ret.ret_msg_ = IT.getRetMsg(ret.ret_code_);
                ret.method_id_ = 203;
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, ret, params.seq_id_);
            }
        });
    }
}
