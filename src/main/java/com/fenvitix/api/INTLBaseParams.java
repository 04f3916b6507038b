/*
 * Mutable parameter bag for one request; extra_json_ is never null after construction.
 * toJSONString nests extra_json_ as a string value, not an object, so readers must parse it again.
 * A null seq_id_ or channel_ is left out, because JSONObject.put with null removes the key.
 */
package com.fenvitix.api;

import org.json.JSONException;
import org.json.JSONObject;

/** What the core hands every plug-in call: sequence id, method id, channel and the caller's JSON. */
public class INTLBaseParams {
    public String seq_id_;
    public int method_id_;
    public String channel_;
    public String extra_json_;

    public INTLBaseParams(String seqId, int methodId, String channel, String extraJson) {
        seq_id_ = seqId;
        method_id_ = methodId;
        channel_ = channel;
        extra_json_ = extraJson == null ? "{}" : extraJson;
    }

    public String toJSONString() throws JSONException {
        return new JSONObject().put("seq_id", seq_id_).put("method_id", method_id_)
                .put("channel", channel_).put("extra_json", extra_json_).toString();
    }
}
