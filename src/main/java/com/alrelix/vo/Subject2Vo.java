/*
 * Turns the sub-subject response into a list of code and name pairs, one per data item.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** subject2_list 응답의 data: [{"publisher_code","publisher_name"}] (한 학년·과목의 하위과목 = 출판사) */
public class Subject2Vo {

    public String publisher_code = "";
    public String publisher_name = "";

    /** 읽지 못하면 null */
    public ArrayList<Subject2Vo> getJson(String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<Subject2Vo> publishers = new ArrayList<Subject2Vo>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Subject2Vo publisher = new Subject2Vo();
                publisher.publisher_code = item.optString("publisher_code", "");
                publisher.publisher_name = item.optString("publisher_name", "");
                publishers.add(publisher);
            }
            return publishers;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
