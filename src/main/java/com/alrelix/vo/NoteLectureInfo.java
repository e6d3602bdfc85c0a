package com.alrelix.vo;

import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 강의(교재) 한 건. note_setting_lecture_list (회원이 고른 강의) 와 note_lecture_list (고를 수 있는 강의)
 * 응답의 data: [{"lecture_id","subject_code","subject_name","publisher_code","publisher_name","grade_code",
 * "select_yn":"Y|N"}]. select_yn 은 회원이 이미 고른 강의.
 */
public class NoteLectureInfo {

    public String lecture_id = "";
    public String subject_code = "";
    public String subject_name = "";
    public String publisher_code = "";
    public String publisher_name = "";
    public String grade_code = "";
    /* 선택 화면에서 체크됨 */
    public boolean checked = false;
    /* 선택 화면에서 이 강의의 체크 버튼 */
    public ToggleButton tg_like = null;
    /* 마지막 getJson 응답의 header */
    public HeaderInfo headerInfo = new HeaderInfo();

    /** 응답을 목록으로 읽고 header 를 headerInfo 에 둔다. 학년이 없는 항목은 gradeCode. 읽지 못하면 null */
    public ArrayList<NoteLectureInfo> getJson(String json, String gradeCode) {
        headerInfo = new HeaderInfo().getHeaderInfo(json);
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<NoteLectureInfo> lectures = new ArrayList<NoteLectureInfo>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                NoteLectureInfo lecture = new NoteLectureInfo();
                lecture.lecture_id = item.optString("lecture_id", "");
                lecture.subject_code = item.optString("subject_code", "");
                lecture.subject_name = item.optString("subject_name", "");
                lecture.publisher_code = item.optString("publisher_code", "");
                lecture.publisher_name = item.optString("publisher_name", "");
                lecture.grade_code = item.optString("grade_code", gradeCode);
                lecture.checked = "Y".equalsIgnoreCase(item.optString("select_yn"));
                lectures.add(lecture);
            }
            return lectures;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** getJson(json, gradeCode) 와 같되, 체크는 selected 에 있는 강의(lecture_id)로 정한다. */
    public ArrayList<NoteLectureInfo> getJson(ArrayList<NoteLectureInfo> selected, String json, String gradeCode) {
        ArrayList<NoteLectureInfo> lectures = getJson(json, gradeCode);
        if (lectures == null) return null;
        for (NoteLectureInfo lecture : lectures) {
            lecture.checked = false;
            if (selected == null) continue;
            for (NoteLectureInfo picked : selected) {
                if (lecture.lecture_id.equals(picked.lecture_id)) {
                    lecture.checked = true;
                    break;
                }
            }
        }
        return lectures;
    }
}
