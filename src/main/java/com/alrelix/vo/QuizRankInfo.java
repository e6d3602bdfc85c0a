/*
 * Builds a ranking board from the quiz ranking response: one object holds the caller's own row and
 * the list of all rows, and each row reuses this class with its own nested fields left null.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 퀴즈 순위 한 줄. mymenu_quiz_ranking 응답의 data:
 * {"my_rank":{순위}|null,"list":[{순위}]}, 순위 = {"ranking","user_name","answer_count","score"}.
 */
public class QuizRankInfo {

    public String ranking = "";
    public String user_name = "";
    public String answer_count = "";
    public String score = "";
    /* 요청한 회원의 순위 (기록이 없으면 null) */
    public QuizRankInfo myQuizInfo = null;
    public ArrayList<QuizRankInfo> quizRank_list = null;

    /** 새 객체를 돌려준다. 읽지 못하면 myQuizInfo 와 quizRank_list 가 null */
    public QuizRankInfo getJson(String json) {
        // A new object is filled and returned; the receiver is never changed.
        QuizRankInfo info = new QuizRankInfo();
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            JSONObject mine = data.optJSONObject("my_rank");
            // A missing or null my_rank leaves myQuizInfo null, but the list is still read.
            if (mine != null) info.myQuizInfo = read(mine);
            JSONArray list = data.getJSONArray("list");
            ArrayList<QuizRankInfo> ranks = new ArrayList<QuizRankInfo>();
            for (int i = 0; i < list.length(); i++) {
                ranks.add(read(list.getJSONObject(i)));
            }
            // The list is set only after every row has been read, so one bad row leaves it null,
            // while myQuizInfo may already be set.
            info.quizRank_list = ranks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    private static QuizRankInfo read(JSONObject item) {
        QuizRankInfo rank = new QuizRankInfo();
        rank.ranking = item.optString("ranking", "");
        rank.user_name = item.optString("user_name", "");
        rank.answer_count = item.optString("answer_count", "");
        rank.score = item.optString("score", "");
        return rank;
    }
}
