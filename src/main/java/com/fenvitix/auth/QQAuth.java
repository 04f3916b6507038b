/*
 * Signs users in and out of QQ through the QQ SDK (Tencent class), behind AuthInterface. The
 * constructor creates a Tencent instance from the current activity's application context and a
 * file-provider authority built from the app name. login registers an activity-result handler
 * under key 1 in QQLifeCycleObserver's queue and creates a fresh QQLoginListener before calling
 * Tencent.login. When the QQ activity returns, the handler passes the data to the SDK, which calls
 * back into that listener. The listener then stores the token on mTencent and hands it to
 * fillParamsWithAccessToken for the login-plugin callback.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvitix.QQAgent;
import com.fenvitix.QQLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuth implements AuthInterface {
  private final String INTL_QQ_AUTH_REPORT_TYPE = "QQAuth";
  /**
   * Application context captured at construction. It is used to create the Tencent instance and to
   * log out.
   */
  private Context mCurCtx = null;
  /**
   * Stays null when no activity existed at construction; login then reports a configuration error.
   */
  private Tencent mTencent = null;

  private List<String> mQQPermissionList = new ArrayList<String>();

  /**
   * Shared between login and the activity-result handler. Each login replaces it, so a returning
   * result always reaches the most recent listener.
   */
  private QQLoginListener mQQLoginListener = null;

  public QQAuth(final String seqID) {
    INTLLog.d("[ " + seqID + " ]  QQ Login initialize start ");

    if (INTLSDK.getActivity() != null) {
      mCurCtx = INTLSDK.getActivity().getApplicationContext();

      // The field is still null at this point in the constructor, so every QQAuth creates its own
      // instance. If getAppName returned "demo", the authority would be "demo.QQFileProvider".
      if (mTencent == null) {
        String qqSdkProviderAuthorities = IT.getAppName(mCurCtx) + ".QQFileProvider";

        INTLLog.d("qqSdkProviderAuthorities = " + qqSdkProviderAuthorities);

        mTencent = Tencent.createInstance(QQAgent.getQQAppId(), mCurCtx, qqSdkProviderAuthorities);

        Tencent.setIsPermissionGranted(true);
      }
    } else {
      INTLLog.e("[ " + seqID + "] must execute INTLSDK.initialize() first !!!");
    }
    IT.reportPlugin(
        "INTLQQ",
        "1.17.04.867",
        "QQ",
        "3.5.11.lite",
        seqID);
  }

  @Override
  public void login(final INTLBaseParams params, String permission) {
    INTLLog.d(
        "[ "
            + params.seq_id_
            + " ] methodID : "
            + params.method_id_
            + ", login with permissions : "
            + permission
            + ", extra : "
            + params.extra_json_);

    if (mTencent == null) {
      INTLLog.e("[ " + params.seq_id_ + " ] mTencent is null, initialize failed");
      IT.onPluginRetCallback(
          INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT,
          new INTLAuthResult(
              params.method_id_,
              17,
              13,
              "make sure QQ_APP_ID in 'assets/INTLConfig.ini'"),
          params.seq_id_);
      return;
    }

    final Activity activity = INTLSDK.getActivity();
    // The activity is checked again here because login needs one at call time, independent of what
    // existed at construction.
    if (activity == null) {
      INTLLog.e("[ " + params.seq_id_ + "] must execute INTLSDK.initialize() first !!!");
      IT.onPluginRetCallback(
          INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT,
          new INTLAuthResult(
              params.method_id_,
              17,
              17,
              "current activity is null"),
          params.seq_id_);
      return;
    }

    String realPermissions = permission;

    // An empty permission string falls back to the single scope "get_simple_userinfo".
    if (EmptyUtils.isEmpty(permission)) {
      realPermissions = "get_simple_userinfo";
    }

    INTLLog.d(
        "[ " + params.seq_id_ + " ] QQAuth with QQ permissions : " + realPermissions);
    setQQLoginCallback(params.seq_id_);
    mQQLoginListener =
        new QQLoginListener(
            1,
            params.seq_id_,
            params.method_id_,
            INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT);

    // Clears the openid and token left by any earlier session before a new login starts.
    mTencent.setOpenId("");
    mTencent.setAccessToken("", "0");
    INTLLog.d("[ " + params.seq_id_ + " ] Tencent qq login is start ");

    // show_qrcode comes from extra_json_. A missing key or unparsable JSON throws JSONException,
    // which is logged and leaves it false. For example, {"show_qrcode":true} selects the QR-code
    // login overload.
    boolean show_qrcode = false;
    try {
      JSONObject jsonObject = new JSONObject(params.extra_json_);
      show_qrcode = jsonObject.getBoolean("show_qrcode");

    } catch (JSONException e) {
      INTLLog.e("[ " + params.seq_id_ + " ] qq login json op error : " + e.getMessage());
    }

    if (show_qrcode) {
      mTencent.login(activity, realPermissions, mQQLoginListener, true);
    } else {
      mTencent.login(activity, realPermissions, mQQLoginListener);
    }
  }

  @Override
  public void logout(final INTLBaseParams params) {
    // The logout callback reports code 0 even when no Tencent instance exists.
    if (mTencent != null) {
      mTencent.logout(mCurCtx);
    }
    INTLLog.d("[ " + params.seq_id_ + " ] logout success");
    IT.onPluginRetCallback(
        INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN,
        new INTLResult(107, 0),
        params.seq_id_);
  }

  @Override
  public int getAuthOverTime(){
    INTLLog.i("getAuthOverTime from channel QQ");
    // Asks INTLAuth for the timeout tied to the QQ app package, passing 90 along with it.
    return INTLAuth.getPluginAuthOverTime("com.tencent.mobileqq", 90);
  }

  /**
   * Builds the login-plugin result with channel id 2, the openid, and plugin data such as
   * {"openid":"A","access_token":"B","pay_token":"C"}. If a JSON put fails, plugin_data_ stays
   * unset, but the callback is still sent.
   */
  private void fillParamsWithAccessToken(
      final int methodID,
      final String seqID,
      final String accessToken,
      final String openID,
      final String payToken) {
    INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodID);
    pluginResult.channel_ = "QQ";
    pluginResult.channelid_ = 2;
    pluginResult.channel_openid_ = openID;
    JSONObject json = new JSONObject();
    try {
      json.put("openid", openID);
      json.put("access_token", accessToken);
      json.put("pay_token", payToken);
      pluginResult.plugin_data_ = json.toString();
    } catch (JSONException e) {
      INTLLog.e("[ " + seqID + " ] QQ login json op error : " + e.getMessage());
    }
    INTLLog.d(
        "[ "
            + seqID
            + " ] QQ login, methodID : "
            + methodID
            + ", openid : "
            + openID);

    IT.onPluginRetCallback(
        INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN, pluginResult, seqID);
  }

  private void setQQLoginCallback(final String seqID) {
    INTLLog.d("[ " + seqID + " ] setQQLoginCallback is start");
    // The handler is registered before Tencent.login, so the QQ activity's result can be routed
    // back to mQQLoginListener.
    QQLifeCycleObserver.mQQMessageQueue.put(
        1,
        new IActivityEventHandler() {
          @Override
          public void onActivityResult(int requestCode, int resultCode, Intent data) {
            INTLLog.d(
                "[ "
                    + seqID
                    + " ] setQQLoginCallback onActivityResult, requestCode : "
                    + requestCode
                    + ", resultCode : "
                    + resultCode);
            // 11101 is the QQ SDK login request code
            if (requestCode == 11101) {
              // release the authentication handler from map
              QQLifeCycleObserver.mQQMessageQueue.delete(1);
              // handle the login result
              Tencent.onActivityResultData(requestCode, resultCode, data, mQQLoginListener);
            }
          }

          // Removes the handler only when mTencent exists. The handler is installed only from
          // login, which returns early when mTencent is null.
          @Override
          public void onDestroy() {
            INTLLog.d("[ " + seqID + " ] setQQLoginCallback onDestroy");
            // release the authentication handler from map
            if (mTencent != null) {
              QQLifeCycleObserver.mQQMessageQueue.delete(1);
            }
          }
        });
  }

  /**
   * Listener built with label 1 and the login call's seq id, method id and observer id; the parent
   * class supplies those fields.
   */
  private class QQLoginListener extends QQAgent.QQListener {
    private QQLoginListener(int label, String seqID, int methodID, int observerID) {
      super(label, seqID, methodID, observerID);
    }

    @Override
    protected void doReceiveData(JSONObject jsonData) {
      INTLLog.d("[ " + seqID + " ] doReceiveData");

      // getString throws when any of the four keys is missing, including pay_token. The result is
      // then a 9999/11 error to observerID instead of a login.
      try {
        String expires = jsonData.getString("expires_in");
        String token = jsonData.getString("access_token");
        String openid = jsonData.getString("openid");
        String pay_token = jsonData.getString("pay_token");

        // The token is stored on mTencent only when token, expiry and openid are all non-empty,
        // but the plugin result is sent either way.
        if (EmptyUtils.isNonEmpty(token)
            && EmptyUtils.isNonEmpty(expires)
            && EmptyUtils.isNonEmpty(openid)) {
          mTencent.setAccessToken(token, expires);
          mTencent.setOpenId(openid);
        }
     
        INTLLog.d("[ " + seqID + " ] expires : " + expires + ", openid : " + openid);
        fillParamsWithAccessToken(methodID, seqID, token, openid, pay_token);
      } catch (Exception e) {
        INTLLog.e("[ " + seqID + " ] get key from json error, message : " + e.getMessage());
        IT.onPluginRetCallback(
            observerID,
            new INTLAuthResult(
                methodID,
                9999,
                "QQ login error when get key from doReceiveData jsonData",
                11,
                e.getMessage()),
            seqID);
      }
    }

    @Override
    public void onWarning(int code) {
      // Warnings are only logged; they do not end the login or trigger a callback.
      INTLLog.w("QQLoginListener onWarning result:" + code);
    }
  }
}
