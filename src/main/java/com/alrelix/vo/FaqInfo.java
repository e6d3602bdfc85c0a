/*
 * Turns the FAQ response into two parallel lists for an expandable list: index i of
 * group_info_list is a question, and index i of mChildListContent is its answer list.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * faq_list 응답의 data: [{"title":질문,"content":답변}]. 질문 i 의 답변은 mChildListContent.get(i) 에 하나.
 * getJson 은 새 객체를 돌려준다. 읽지 못하면 두 목록이 null.
 */
public class FaqInfo {

    public ArrayList<FaqGroupVO> group_info_list = null;
    public ArrayList<ArrayList<FaqChildVO>> mChildListContent = null;

    /**
     * The receiver is left untouched, and both lists are set only after the whole array has been
     * read, so one bad item leaves both null rather than half filled.
     */
    public FaqInfo getJson(String json) {
        FaqInfo info = new FaqInfo();
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<FaqGroupVO> groups = new ArrayList<FaqGroupVO>();
            ArrayList<ArrayList<FaqChildVO>> children = new ArrayList<ArrayList<FaqChildVO>>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                FaqGroupVO group = new FaqGroupVO();
                group.title = item.optString("title", "");
                FaqChildVO child = new FaqChildVO();
                child.content = item.optString("content", "");
                ArrayList<FaqChildVO> answers = new ArrayList<FaqChildVO>();
                // Each answer list holds exactly one child; for example, data of two items gives
                // two groups and two lists of size 1.
                answers.add(child);
                groups.add(group);
                children.add(answers);
            }
            info.group_info_list = groups;
            info.mChildListContent = children;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
