// Stand-in for the WeChat OpenSDK: creates the IWXAPI. Requests open WeChat (package com.tencent.mm)
// with an Intent; WeChat answers by starting <app package>.wxapi.WXEntryActivity with the answer's
// extras. WeChat's API level is its installed version code.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored in this stub; in the WeChat OpenSDK, a true value makes it check
     * that the installed WeChat carries WeChat's signing certificate.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private PackageInfo weChat() {
                try {
                    return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            @Override
            public boolean isWXAppInstalled() {
                return weChat() != null;
            }

            @Override
            public int getWXAppSupportAPI() {
                PackageInfo info = weChat();
                return info == null ? 0 : (int) info.getLongVersionCode();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Bundle bundle = new Bundle();
                // No argument check is made before sending in this stub; the WeChat OpenSDK's
                // sendReq returns false when the request's checkArgs fails.
                req.toBundle(bundle);
                context.startActivity(new Intent("com.tencent.mm.opensdk.SEND_REQ").setPackage(WECHAT_PACKAGE)
                        .putExtras(bundle).putExtra("wx_app_id", appId)
                        .putExtra("wx_caller_package", context.getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle bundle = intent.getExtras();
                int type = bundle == null ? 0 : bundle.getInt("wx_type");
                BaseResp resp = type == 1 ? new SendAuth.Resp() : type == 2 ? new SendMessageToWX.Resp() : null;
                if (resp == null) {
                    return false;
                }
                resp.fromBundle(bundle);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
