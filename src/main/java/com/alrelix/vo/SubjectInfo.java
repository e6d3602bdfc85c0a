/*
 * Reads the subject list into SubjectInfo items, keeping server order, so the "all" entry stays at
 * index 0 and its bSelect flag lines up with position 0 in a picker.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * subject_list 응답의 data: [{"subject_code","subject_name","subject2_count"}]. 첫 항목은 "전체" (code "0").
 * subject2_count 는 그 과목의 하위과목(출판사) 수.
 */
public class SubjectInfo {

    public String subject_code = "";
    public String subject_name = "";
    /**
     * Defaults to "0" here and in parsing, so a subject without the key counts as having no
     * sub-subjects.
     */
    public String subject2_count = "0";
    /* 과목 선택 다이얼로그에서 선택됨 */
    public boolean bSelect = false;

    /** 읽지 못하면 null */
    public ArrayList<SubjectInfo> getJson(String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<SubjectInfo> subjects = new ArrayList<SubjectInfo>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                SubjectInfo subject = new SubjectInfo();
                subject.subject_code = item.optString("subject_code", "");
                subject.subject_name = item.optString("subject_name", "");
                subject.subject2_count = item.optString("subject2_count", "0");
                subjects.add(subject);
            }
            return subjects;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
