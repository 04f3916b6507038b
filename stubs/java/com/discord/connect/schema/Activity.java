// Stand-in for the Discord SDK: a rich presence activity (what the user is playing, the party others join).
package com.discord.connect.schema;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Activity {
    public static final int FLAG_JOIN = 1 << 1;

    public enum Type { Playing }

    public enum Platform { ANDROID, IOS, DESKTOP }

    public static class Assets {
        public final String largeImage, largeText, smallImage, smallText;

        public Assets(String largeImage, String largeText, String smallImage, String smallText) {
            this.largeImage = largeImage;
            this.largeText = largeText;
            this.smallImage = smallImage;
            this.smallText = smallText;
        }
    }

    public static class Party {
        public static class Size {
            public final int current, max;

            public Size(int current, int max) {
                this.current = current;
                this.max = max;
            }
        }

        public final String id;
        public final Size size;

        public Party(String id, Size size) {
            this.id = id;
            this.size = size;
        }
    }

    public static class Timestamp {
        public final long start;
        public final Long end;

        public Timestamp(long start, Long end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class Secrets {
        public final String join, spectate;

        public Secrets(String join, String spectate) {
            this.join = join;
            this.spectate = spectate;
        }
    }

    public final Type type;
    public final long applicationId;
    public final String details, name, state, icon;
    public final Platform platform;
    public final List<Platform> supportedPlatforms;
    public final Timestamp timestamps;
    public final Assets assets;
    public final Party party;
    public final Secrets secrets;
    public final int flags;

    public Activity(Type type, long applicationId, String details, Platform platform, List<Platform> supportedPlatforms,
                    String name, String state, String icon, Timestamp timestamps, Assets assets, Party party,
                    Secrets secrets, int flags) {
        this.type = type;
        this.applicationId = applicationId;
        this.details = details;
        this.platform = platform;
        this.supportedPlatforms = supportedPlatforms;
        this.name = name;
        this.state = state;
        this.icon = icon;
        this.timestamps = timestamps;
        this.assets = assets;
        this.party = party;
        this.secrets = secrets;
        this.flags = flags;
    }

    public Party getParty() {
        return party;
    }

    /** The activity as Discord's API carries it (the fields others see). */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type.ordinal()).put("application_id", String.valueOf(applicationId))
                .put("details", details).put("state", state).put("flags", flags)
                .put("party", new JSONObject().put("id", party.id).put("size", new org.json.JSONArray().put(party.size.current).put(party.size.max)))
                .put("secrets", new JSONObject().put("join", secrets.join).put("spectate", secrets.spectate));
    }

    public static Activity fromJson(JSONObject json) {
        JSONObject party = json.optJSONObject("party"), secrets = json.optJSONObject("secrets");
        org.json.JSONArray size = party == null ? null : party.optJSONArray("size");
        return new Activity(Type.Playing, json.optLong("application_id"), json.optString("details"), Platform.ANDROID, null,
                null, json.optString("state"), null, null, null,
                party == null ? null : new Party(party.optString("id"), new Party.Size(size == null ? 0 : size.optInt(0), size == null ? 0 : size.optInt(1))),
                secrets == null ? null : new Secrets(secrets.optString("join"), secrets.optString("spectate")),
                json.optInt("flags"));
    }
}
