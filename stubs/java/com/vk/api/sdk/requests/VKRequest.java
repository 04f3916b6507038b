// Stand-in for the VK Android SDK: one API method with its params, the JSON response parsed by the subclass.
package com.vk.api.sdk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKRequest<T> extends ApiCommand<T> {
    private final VKMethodCall.Builder call;

    public VKRequest(String method) {
        call = new VKMethodCall.Builder().method(method);
    }

    public void addParam(String name, int value) {
        addParam(name, String.valueOf(value));
    }

    public void addParam(String name, String value) {
        call.args(name, value);
    }

    public abstract T parse(JSONObject response);

    @Override
    protected T onExecute(VKApiManager manager) throws VKApiException {
        // No access_token is added here; VK's SDK signs each call with the signed-in user's token.
        return manager.execute(call.version(manager.getConfig().getVersion()).build(), response -> {
            try {
                return parse(new JSONObject(response));
            } catch (JSONException e) {
                throw new VKApiException("bad response: " + e.getMessage());
            }
        });
    }
}
