/*
 * Test login plug-in that answers only when the permission is "answer": it then passes a result
 * holding method_id_, channel "Idle" and a token JSON to IT.onPluginRetCallback under the caller's
 * seq_id_. Any other permission returns without a callback, so the core must end the login itself.
 * Logout always answers at once.
 */
package com.fenvitix.auth;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.tools.IT;

/** A login plug-in for the core's tests: permission "answer" logs in at once, any other never answers. */
public class IdleAuth implements AuthInterface {
    public IdleAuth(String seqId) {
    }

    @Override
    public void login(INTLBaseParams params, String permission) {
        if ("answer".equals(permission)) {
            INTLAuthPluginResult result = new INTLAuthPluginResult(params.method_id_);
            result.channel_ = "Idle";
            result.plugin_data_ = "{\"access_token\":\"tok-1\"}";
            IT.onPluginRetCallback(106, result, params.seq_id_);
        }
    }

    @Override
    public void logout(INTLBaseParams params) {
        IT.onPluginRetCallback(105, new INTLResult(107, 0), params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        // The core test sees no result after 2 seconds of idling but a timeout after 4, which fits
        // 3 seconds.
        return 3;
    }
}
