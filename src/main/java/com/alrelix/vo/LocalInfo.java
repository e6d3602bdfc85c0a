/*
 * Reads region lists for a two-level region picker; one class carries both the province and the
 * district fields, and the isLocalA flag decides which pair each new item fills.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * local_a_list 응답의 data: [{"local_a_code","local_a_name"}] (시/도),
 * local_b_list 응답의 data: [{"local_b_code","local_b_name"}] (구/군).
 */
public class LocalInfo {

    public String local_a_code = "";
    public String local_a_name = "";
    public String local_b_code = "";
    public String local_b_name = "";

    /** isLocalA 가 true 면 시/도, false 면 구/군 목록. 읽지 못하면 null */
    public ArrayList<LocalInfo> getJson(String json, boolean isLocalA) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<LocalInfo> locals = new ArrayList<LocalInfo>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                LocalInfo local = new LocalInfo();
                // Only the chosen pair is set and the other stays "", so a district response read
                // with isLocalA true gives items whose four fields are all empty.
                if (isLocalA) {
                    local.local_a_code = item.optString("local_a_code", "");
                    local.local_a_name = item.optString("local_a_name", "");
                } else {
                    local.local_b_code = item.optString("local_b_code", "");
                    local.local_b_name = item.optString("local_b_name", "");
                }
                locals.add(local);
            }
            return locals;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null means the body or its data array could not be read; an empty array gives an empty
        // list.
        return null;
    }
}
