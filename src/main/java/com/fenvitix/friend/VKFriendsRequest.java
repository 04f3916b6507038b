/*
 * Builds a VK friends.get call for one page of friends sorted by name and turns the JSON reply
 * into INTLPersonInfo objects. The optional "photo" entry of the extra map names one more field,
 * which is both added to the requested fields and read back into picture_url_. That is why the map
 * is kept in a field for parse to use.
 */
package com.fenvitix.friend;

import com.fenvitix.api.friend.INTLPersonInfo;
import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKFriendsRequest extends VKRequest<ArrayList<INTLPersonInfo>> {
    /**
     * Must be non-null, because the constructor and parse both call get on it.
     */
    private final Map<String, String> extraParam;

    public VKFriendsRequest(int userId, int pageSize, int offset, Map<String, String> extraParam) {
        super("friends.get");
        this.extraParam = extraParam;
        // A userId of 0 leaves user_id out of the request entirely.
        if (userId != 0) {
            addParam("user_id", userId);
        }
        addParam("count", pageSize);
        addParam("offset", offset);
        addParam("order", "name");
        // A photo value of "photo_100" gives fields "sex,country,city,photo_100".
        addParam("fields", extraParam.get("photo") == null ? "sex,country,city" : "sex,country,city," + extraParam.get("photo"));
    }

    @Override
    public ArrayList<INTLPersonInfo> parse(JSONObject response) {
        ArrayList<INTLPersonInfo> result = new ArrayList<>();
        // Expects a top-level "response" object. If "items" is missing or is not an array, an
        // empty list is returned.
        JSONArray friendList = response.optJSONObject("response").optJSONArray("items");
        if (friendList != null) {
            for (int i = 0; i < friendList.length(); i++) {
                JSONObject item = friendList.optJSONObject(i);
                if (item != null) {
                    INTLPersonInfo friendInfo = new INTLPersonInfo();
                    friendInfo.openid_ = item.optString("id");
                    // optString gives an empty string for a missing part, so a friend with only
                    // first name "Ann" becomes "Ann ".
                    friendInfo.user_name_ = item.optString("first_name") + " " + item.optString("last_name");
                    // VK sex codes 1 and 2 are swapped relative to the SDK gender codes
                    int sex = item.optInt("sex");
                    if (sex == 1) {
                        friendInfo.gender_ = 2;
                    } else if (sex == 2) {
                        friendInfo.gender_ = 1;
                    } else {
                        // Any other value, including 0 for a missing sex field, passes through
                        // unchanged.
                        friendInfo.gender_ = sex;
                    }
                    // Only the nested title is kept, and an absent country object gives an empty
                    // string.
                    if (item.optJSONObject("country") != null) {
                        friendInfo.country_ = item.optJSONObject("country").optString("title");
                    } else {
                        friendInfo.country_ = "";
                    }

                    if (item.optJSONObject("city") != null) {
                        friendInfo.city_ = item.optJSONObject("city").optString("title");
                    } else {
                        friendInfo.city_ = "";
                    }

                    friendInfo.province_ = "";
                    friendInfo.language_ = "";
                    friendInfo.extra_json_ = "";
                    // Without a requested photo field, picture_url_ keeps whatever INTLPersonInfo
                    // starts with.
                    if (extraParam.get("photo") != null) {
                        friendInfo.picture_url_ = item.optString(extraParam.get("photo"));
                    }

                    result.add(friendInfo);
                }
            }
        }

        return result;
    }
}
