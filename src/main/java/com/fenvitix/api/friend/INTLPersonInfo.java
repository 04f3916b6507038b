/*
 * One friend's profile, written to JSON with snake_case keys.
 */
package com.fenvitix.api.friend;

import org.json.JSONException;
import org.json.JSONObject;

/** One friend in a query answer. */
public class INTLPersonInfo {
    public String openid_ = "";
    public String user_name_ = "";
    public int gender_;
    public String picture_url_ = "";
    public String country_ = "";
    public String province_ = "";
    public String city_ = "";
    public String language_ = "";
    /**
     * Stored as a string, so it is written as escaped text, not as a nested object.
     */
    public String extra_json_ = "{}";

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("openid", openid_).put("user_name", user_name_).put("gender", gender_)
                .put("picture_url", picture_url_).put("country", country_).put("province", province_)
                .put("city", city_).put("language", language_).put("extra_json", extra_json_);
    }
}
