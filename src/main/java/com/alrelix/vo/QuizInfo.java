/*
 * Parses the quiz list into QuizInfo items, one per data entry, each carrying the address of its
 * quiz page.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** quiz_list 응답의 data: [{"id","subject_code","subject_name","url"}] (url 은 퀴즈 페이지) */
public class QuizInfo {

    public String id = "";
    public String subject_code = "";
    public String subject_name = "";
    public String url = "";

    /** 읽지 못하면 null */
    public ArrayList<QuizInfo> getJson(String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<QuizInfo> quizzes = new ArrayList<QuizInfo>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                QuizInfo quiz = new QuizInfo();
                quiz.id = item.optString("id", "");
                quiz.subject_code = item.optString("subject_code", "");
                quiz.subject_name = item.optString("subject_name", "");
                quiz.url = item.optString("url", "");
                quizzes.add(quiz);
            }
            return quizzes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
