/*
 * Holds the signed-in member and builds new member objects from three inputs: a full member
 * response merged over a previous member, a response read only for its attendance and review
 * flags, and the small JSON from the web login page. Each factory is static and returns a fresh
 * object, and the headerInfo field lets callers judge success from result_code.
 */
package com.alrelix.vo;

import org.json.JSONObject;

/**
 * 회원 정보. login_info / nickname_chg 응답의 data 는 회원 한 명:
 * {"user_id","user_name","nick_name","reward","grade_code","profile_img_url","local_a_code","local_a_name",
 *  "local_b_code","local_b_name","admin_email","attendance_check":"Y|N","review_check":"Y|N","pwd_change_yn":"Y|N"}
 */
public class UserInfo {

    /**
     * These strings start as null, not "", until a factory fills them.
     */
    public String userid;
    public String userName;
    public String nick_name;
    /* 보유 망토 수 */
    public String reward;
    public String grade_code;
    public String profile_img_url;
    public String local_a_code;
    public String local_a_name;
    public String local_b_code;
    public String local_b_name;
    public String admin_email;
    /* "N" 이면 오늘 출석체크 전 */
    public String mAttendanceCheck;
    /* "N" 이면 마켓 리뷰 팝업을 띄운다 */
    public String mMarketReViewCheck;
    /* 비밀번호 변경이 필요한 회원 */
    public boolean pwdYN = false;
    public boolean isAutoLogin = false;
    public HeaderInfo headerInfo = new HeaderInfo();

    /**
     * base 의 값 위에 응답의 회원 정보를 덮어 새 객체로 돌려준다 (isAutoLogin 은 base 것을 유지).
     * null 을 돌려주지 않는다: 읽지 못한 응답은 result_code "" 인 객체.
     */
    public static UserInfo getUserInfoJson(UserInfo base, String json) {
        // base is only read: its values are copied into a new object, so a failed response still
        // returns the old member values.
        UserInfo info = new UserInfo();
        if (base != null) {
            info.userid = base.userid;
            info.userName = base.userName;
            info.nick_name = base.nick_name;
            info.reward = base.reward;
            info.grade_code = base.grade_code;
            info.profile_img_url = base.profile_img_url;
            info.local_a_code = base.local_a_code;
            info.local_a_name = base.local_a_name;
            info.local_b_code = base.local_b_code;
            info.local_b_name = base.local_b_name;
            info.admin_email = base.admin_email;
            info.mAttendanceCheck = base.mAttendanceCheck;
            info.mMarketReViewCheck = base.mMarketReViewCheck;
            info.pwdYN = base.pwdYN;
            info.isAutoLogin = base.isAutoLogin;
        }
        info.headerInfo.getHeaderInfo(json);
        // On a non-"200" header the copied base values are returned unchanged; for example, a
        // "401" keeps the previous nickname and reward.
        if (!info.headerInfo.result_code.equals("200")) return info;
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            // Only user_id falls back to the base value. Every other field falls back to a fixed
            // default, so a key missing from the response wipes the base value; for example, a
            // missing reward gives "0".
            info.userid = data.optString("user_id", info.userid);
            info.userName = data.optString("user_name", "");
            info.nick_name = data.optString("nick_name", "");
            info.reward = data.optString("reward", "0");
            info.grade_code = data.optString("grade_code", "");
            info.profile_img_url = data.optString("profile_img_url", "");
            info.local_a_code = data.optString("local_a_code", "");
            info.local_a_name = data.optString("local_a_name", "");
            info.local_b_code = data.optString("local_b_code", "");
            info.local_b_name = data.optString("local_b_name", "");
            info.admin_email = data.optString("admin_email", "");
            info.mAttendanceCheck = data.optString("attendance_check", "");
            info.mMarketReViewCheck = data.optString("review_check", "");
            info.pwdYN = "Y".equalsIgnoreCase(data.optString("pwd_change_yn"));
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing result_code makes a missing data object count as a failure even though the
            // header said "200"; the fields copied from base remain.
            info.headerInfo.result_code = "";
        }
        return info;
    }

    /** login_info 응답에서 header 와 출석체크 / 마켓 리뷰 값만 읽는다. */
    public static UserInfo getUserInfoJsonYN(String json) {
        // There is no base and no "200" check: the other fields stay null, and the two flags are
        // read whenever data exists, even with an error header.
        UserInfo info = new UserInfo();
        info.headerInfo.getHeaderInfo(json);
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            info.mAttendanceCheck = data.optString("attendance_check", "");
            info.mMarketReViewCheck = data.optString("review_check", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 로그인 페이지가 android.completeLogin 으로 넘기는 값: {"user_id":"...","auto_login":"Y|N"}.
     * 아이디가 없거나 읽지 못하면 null.
     */
    public static UserInfo getJsonWebLoginInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String id = obj.optString("user_id", "");
            // An empty or missing user_id returns null, as does text that is not a JSON object.
            if (id.equals("")) return null;
            UserInfo info = new UserInfo();
            info.userid = id;
            // Any value other than "Y" or "y", including a missing key, leaves auto-login off.
            info.isAutoLogin = "Y".equalsIgnoreCase(obj.optString("auto_login"));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
