/*
 * The answer to a channel's extra method, naming the channel and the method beside INTLResult's
 * codes.
 */
package com.fenvitix.api.extend;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer to a channel's extra method (observer 1301). */
public class INTLExtendResult extends INTLResult {
    public String channel_;
    public String extend_method_name_;

    /**
     * Both strings are stored as given; a null value means org.json's put leaves that key out of
     * the JSON.
     */
    public INTLExtendResult(int methodId, int retCode, String channel, String extendMethodName) {
        super(methodId, retCode);
        channel_ = channel;
        extend_method_name_ = extendMethodName;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return super.toJSONObject().put("channel", channel_).put("extend_method_name", extend_method_name_);
    }
}
