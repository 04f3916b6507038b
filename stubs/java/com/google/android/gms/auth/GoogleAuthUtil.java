// Stand-in for Google Play services sign-in: OAuth2 tokens come from the device's AccountManager
// (Google accounts); with no token granted for the scope yet, a consent screen Intent is asked for.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        // Works on any thread and only peeks AccountManager's cache, unlike Play services, which
        // throws on the main thread and fetches tokens from Google.
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope);
        if (token == null) {
            Intent consent = new Intent("com.google.android.gms.auth.GRANT_CREDENTIALS")
                    .setPackage("com.google.android.gms")
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                    .putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
