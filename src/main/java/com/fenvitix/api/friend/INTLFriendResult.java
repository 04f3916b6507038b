/*
 * A friend answer that adds a list of people to INTLResult; toJSONObject writes each person
 * through INTLPersonInfo.toJSONObject.
 */
package com.fenvitix.api.friend;

import com.fenvitix.api.INTLResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A share, message or friend query answer (observers 201, 202). */
public class INTLFriendResult extends INTLResult {
    public ArrayList<INTLPersonInfo> friend_info_list_ = new ArrayList<>();

    public INTLFriendResult() {
    }

    public INTLFriendResult(JSONObject json) throws JSONException {
        // Only INTLResult's fields are read; friend_info_list_ stays empty.
        super(json);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONArray list = new JSONArray();
        // A null list is written as an empty array rather than leaving the key out.
        if (friend_info_list_ != null) {
            for (INTLPersonInfo info : friend_info_list_) {
                list.put(info.toJSONObject());
            }
        }
        return super.toJSONObject().put("friend_info_list", list);
    }
}
