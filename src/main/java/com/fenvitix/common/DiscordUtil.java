/*
 * Wraps one lazily created DiscordWrapper and sends login, logout and error results to the SDK's
 * plugin callbacks. initialize must succeed first, because the other methods use the wrapper
 * directly. checkUpdateAuthorization copies a newer access token from the SDK's current auth
 * result into Discord's stored authorization.
 */
package com.fenvitix.common;

import android.text.TextUtils;
import android.util.Log;

import com.discord.connect.StorageManager;
import com.discord.connect.auth.Authorization;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.wrapper.DiscordWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscordUtil {
	private static final String TAG = "DiscordUtil";
	/**
	 * Stays null until initialize runs while INTLSDK has an activity.
	 */
	private static DiscordWrapper discordWrapper;

	public static void initialize(String seqID) {
		if (INTLSDK.getActivity() == null) {
			INTLLog.w("[ " + seqID + "] must execute INTLSDK.initialize() first !!!");
			return;
		}

		//Initialize DiscordWrapper
		if (discordWrapper == null) {
			// Later calls keep the first wrapper, so it stays bound to the activity present at the
			// first successful call.
			discordWrapper = new DiscordWrapper(INTLSDK.getActivity());
		}

		IT.reportPlugin("INTLDiscord", "1.17.04.867", "Discord", "1.0.3", seqID);

	}

	public static DiscordWrapper getWrapper() {
		return discordWrapper;
	}

	public static long getDiscordAPPID() {
		// The cast long 0 is the default handed to INTLConfig.getConfig when DISCORD_APP_ID is
		// absent.
		return INTLConfig.getConfig("DISCORD_APP_ID", (long) 0);
	}

	public static void login(INTLBaseParams params, String scope) {
		discordWrapper.login(params, scope);
	}
	/**
	 * friendError and queryError build the same result with the message looked up from the code;
	 * they differ only in method id, 201 here and 203 there, and in the observer id.
	 */
	public static void friendError(String seqID,int retCode) {
		INTLFriendResult result = new INTLFriendResult();
		result.ret_code_ = retCode;
		result.ret_msg_ = IT.getRetMsg(result.ret_code_);
		result.method_id_ = 201;
		IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqID);
	}
	public static void queryError(String seqID,int retCode) {
		INTLFriendResult result = new INTLFriendResult();
		result.ret_code_ = retCode;
		result.ret_msg_ = IT.getRetMsg(result.ret_code_);
		result.method_id_ = 203;
		IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, result, seqID);
	}

	public static INTLBaseParams getLoginParams() {
		return discordWrapper.getLoginParam();
	}

	/**
	 * Method and sequence ids come from the login params stored in the wrapper, so a login must
	 * have stored them; the result carries 9999 and -1 with the given message.
	 */
	public static void showLoginError(String msg) {
		IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT,
				new INTLAuthResult(getLoginParams().method_id_, 9999, -1, msg),
				getLoginParams().seq_id_);
	}

	public static void showLoginCancel() {
		IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT,
				new INTLAuthResult(getLoginParams().method_id_, 2),
				getLoginParams().seq_id_);
	}

	/**
	 * The wrapper logs out before the success callback, which always reports 107 with code 0.
	 */
	public static void logout(INTLBaseParams params) {
		discordWrapper.logout();

		INTLLog.i("[ " + params.seq_id_ + " ] logout success");
		IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN,
				new INTLResult(107, 0),
				params.seq_id_);
	}

	public static boolean checkUpdateAuthorization() {
		StorageManager sm = discordWrapper.getStorageManager();
		Authorization auth = sm.loadAuthorization();
		if (auth == null) {
			return false;
		}

		String localAccessToken = auth.getAccessToken();
		INTLAuthResult authResult = INTLSDK.Auth.getAuthResult();
		if (authResult == null || TextUtils.isEmpty(authResult.channel_info_)) {
			return false;
		}
		String channelInfo = authResult.channel_info_;
		JSONObject json = null;
		try {
			json = new JSONObject(channelInfo);
		} catch (JSONException e) {
			return false;
		}
		// optString and optLong return empty and 0 for missing keys, so an absent refresh_token or
		// expires_in is saved as empty or zero.
		String accessToken = json.optString("access_token");
		String refreshToken = json.optString("refresh_token");
		long expirationSecond = json.optLong("expires_in");

		// Example: stored token A and channel token B leads to a save and true; a channel token of
		// A, or an empty one, returns false without writing.
		if (TextUtils.isEmpty(accessToken) || accessToken.equals(localAccessToken)) {
			return false;
		}

		Log.d(TAG, "checkUpdateAuthorization: ");
		// Scope and token type are kept from the stored authorization; only the token, expiry and
		// refresh token come from the channel info.
		auth = new Authorization(accessToken, auth.getScope(), auth.getTokenType(), expirationSecond, refreshToken);
		sm.saveAuthorization(auth);

		return true;
	}
}
