/*
 * Plug-in result record with a chain of constructors that all funnel into (methodId, retCode,
 * retMsg), optionally adding a third-party code and message. When no message is given, it comes
 * from IT.getRetMsg(retCode). It round-trips through JSON via toJSONObject and the JSONObject
 * constructor.
 */
package com.fenvitix.api;

import com.fenvitix.tools.IT;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer a plug-in hands to IT.onPluginRetCallback: method, codes, messages, extra JSON. */
public class INTLResult {
    public int method_id_;
    public int ret_code_;
    public String ret_msg_ = "";
    public int third_code_;
    public String third_msg_ = "";
    public String extra_json_ = "{}";

    /**
     * Leaves every field at its initializer: codes 0, messages empty, extra_json_ "{}".
     */
    public INTLResult() {
    }

    public INTLResult(int methodId) {
        // A bare method id means ret code 0.
        this(methodId, 0);
    }

    public INTLResult(int methodId, int retCode) {
        this(methodId, retCode, IT.getRetMsg(retCode));
    }

    public INTLResult(int methodId, int retCode, String retMsg) {
        method_id_ = methodId;
        ret_code_ = retCode;
        ret_msg_ = retMsg;
    }

    public INTLResult(int methodId, int retCode, int thirdCode) {
        // third_msg_ becomes empty rather than null.
        this(methodId, retCode, thirdCode, "");
    }

    public INTLResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        this(methodId, retCode, IT.getRetMsg(retCode), thirdCode, thirdMsg);
    }

    public INTLResult(int methodId, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        this(methodId, retCode, retMsg);
        third_code_ = thirdCode;
        third_msg_ = thirdMsg;
    }

    /** Reads the fields toJSONObject writes; absent ones keep their defaults. */
    public INTLResult(JSONObject json) {
        // Each optX falls back to the field's current value, which is still its initializer here
        // (0, empty string or "{}"), so missing keys keep the defaults.
        method_id_ = json.optInt("method_id", method_id_);
        ret_code_ = json.optInt("ret_code", ret_code_);
        ret_msg_ = json.optString("ret_msg", ret_msg_);
        third_code_ = json.optInt("third_code", third_code_);
        third_msg_ = json.optString("third_msg", third_msg_);
        extra_json_ = json.optString("extra_json", extra_json_);
    }

    public JSONObject toJSONObject() throws JSONException {
        // JSONObject.put with a null value drops the key, so a null message is absent from the
        // output and reads back as the default.
        return new JSONObject().put("method_id", method_id_).put("ret_code", ret_code_)
                .put("ret_msg", ret_msg_).put("third_code", third_code_)
                .put("third_msg", third_msg_).put("extra_json", extra_json_);
    }

    @Override
    public String toString() {
        // toString must not throw, so a failed serialisation falls back to Object.toString's class
        // name and hash.
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
