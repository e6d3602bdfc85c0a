/*
 * Reads version_code and content from the reply's data object; on malformed JSON it prints the
 * error and keeps the current values, returning this either way.
 */
package com.alrelix.vo;

import org.json.JSONObject;

/** app_version 응답의 data: {"version_code","version_name","content"} */
public class VersionCheckInfo {

    public String versionCode = "";
    public String content = "";

    public VersionCheckInfo reqJson(String json) {
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            versionCode = data.optString("version_code", "");
            content = data.optString("content", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
