/*
 * Bridges the Discord Connect SDK to the INTL friend API: it fetches the relationship list for the
 * friend-query observer, builds a Discord rich-presence Activity from a friend request, and opens
 * a join-share for the published activity. All methods are static, and the only shared state is
 * the seq id that createActivity stores and share reads for logging. A friend query result goes
 * two ways: to the plugin observer through IT.onPluginRetCallback, and as a success or error
 * message to the handler that ordered the query, so that it can end the operation.
 */
package com.fenvitix.wrapper;

import android.text.TextUtils;
import android.util.Log;

import com.discord.connect.DiscordConnect;
import com.discord.connect.jni.RelationshipsManager;
import com.discord.connect.managers.ActivitiesManager;
import com.discord.connect.managers.ActivitiesManagerExt;
import com.discord.connect.schema.Activity;
import com.discord.connect.schema.Relationship;
import com.discord.connect.schema.User;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.api.friend.INTLPersonInfo;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscordFriendWrapper {

    /**
     * Set by each createActivity call and read by share, so a share logs under the seq id of the
     * latest createActivity; being static, it is shared by every caller.
     */
    private static String mShareSeqId = "";

    /**
     * Asynchronous. Whichever callback fires reports under method id 203 and then sends
     * QUERY_FRIENDS_SUCCESS or QUERY_FRIENDS_ERROR, which lets the handler clear its busy flag.
     */
    public static void getRelationships(DiscordConnect discordConnect, final INTLBaseParams params, final DiscordWrapper.FriendHandler friendHandler) {
        discordConnect.getRelationshipsManager().get(true, new RelationshipsManager.GetCallback() {
            @Override
            public void onRelationshipGet(Relationship[] relationships) {
                INTLLog.i("[" + params.seq_id_ + "] discord queryFriends finish");
                INTLFriendResult retResult = new INTLFriendResult();
                retResult.friend_info_list_ = convertList(relationships);
                retResult.ret_code_ = 0;
                retResult.ret_msg_ = IT.getRetMsg(retResult.ret_code_);
                retResult.method_id_ = 203;
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, retResult, params.seq_id_);
                friendHandler.sendEmptyMessage(DiscordWrapper.QUERY_FRIENDS_SUCCESS);
            }

            @Override
            public void onError(int code, String status) {
                INTLLog.i("[" + params.seq_id_ + "] discord queryFriends error");
                INTLFriendResult retResult = new INTLFriendResult();
                // Any SDK failure maps to ret code 9999, with the SDK's own code and status text
                // passed through in the third-party fields.
                retResult.ret_code_ = 9999;
                retResult.ret_msg_ = IT.getRetMsg(retResult.ret_code_);
                retResult.method_id_ = 203;
                retResult.third_code_ = code;
                retResult.third_msg_ = status;
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, retResult, params.seq_id_);
                friendHandler.sendEmptyMessage(DiscordWrapper.QUERY_FRIENDS_ERROR);
            }
        });
    }

    /**
     * 生成Activity并更新至Discord
     */
    public static void createActivity(final DiscordConnect discordConnect, final INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        mShareSeqId = params.seq_id_;
        INTLLog.i("[" + mShareSeqId + "] with args methodID : " + params.method_id_ + ", reqInfo : " + reqInfo);
        Activity activity = createMockActivity(reqInfo);
        Log.d("FriendCallback", "updateActivity: " + activity);
        // Publishes without waiting for completion, so no result is reported from this method.
        discordConnect.getActivitiesManager().update(activity);
    }

    /**
     * 分享邀请
     */
    public static boolean share(DiscordConnect discordConnect) {
        String seqID = mShareSeqId;
        // Opens the join-share from the current foreground Android activity; only success is
        // logged, and the boolean is the only result.
        boolean result = ActivitiesManagerExt.shareAction(discordConnect.getActivitiesManager(), INTLSDK.getActivityCur(), ActivitiesManager.ActionType.JOIN);
        if (result) {
            INTLLog.i("[" + seqID + "] discord share finish");
            return true;
        }
        return false;
    }

    /**
     * 工具方法 判断是否是刷新房间
     */
    public static boolean isRefreshedActivity(INTLFriendReqInfo reqInfo) {
        // A null request, an empty extra_json_, malformed JSON or a missing refreshState key all
        // count as not refreshed.
        if (reqInfo == null || TextUtils.isEmpty(reqInfo.extra_json_)) {
            return false;
        }
        boolean refreshedActivity = false;
        try {
            JSONObject extra = new JSONObject(reqInfo.extra_json_);
            refreshedActivity = extra.optBoolean("refreshState");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return refreshedActivity;
    }

    /**
     * Defaults apply when extra_json_ is empty or fails to parse: no state, start time now, no end
     * time, a random party id, and a party of 1 of 2. reqInfo must not be null, since title_ is
     * read at once.
     */
    public static Activity createMockActivity(INTLFriendReqInfo reqInfo) {
        String state = "";
        String details = reqInfo.title_;
        String icon = reqInfo.description_;
        long startTimestamp = System.currentTimeMillis(), partyCurSize = 1, partyMax = 2;
        String partyId = UUID.randomUUID().toString(), largeImageKey = "", largeImageText = "", smallImageKey = "", smallImageText = "", secrets = "";
        Long endTimestamp = null;
        if (!TextUtils.isEmpty(reqInfo.extra_json_)) {
            try {
                JSONObject extra = new JSONObject(reqInfo.extra_json_);
                state = extra.optString("state", "");
                startTimestamp = extra.optLong("startTimestamp", System.currentTimeMillis());
                long endTime = extra.optLong("endTimestamp");
                // An endTimestamp of 0, or no such key, becomes null, so the Timestamp has no end
                // time.
                endTimestamp = endTime == 0 ? null : endTime;
                largeImageText = extra.optString("largeImageText", "");
                largeImageKey = extra.optString("largeImageKey", "");
                smallImageKey = extra.optString("smallImageKey", "");
                smallImageText = extra.optString("smallImageText", "");
                secrets = extra.optString("secret", "");
                // A caller-supplied partyId is kept; without one, each call gets a new random id,
                // which is what the polling in DiscordWrapper compares against.
                partyId = extra.optString("partyId", UUID.randomUUID().toString());
                partyCurSize = extra.optInt("partyCurSize", 1);
                partyMax = extra.optInt("partyMax", 2);
                // Max is raised to at least the current size: partyCurSize 4 with partyMax 2 gives
                // 4 of 4, while 1 of 3 stays as it is.
                if (partyMax <= partyCurSize) {
                    partyMax = partyCurSize;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Activity.Assets assets = new Activity.Assets(largeImageKey, largeImageText, smallImageKey, smallImageText);
        Activity.Party party = new Activity.Party(partyId, new Activity.Party.Size(((int) partyCurSize), ((int) partyMax)));
        Activity.Timestamp timestamps = new Activity.Timestamp(startTimestamp, endTimestamp);
        // The join and spectate secrets share the caller's secret and differ only by their suffix.
        Activity.Secrets secret = new Activity.Secrets(secrets + "![join]", secrets + "![spec]");
        // A Playing activity for the configured Discord app id, sent from Android, open to
        // Android, iOS and desktop, with the join flag set. title_ becomes the details text, and
        // description_ is passed in the slot after state.
        return new Activity(
                Activity.Type.Playing,
                DiscordUtil.getDiscordAPPID(),
                details,
                Activity.Platform.ANDROID,
                Arrays.asList(Activity.Platform.ANDROID, Activity.Platform.IOS, Activity.Platform.DESKTOP),
                null,
                state,
                icon,
                timestamps,
                assets,
                party,
                secret,
                Activity.FLAG_JOIN
        );
    }

    /**
     * 将数据转化成对象
     */
    private static ArrayList<INTLPersonInfo> convertList(Relationship[] users) {
        // A null or zero-length array gives null, not an empty list. Otherwise there is one entry
        // per relationship in input order; only id, name and avatar come from the user, and city,
        // country and gender are fixed.
        if (users != null && users.length > 0) {
            ArrayList<INTLPersonInfo> userList = new ArrayList<INTLPersonInfo>();
            for (int i = 0; i < users.length; i++) {
                User user = users[i].user;
                INTLPersonInfo personInfo = new INTLPersonInfo();
                personInfo.openid_ = String.valueOf(user.id);
                personInfo.user_name_ = user.username;
                personInfo.city_ = "";
                personInfo.country_ = "";
                personInfo.picture_url_ = user.avatar;
                personInfo.gender_ = 0;
                userList.add(personInfo);
            }
            return userList;
        }
        return null;
    }
}
