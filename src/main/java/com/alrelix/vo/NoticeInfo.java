/*
 * Accumulates pages of notices into one growing notiList, so repeated reqJson calls on the same
 * object add each page; comparing notiList.size() with total_cnt shows how many notices are still
 * unread.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * notice_list 응답의 data: {"total_cnt":n,"list":[{"idx","title","date","url","content"}]}.
 * reqJson 은 받은 페이지를 이 객체의 notiList 뒤에 이어 붙이고 이 객체를 돌려준다 (null 을 돌려주지 않음).
 */
public class NoticeInfo {

    public String title = "";
    public String date = "";
    public String url = "";
    public String content = "";
    /* 서버에 있는 공지 전체 개수 */
    public int total_cnt = 0;
    public ArrayList<NoticeInfo> notiList = new ArrayList<NoticeInfo>();

    public NoticeInfo reqJson(String json) {
        try {
            // A non-"200" header leaves both the list and the count as they were.
            if (!new HeaderInfo().getHeaderInfo(json).result_code.equals("200")) return this;
            JSONObject data = new JSONObject(json).getJSONObject("data");
            // A page without total_cnt keeps the earlier count instead of resetting it to zero.
            total_cnt = data.optInt("total_cnt", total_cnt);
            // Each item is appended as soon as it is read, so a page whose third item is not an
            // object still adds the first two notices.
            JSONArray list = data.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                NoticeInfo notice = new NoticeInfo();
                notice.title = item.optString("title", "");
                notice.date = item.optString("date", "");
                notice.url = item.optString("url", "");
                notice.content = item.optString("content", "");
                notiList.add(notice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
