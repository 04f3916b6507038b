/*
 * A share or message request whose toString gives its fields as one JSON string.
 */
package com.fenvitix.api.friend;

import org.json.JSONException;
import org.json.JSONObject;

/** A share or message request: type 10000 text, 10001 link, 10002 image, 10004 video, and so on. */
public class INTLFriendReqInfo {
    public int type_;
    public String title_ = "";
    public String description_ = "";
    public String link_ = "";
    public String thumb_path_ = "";
    public String image_path_ = "";
    public String media_path_ = "";
    /**
     * extra_json_ is put as a string, so it appears escaped inside the JSON rather than as a
     * nested object.
     */
    public String extra_json_ = "{}";

    @Override
    public String toString() {
        try {
            return new JSONObject().put("type", type_).put("title", title_).put("description", description_)
                    .put("link", link_).put("thumb_path", thumb_path_).put("image_path", image_path_)
                    .put("media_path", media_path_).put("extra_json", extra_json_).toString();
        } catch (JSONException e) {
            // Falls back to Object's toString if building the JSON fails.
            return super.toString();
        }
    }
}
