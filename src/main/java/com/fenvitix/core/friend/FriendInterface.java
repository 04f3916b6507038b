/*
 * The calls the core makes on a channel's friend plug-in: send a message, share, query friends,
 * and say whether a request needs the channel uid or backend support.
 */
package com.fenvitix.core.friend;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.friend.INTLFriendReqInfo;

/** A channel's friend plug-in, com.fenvitix.friend.[Channel]Friend(String seqId). */
public interface FriendInterface {
    void sendMessage(INTLBaseParams params, INTLFriendReqInfo reqInfo);

    void share(INTLBaseParams params, INTLFriendReqInfo reqInfo);

    boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo reqInfo);

    boolean isBackendSupported(INTLBaseParams params, int type);

    /**
     * page and count are passed to the plug-in as given.
     */
    void queryFriends(INTLBaseParams params, int page, int count, boolean isInGame);
}
