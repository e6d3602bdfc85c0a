package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * member_policy_list / reward_policy_list / learning_guide_list 응답의 data: [{"title","content"}].
 * 세 응답은 같은 형식이라 type (member_policy, reward_policy, learning) 은 읽는 방법을 바꾸지 않는다.
 */
public class GuideInfo {

    public String title = "";
    public String content = "";

    /** 읽지 못하면 null */
    public ArrayList<GuideInfo> reqJson(String type, String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<GuideInfo> guides = new ArrayList<GuideInfo>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                GuideInfo guide = new GuideInfo();
                guide.title = item.optString("title", "");
                guide.content = item.optString("content", "");
                guides.add(guide);
            }
            return guides;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
