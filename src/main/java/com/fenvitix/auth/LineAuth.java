/*
 * Signs users in and out of LINE through the LINE SDK, behind the shared AuthInterface. The
 * constructor takes the LineApiClient prepared by LineUtil. login turns a comma-separated
 * permission string into LINE scopes and registers a one-shot activity-result handler under key 1
 * in LineLifeCycleObserver's queue. It then starts the LINE login activity with request code 14.
 * When that activity returns, the handler maps the LineLoginResult to a plugin result carrying the
 * access token, or to an error result. Every outcome goes through IT.onPluginRetCallback, keyed by
 * the caller's sequence id.
 */
package com.fenvitix.auth;

import android.content.Intent;
import android.os.Build;

import com.fenvitix.LineLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.common.LineUtil;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class LineAuth implements AuthInterface {
  /**
   * Tag passed to IT.reportLog, but only once login gets past its early-return checks.
   */
  private final String LINE_LOGIN_REPORT_TYPE = "LineLogin";
  /**
   * Request code given to startActivityForResult and matched in the handler. Results with any
   * other code are ignored, and the handler stays registered.
   */
  private final int LINE_LOGIN_REQUEST_CODE = 14;
  /**
   * Client read from LineUtil after initialization. While it is null, login and logout report a
   * configuration error and start nothing.
   */
  private LineApiClient lineApiClient;

  public LineAuth(final String seqID) {
    INTLLog.i("[ " + seqID + "] LineLogin initialize start ");
    // In the constructor the field has not been assigned yet, so LineUtil.initialize runs for each
    // new LineAuth before the client reference is read.
    if (lineApiClient == null) {
      LineUtil.initialize(seqID);
      lineApiClient = LineUtil.lineApiClient;
    }
  }

  @Override
  public void login(final INTLBaseParams params, String permission) {
    INTLLog.i(
        "[ "
            + params.seq_id_
            + " ] methodID : "
            + params.method_id_
            + ", Line login with permissions : "
            + permission
            + ", extra : "
            + params.extra_json_);
    // The API-level gate applies only when LineUtil's check flag is on; otherwise login goes ahead
    // on any Android version. Below JELLY_BEAN_MR1 (API 17) it reports codes 7 and -1 and stops.
    if (LineUtil.checkSDKVersionIsEnable()) {
      INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 1 ");

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        INTLLog.w("[ " + params.seq_id_ + " ] line login need android os >= 4.2 !");
        INTLAuthResult authResult =
            new INTLAuthResult(params.method_id_, 7, -1);
        authResult.channelid_ = LineUtil.INTL_LINE_CHANNELID;
        authResult.channel_ = "Line";
        IT.onPluginRetCallback(
            INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, authResult, params.seq_id_);
        return;
      }
    } else {
      INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 0 ");
    }

    // The error text points the integrator at LINE_CHANNEL_ID in INTLConfig.ini, which is where
    // the client's channel comes from.
    if (lineApiClient == null) {
      INTLAuthResult authResult =
          new INTLAuthResult(
              params.method_id_,
              17,
              13,
              "make sure LINE_CHANNEL_ID in 'assets/INTLConfig.ini'");
      authResult.channel_ = "Line";
      authResult.channelid_ = LineUtil.INTL_LINE_CHANNELID;
      IT.onPluginRetCallback(
          INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, authResult, params.seq_id_);
      return;
    }

    // The handler has to be in the queue before the login activity starts, so that the result for
    // request code 14 finds it. It captures this call's seq id and method id.
    setLineLoginCallback(params.seq_id_, params.method_id_);
    List<Scope> permission4Line = new ArrayList<Scope>();
    // With no permission string, the request falls back to PROFILE plus OPENID_CONNECT.
    if (EmptyUtils.isEmpty(permission)) {
      permission4Line.add(Scope.PROFILE);
      permission4Line.add(Scope.OPENID_CONNECT);
    } else {
      // Splits on commas with no trimming. For example, "profile,openid" gives two names, while
      // "profile, openid" keeps a leading space on the second. convertToScopeList then maps the
      // names; if it throws, codes 1000/1000 are reported and nothing is launched.
      String[] permissions = permission.split(",");
      List<String> permissionList = new ArrayList<String>();
      Collections.addAll(permissionList, permissions);
      try {
        permission4Line = Scope.convertToScopeList(permissionList);
      } catch (Exception ex) {
        INTLLog.e("[ " + params.seq_id_ + " ] catch exception : " + ex.getMessage());
        INTLAuthResult result =
            new INTLAuthResult(
                params.method_id_,
                1000,
                1000,
                "catch exception : " + ex.getMessage());
        result.channelid_ = LineUtil.INTL_LINE_CHANNELID;
        result.channel_ = "Line";
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, result, params.seq_id_);
        return;
      }
    }
    // Any exception while building the params, creating the intent or launching the activity is
    // turned into a 9999 result with code 1000 and the exception message.
    try {
      LineAuthenticationParams.Builder builder =
          new LineAuthenticationParams.Builder().scopes(permission4Line);
      INTLLog.i(
          "[ "
              + params.seq_id_
              + " ] lineLogin with permission : "
              + Arrays.deepToString(permission4Line.toArray()));

      // The login intent is built for the current SDK activity and the configured LINE channel id.
      // The answer comes back through that activity's onActivityResult.
      final Intent loginIntent =
          LineLoginApi.getLoginIntent(
              INTLSDK.getActivity(), LineUtil.getLineChannelID(), builder.build());

      INTLSDK.getActivity().startActivityForResult(loginIntent, LINE_LOGIN_REQUEST_CODE);
    } catch (Exception ex) {
      INTLLog.e(
          "[ " + params.seq_id_ + " ] loginWithPermissions error, Exception : " + ex.getMessage());

      INTLAuthResult result =
          new INTLAuthResult(
              params.method_id_,
              9999,
              "line error occur",
              1000,
              ex.getMessage());
      result.channel_ = "Line";
      result.channelid_ = LineUtil.INTL_LINE_CHANNELID;
      IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, result, params.seq_id_);
    }
    // Reached both after a successful launch and after a launch failure, but not after the earlier
    // returns.
    IT.reportLog(LINE_LOGIN_REPORT_TYPE, params.seq_id_);
  }

  @Override
  public void logout(final INTLBaseParams params) {
    // Same version gate and missing-client check as login. Here the results go to the logout
    // observer as plain INTLResult values.
    if (LineUtil.checkSDKVersionIsEnable()) {
      INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 1 ");
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        INTLLog.i("[ " + params.seq_id_ + " ] line login need android os >= 4.2 !");
        IT.onPluginRetCallback(
            INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN,
            new INTLResult(params.method_id_, 7, -1),
            params.seq_id_);
        return;
      }
    } else {
      INTLLog.i("[ " + params.seq_id_ + " ] LINE_CHECK_SDK_VERSION_ENABLE is 0 ");
    }

    if (lineApiClient == null) {
      IT.onPluginRetCallback(
          INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN,
          new INTLResult(
              params.method_id_,
              17,
              13,
              "make sure LINE_CHANNEL_ID in 'assets/INTLConfig.ini'"),
          params.seq_id_);
      return;
    }
    // LineApiClient.logout is a blocking network call, so it runs on a new thread. The success
    // callback (code 0) is therefore sent from that thread once logout() returns.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                lineApiClient.logout();
                IT.onPluginRetCallback(
                    INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN,
                    new INTLResult(params.method_id_, 0),
                    params.seq_id_);
                INTLLog.i("[ " + params.seq_id_ + " ] Line logout success");
              }
            })
        .start();
  }

  @Override
  public int getAuthOverTime() {
    INTLLog.i("getAuthOverTime from channel line");
    // Asks INTLAuth for the timeout tied to the LINE app package, passing 45 along with it.
    return INTLAuth.getPluginAuthOverTime("jp.naver.line.android", 45);
  }

  /**
   * Installs the handler under key 1. The seqID and methodId captured here are what every login
   * result callback reports.
   */
  private void setLineLoginCallback(final String seqID, final int methodId) {
    INTLLog.i("[ " + seqID + " ] setLineLoginCallback is start");
    LineLifeCycleObserver.mActivityMessageQueue.put(
        1,
        new IActivityEventHandler() {
          @Override
          public void onActivityResult(int requestCode, int resultCode, Intent data) {
            INTLLog.i(
                "[ "
                    + seqID
                    + " ] setLineLoginCallback onActivityResult, requestCode : "
                    + requestCode
                    + ", resultCode : "
                    + resultCode);
            // The handler removes itself before handling the result, so later activity results
            // cannot deliver the same login twice.
            if (requestCode == LINE_LOGIN_REQUEST_CODE) {
              // release the authentication handler from map
              LineLifeCycleObserver.mActivityMessageQueue.delete(1);
              // handle the login result
              final LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
              INTLLog.i("[ " + seqID + " ] result.getResponseCode() : " + result.getResponseCode());
              // On SUCCESS, plugin_data_ becomes JSON such as {"access_token":"<token>"} and is
              // sent to the login-plugin observer. If building that JSON fails, an auth-result
              // error with 1000/1000 is sent instead.
              switch (result.getResponseCode()) {
                case SUCCESS:
                  INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(methodId);
                  pluginResult.channel_ = "Line";
                  pluginResult.channelid_ = LineUtil.INTL_LINE_CHANNELID;
                  JSONObject objectJson = new JSONObject();
                  try {
                    objectJson.put("access_token", result.getLineCredential().getAccessToken().getTokenString());
                    pluginResult.plugin_data_ = objectJson.toString();
                  } catch (Exception e) {
                    INTLLog.e("[ " + seqID + " ] catch exception : " + e.getMessage());
                    INTLAuthResult authResult = new INTLAuthResult(methodId, 1000, 1000,
                            "catch excption : "+ e.getMessage());
                    authResult.channel_ = "Line";
                    authResult.channelid_ = LineUtil.INTL_LINE_CHANNELID;

                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, authResult, seqID);
                    return;
                  }
                  INTLLog.i("[ " + seqID + " ] pluginResult ready, channel : " + pluginResult.channel_);

                  IT.onPluginRetCallback(
                      INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN,
                      pluginResult,
                      seqID);
                  break;
                // CANCEL and AUTHENTICATION_AGENT_ERROR are both reported as "Cancelled" with code
                // 2. The second code is the enum ordinal, so its value depends on the declaration
                // order of the SDK's response codes.
                case CANCEL:
                case AUTHENTICATION_AGENT_ERROR:
                  INTLLog.i(
                      "[ "
                          + seqID
                          + " ] "
                          + "Line Login Cancel by user");
                  INTLAuthResult cancelResult =
                      new INTLAuthResult(
                          methodId,
                          2,
                          result.getResponseCode().ordinal(),
                          "Cancelled");
                  cancelResult.channel_ = "Line";
                  cancelResult.channelid_ = LineUtil.INTL_LINE_CHANNELID;
                  IT.onPluginRetCallback(
                      INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, cancelResult, seqID);
                  break;
                // Every other response code is reported as 9999, again carrying the response
                // code's ordinal.
                default:
                  INTLLog.i("[ " + seqID + " ] An authentication agent error occurred.");
                  INTLAuthResult authResult =
                      new INTLAuthResult(
                          methodId,
                          9999,
                          result.getResponseCode().ordinal(),
                          "An authentication agent error occurred. ");
                  authResult.channelid_ = LineUtil.INTL_LINE_CHANNELID;
                  authResult.channel_ = "Line";
                  IT.onPluginRetCallback(
                      INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, authResult, seqID);
                  break;
              }
            }
          }

          @Override
          public void onDestroy() {
            INTLLog.i("[ " + seqID + " ] setLineLoginCallback onDestroy");
            // release the authentication handler from map
            LineLifeCycleObserver.mActivityMessageQueue.delete(1);
          }
        });
  }


}
