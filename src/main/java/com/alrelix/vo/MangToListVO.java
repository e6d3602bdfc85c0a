/*
 * Reads the mangto history into rows, kept in the order the server sends them; the fields are
 * private with getters only, so setMangToList is the only method that writes them.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 망토 내역 한 줄. AttendMangto_MyList 응답의 data:
 * [{"date","reason","use_count":"+1|-1","remaining_count"}] (최근 것부터)
 */
public class MangToListVO {

    private String mangToDate = "";
    private String reason = "";
    private String useCount = "";
    private String remainingCount = "";

    public String getMangToDate() { return mangToDate; }
    public String getReason() { return reason; }
    public String getUseCount() { return useCount; }
    public String getRemainingCount() { return remainingCount; }

    /** 읽지 못하면 null */
    public ArrayList<MangToListVO> setMangToList(String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<MangToListVO> rows = new ArrayList<MangToListVO>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                MangToListVO row = new MangToListVO();
                row.mangToDate = item.optString("date", "");
                row.reason = item.optString("reason", "");
                // use_count is kept as text with its sign, for example "+1" or "-1", and no
                // arithmetic is done here.
                row.useCount = item.optString("use_count", "");
                row.remainingCount = item.optString("remaining_count", "");
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
