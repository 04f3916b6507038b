/*
 * Receives WeChat's callback intent. onCreate makes sure mWXApi exists, lets it parse the intent
 * and call onReq or onResp on this activity, then finishes. Responses are routed by kind to a
 * single handler in the shared static queue, while requests go to every queued handler. mWXApi is
 * static, so one instance serves the whole process.
 */
package com.fenvitix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.auth.WeChatAuth;
import com.fenvitix.foundation.INTLLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat starts with its answer (the manifest names it as the app's
 * wxapi.WXEntryActivity). The answer goes to the handler waiting in mWeChatMessagesQueue: a login
 * under WeChatAuth.WECHAT_LOGIN_CALLBACK (3), a share or message under 2.
 */
public class WeChatAgentActivity extends Activity implements IWXAPIEventHandler {
    public static IWXAPI mWXApi;
    public static final SparseArray<IWXAPIEventHandler> mWeChatMessagesQueue = new SparseArray<>();

    /** Links the app to WeChat with WECHAT_APP_ID; without one mWXApi stays null. */
    public static void initialWXEnv(Context context) {
        String appId = INTLConfig.getConfig("WECHAT_APP_ID", "");
        // The application context keeps the static mWXApi from holding an activity, and the final
        // true asks the SDK to check the app signature.
        mWXApi = context == null || appId.isEmpty()
                ? null : WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        INTLLog.i("initialWXEnv app id " + appId + ": " + (mWXApi != null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static field is null again after the process is recreated, so it is rebuilt from
        // config here.
        if (mWXApi == null) {
            initialWXEnv(this);
        }
        // A null API or a false from handleIntent is only logged; the activity finishes either
        // way.
        if (mWXApi == null || !mWXApi.handleIntent(getIntent(), this)) {
            INTLLog.w("WeChatAgentActivity: no answer from WeChat in " + getIntent());
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Walks backwards from the highest index, so a handler that removes its own entry doesn't
        // make the loop skip the next one.
        for (int i = mWeChatMessagesQueue.size() - 1; i >= 0; i--) {
            mWeChatMessagesQueue.valueAt(i).onReq(req);
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only one handler sees a response; a missing one means the response is dropped after a
        // warning.
        IWXAPIEventHandler handler = mWeChatMessagesQueue.get(
                resp instanceof SendAuth.Resp ? WeChatAuth.WECHAT_LOGIN_CALLBACK : 2);
        if (handler != null) {
            handler.onResp(resp);
        } else {
            INTLLog.w("WeChatAgentActivity: nobody waits for " + resp.getClass().getSimpleName());
        }
    }
}
