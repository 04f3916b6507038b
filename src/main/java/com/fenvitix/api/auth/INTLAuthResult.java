/*
 * A login state or error that adds openid, token, channel and channel info to INTLResult; every
 * constructor passes its codes to INTLResult unchanged, and toJSONObject writes the extra fields
 * beside them.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

/** A login state or a login error (observer 101). */
public class INTLAuthResult extends INTLResult {
    public String openid_ = "";
    public String token_ = "";
    public String channel_ = "";
    public int channelid_;
    public String channel_info_ = "";

    /**
     * The logged-out state: empty strings and channelid_ 0, as used for the initial sAuthResult.
     */
    public INTLAuthResult() {
    }

    public INTLAuthResult(int methodId, int retCode) {
        super(methodId, retCode);
    }

    public INTLAuthResult(int methodId, int retCode, int thirdCode) {
        super(methodId, retCode, thirdCode);
    }

    public INTLAuthResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
    }

    public INTLAuthResult(int methodId, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodId, retCode, retMsg, thirdCode, thirdMsg);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Keys differ from the field names: openid_ becomes "openid", channel_info_ becomes
        // "channel_info".
        return super.toJSONObject().put("openid", openid_).put("token", token_)
                .put("channel", channel_).put("channelid", channelid_).put("channel_info", channel_info_);
    }
}
