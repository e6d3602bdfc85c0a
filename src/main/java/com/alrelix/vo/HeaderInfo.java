package com.alrelix.vo;

import org.json.JSONObject;

/**
 * 모든 응답의 공통 머리. 응답은 {"header":{"result_code":"200","result_msg":""},"data":...} 한 가지 형식이다
 * (stubs/server 의 StubServer 맨 위 설명). 읽지 못한 응답은 result_code "" 로 남아 "200" 이 아닌 것으로 처리된다.
 */
public class HeaderInfo {

    public String result_code = "";
    public String result_msg = "";
    /* Mangto_MyTotalCnt: 망토 개수 */
    public String result_MangToCnt = "";
    /* AppFileUpload: 서버에 저장된 파일 이름 */
    public String result_FileName = "";

    /** header 를 이 객체에 채우고 이 객체를 돌려준다. */
    public HeaderInfo getHeaderInfo(String json) {
        result_code = "";
        result_msg = "";
        try {
            JSONObject header = new JSONObject(json).getJSONObject("header");
            result_code = header.optString("result_code", "");
            result_msg = header.optString("result_msg", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /** header 와 data.mangto_cnt */
    public HeaderInfo getHeaderInfoMangTo(String json) {
        getHeaderInfo(json);
        result_MangToCnt = data(json).optString("mangto_cnt", "");
        return this;
    }

    /** header 와 data.file_name */
    public HeaderInfo getHeaderInfoFile(String json) {
        getHeaderInfo(json);
        result_FileName = data(json).optString("file_name", "");
        return this;
    }

    private static JSONObject data(String json) {
        try {
            JSONObject data = new JSONObject(json).optJSONObject("data");
            if (data != null) return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
}
