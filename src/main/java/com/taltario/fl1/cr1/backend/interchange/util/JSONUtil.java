/*
 * Small helpers for reading and writing JSON as strings. One reads a single string member from an
 * object's text with org.json; the others build request bodies by concatenating strings and log
 * the result. Values are inserted exactly as given, so callers must pass text that already fits
 * its place in the output.
 */
package com.taltario.fl1.cr1.backend.interchange.util;

import java.util.List;

import org.json.JSONObject;

public class JSONUtil {
    private static final String TAG = "JSONUtil";

    /**
     * Parses jsonObject afresh on every call and returns the named member as a string. It returns
     * null when the text is null, the key is absent or parsing fails; failures are logged, not
     * thrown. Example: ("{\"name\":\"a\"}", "name") gives "a", while key "url" gives null.
     */
    public static String getStringfromJSONObject(String jsonObject, String key) {
        String value = null;
        JSONObject json_object = null;
        if (jsonObject != null) {
            try {
                json_object = new JSONObject(jsonObject);
                if (json_object != null) {
                    if (json_object.has(key)) {
                        value = json_object.getString(key);
                    }
                }
            } catch (Exception err) {
                Log.e(TAG, "getStringfromJSONObject", err);
            }
        }
        return value;
    }

    public static JSONObject createEventJSON(String name, String start_time, String end_time, String description, String location, String privacy) {
        JSONObject exists_event = null;
        return exists_event;
    }

    /**
     * Pairs keys and values by index into a flat object with every value quoted as a string, so
     * value must hold at least key.size() entries. Example: keys [a, b] and values [1, 2] give
     * {"a":"1","b":"2"}, and empty lists give {}.
     */
    public static String generateJSONParam(List<String> key, List<String> value) {
        StringBuilder sbJSONParam = new StringBuilder();
        sbJSONParam.append("{");
        for (int i = 0; i < key.size(); i++) {
            sbJSONParam.append("\"");
            sbJSONParam.append(key.get(i));
            sbJSONParam.append("\"");
            sbJSONParam.append(":");
            sbJSONParam.append("\"");
            sbJSONParam.append(value.get(i));
            sbJSONParam.append("\"");
            sbJSONParam.append(",");
        }
        // drop the trailing comma, but never the opening brace
        if (key.size() > 0) {
            sbJSONParam.deleteCharAt(sbJSONParam.length() - 1);
        }
        sbJSONParam.append("}");
        Log.d(TAG, "createEventJSON:" + sbJSONParam.toString());
        return sbJSONParam.toString();
    }

    /**
     * Wraps the given text unchanged as the contents of a data array, so "1,2" yields
     * {"data":[1,2]}.
     */
    public static String inviteFriendJSON(String invitedFriends) {
        StringBuilder sbJSONParam = new StringBuilder();
        sbJSONParam.append("{");
        sbJSONParam.append("\"data\"");
        sbJSONParam.append(":");
        sbJSONParam.append("[");
        sbJSONParam.append(invitedFriends);
        sbJSONParam.append("]");
        sbJSONParam.append("}");
        Log.d(TAG, "inviteFriendJSON:" + sbJSONParam.toString());
        return sbJSONParam.toString();
    }

    /**
     * Joins the items with commas and drops the last comma before wrapping. So [7, 9] gives
     * {"data":[7,9]} and an empty list gives {"data":[]}; items are not quoted.
     */
    public static String inviteFriendJSON(List<String> inviteList) {
        String invitedIds = "";
        for (int i = 0; i < inviteList.size(); i++) {
            invitedIds += inviteList.get(i) + ",";
        }
        if (invitedIds.length() > 0) {
            invitedIds = invitedIds.substring(0, invitedIds.length() - 1);
        }
        StringBuilder sbJSONParam = new StringBuilder();
        sbJSONParam.append("{");
        sbJSONParam.append("\"data\"");
        sbJSONParam.append(":");
        sbJSONParam.append("[");
        sbJSONParam.append(invitedIds);
        sbJSONParam.append("]");
        sbJSONParam.append("}");
        Log.d(TAG, "inviteFriendJSON:" + sbJSONParam.toString());
        return sbJSONParam.toString();
    }
}
