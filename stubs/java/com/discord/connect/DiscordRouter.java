// Stand-in for the Discord SDK: hands the deep links Discord opens the game with to the handler
// (a join: discord-<app id>://join?secret=<join secret>).
package com.discord.connect;

import android.content.Intent;
import android.net.Uri;

public class DiscordRouter {
    /** True when the intent was a Discord link the handler was given. */
    public static boolean routeDeeplink(Intent intent, DiscordConnect.EventHandler handler) {
        Uri uri = intent.getData();
        if (uri == null || uri.getScheme() == null || !uri.getScheme().startsWith("discord-")) {
            return false;
        }
        String secret = uri.getQueryParameter("secret");
        if ("join".equals(uri.getHost()) && secret != null) {
            handler.onActionJoin(secret);
            return true;
        }
        return false;
    }
}
