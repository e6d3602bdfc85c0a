/*
 * Holds the exit-alert answer; reqJson overwrites the three fields from data, and when data can't
 * be read they keep their earlier values, which start as "N" and two empty strings.
 */
package com.alrelix.vo;

import org.json.JSONObject;

/** exit_alert_yn 응답의 data: {"alert_yn":"Y|N","img_path","move_url"} */
public class ExitAlertInfo {

    public String mAlertYn = "N";
    public String mImgPath = "";
    public String mImgMoveUrl = "";

    public ExitAlertInfo reqJson(String json) {
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            mAlertYn = data.optString("alert_yn", "N");
            mImgPath = data.optString("img_path", "");
            mImgMoveUrl = data.optString("move_url", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
