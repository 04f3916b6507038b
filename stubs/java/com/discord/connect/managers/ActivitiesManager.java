// Stand-in for the Discord SDK: the user's current activity as Discord holds it (API /users/@me/activity).
package com.discord.connect.managers;

import com.discord.connect.DiscordConnect;
import com.discord.connect.schema.Activity;

import org.json.JSONObject;

public class ActivitiesManager {
    public enum ActionType { JOIN }

    private final String token;
    private final DiscordConnect.EventHandler handler;
    private boolean closed;

    public ActivitiesManager(String token, DiscordConnect.EventHandler handler) {
        this.token = token;
        this.handler = handler;
    }

    /** Sends the activity to Discord; the handler hears whether Discord took it. */
    public void update(Activity activity) {
        try {
            check();
            DiscordConnect.api("PUT", "/users/@me/activity", token, "application/json", activity.toJson().toString());
            handler.onActivitySet();
        } catch (Exception e) {
            handler.onActivitySetFailed(e.getMessage());
        }
    }

    public void clear() {
        try {
            check();
            DiscordConnect.api("DELETE", "/users/@me/activity", token, null, null);
            handler.onActivityCleared();
        } catch (Exception e) {
            handler.onActivitySetFailed(e.getMessage());
        }
    }

    /** The activity Discord reports for the user now; null when none (or Discord cannot be reached). */
    public Activity get() {
        try {
            check();
            String text = DiscordConnect.api("GET", "/users/@me/activity", token, null, null);
            return text.trim().isEmpty() ? null : Activity.fromJson(new JSONObject(text));
        } catch (Exception e) {
            return null;
        }
    }

    public void close() {
        closed = true;
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("connection closed");
        }
    }
}
