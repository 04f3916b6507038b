/*
 * Keeps one process-wide Discord connection and one login session with its client exchange in
 * static fields, and builds OAuth2 requests from a comma-separated scope string. Each start method
 * closes and clears whatever it replaces before storing the new object. shutdown releases the
 * login session first and then the connection.
 */
package com.fenvitix.common;

import android.text.TextUtils;

import com.discord.connect.DiscordConnect;
import com.discord.connect.DiscordLoginSession;
import com.discord.connect.auth.OAuth2Request;
import com.discord.connect.auth.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiscordAccountManager {
	/**
	 * Replaced only through discordConnectStart and cleared by discordConnectInvalidate, so every
	 * caller sees the same instance.
	 */
	public static DiscordConnect discordConnect;

	public static DiscordLoginSession discordLoginSession;
	public static DiscordLoginSession.ClientExchange discordLoginSessionClientExchange;

	/**
	 * Uses the client callback URI and the scopes parsed by getScopes, so a null or empty scope
	 * string requests only IDENTIFY.
	 */
	public static OAuth2Request createOAuth2ClientExchangeRequest(String scope) {
		return new OAuth2Request(DiscordConstants.CLIENT_ID, DiscordConstants.getCallbackUriClient(), getScopes(scope));
	}

	public static void discordLoginSessionStart(DiscordLoginSession loginSession, DiscordLoginSession.ClientExchange loginSessionClientExchange) {
		// Closing first means the previous session and exchange are not left open after their
		// references are overwritten.
		discordLoginSessionInvalidate();
		discordLoginSession = loginSession;
		discordLoginSessionClientExchange = loginSessionClientExchange;
	}

	/**
	 * Each field is checked, closed and nulled on its own, so only non-null objects are closed and
	 * a repeat call does nothing.
	 */
	public static void discordLoginSessionInvalidate() {
		if (discordLoginSession != null) {
			discordLoginSession.close();
			discordLoginSession = null;
		}

		if (discordLoginSessionClientExchange != null) {
			discordLoginSessionClientExchange.close();
			discordLoginSessionClientExchange = null;
		}
	}

	public static void discordConnectStart(DiscordConnect aDiscordConnect) {
		discordConnectInvalidate();
		discordConnect = aDiscordConnect;
	}

	public static void discordConnectInvalidate() {
		if (discordConnect != null) {
			discordConnect.close();
		}
		discordConnect = null;
	}

	public static void shutdown() {
		discordLoginSessionInvalidate();
		discordConnectInvalidate();
	}

	private static List<Scope> getDefaultScopes() {
		return Arrays.asList(
				Scope.IDENTIFY,
				Scope.RELATIONSHIPS_READ,
				Scope.ACTIVITIES_WRITE);
	}

	private static List<Scope> getScopes(String scope) {
		if (TextUtils.isEmpty(scope)) {
			return Arrays.asList(Scope.IDENTIFY);
		}
		// Parts are compared exactly with no trimming, so a part with surrounding spaces or an
		// unknown key is dropped, and the returned list may be empty.
		String[] scopes = scope.split(",");
		List<Scope> discordScopes = new ArrayList<>();
		if (scopes.length > 0) {
			for (String s : scopes) {
				Scope discordScope = getScope(s);
				if (discordScope != null) {
					discordScopes.add(discordScope);
				}
			}
		}
		return discordScopes;
	}

	private static Scope getScope(String key) {
		// Linear search over every Scope value; TextUtils.equals also tolerates a null key.
		for (Scope scope : Scope.values()) {
			if (TextUtils.equals(scope.getKey(), key)) {
				return scope;
			}
		}
		return null;
	}
}
