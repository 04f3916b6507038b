// Stand-in for the Discord SDK: the user's relationships, read from the API (GET /users/@me/relationships).
package com.discord.connect.jni;

import com.discord.connect.DiscordConnect;
import com.discord.connect.schema.Relationship;
import com.discord.connect.schema.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationshipsManager {
    public interface GetCallback {
        void onRelationshipGet(Relationship[] relationships);

        void onError(int code, String status);
    }

    private final String token;
    private Relationship[] cached;

    public RelationshipsManager(String token) {
        this.token = token;
    }

    /** Answers on the calling thread; refresh false reuses the last list read, if any. */
    public void get(boolean refresh, GetCallback callback) {
        if (!refresh && cached != null) {
            callback.onRelationshipGet(cached);
            return;
        }
        try {
            JSONArray list = new JSONArray(DiscordConnect.api("GET", "/users/@me/relationships", token, null, null));
            Relationship[] relationships = new Relationship[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i), user = item.getJSONObject("user");
                relationships[i] = new Relationship(new User(Long.parseLong(user.getString("id")),
                        user.optString("username"), user.optString("avatar")));
            }
            cached = relationships;
        } catch (DiscordConnect.ApiException e) {
            callback.onError(e.code, e.getMessage());
            return;
        } catch (Exception e) {
            callback.onError(0, e.toString());
            return;
        }
        callback.onRelationshipGet(cached);
    }
}
