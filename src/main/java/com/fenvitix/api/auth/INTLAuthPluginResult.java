/*
 * A channel plug-in's login answer, which adds channel, channel id, openid and raw plug-in data to
 * INTLResult and can be read from or written to JSON with the same keys.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

/** What a channel's login hands on (observer 106): the channel's own data for the game's backend. */
public class INTLAuthPluginResult extends INTLResult {
    public String channel_ = "";
    public int channelid_;
    public String channel_openid_ = "";
    public String plugin_data_ = "";

    public INTLAuthPluginResult(int methodId) {
        super(methodId, 0);
    }

    public INTLAuthPluginResult(JSONObject json) {
        super(json);
        channel_ = json.optString("channel", channel_);
        channelid_ = json.optInt("channelid", channelid_);
        // "channel_openid" wins, then "openid", then the current value "".
        channel_openid_ = json.optString("channel_openid", json.optString("openid", channel_openid_));
        plugin_data_ = json.optString("plugin_data", plugin_data_);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Base fields first, then the four channel keys, matching what the JSON constructor reads.
        return super.toJSONObject().put("channel", channel_).put("channelid", channelid_)
                .put("channel_openid", channel_openid_).put("plugin_data", plugin_data_);
    }
}
