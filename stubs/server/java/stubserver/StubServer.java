// Stand-in for the app's backend (the Sibung3 protocol server, member pages and file host): a small
// working server on 127.0.0.1 seeded from seed.json beside it; state is kept in memory for the run.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's server, as ServerApi, WebViewActivity and DownloadTask reach it (AppConfig.serverUrl =
 * http://127.0.0.1:18090).
 *
 * <h2>Requests</h2>
 * A POST carries one form field {@code data} holding JSON text (urlencoded, UTF-8; or multipart with a
 * file part {@code img} for nickname_chg and AppFileUpload). A GET carries its fields in the query.
 *
 * <h2>Replies: one format for every protocol URL (/Mobile/Sibung3/protocol/*, /Common/wsc_Common.asmx/*)</h2>
 * <pre>
 * HTTP 200, Content-Type application/json; charset=utf-8
 * {"header":{"result_code":"200","result_msg":""},"data":DATA}
 * </pre>
 * header.result_code (read by com.alrelix.vo.HeaderInfo; "200" = done):
 * <ul>
 * <li>"200" done</li>
 * <li>"201" app_version: a newer version than the versionCode sent (the app asks for the update);
 *     "204" app_version: the versionCode sent is current</li>
 * <li>"10"  AttendMangto_Data: already checked in today (MangtoInsert ReView: already rewarded);
 *     "1"   AttendMangto_Data: no such member</li>
 * <li>"400" a field missing or not valid; "404" no such member / lecture / unit (or a unit not ready) / quiz;
 *     "409" taken (nickname)</li>
 * </ul>
 * header.result_msg: a Korean text to show, "" when done. DATA per URL (the vo class that reads it):
 * <ul>
 * <li>login_info, nickname_chg: member (UserInfo) {"user_id","user_name","nick_name","reward" (mangto count),
 *     "grade_code","profile_img_url","local_a_code","local_a_name","local_b_code","local_b_name","admin_email",
 *     "attendance_check":"Y|N" (checked in today),"review_check":"Y|N","pwd_change_yn":"Y|N"}</li>
 * <li>app_version: {"version_code","version_name","content"} (VersionCheckInfo)</li>
 * <li>note_setting_lecture_list (the member's lectures of the grade), note_lecture_list (lectures of the grade,
 *     filtered by subject_code ("0"/"" = all) and publisher_code or subject2_code):
 *     [{"lecture_id","subject_code","subject_name","publisher_code","publisher_name","grade_code","select_yn"}]
 *     (NoteLectureInfo); note_setting_lecture_set, note_setting_lecture_init: {}</li>
 * <li>note_unit_listS: {"unit":[{"teacher_code","unit_id","unit_name","note_uri","mp3_uri","sync_data",
 *     "streaming_uri","usenote","usemp3","usestreammovie"}],"teacher_info":[{"teacher_code","name","comment",
 *     "image_uri"}]} (NoteUnitInfoRes by Gson). note_uri is a zip of the pages page01.png..;
 *     sync_data "MMSS|MMSS|.." gives each page's start in the mp3.</li>
 * <li>note_use_log: {"unit_id","kind","use_cnt"}</li>
 * <li>noteinfo_nomember: [{"lecture_id","unit_id","unit_name","note_uri","mp3_uri","sync_data","move_uri",
 *     "subject_name","publisher_name"}] (SampleNoteInfo)</li>
 * <li>notice_list (start = page from 1, count = page size): {"total_cnt":n,"list":[{"idx","title","date","url",
 *     "content"}]} newest first (NoticeInfo)</li>
 * <li>subject_list: [{"subject_code","subject_name","subject2_count"}], first "0"/"전체" (SubjectInfo);
 *     subject2_list: [{"publisher_code","publisher_name"}] (Subject2Vo)</li>
 * <li>local_a_list: [{"local_a_code","local_a_name"}]; local_b_list: [{"local_b_code","local_b_name"}] (LocalInfo)</li>
 * <li>quiz_list: [{"id","subject_code","subject_name","url"}] (QuizInfo); quiz_select: {}</li>
 * <li>mymenu_quiz_ranking (date_case 0 = this month .. 3 = three months ago): {"my_rank":RANK|null,"list":[RANK]},
 *     RANK = {"ranking","user_name","answer_count" (right answers),"score" (their points)} (QuizRankInfo)</li>
 * <li>faq_list: [{"title","content"}] (FaqInfo); member_policy_list, reward_policy_list, learning_guide_list:
 *     [{"title","content"}] (GuideInfo)</li>
 * <li>event_banner_list: {"_id","type","event_popup_image_uri","event_popup_move_uri","event_popup_text"}
 *     (EventBannerInfo); BannerList: [{"banner_image_url","banner_link","banner_kind"}] (MainBannerVO);
 *     exit_alert_yn: {"alert_yn","img_path","move_url"} (ExitAlertInfo)</li>
 * <li>AttendMangto_Data, MangtoInsert, Mangto_MyTotalCnt: {"mangto_cnt"} (HeaderInfo.getHeaderInfoMangTo);
 *     AttendMangto_MyList: [{"date","reason","use_count":"+n|-n","remaining_count"}] newest first (MangToListVO)</li>
 * <li>AppFileUpload: {"file_name","file_url"} (HeaderInfo.getHeaderInfoFile); mf_UserKeySave_FCM,
 *     member_push_receive: {}</li>
 * </ul>
 * Web pages (HTML, StubPages) answer through the app's bridge; files (StubFiles) are made in code.
 */
public class StubServer {

    static final String PROTOCOL = "/Mobile/Sibung3/protocol/";
    static final String ATTEND = "출석체크";
    static final String REVIEW = "마켓 리뷰 작성";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A member of the seed or one who joined in this run. */
    static final class Member {
        String id, password, name, nick, grade, localA, localB, profileImg = "";
        boolean pwdChange, reviewDone;
        List<String> lectures = new ArrayList<String>();
    }

    static final class Unit {
        String id, name, teacher, lectureId;
        int pages = 3;
        boolean sync = true;
        String use = "y";
    }

    static final class Lecture {
        String id, grade, subject, publisher;
        List<Unit> units = new ArrayList<Unit>();
    }

    static final class Mangto {
        String user, reason;
        LocalDate date;
        int count;
    }

    static final class QuizResult {
        String user, quizId;
        boolean correct;
        LocalDate date;
    }

    static final class Post {
        int idx;
        String user, title, content, fileName = "";
        LocalDate date;
        Set<String> likes = new LinkedHashSet<String>();
        List<String[]> comments = new ArrayList<String[]>();
    }

    /** A parsed request: query, form fields, file parts and the JSON of the {@code data} field. */
    static final class Req {
        HttpExchange ex;
        String method, path;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> form = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        Map<String, String> fileNames = new HashMap<String, String>();
        JsonObject data = new JsonObject();

        boolean post() { return method.equals("POST"); }
        String q(String key) { String v = query.get(key); return v == null ? "" : v; }
        String f(String key) { String v = form.get(key); return v == null ? "" : v.trim(); }

        /** A field of the JSON {@code data} (a GET has them in the query). */
        String d(String key) {
            JsonElement e = data.get(key);
            if (e == null || e.isJsonNull()) return q(key);
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    /** A reply for a protocol URL. */
    static final class Reply {
        final String code, msg;
        final Object data;
        Reply(String code, String msg, Object data) { this.code = code; this.msg = msg; this.data = data; }
    }

    interface Endpoint { Reply handle(Req req) throws Exception; }

    final JsonObject seed;
    final Map<String, Member> members = new LinkedHashMap<String, Member>();
    final Map<String, Lecture> lectures = new LinkedHashMap<String, Lecture>();
    final Map<String, Unit> units = new HashMap<String, Unit>();
    final List<Mangto> mangtos = new ArrayList<Mangto>();
    final List<QuizResult> quizResults = new ArrayList<QuizResult>();
    final List<String[]> quizAccess = new ArrayList<String[]>();
    final List<String[]> useLogs = new ArrayList<String[]>();
    final Map<String, String> pushTokens = new HashMap<String, String>();
    final List<String[]> pushReceipts = new ArrayList<String[]>();
    final List<Post> posts = new ArrayList<Post>();
    final Map<String, LocalDate> tenDays = new HashMap<String, LocalDate>();
    final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    final StubPages pages = new StubPages(this);
    final StubFiles files = new StubFiles(this);

    private HttpServer http;
    private ExecutorService executor;
    String base;

    StubServer() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("stubserver/seed.json not on the class path");
        try {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        loadSeed();
        registerEndpoints();
    }

    /** Starts the server on 127.0.0.1:port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
        s.http.createContext("/", s::dispatch);
        AdEndpoints.register(s.http); // 광고 SDK 서버 두 곳 (네이티브 광고, 리워드)
        s.executor = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.executor);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        StubServer s = start(port);
        System.out.println("stub server on " + s.base);
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() {
        for (JsonElement e : seed.getAsJsonArray("lectures")) {
            JsonObject o = e.getAsJsonObject();
            Lecture l = new Lecture();
            l.id = str(o, "id");
            l.grade = str(o, "grade");
            l.subject = str(o, "subject");
            l.publisher = str(o, "publisher");
            JsonArray teachers = o.getAsJsonArray("teachers");
            JsonArray list = o.getAsJsonArray("units");
            for (int i = 0; i < list.size(); i++) {
                Unit u = new Unit();
                u.id = String.format("%su%02d", l.id, i + 1);
                u.lectureId = l.id;
                u.teacher = teachers.get(i % teachers.size()).getAsString();
                if (list.get(i).isJsonObject()) {
                    JsonObject uo = list.get(i).getAsJsonObject();
                    u.name = str(uo, "name");
                    if (uo.has("sync")) u.sync = uo.get("sync").getAsBoolean();
                    if (uo.has("use")) u.use = str(uo, "use");
                } else {
                    u.name = list.get(i).getAsString();
                }
                l.units.add(u);
                units.put(u.id, u);
            }
            lectures.put(l.id, l);
        }
        for (JsonElement e : seed.getAsJsonArray("samples")) {
            JsonObject o = e.getAsJsonObject();
            Unit u = new Unit();
            u.lectureId = str(o, "lecture_id");
            u.id = u.lectureId + "u01";
            u.name = str(o, "unit");
            u.pages = 2;
            units.put(u.id, u);
        }
        LocalDate today = LocalDate.now();
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject o = e.getAsJsonObject();
            Member m = new Member();
            m.id = str(o, "user_id");
            m.password = str(o, "password");
            m.name = str(o, "user_name");
            m.nick = str(o, "nick_name");
            m.grade = str(o, "grade_code");
            m.localA = str(o, "local_a_code");
            m.localB = str(o, "local_b_code");
            m.pwdChange = "Y".equals(str(o, "pwd_change_yn"));
            m.reviewDone = o.get("review_done").getAsBoolean();
            for (JsonElement l : o.getAsJsonArray("lectures")) m.lectures.add(l.getAsString());
            members.put(m.id, m);
            for (JsonElement h : o.getAsJsonArray("mangto")) {
                JsonObject ho = h.getAsJsonObject();
                addMangto(m.id, today.minusDays(ho.get("days_ago").getAsInt()), str(ho, "reason"), ho.get("count").getAsInt());
            }
        }
        Collections.sort(mangtos, (a, b) -> a.date.compareTo(b.date));
        for (JsonElement e : seed.getAsJsonArray("quiz_results")) {
            JsonObject o = e.getAsJsonObject();
            QuizResult r = new QuizResult();
            r.user = str(o, "user_id");
            r.quizId = str(o, "quiz_id");
            r.correct = o.get("correct").getAsBoolean();
            r.date = today.minusMonths(o.get("months_ago").getAsInt());
            quizResults.add(r);
        }
        for (JsonElement e : seed.getAsJsonArray("study_traces")) {
            JsonObject o = e.getAsJsonObject();
            Post p = new Post();
            p.idx = posts.size() + 1;
            p.user = str(o, "user_id");
            p.title = str(o, "title");
            p.content = str(o, "content");
            p.date = today.minusDays(o.get("days_ago").getAsInt());
            for (JsonElement l : o.getAsJsonArray("likes")) p.likes.add(l.getAsString());
            for (JsonElement c : o.getAsJsonArray("comments")) {
                p.comments.add(new String[]{str(c.getAsJsonObject(), "user_id"), str(c.getAsJsonObject(), "text")});
            }
            posts.add(p);
        }
    }

    // ---------------------------------------------------------------- the protocol URLs

    private void registerEndpoints() {
        endpoints.put(PROTOCOL + "app_version.aspx", this::appVersion);
        endpoints.put(PROTOCOL + "login_info.aspx", this::loginInfo);
        endpoints.put(PROTOCOL + "note_setting_lecture_list.aspx", this::myLectures);
        endpoints.put(PROTOCOL + "note_lecture_list.aspx", this::lectureList);
        endpoints.put(PROTOCOL + "note_setting_lecture_init.aspx", this::lectureInit);
        endpoints.put(PROTOCOL + "note_setting_lecture_set.aspx", this::lectureSet);
        endpoints.put(PROTOCOL + "note_unit_listS.aspx", this::unitList);
        endpoints.put(PROTOCOL + "noteinfo_nomember.aspx", this::sampleList);
        endpoints.put(PROTOCOL + "note_use_log.aspx", this::noteUseLog);
        endpoints.put(PROTOCOL + "nickname_chg.aspx", this::nicknameChange);
        endpoints.put(PROTOCOL + "event_banner_list.aspx", this::eventBanner);
        endpoints.put(PROTOCOL + "notice_list.aspx", this::noticeList);
        endpoints.put(PROTOCOL + "subject_list.aspx", this::subjectList);
        endpoints.put(PROTOCOL + "subject2_list.aspx", this::subject2List);
        endpoints.put(PROTOCOL + "local_a_list.aspx", this::localAList);
        endpoints.put(PROTOCOL + "local_b_list.aspx", this::localBList);
        endpoints.put(PROTOCOL + "quiz_list.aspx", this::quizList);
        endpoints.put(PROTOCOL + "quiz_select.aspx", this::quizSelect);
        endpoints.put(PROTOCOL + "mymenu_quiz_ranking.aspx", this::quizRanking);
        endpoints.put(PROTOCOL + "faq_list.aspx", req -> ok(seed.getAsJsonArray("faq")));
        endpoints.put(PROTOCOL + "member_policy_list.aspx", req -> ok(policy("member_policy")));
        endpoints.put(PROTOCOL + "reward_policy_list.aspx", req -> ok(policy("reward_policy")));
        endpoints.put(PROTOCOL + "learning_guide_list.aspx", req -> ok(policy("learning")));
        endpoints.put("/Common/wsc_Common.asmx/mf_UserKeySave_FCM", this::pushKeySave);
        endpoints.put(PROTOCOL + "member_push_receive.aspx", this::pushReceive);
        endpoints.put(PROTOCOL + "AttendMangto_Data.aspx", this::attend);
        endpoints.put(PROTOCOL + "AttendMangto_MyList.aspx", this::mangtoList);
        endpoints.put(PROTOCOL + "MangtoInsert.aspx", this::mangtoInsert);
        endpoints.put(PROTOCOL + "Mangto_MyTotalCnt.aspx", this::mangtoCount);
        endpoints.put(PROTOCOL + "BannerList.aspx", this::bannerList);
        endpoints.put(PROTOCOL + "AppFileUpload.aspx", this::fileUpload);
        endpoints.put(PROTOCOL + "exit_alert_yn.aspx", this::exitAlert);
    }

    Reply appVersion(Req req) {
        JsonObject v = seed.getAsJsonObject("app_version");
        int sent;
        try {
            sent = Integer.parseInt(req.q("versionCode").trim());
        } catch (NumberFormatException e) {
            return fail("400", "버전 정보가 올바르지 않습니다.");
        }
        Map<String, Object> data = map("version_code", str(v, "version_code"), "version_name", str(v, "version_name"),
                "content", str(v, "content"));
        if (sent < v.get("version_code").getAsInt()) return new Reply("201", "새 버전이 있습니다.", data);
        return new Reply("204", "최신 버전입니다.", data);
    }

    Reply loginInfo(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        return ok(memberData(m));
    }

    Map<String, Object> memberData(Member m) {
        return map("user_id", m.id, "user_name", m.name, "nick_name", m.nick, "reward", "" + mangtoTotal(m.id),
                "grade_code", m.grade, "profile_img_url", m.profileImg.equals("") ? "" : base + m.profileImg,
                "local_a_code", m.localA, "local_a_name", regionName(m.localA),
                "local_b_code", m.localB, "local_b_name", districtName(m.localA, m.localB),
                "admin_email", str(seed, "admin_email"),
                "attendance_check", attendedToday(m.id) ? "Y" : "N", "review_check", m.reviewDone ? "Y" : "N",
                "pwd_change_yn", m.pwdChange ? "Y" : "N");
    }

    Reply myLectures(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        String grade = req.d("grade_code");
        List<Object> list = new ArrayList<Object>();
        for (String id : m.lectures) {
            Lecture l = lectures.get(id);
            if (l != null && l.grade.equals(grade)) list.add(lectureData(l, true));
        }
        return ok(list);
    }

    Reply lectureList(Req req) {
        Member m = members.get(req.d("user_id"));
        String subject = req.d("subject_code");
        String publisher = req.d("publisher_code").equals("") ? req.d("subject2_code") : req.d("publisher_code");
        List<Object> list = new ArrayList<Object>();
        for (Lecture l : lectures.values()) {
            if (!l.grade.equals(req.d("grade_code"))) continue;
            if (!subject.equals("") && !subject.equals("0") && !l.subject.equals(subject)) continue;
            if (!publisher.equals("") && !l.publisher.equals(publisher)) continue;
            list.add(lectureData(l, m != null && m.lectures.contains(l.id)));
        }
        return ok(list);
    }

    Map<String, Object> lectureData(Lecture l, boolean selected) {
        return map("lecture_id", l.id, "subject_code", l.subject, "subject_name", subjectName(l.subject),
                "publisher_code", l.publisher, "publisher_name", publisherName(l.publisher), "grade_code", l.grade,
                "select_yn", selected ? "Y" : "N");
    }

    Reply lectureInit(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        m.lectures.clear();
        return ok(new JsonObject());
    }

    /** Replaces the member's lectures of that grade with the ones sent (at most nine). */
    Reply lectureSet(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        String grade = req.d("grade_code");
        List<String> chosen = new ArrayList<String>();
        JsonObject data = req.data.has("data") && req.data.get("data").isJsonObject() ? req.data.getAsJsonObject("data") : null;
        if (data == null || !data.has("lecture")) return fail("400", "선택한 강의 정보가 없습니다.");
        for (JsonElement e : data.getAsJsonArray("lecture")) {
            String id = str(e.getAsJsonObject(), "lecture_id");
            Lecture l = lectures.get(id);
            if (l == null || !l.grade.equals(grade)) return fail("404", "없는 강의입니다. (" + id + ")");
            if (!chosen.contains(id)) chosen.add(id);
        }
        if (chosen.size() > 9) return fail("400", "강의는 9개까지 선택할 수 있습니다.");
        List<String> kept = new ArrayList<String>();
        for (String id : m.lectures) {
            if (lectures.containsKey(id) && !lectures.get(id).grade.equals(grade)) kept.add(id);
        }
        kept.addAll(chosen);
        m.lectures = kept;
        return ok(new JsonObject());
    }

    Reply unitList(Req req) {
        Lecture l = lectures.get(req.d("lecture_id"));
        List<Object> unitList = new ArrayList<Object>();
        List<Object> teachers = new ArrayList<Object>();
        if (l == null) return new Reply("404", "강의 정보가 없습니다.", map("unit", unitList, "teacher_info", teachers));
        Set<String> teacherCodes = new LinkedHashSet<String>();
        for (Unit u : l.units) {
            teacherCodes.add(u.teacher);
            unitList.add(map("teacher_code", u.teacher, "unit_id", u.id, "unit_name", u.name,
                    "note_uri", base + StubFiles.NOTE + u.id + ".zip", "mp3_uri", base + StubFiles.MP3 + u.id + ".mp3",
                    "sync_data", u.sync ? syncData(u.pages) : "",
                    "streaming_uri", "starplayer://play?url=" + base + StubFiles.MOVIE + u.id + ".mp4",
                    "usenote", u.use, "usemp3", u.use, "usestreammovie", u.use));
        }
        for (String code : teacherCodes) {
            JsonObject t = find(seed.getAsJsonArray("teachers"), "code", code);
            teachers.add(map("teacher_code", code, "name", str(t, "name"), "comment", str(t, "comment"),
                    "image_uri", base + StubFiles.IMG + "teacher_" + code + ".png"));
        }
        return ok(map("unit", unitList, "teacher_info", teachers));
    }

    /** Page i of the note starts at second i of the mp3. */
    static String syncData(int pages) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pages; i++) sb.append(i == 0 ? "" : "|").append(String.format("%02d%02d", i / 60, i % 60));
        return sb.toString();
    }

    Reply sampleList(Req req) {
        List<Object> list = new ArrayList<Object>();
        for (JsonElement e : seed.getAsJsonArray("samples")) {
            JsonObject o = e.getAsJsonObject();
            if (!str(o, "grade").equals(req.d("grade_code"))) continue;
            Unit u = units.get(str(o, "lecture_id") + "u01");
            list.add(map("lecture_id", u.lectureId, "unit_id", u.id, "unit_name", u.name,
                    "note_uri", base + StubFiles.NOTE + u.id + ".zip", "mp3_uri", base + StubFiles.MP3 + u.id + ".mp3",
                    "sync_data", syncData(u.pages), "move_uri", "starplayer://play?url=" + base + StubFiles.MOVIE + u.id + ".mp4",
                    "subject_name", subjectName(str(o, "subject")), "publisher_name", publisherName(str(o, "publisher"))));
        }
        return ok(list);
    }

    /** A unit opened (kind 1 note, 4 video) or its mp3 played (kind 2). */
    Reply noteUseLog(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        Unit u = units.get(req.d("unit_id"));
        if (u == null || !u.lectureId.equals(req.d("lecture_id"))) return fail("404", "단원 정보가 없습니다.");
        if (u.use.equals("n")) return fail("404", "준비 중인 단원입니다.");
        String kind = req.d("kind");
        useLogs.add(new String[]{m.id, u.id, kind, LocalDate.now().toString()});
        int count = 0;
        for (String[] log : useLogs) {
            if (log[0].equals(m.id) && log[1].equals(u.id) && log[2].equals(kind)) count++;
        }
        return ok(map("unit_id", u.id, "kind", kind, "use_cnt", "" + count));
    }

    /** Profile: nickname, region, grade and (multipart "img") picture. */
    Reply nicknameChange(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        String nick = req.d("nickname").trim();
        if (nick.length() < 2) return fail("400", "닉네임은 2자 이상이어야 합니다.");
        if (nickTaken(nick, m.id)) return fail("409", "이미 사용 중인 닉네임입니다.");
        String a = req.d("local_a_code"), b = req.d("local_b_code");
        boolean regionSent = !a.equals("") && !a.equals("null") && !b.equals("") && !b.equals("null");
        if (regionSent && districtName(a, b).equals("")) return fail("400", "지역 정보가 올바르지 않습니다.");
        String grade = req.d("grade_code");
        if (!grade.equals("") && !seed.getAsJsonObject("grades").has(grade)) return fail("400", "학년 정보가 올바르지 않습니다.");
        m.nick = nick;
        if (regionSent) {
            m.localA = a;
            m.localB = b;
        }
        if (!grade.equals("")) m.grade = grade;
        byte[] img = req.files.get("img");
        if (img != null && img.length > 0) m.profileImg = files.saveUpload("profile_" + m.id, req.fileNames.get("img"), img);
        return ok(memberData(m));
    }

    boolean nickTaken(String nick, String exceptId) {
        for (Member other : members.values()) {
            if (!other.id.equals(exceptId) && other.nick.equals(nick)) return true;
        }
        return false;
    }

    Reply eventBanner(Req req) {
        JsonObject ev = seed.getAsJsonObject("event");
        return ok(map("_id", str(ev, "_id"), "type", str(ev, "type"),
                "event_popup_image_uri", base + StubFiles.IMG + str(ev, "image") + ".png",
                "event_popup_move_uri", base + StubPages.EVENT + "?idx=" + str(ev, "_id"), "event_popup_text", str(ev, "text")));
    }

    /** Notices newest first; start is the page (from 1), count the page size. */
    Reply noticeList(Req req) {
        int page, count;
        try {
            page = Integer.parseInt(req.d("start"));
            count = Integer.parseInt(req.d("count"));
        } catch (NumberFormatException e) {
            return fail("400", "페이지 정보가 올바르지 않습니다.");
        }
        if (page < 1 || count < 1) return fail("400", "페이지 정보가 올바르지 않습니다.");
        List<JsonObject> all = notices();
        List<Object> list = new ArrayList<Object>();
        for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) {
            JsonObject n = all.get(i);
            list.add(map("idx", str(n, "idx"), "title", str(n, "title"), "date", str(n, "date"),
                    "url", base + PROTOCOL + "notice_detail.aspx?idx=" + str(n, "idx"), "content", str(n, "content")));
        }
        return ok(map("total_cnt", all.size(), "list", list));
    }

    /** Seed notices newest first, each with its idx (place in the seed, from 1) and date. */
    List<JsonObject> notices() {
        JsonArray seedNotices = seed.getAsJsonArray("notices");
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (int i = 0; i < seedNotices.size(); i++) {
            JsonObject n = seedNotices.get(i).getAsJsonObject().deepCopy();
            n.addProperty("idx", "" + (i + 1));
            n.addProperty("date", LocalDate.now().minusDays(n.get("days_ago").getAsInt()).format(DAY));
            all.add(n);
        }
        Collections.sort(all, (x, y) -> x.get("days_ago").getAsInt() - y.get("days_ago").getAsInt());
        return all;
    }

    Reply subjectList(Req req) {
        List<Object> list = new ArrayList<Object>();
        list.add(map("subject_code", "0", "subject_name", "전체", "subject2_count", "0"));
        for (JsonElement e : seed.getAsJsonArray("subjects")) {
            String code = str(e.getAsJsonObject(), "code");
            Set<String> publishers = publishersOf(req.d("grade_code"), code);
            if (!publishers.isEmpty()) {
                list.add(map("subject_code", code, "subject_name", str(e.getAsJsonObject(), "name"), "subject2_count", "" + publishers.size()));
            }
        }
        return ok(list);
    }

    Reply subject2List(Req req) {
        List<Object> list = new ArrayList<Object>();
        for (String code : publishersOf(req.d("grade_code"), req.d("subject_code"))) {
            list.add(map("publisher_code", code, "publisher_name", publisherName(code)));
        }
        return ok(list);
    }

    Set<String> publishersOf(String grade, String subject) {
        Set<String> set = new LinkedHashSet<String>();
        for (Lecture l : lectures.values()) {
            if (l.grade.equals(grade) && l.subject.equals(subject)) set.add(l.publisher);
        }
        return set;
    }

    Reply localAList(Req req) {
        List<Object> list = new ArrayList<Object>();
        for (JsonElement e : seed.getAsJsonArray("regions")) {
            list.add(map("local_a_code", str(e.getAsJsonObject(), "code"), "local_a_name", str(e.getAsJsonObject(), "name")));
        }
        return ok(list);
    }

    Reply localBList(Req req) {
        JsonObject region = find(seed.getAsJsonArray("regions"), "code", req.d("local_a_code"));
        List<Object> list = new ArrayList<Object>();
        if (region == null) return new Reply("404", "지역 정보가 없습니다.", list);
        for (JsonElement e : region.getAsJsonArray("districts")) {
            list.add(map("local_b_code", str(e.getAsJsonObject(), "code"), "local_b_name", str(e.getAsJsonObject(), "name")));
        }
        return ok(list);
    }

    Reply quizList(Req req) {
        List<Object> list = new ArrayList<Object>();
        for (JsonElement e : seed.getAsJsonArray("quizzes")) {
            JsonObject o = e.getAsJsonObject();
            if (!str(o, "grade").equals(req.d("grade_code"))) continue;
            list.add(map("id", str(o, "id"), "subject_code", str(o, "subject_code"), "subject_name", str(o, "subject_name"),
                    "url", base + StubPages.QUIZ + "?id=" + str(o, "id") + "&userId=" + StubPages.url(req.d("user_id"))));
        }
        return ok(list);
    }

    Reply quizSelect(Req req) {
        if (quiz(req.d("id")) == null) return fail("404", "퀴즈 정보가 없습니다.");
        quizAccess.add(new String[]{req.d("user_id"), req.d("id"), LocalDate.now().toString()});
        return ok(new JsonObject());
    }

    JsonObject quiz(String id) {
        return find(seed.getAsJsonArray("quizzes"), "id", id);
    }

    /** Ranks the members by the points of their right answers in the month asked for. */
    Reply quizRanking(Req req) {
        int monthsAgo;
        try {
            monthsAgo = Integer.parseInt(req.d("date_case"));
        } catch (NumberFormatException e) {
            return fail("400", "기간 정보가 올바르지 않습니다.");
        }
        if (monthsAgo < 0 || monthsAgo > 3) return fail("400", "기간 정보가 올바르지 않습니다.");
        LocalDate month = LocalDate.now().minusMonths(monthsAgo);
        Map<String, int[]> totals = new LinkedHashMap<String, int[]>();
        for (QuizResult r : quizResults) {
            if (!r.correct || r.date.getYear() != month.getYear() || r.date.getMonth() != month.getMonth()) continue;
            int[] t = totals.computeIfAbsent(r.user, k -> new int[2]);
            t[0]++;
            t[1] += quiz(r.quizId).get("point").getAsInt();
        }
        List<String> users = new ArrayList<String>(totals.keySet());
        Collections.sort(users, (x, y) -> totals.get(y)[1] != totals.get(x)[1] ? totals.get(y)[1] - totals.get(x)[1]
                : totals.get(y)[0] - totals.get(x)[0]);
        List<Object> list = new ArrayList<Object>();
        Object mine = null;
        for (int i = 0; i < users.size(); i++) {
            String user = users.get(i);
            int rank = i + 1;
            while (rank > 1 && totals.get(users.get(rank - 2))[1] == totals.get(user)[1]
                    && totals.get(users.get(rank - 2))[0] == totals.get(user)[0]) rank--;
            Member m = members.get(user);
            Map<String, Object> row = map("ranking", "" + rank, "user_name", m == null ? user : m.nick,
                    "answer_count", "" + totals.get(user)[0], "score", "" + totals.get(user)[1]);
            list.add(row);
            if (user.equals(req.d("user_id"))) mine = row;
        }
        return ok(map("my_rank", mine, "list", list));
    }

    JsonArray policy(String type) {
        return seed.getAsJsonObject("policies").getAsJsonArray(type);
    }

    Reply pushKeySave(Req req) {
        if (req.d("_apikey").equals("")) return fail("400", "토큰이 없습니다.");
        pushTokens.put(req.d("_serial"), req.d("_userid") + "|" + req.d("_apikey"));
        return ok(new JsonObject());
    }

    Reply pushReceive(Req req) {
        if (req.d("id").equals("")) return fail("400", "푸시 정보가 없습니다.");
        pushReceipts.add(new String[]{req.d("id"), req.d("user_id")});
        return ok(new JsonObject());
    }

    /** The attendance reward: one mangto, once a day. */
    Reply attend(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("1", "회원 정보가 없습니다.");
        if (attendedToday(m.id)) return fail("10", "오늘은 이미 출석체크를 하셨습니다.");
        addMangto(m.id, LocalDate.now(), ATTEND, 1);
        return ok(map("mangto_cnt", "" + mangtoTotal(m.id)));
    }

    boolean attendedToday(String user) {
        for (Mangto h : mangtos) {
            if (h.user.equals(user) && h.reason.equals(ATTEND) && h.date.equals(LocalDate.now())) return true;
        }
        return false;
    }

    /** The member's mangto history, newest first, with the count left after each line. */
    Reply mangtoList(Req req) {
        Member m = members.get(req.d("user_id"));
        List<Object> list = new ArrayList<Object>();
        if (m == null) return new Reply("404", "회원 정보가 없습니다.", list);
        int left = 0;
        for (Mangto h : mangtos) {
            if (!h.user.equals(m.id)) continue;
            left += h.count;
            list.add(0, map("date", h.date.format(DAY), "reason", h.reason, "use_count", (h.count > 0 ? "+" : "") + h.count,
                    "remaining_count", "" + left));
        }
        return ok(list);
    }

    /** ReView gives three mangto once; ReViewPutOff only answers the review popup. */
    Reply mangtoInsert(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        String type = req.d("MangtoType");
        if (type.equals("ReView")) {
            for (Mangto h : mangtos) {
                if (h.user.equals(m.id) && h.reason.equals(REVIEW)) return fail("10", "이미 리뷰 망토를 받으셨습니다.");
            }
            addMangto(m.id, LocalDate.now(), REVIEW, 3);
        } else if (!type.equals("ReViewPutOff")) {
            return fail("400", "망토 종류가 올바르지 않습니다.");
        }
        m.reviewDone = true;
        return ok(map("mangto_cnt", "" + mangtoTotal(m.id)));
    }

    Reply mangtoCount(Req req) {
        Member m = members.get(req.d("user_id"));
        if (m == null) return fail("404", "회원 정보가 없습니다.");
        return ok(map("mangto_cnt", "" + mangtoTotal(m.id)));
    }

    void addMangto(String user, LocalDate date, String reason, int count) {
        Mangto h = new Mangto();
        h.user = user;
        h.date = date;
        h.reason = reason;
        h.count = count;
        mangtos.add(h);
    }

    int mangtoTotal(String user) {
        int total = 0;
        for (Mangto h : mangtos) {
            if (h.user.equals(user)) total += h.count;
        }
        return total;
    }

    Reply bannerList(Req req) {
        List<Object> list = new ArrayList<Object>();
        for (JsonElement e : seed.getAsJsonArray("banners")) {
            JsonObject o = e.getAsJsonObject();
            if (!str(o, "type").equals(req.d("BannerType"))) continue;
            list.add(map("banner_image_url", base + StubFiles.IMG + str(o, "image") + ".png", "banner_link", base + str(o, "link"),
                    "banner_kind", str(o, "kind")));
        }
        return ok(list);
    }

    Reply fileUpload(Req req) {
        byte[] img = req.files.get("img");
        if (img == null || img.length == 0) return fail("400", "첨부된 파일이 없습니다.");
        String menu = req.d("MenuType").replaceAll("[^A-Za-z0-9]", "");
        String path = files.saveUpload(menu.equals("") ? "file" : menu, req.fileNames.get("img"), img);
        String name = path.substring(path.lastIndexOf('/') + 1);
        return ok(map("file_name", name, "file_url", base + path));
    }

    Reply exitAlert(Req req) {
        JsonObject o = seed.getAsJsonObject("exit_alert");
        return ok(map("alert_yn", str(o, "alert_yn"), "img_path", base + StubFiles.IMG + str(o, "image") + ".png",
                "move_url", base + str(o, "move_url")));
    }

    // ---------------------------------------------------------------- lookups

    String subjectName(String code) {
        return str(find(seed.getAsJsonArray("subjects"), "code", code), "name");
    }

    String publisherName(String code) {
        return str(find(seed.getAsJsonArray("publishers"), "code", code), "name");
    }

    String regionName(String code) {
        return str(find(seed.getAsJsonArray("regions"), "code", code), "name");
    }

    String districtName(String a, String b) {
        JsonObject region = find(seed.getAsJsonArray("regions"), "code", a);
        return region == null ? "" : str(find(region.getAsJsonArray("districts"), "code", b), "name");
    }

    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        return o.get(key).getAsString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply ok(Object data) {
        return new Reply("200", "", data);
    }

    static Reply fail(String code, String msg) {
        return new Reply(code, msg, new JsonObject());
    }

    // ---------------------------------------------------------------- HTTP

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            Req req = parse(ex);
            Endpoint endpoint = endpoints.get(req.path);
            if (endpoint != null) {
                Reply r;
                synchronized (this) {
                    r = endpoint.handle(req);
                }
                Map<String, Object> body = map("header", map("result_code", r.code, "result_msg", r.msg), "data", r.data);
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            } else if (req.path.startsWith(StubFiles.ROOT)) {
                files.serve(req);
            } else {
                synchronized (this) {
                    pages.serve(req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.ex = ex;
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        decodeForm(ex.getRequestURI().getRawQuery(), req.query);
        if (req.post()) {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
            } else {
                decodeForm(new String(body, StandardCharsets.UTF_8), req.form);
            }
        }
        String json = req.form.get("data");
        if (json != null && !json.trim().equals("")) {
            try {
                JsonElement e = JsonParser.parseString(json);
                if (e.isJsonObject()) req.data = e.getAsJsonObject();
            } catch (com.google.gson.JsonParseException e) {
                // data 를 읽지 못하면 빈 값으로 두고, 각 URL 이 빠진 값에 맞는 코드로 답한다
            }
        }
        return req;
    }

    static void decodeForm(String raw, Map<String, String> into) {
        if (raw == null || raw.equals("")) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                req.files.put(name, content);
                req.fileNames.put(name, fileName);
            } else if (name != null) {
                req.form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }
}
