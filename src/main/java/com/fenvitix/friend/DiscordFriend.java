/*
 * Routes Discord friend requests. The constructor initializes DiscordUtil with the sequence id,
 * and share and queryFriends then hand their parameters to the wrapper that DiscordUtil returns,
 * so construction has to come before either call. sendMessage never reaches Discord, and both
 * capability checks answer false.
 */
package com.fenvitix.friend;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

public class DiscordFriend implements FriendInterface {
    public DiscordFriend(String seqId) {
        INTLLog.i("[" +seqId+ "] FacebookFriend init");
        DiscordUtil.initialize(seqId);
    }
    @Override
    public void share(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        INTLLog.i("[" +params.seq_id_+ "] with args reqInfo : " + reqInfo.toString());
        // This method reports nothing itself and returns right after the wrapper call.
        DiscordUtil.getWrapper().share(params, reqInfo);
    }
    @Override
    public void sendMessage(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        INTLLog.w("[ " + params.seq_id_ +" ] no support for discord share type : " + reqInfo.type_);
        // Answers at once with a fixed INTLResult(202, 7) instead of the caller's method id, and
        // nothing is sent to Discord.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(202, 7), params.seq_id_);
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
    public void queryFriends(INTLBaseParams params, int start, int limit, boolean isInGame) {
        INTLLog.i("[" +params.seq_id_+ "] Discord queryFriends start");
        // start, limit and isInGame are not passed on; only params reaches getRelationships.
        DiscordUtil.getWrapper().getRelationships(params);
    }
}
