/*
 * Holds shared QQ helpers: the app id comes from config, the install check looks only for the QQ
 * package, and QQListener adapts the SDK's IUiListener callbacks. Every callback logs with the
 * request's seqID and label. Completion then goes to the subclass hook, while errors and cancels
 * build an INTLAuthResult with methodID and pass it, with observerID and seqID, to
 * IT.onPluginRetCallback.
 */
package com.fenvitix;

import android.content.Context;

import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.common.QQUtil;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** What QQ login and QQ sharing share: the app id, the client check and the SDK listener. */
public class QQAgent {
    /** QQ_APP_ID in INTLConfig.ini; empty when the game has not set it up. */
    public static String getQQAppId() {
        return INTLConfig.getString("QQ_APP_ID", "");
    }

    public static boolean isQQInstalled(Context context, Tencent tencent) {
        return INTLTools.isAppInstalled(context, QQUtil.QQ_PACKAGE_NAME);
    }

    /**
     * The SDK's answer for one request (label: its key in QQLifeCycleObserver.mQQMessageQueue):
     * the QQ app's data goes to doReceiveData, a cancel (2) or an error (9999 with QQ's code and
     * message) to observerID.
     */
    public abstract static class QQListener implements IUiListener {
        /**
         * label appears only in log lines here, while methodID and observerID go into the reported
         * result.
         */
        protected final int label;
        protected final String seqID;
        protected final int methodID;
        protected final int observerID;

        public QQListener(int label, String seqID, int methodID, int observerID) {
            this.label = label;
            this.seqID = seqID;
            this.methodID = methodID;
            this.observerID = observerID;
        }

        /**
         * Subclasses turn the QQ app's reply into their own result; the object they get is never
         * null, as onComplete shows.
         */
        protected abstract void doReceiveData(JSONObject jsonData);

        @Override
        public void onComplete(Object response) {
            INTLLog.d("[ " + seqID + " ] QQ request " + label + " complete");
            // A null response or one of another type becomes an empty JSONObject, so doReceiveData
            // always gets an object to read.
            doReceiveData(response instanceof JSONObject ? (JSONObject) response : new JSONObject());
        }

        @Override
        public void onError(UiError error) {
            INTLLog.e("[ " + seqID + " ] QQ request " + label + " error " + error.errorCode + " : "
                    + error.errorMessage + ", " + error.errorDetail);
            // errorDetail goes only to the log; it is not carried in the result.
            IT.onPluginRetCallback(observerID,
                    new INTLAuthResult(methodID, 9999, error.errorCode, error.errorMessage), seqID);
        }

        @Override
        public void onCancel() {
            INTLLog.d("[ " + seqID + " ] QQ request " + label + " cancelled");
            // Unlike onError, nothing from QQ goes into the cancel result.
            IT.onPluginRetCallback(observerID, new INTLAuthResult(methodID, 2), seqID);
        }
    }
}
