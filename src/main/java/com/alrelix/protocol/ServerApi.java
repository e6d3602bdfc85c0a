/*
 * Builds and sends the client's server requests and holds a few file and image helpers. Each
 * request method packs its arguments into a JSONObject, puts that object's string into one form
 * field named by dataParamName, and passes it with one of the static endpoint URLs to a new
 * HttpRequest tied to the caller's Handler; results come back as Messages on that Handler, as
 * loadImage shows. Most request methods also record the JSON through UsageLogger and write a debug
 * line. Every request method except requestFaqList catches all exceptions and only prints them, so
 * a failure while building the request means nothing is sent and the Handler gets no message.
 * Callers reach the instance methods through getInstance; the URLs and helpers are static.
 */
package com.alrelix.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.cytavo.isherpa.config.AppConfig;
import com.alrelix.log.FileStore;
import com.alrelix.log.UsageLogger;
import com.alrelix.vo.NoteLectureInfo;
import com.alrelix.vo.UserInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton with no per-request state: each call builds its own JSONObject,
 * parameter list and HttpRequest, so calls do not share data except through the static URL fields
 * and the dataParamName field.
 */
public class ServerApi {

    /**
     * SLF4J logger named by the simple class name, used only for debug lines that echo each
     * request's parameter list.
     */
    private static final Logger logger = LoggerFactory.getLogger(ServerApi.class.getSimpleName());
    /**
     * Set on the first getInstance call and never cleared.
     */
    private static ServerApi instance = null;

    /**
     * All the URL fields below are plain static Strings joined once, when the class is
     * initialised, from AppConfig.serverUrl. Assigning a new value to protocolBaseUrl or serverUrl
     * later does not change URLs that were already derived from it. Most endpoints sit under this
     * base, but the push-key, member and web-view URLs are joined straight to AppConfig.serverUrl
     * with their own paths.
     */
    public static String protocolBaseUrl = AppConfig.serverUrl + "/Mobile/Sibung3/protocol/";

    /*업데이트 체크 */			public static String appVersionUrl = protocolBaseUrl + "app_version.aspx";
    /*맞춤 강의 목록 */			public static String lectureSettingListUrl = protocolBaseUrl + "note_setting_lecture_list.aspx";
    /*맞춤 강의 초기 값 */		public static String lectureInitUrl = protocolBaseUrl + "note_setting_lecture_init.aspx";
    /*맞춤 강의 선택 팝업 */		public static String lectureListUrl = protocolBaseUrl + "note_lecture_list.aspx";
    /*맞춤강의 선택 결과 */		public static String lectureSetUrl = protocolBaseUrl + "note_setting_lecture_set.aspx";
    /*단원 정보 조회 */			public static String unitListUrl = protocolBaseUrl + "note_unit_list.aspx";
    /*단원 정보 조회 S */		public static String unitListSecondUrl = protocolBaseUrl + "note_unit_listS.aspx";
    /*비회원 정보 조회 */			public static String nomemberNoteListUrl = protocolBaseUrl + "noteinfo_nomember.aspx";
    /*강의 보기 로그 */			public static String noteUseLogUrl = protocolBaseUrl + "note_use_log.aspx";
    /*닉네임 변경 */				public static String nicknameChangeUrl = protocolBaseUrl + "nickname_chg.aspx";
    /*이벤트 배너 */			public static String eventBannerListUrl = protocolBaseUrl + "event_banner_list.aspx";
    /*공지사항 리스트 */			public static String noticeListUrl = protocolBaseUrl + "notice_list.aspx";
    /*공지사항 상세 */			public static String noticeDetailUrl = protocolBaseUrl + "notice_detail.aspx";
    /*모공유 리스트 */			public static String qnaShareListUrl = protocolBaseUrl + "qna_share_list.aspx";
    /*모공유 등록 */			public static String qnaShareAddUrl = protocolBaseUrl + "qna_share_add.aspx";
    /*모공유 삭제 */			public static String qnaShareDelUrl = protocolBaseUrl + "qna_share_del.aspx";
    /*모공유 신고하기 */			public static String qnaShareReportUrl = protocolBaseUrl + "qna_share_report.aspx";
    /*모공유 수정하기 */			public static String qnaShareUpdateUrl = protocolBaseUrl + "qna_share_update.aspx";
    /*모공유 답변 등록 */		public static String qnaShareCommentAddUrl = protocolBaseUrl + "qna_share_comment_add.aspx";
    /*모공유 답변 삭제 */		public static String qnaShareCommentDelUrl = protocolBaseUrl + "qna_share_comment_del.aspx";
    /*모공유 답변 채택 */		public static String qnaShareCommentChoiceUrl = protocolBaseUrl + "qna_share_comment_choice.aspx";
    /*모공유 답변 신고하기 */	public static String qnaShareCommentReportUrl = protocolBaseUrl + "qna_share_comment_report.aspx";
    /*모공유 멘토 북마크 등록*/	public static String qnaShareBookmarkAddUrl = protocolBaseUrl + "qna_share_bookmark_add.aspx";
    /*모공유 멘토 북마크 삭제*/	public static String qnaShareBookmarkDelUrl = protocolBaseUrl + "qna_share_bookmark_del.aspx";
    /*수다 리스트 */			public static String talkListUrl = protocolBaseUrl + "talk_list.aspx";
    /*수다 등록하기 */			public static String talkAddUrl = protocolBaseUrl + "talk_add.aspx";
    /*수다 수정하기 */			public static String talkUpdateUrl = protocolBaseUrl + "talk_update.aspx";
    /*수다 삭제하기 */			public static String talkDelUrl = protocolBaseUrl + "talk_del.aspx";
    /*수다 신고하기 */			public static String talkReportUrl = protocolBaseUrl + "talk_report.aspx";
    /*수다 좋아요 등록 */		public static String talkChoiceAddUrl = protocolBaseUrl + "talk_choice_add.aspx";
    /*수다 좋아요 삭제 */		public static String talkChoiceDelUrl = protocolBaseUrl + "talk_choice_del.aspx";
    /*수다 댓글 등록 */			public static String talkCommentAddUrl = protocolBaseUrl + "talk_comment_add.aspx";
    /*수다 댓글 삭제 */			public static String talkCommentDelUrl = protocolBaseUrl + "talk_comment_del.aspx";
    /*수다 댓글 신고 */			public static String talkCommentReportUrl = protocolBaseUrl + "talk_comment_report.aspx";
    /*과목 리스트 */				public static String subjectListUrl = protocolBaseUrl + "subject_list.aspx";
    /*출판사 리스트 */			public static String publisherListUrl = protocolBaseUrl + "publisher_list.aspx";
    /*교과 / 출판사 강의 목록 */	public static String subject2ListUrl = protocolBaseUrl + "subject2_list.aspx";
    /*지역검색 A 리스트 */		public static String localAListUrl = protocolBaseUrl + "local_a_list.aspx";
    /*지역검색 B 리스트 */		public static String localBListUrl = protocolBaseUrl + "local_b_list.aspx";
    /*퀴즈존 리스트 */			public static String quizListUrl = protocolBaseUrl + "quiz_list.aspx";
    /*퀴즈존 퀴즈선택 */			public static String quizSelectUrl = protocolBaseUrl + "quiz_select.aspx";
    /*퀴즈존 랭킹 정보 */		public static String mymenuQuizRankingUrl = protocolBaseUrl + "mymenu_quiz_ranking.aspx";
    /*모공유 랭킹 정보 */		public static String mymenuQnaRankingUrl = protocolBaseUrl + "mymenu_qna_ranking.aspx";
    /*로그인 정보 */			public static String loginInfoUrl = protocolBaseUrl + "login_info.aspx";
    /*회원 정책 */				public static String memberPolicyListUrl = protocolBaseUrl + "member_policy_list.aspx";
    /*보상설계 이용안내 */		public static String rewardPolicyListUrl = protocolBaseUrl + "reward_policy_list.aspx";
    /*학습 길잡이 이용 안내 */	public static String learningGuideListUrl = protocolBaseUrl + "learning_guide_list.aspx";
    /*자주하는 질문 */			public static String faqListUrl = protocolBaseUrl + "faq_list.aspx";
    /*FCM PUSH KEY 등록*/		public static String fcmKeySaveUrl = AppConfig.serverUrl + "/Common/wsc_Common.asmx/mf_UserKeySave_FCM";
    /*PUSH 확인*/				public static String memberPushReceiveUrl = protocolBaseUrl + "member_push_receive.aspx";
    /*멤버 join*/				public static String memberJoinUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Member/m_join.aspx";
    /*로그인*/					public static String memberLoginUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Member/m_login.aspx";
    /*비밀번호 변경*/			public static String passwordChangeUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Member/m_Passwd_Change.aspx";
    /* 회원 정보 수정 - 비밀번호 확인*/			public static String memberEditCheckUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Member/m_Edit_Check.aspx";
    /* 회원 정보 수정*/			public static String memberEditUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Member/m_Edit.aspx?memberId=";

    /**
     * This URL and tenDaysExperienceUrl end in an open "?userId=" query, so callers must append
     * the id themselves. For example, id "abc" gives ".../List.aspx?userId=abc".
     */
    public static String studyTraceListUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Wview/studyTrace/List.aspx?userId=";
    /**
     * Unlike the neighbouring URLs, this one has no query string.
     */
    public static String studyTraceWriteUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Wview/studyTrace/Write.aspx";
    public static String tenDaysExperienceUrl = AppConfig.serverUrl + "/Mobile/Sibung3/Wview/Experience/frm_TendaysExperience.aspx?userId=";

    /**
     * These three endpoints back requestAttendMangto, requestMangtoList and requestMangtoInsert,
     * in that order.
     */
    public static String attendMangtoDataUrl = protocolBaseUrl + "AttendMangto_Data.aspx";
    public static String attendMangtoMyListUrl = protocolBaseUrl + "AttendMangto_MyList.aspx";
    public static String mangtoInsertUrl = protocolBaseUrl + "MangtoInsert.aspx";

    /**
     * Used by requestBannerList with a BannerType value. This is a separate endpoint from
     * eventBannerListUrl, which requestEventBanners calls without parameters.
     */
    public static String bannerListUrl = protocolBaseUrl + "BannerList.aspx";

    /**
     * Target of requestStudyTraceImageUpload. The request is sent here even when no image file is
     * attached.
     */
    public static String appFileUploadUrl = protocolBaseUrl + "AppFileUpload.aspx";

    /**
     * exitAlertYnUrl is fetched by requestExitAlert with no parameters.
     */
    public static String mangtoMyTotalCntUrl = protocolBaseUrl + "Mangto_MyTotalCnt.aspx";
    public static String exitAlertYnUrl = protocolBaseUrl + "exit_alert_yn.aspx";


    /**
     * Name of the single form field that carries each request's JSON string. It is an instance
     * field, so the value applies only to calls made through the singleton.
     */
    public String dataParamName = "data";

    /**
     * Returns the shared instance, creating it on first use. The method is unsynchronised, so the
     * first calls are expected to come from one thread.
     */
    public static ServerApi getInstance() {
        if (instance == null) {
            instance = new ServerApi();
        }
        return instance;
    }

    /**
     * Joins the FileStore root, "/sample/" and the lower-cased title. For example, title "Math"
     * gives "<root>/sample/math". The directory is only named here, not created.
     */
    public static String getSampleDirPath(Context ctx, String title) {
        String dirPath = "";
        try {
            // A null title or any failure from FileStore is caught, and the method then returns
            // the empty string instead of a path.
            dirPath = FileStore.getRootPath(ctx) + "/sample/" + title.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirPath;
    }

    /**
     * Builds "<root>/<parent>/<sub lower-cased>" and creates that last directory if it is missing.
     * For example, parent "note" and sub "Unit1" give "<root>/note/unit1".
     */
    public static String getSubDirPath(Context ctx, String parentDirPath, String subDirName) {
        String dirPath = "";
        try {
            dirPath = FileStore.getRootPath(ctx) + "/" + parentDirPath + "/" + subDirName.toLowerCase();
            File f = new File(dirPath);
            if (!f.exists()) {
                // mkdir creates only the final level and its result is ignored, so the path is
                // returned even when the parent is missing and creation fails. Callers should
                // check that it exists before writing.
                f.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirPath;
    }

    /**
     * Shows the image at url in imageView, from BitmapCache when possible and otherwise through an
     * asynchronous download. The cache is keyed by the exact URL string.
     */
    public static void loadImage(final String url, final ImageView imageView) {
        // A cache hit is set at once on the calling thread, and no request is made.
        Bitmap cachedBmp = BitmapCache.getInstance().getBitmap(url);
        if (cachedBmp == null) {
            // Downloads the bitmap, shows it and caches it on success (what == 200)
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Messages other than HTTP_OK, or an OK message whose obj is not a Bitmap, are
                    // ignored, so the view keeps whatever it showed before.
                    if (msg.what == HttpURLConnection.HTTP_OK) {
                        if (msg.obj instanceof Bitmap) {
                            imageView.setImageBitmap((Bitmap) msg.obj);
                            BitmapCache.getInstance().putBitmap(url, (Bitmap) msg.obj);
                        }
                    }
                }
            };
            // The no-argument Handler above binds to the calling thread's Looper, so this method
            // must run on a thread that has one, such as the main thread. Two calls for the same
            // uncached URL made before the first download finishes both start a download.
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.fetchBitmap(url);
        } else {
            // With a cache hit no Handler is created, so the Looper rule above applies only on a
            // miss.
            imageView.setImageBitmap(cachedBmp);
        }
    }

    /**
     * Unlike getSubDirPath, the parent path is used as given and is not joined to the FileStore
     * root. The same single-level mkdir rule applies, and on failure it returns "" or the
     * unverified path.
     */
    public static String createDirPath(Context ctx, String parentDirPath, String dirName) {
        String dirPath = "";
        try {
            // For example, parent "/data/x" and dirName "Img" give "/data/x/img". A null dirName
            // throws here, is caught, and the method returns "".
            dirPath = parentDirPath + "/" + dirName.toLowerCase();
            File f = new File(dirPath);
            if (!f.exists()) f.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirPath;
    }

    /**
     * Pages the notice list. For example, start 0 and count 20 send {"start":"0","count":"20"},
     * with both numbers as strings.
     */
    public void requestNotiList(int start, int count, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            // The "" + conversion makes both values JSON strings rather than numbers, which is the
            // form this endpoint receives.
            json.put("start", "" + start);
            json.put("count", "" + count);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqNotiList params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(noticeListUrl, params);
            UsageLogger.getInstance().record("req", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the user id, the app version name, the SDK level and the device model to
     * loginInfoUrl. This is the same payload and endpoint as requestLoginInfoById, but the id
     * comes from userInfo.userid.
     */
    public void requestLoginInfo(Context ctx, UserInfo userInfo, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            // Looking up the app's own package. A NameNotFoundException would fall to the generic
            // catch, and nothing would be sent.
            PackageInfo packageinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (packageinfo != null) {
                json.put("app_version", "" + packageinfo.versionName);
            }

            json.put("user_id", "" + userInfo.userid);
            // Build.VERSION.SDK is the API level as text. parseInt and "" + turn it back into a
            // plain decimal string such as "23", and a non-numeric value would abort the request
            // through the catch.
            json.put("os_version", "" + Integer.parseInt(Build.VERSION.SDK));
            json.put("model", "" + Build.MODEL);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("reqLoginInfo params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(loginInfoUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The only difference from requestLoginInfo is that the caller supplies the id string
     * directly, so no UserInfo object is needed. A null id is sent as the text "null" because of
     * the "" + conversion.
     */
    public void requestLoginInfoById(Context ctx, String userId, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            PackageInfo packageinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (packageinfo != null) {
                json.put("app_version", "" + packageinfo.versionName);
            }

            json.put("user_id", "" + userId);
            json.put("os_version", "" + Integer.parseInt(Build.VERSION.SDK));
            json.put("model", "" + Build.MODEL);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("reqLoginInfo params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(loginInfoUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No JSON body is sent. The endpoint URL alone is requested.
     */
    public void requestEventBanners(Handler handler) {
        try {
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.request(eventBannerListUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends user_id and grade_code to the lecture-setting list endpoint.
     */
    public void requestLectureList(UserInfo userInfo, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            // These values are put without "" +, so if userInfo.userid is a null reference,
            // org.json's put removes the key instead of sending "null". A null userInfo throws, is
            // caught, and nothing is sent.
            json.put("user_id", userInfo.userid);
            json.put("grade_code", userInfo.grade_code);
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));
            logger.debug("reqLectureList params : " + params);
            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(lectureSettingListUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the profile fields and, when there is a usable image, attaches it as a multipart part
     * named "img". Both cases go to nicknameChangeUrl.
     */
    public void requestMyProfileUpdate(UserInfo userInfo, File imageFile, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + userInfo.userid);
            json.put("nickname", "" + userInfo.nick_name);
            json.put("local_a_code", "" + userInfo.local_a_code);
            json.put("local_b_code", "" + userInfo.local_b_code);
            json.put("grade_code", userInfo.grade_code);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            HttpRequest httpRequest = new HttpRequest(handler);
            // The file is attached only when it is non-null, exists and is not empty. Otherwise
            // the same fields go out without a file, so a bad image silently falls back to a
            // text-only update.
            if (imageFile != null && imageFile.exists() && imageFile.length() != 0)
                httpRequest.requestWithFile(nicknameChangeUrl, params, "img", imageFile);
            else
                httpRequest.requestWithParams(nicknameChangeUrl, params);

            // The debug line and the usage record are written after the request is handed off, so
            // they still appear when the send path returns normally.
            logger.debug("reqMyProfile params : " + params);
            UsageLogger.getInstance().record("req", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the subject2 (textbook or publisher) list for a grade and subject. Note that it
     * posts to subject2ListUrl, not to publisherListUrl.
     */
    public void requestPublisherList(UserInfo userInfo, String subjectCode, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("grade_code", "" + userInfo.grade_code);
            json.put("subject_code", "" + subjectCode);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqPublisherList params : " + params);

            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            // Here the usage record is written before dispatch, unlike requestNotiList and
            // requestLocalBList, which record after it.
            httpRequest.requestWithParams(subject2ListUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the quiz the user picked by posting to quizSelectUrl.
     */
    public void requestQuizLogSend(UserInfo userInfo, String quizId, String subjectCode, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userInfo.userid);
            // The quiz identifier is sent under the bare key "id". quizId and subjectCode have no
            // "" +, so a null value drops that key.
            json.put("id", quizId);
            json.put("grade_code", "" + userInfo.grade_code);
            json.put("subject_code", subjectCode);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("reqQuizLogSend params : " + params);
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(quizSelectUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user, grade and three filter codes to lectureListUrl to fill the lecture picker.
     * Each code goes as given, and a null code drops its key.
     */
    public void requestSettingLectureList(UserInfo userInfo, String strSubjectCode, String strPublisherCode, String strSubject2Code, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + userInfo.userid);
            json.put("grade_code", "" + userInfo.grade_code);
            json.put("subject_code", strSubjectCode);
            json.put("publisher_code", strPublisherCode);
            json.put("subject2_code", strSubject2Code);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqSettingLectureList params : " + params);
            UsageLogger.getInstance().record("req", json.toString());

            HttpRequest httpRequest = new HttpRequest(handler);
            // The endpoint here is lectureListUrl, whereas lectureSettingListUrl belongs to
            // requestLectureList.
            httpRequest.requestWithParams(lectureListUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs one note or lecture view with its subject, lecture, publisher, unit and kind to
     * noteUseLogUrl. No value is converted to a string first, so a null one is omitted from the
     * JSON.
     */
    public void requestNoteLog(UserInfo userInfo, String strSubjectCode, String strLectureId, String strPublisherCode,
                               String strUnitId, String strKind, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userInfo.userid);
            json.put("grade_code", userInfo.grade_code);
            json.put("subject_code", strSubjectCode);
            json.put("lecture_id", strLectureId);
            json.put("publisher_code", strPublisherCode);
            json.put("unit_id", strUnitId);
            json.put("kind", strKind);

            // The usage record is written before the parameter list is built, so it holds exactly
            // the JSON that is sent.
            UsageLogger.getInstance().record("req", json.toString());

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqNoteLog params : " + params);
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(noteUseLogUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the user's chosen lectures. The JSON nests a "data" object inside the value that is
     * itself sent under the "data" form field.
     */
    public void requestNoteLectureSet(UserInfo userInfo, ArrayList<NoteLectureInfo> selectedLectures, Handler handler) {

        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userInfo.userid);
            json.put("grade_code", userInfo.grade_code);

            JSONObject dataObj = new JSONObject();
            JSONArray lectureArray = new JSONArray();
            // For two lectures L1 and L2, the result is
            // {"user_id":..,"grade_code":..,"data":{"lecture":[{"lecture_id":"L1"},{"lecture_id":"L2"}]}}.
            // An empty list sends an empty array, and a null list throws, is caught, and sends
            // nothing.
            for (int i = 0; i < selectedLectures.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("lecture_id", selectedLectures.get(i).lecture_id);
                lectureArray.put(obj);
            }

            dataObj.put("lecture", lectureArray);
            // Only lecture_id is copied from each NoteLectureInfo, and the list order is kept in
            // the array.
            json.put("data", dataObj);

            UsageLogger.getInstance().record("req", json.toString());

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqNoteLectureSet params : " + params);
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(lectureSetUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks the app version by putting the version name in the query string. No JSON or usage
     * record is involved.
     */
    public void requestAppVersion(String versionName, Handler handler) {
        try {
            // The value is appended as is. For example, "1.2.3" gives
            // "app_version.aspx?versionCode=1.2.3", even though the caller passes a version name.
            String url = appVersionUrl + "?versionCode=" + versionName;
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.request(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a study-trace image tagged with MenuType to appFileUploadUrl. It uses the same
     * attach-or-fallback rule as requestMyProfileUpdate, with the part name "img".
     */
    public void requestStudyTraceImageUpload(String menuType, File imageFile, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("MenuType", menuType);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            HttpRequest httpRequest = new HttpRequest(handler);
            // If the file is missing or empty, only MenuType is sent, and the caller learns of
            // this only from the server's reply.
            if (imageFile != null && imageFile.exists() && imageFile.length() != 0) {
                httpRequest.requestWithFile(appFileUploadUrl, params, "img", imageFile);
            } else {
                httpRequest.requestWithParams(appFileUploadUrl, params);
            }

            logger.debug("reqStudyTraceImageUpload params : " + params);
            UsageLogger.getInstance().record("req", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server that a push message was received by sending the push id and the user id.
     */
    public void receivePush(String uid, String pushId, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", pushId);
            json.put("user_id", "" + uid);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            // Unlike the other requests, the usage record here is the full URL, the parameter
            // list's toString and a trailing "@@", rather than the bare JSON.
            UsageLogger.getInstance().record("req", memberPushReceiveUrl + "?" + params.toString() + "@@");
            logger.debug("receivePush params : " + params);
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(memberPushReceiveUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the device's push token. It posts to fcmKeySaveUrl, which lives outside
     * protocolBaseUrl, and most of its keys carry an underscore prefix, unlike the other requests.
     */
    public void addGcmKey(String userId, String osVer, String apiKey, String deviceId, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("os_type", "android");
            json.put("os_version", osVer);
            json.put("_userid", userId);
            json.put("_serial", deviceId);
            json.put("_apikey", apiKey);
            // The package name, os_type and push type are fixed literals rather than values read
            // from the Context, so they must be edited here if any of them changes.
            json.put("_PackageName", "com.cytavo.isherpa");
            json.put("_Push_Type", "FCM");

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("addGCMKey params : " + params);
            logger.debug("addGCMKey push url : " + fcmKeySaveUrl);
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(fcmKeySaveUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same four fields as requestLoginInfo, but to attendMangtoDataUrl, and builds the
     * package-version lookup after the device fields. A lookup failure therefore aborts the
     * request through the catch, even though those fields are already set.
     */
    public void requestAttendMangto(Context ctx, UserInfo userInfo, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + userInfo.userid);
            json.put("os_version", "" + Integer.parseInt(Build.VERSION.SDK));
            json.put("model", "" + Build.MODEL);

            PackageInfo packageinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (packageinfo != null) {
                json.put("app_version", "" + packageinfo.versionName);

            }

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqAttendMangTo params : " + params);

            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(attendMangtoDataUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks whether an exit alert should be shown by fetching exitAlertYnUrl with no parameters.
     */
    public void requestExitAlert(Handler handler) {
        try {
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.request(exitAlertYnUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the quiz list for the user's grade. grade_code always goes as a string, while a
     * null user_id drops its key.
     */
    public void requestQuizList(UserInfo userInfo, Handler handler) {

        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userInfo.userid);
            json.put("grade_code", "" + userInfo.grade_code);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("reqQuizList params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(quizListUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the unit list for one lecture. The request goes to unitListSecondUrl.
     */
    public void requestUnitList(UserInfo userInfo, String lectureId, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + userInfo.userid);
            json.put("lecture_id", lectureId);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("reqUnitList params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            // This method uses the "S" endpoint. Nothing shown here calls unitListUrl.
            httpRequest.requestWithParams(unitListSecondUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests notes for someone who is not signed in, so only the grade code is sent and no user
     * id.
     */
    public void requestNomemberNoteList(String gradeCode, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("grade_code", gradeCode);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));
            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("reqNomemeberNoteList params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(nomemberNoteListUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one mangto entry of the given type for the user by posting to mangtoInsertUrl.
     */
    public void requestMangtoInsert(String userId, String mangtoType, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("MangtoType", mangtoType);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));
            logger.debug("reqReViewMangToInsert params : " + params);

            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(mangtoInsertUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the top-level region list. Its codes are what requestLocalBList takes as
     * local_a_code.
     */
    public void requestLocalAList(Handler handler) {
        try {
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.request(localAListUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ranking code the caller passes is sent under the key date_case.
     */
    public void requestQuizRankingList(UserInfo userInfo, String sRankingCode, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userInfo.userid);
            // A null sRankingCode drops the date_case key rather than sending "null".
            json.put("date_case", sRankingCode);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqQizeRankingList params : " + params);
            UsageLogger.getInstance().record("req", json.toString());

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(mymenuQuizRankingUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * General-purpose fetch of any URL without parameters, for callers that build their own query
     * string, such as studyTraceListUrl plus an id.
     */
    public void requestUrl(String url, Handler handler) {
        try {
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.request(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no try block here, so any exception from HttpRequest propagates to the caller
     * instead of being printed and swallowed.
     */
    public void requestFaqList(Handler handler) {
        HttpRequest httpRequest = new HttpRequest(handler);
        httpRequest.request(faqListUrl);
    }

    /**
     * Fetches the second-level regions under one top-level region code.
     */
    public void requestLocalBList(String strLocalCode, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("local_a_code", "" + strLocalCode);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            logger.debug("reqLocalBList params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(localBListUrl, params);
            // The usage record is written after dispatch, so an exception thrown by the send skips
            // it.
            UsageLogger.getInstance().record("req", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the user's initial lecture settings from lectureInitUrl.
     */
    public void requestLectureInit(String userId, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));
            logger.debug("reqLectureInit params : " + params);

            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(lectureInitUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the subjects for a grade. user_id is sent as an empty string, so the list does not
     * depend on the user.
     */
    public void requestSubjectList(String gradeCode, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            // The key is always present, even though it has no value.
            json.put("user_id", "");
            json.put("grade_code", "" + gradeCode);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));

            UsageLogger.getInstance().record("req", json.toString());
            logger.debug("reqSubjectList params : " + params);

            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(subjectListUrl, params);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the user's own mangto attendance list from attendMangtoMyListUrl.
     */
    public void requestMangtoList(String userId, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));
            logger.debug("reqMangToList params : " + params);
            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(attendMangtoMyListUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests banners of one type from bannerListUrl. A null bannerType drops the key.
     */
    public void requestBannerList(String bannerType, Handler handler){
        JSONObject json = new JSONObject();
        try {
            json.put("BannerType", bannerType);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));
            logger.debug("reqBannerListData params : " + params);
            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(bannerListUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the user's total mangto count from mangtoMyTotalCntUrl. It uses the same single
     * user_id payload as requestMangtoList.
     */
    public void requestMangtoMyTotalCount(String userId, Handler handler) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair(dataParamName, json.toString()));
            logger.debug("reqMangToMyTotalCount params : " + params);
            UsageLogger.getInstance().record("req", json.toString());
            HttpRequest httpRequest = new HttpRequest(handler);
            httpRequest.requestWithParams(mangtoMyTotalCntUrl, params);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
