// Stand-in for the backend's web pages that the app shows in its WebViews: member pages answering through
// the app's JS bridge (window.android), study trace, ten-days experience, event, quiz and notice pages.
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Every page is a plain form. A GET shows it, a POST to the same path does the work. Where a page
 * answers the app, its reply holds one script line calling the bridge with a single-quoted argument, e.g.
 * <pre>android.completeLogin('{"user_id":"kim01","auto_login":"Y"}')</pre>
 * (a test pulls it out with {@code completeLogin\('([^']*)'\)} and passes it to the bridge itself).
 * <ul>
 * <li>m_login.aspx: POST user_id, password, auto_login=Y → completeLogin('{"user_id","auto_login"}');
 *     a wrong id or password shows the form again with a message</li>
 * <li>m_join.aspx: POST user_id, password, password2, user_name, nick_name, grade_code, local_a_code,
 *     local_b_code → the member is added, completeJoin()</li>
 * <li>m_Passwd_Change.aspx?memberId=: POST memberId, old_password, new_password, new_password2 →
 *     completeEdit('{"result":"Y|N|E|3","msg"}') (N wrong password, E new password not valid, 3 no member)</li>
 * <li>m_Edit_Check.aspx?memberId=: POST memberId, password → completeEdit Y (the app then opens m_Edit) or N</li>
 * <li>m_Edit.aspx?memberId=: POST memberId, user_name, nick_name, grade_code → completeEdit 3 (saved, the
 *     app shows msg and closes) or E</li>
 * <li>studyTrace/List.aspx?userId=&SearchType=Regdate|Like|Comment|MyContent, Write.aspx (POST userId,
 *     title, content, file_name → back to the list), View.aspx?idx=&userId= (POST action=like|comment, text);
 *     the pages define mf_Write, mf_StudyTraceInsert and mf_FileAttachCallback(result, fileName)</li>
 * <li>Experience/frm_TendaysExperience.aspx?userId=, frm_TendaysExperienceApply.aspx (POST userId): ten days
 *     free, once a member</li>
 * <li>EventNew/Event.aspx?idx=, Quiz/Quiz.aspx?id=&userId= (POST id, userId, answer: one answer a quiz a
 *     member, recorded for the ranking), protocol/notice_detail.aspx?idx=, Member/privacy_policy.html</li>
 * </ul>
 */
class StubPages {

    static final String MEMBER = "/Mobile/Sibung3/Member/";
    static final String STUDY = "/Mobile/Sibung3/Wview/studyTrace/";
    static final String EXPERIENCE = "/Mobile/Sibung3/Wview/Experience/";
    static final String EVENT = "/Mobile/Sibung3/Wview/EventNew/Event.aspx";
    static final String QUIZ = "/Mobile/Sibung3/Wview/Quiz/Quiz.aspx";
    static final String NOTICE = StubServer.PROTOCOL + "notice_detail.aspx";

    private final StubServer s;

    StubPages(StubServer server) {
        this.s = server;
    }

    void serve(StubServer.Req req) throws IOException {
        String html;
        switch (req.path) {
            case MEMBER + "m_login.aspx": html = login(req); break;
            case MEMBER + "m_join.aspx": html = join(req); break;
            case MEMBER + "m_Passwd_Change.aspx": html = passwordChange(req); break;
            case MEMBER + "m_Edit_Check.aspx": html = editCheck(req); break;
            case MEMBER + "m_Edit.aspx": html = edit(req); break;
            case MEMBER + "privacy_policy.html": html = privacy(); break;
            case STUDY + "List.aspx": html = studyList(req); break;
            case STUDY + "Write.aspx": html = studyWrite(req); break;
            case STUDY + "View.aspx": html = studyView(req); break;
            case EXPERIENCE + "frm_TendaysExperience.aspx": html = tenDays(req); break;
            case EXPERIENCE + "frm_TendaysExperienceApply.aspx": html = tenDaysApply(req); break;
            case EVENT: html = event(req); break;
            case QUIZ: html = quiz(req); break;
            case NOTICE: html = notice(req); break;
            default:
                StubServer.send(req.ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        if (html != null) StubServer.send(req.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- member pages

    private String login(StubServer.Req req) {
        String msg = "";
        if (req.post()) {
            StubServer.Member m = s.members.get(req.f("user_id"));
            if (m != null && m.password.equals(req.f("password"))) {
                String json = StubServer.GSON.toJson(StubServer.map("user_id", m.id,
                        "auto_login", req.f("auto_login").equals("Y") ? "Y" : "N"));
                return page("로그인", "<p>로그인 되었습니다.</p>" + bridge("completeLogin('" + js(json) + "')"));
            }
            msg = "아이디 또는 비밀번호가 올바르지 않습니다.";
        }
        return page("로그인", message(msg)
                + "<form method=\"post\" action=\"m_login.aspx\">"
                + input("아이디", "user_id", "text", req.f("user_id")) + input("비밀번호", "password", "password", "")
                + "<p><label><input type=\"checkbox\" name=\"auto_login\" value=\"Y\" checked> 자동 로그인</label></p>"
                + "<button type=\"submit\">로그인</button></form><p><a href=\"m_join.aspx\">회원가입</a></p>");
    }

    private String join(StubServer.Req req) {
        String msg = "";
        if (req.post()) {
            msg = joinProblem(req);
            if (msg.equals("")) {
                StubServer.Member m = new StubServer.Member();
                m.id = req.f("user_id");
                m.password = req.f("password");
                m.name = req.f("user_name");
                m.nick = req.f("nick_name");
                m.grade = req.f("grade_code");
                m.localA = req.f("local_a_code");
                m.localB = req.f("local_b_code");
                s.members.put(m.id, m);
                return page("회원가입", "<p>" + esc(m.nick) + "님, 가입을 축하합니다.</p>"
                        + "<p><a href=\"m_login.aspx\">로그인 하기</a></p>" + bridge("completeJoin()"));
            }
        }
        return page("회원가입", message(msg)
                + "<form method=\"post\" action=\"m_join.aspx\">"
                + input("아이디 (영문 소문자·숫자 4~12자)", "user_id", "text", req.f("user_id"))
                + input("비밀번호 (4자 이상)", "password", "password", "") + input("비밀번호 확인", "password2", "password", "")
                + input("이름", "user_name", "text", req.f("user_name")) + input("닉네임", "nick_name", "text", req.f("nick_name"))
                + gradeSelect(req.f("grade_code"))
                + input("지역 코드", "local_a_code", "text", req.f("local_a_code"))
                + input("구/군 코드", "local_b_code", "text", req.f("local_b_code"))
                + "<button type=\"submit\">가입하기</button></form>");
    }

    private String joinProblem(StubServer.Req req) {
        if (!req.f("user_id").matches("[a-z0-9]{4,12}")) return "아이디는 영문 소문자와 숫자 4~12자입니다.";
        if (s.members.containsKey(req.f("user_id"))) return "이미 사용 중인 아이디입니다.";
        if (req.f("password").length() < 4) return "비밀번호는 4자 이상입니다.";
        if (!req.f("password").equals(req.f("password2"))) return "비밀번호가 서로 다릅니다.";
        if (req.f("user_name").equals("")) return "이름을 입력해 주세요.";
        if (req.f("nick_name").length() < 2) return "닉네임은 2자 이상입니다.";
        if (s.nickTaken(req.f("nick_name"), "")) return "이미 사용 중인 닉네임입니다.";
        if (!s.seed.getAsJsonObject("grades").has(req.f("grade_code"))) return "학년을 선택해 주세요.";
        if (s.districtName(req.f("local_a_code"), req.f("local_b_code")).equals("")) return "지역을 선택해 주세요.";
        return "";
    }

    private String passwordChange(StubServer.Req req) {
        String id = req.post() ? req.f("memberId") : req.q("memberId");
        StubServer.Member m = s.members.get(id);
        if (req.post()) {
            if (m == null) return edited("비밀번호 변경", "3", "회원 정보가 없습니다.");
            if (!m.password.equals(req.f("old_password"))) return edited("비밀번호 변경", "N", "현재 비밀번호가 다릅니다.");
            String pw = req.f("new_password");
            if (pw.length() < 6 || pw.length() > 20) return edited("비밀번호 변경", "E", "새 비밀번호는 6~20자입니다.");
            if (!pw.equals(req.f("new_password2"))) return edited("비밀번호 변경", "E", "새 비밀번호가 서로 다릅니다.");
            if (pw.equals(m.password)) return edited("비밀번호 변경", "E", "지금과 다른 비밀번호를 입력해 주세요.");
            m.password = pw;
            m.pwdChange = false;
            return edited("비밀번호 변경", "Y", "비밀번호가 변경되었습니다.");
        }
        return page("비밀번호 변경", (m != null && m.pwdChange ? "<p>안전을 위해 비밀번호를 바꿔 주세요.</p>" : "")
                + "<form method=\"post\" action=\"m_Passwd_Change.aspx\">" + hidden("memberId", id)
                + input("현재 비밀번호", "old_password", "password", "") + input("새 비밀번호 (6~20자)", "new_password", "password", "")
                + input("새 비밀번호 확인", "new_password2", "password", "") + "<button type=\"submit\">변경하기</button></form>");
    }

    private String editCheck(StubServer.Req req) {
        String id = req.post() ? req.f("memberId") : req.q("memberId");
        if (req.post()) {
            StubServer.Member m = s.members.get(id);
            if (m == null) return edited("회원정보 수정", "3", "회원 정보가 없습니다.");
            if (!m.password.equals(req.f("password"))) return edited("회원정보 수정", "N", "비밀번호가 다릅니다.");
            return edited("회원정보 수정", "Y", "");
        }
        return page("회원정보 수정", "<p>비밀번호를 한 번 더 입력해 주세요.</p><form method=\"post\" action=\"m_Edit_Check.aspx\">"
                + hidden("memberId", id) + input("비밀번호", "password", "password", "") + "<button type=\"submit\">확인</button></form>");
    }

    private String edit(StubServer.Req req) {
        String id = req.post() ? req.f("memberId") : req.q("memberId");
        StubServer.Member m = s.members.get(id);
        if (m == null) return req.post() ? edited("회원정보 수정", "3", "회원 정보가 없습니다.") : page("회원정보 수정", "<p>회원 정보가 없습니다.</p>");
        if (req.post()) {
            if (req.f("user_name").equals("")) return edited("회원정보 수정", "E", "이름을 입력해 주세요.");
            if (req.f("nick_name").length() < 2) return edited("회원정보 수정", "E", "닉네임은 2자 이상입니다.");
            if (s.nickTaken(req.f("nick_name"), m.id)) return edited("회원정보 수정", "E", "이미 사용 중인 닉네임입니다.");
            if (!s.seed.getAsJsonObject("grades").has(req.f("grade_code"))) return edited("회원정보 수정", "E", "학년을 선택해 주세요.");
            m.name = req.f("user_name");
            m.nick = req.f("nick_name");
            m.grade = req.f("grade_code");
            return edited("회원정보 수정", "3", "회원 정보가 수정되었습니다.");
        }
        return page("회원정보 수정", "<form method=\"post\" action=\"m_Edit.aspx\">" + hidden("memberId", m.id)
                + "<p>아이디: " + esc(m.id) + "</p>" + input("이름", "user_name", "text", m.name)
                + input("닉네임", "nick_name", "text", m.nick) + gradeSelect(m.grade) + "<button type=\"submit\">저장</button></form>");
    }

    /** The reply of a password or member page: completeEdit with {"result","msg"}. */
    private String edited(String title, String result, String msg) {
        String json = StubServer.GSON.toJson(StubServer.map("result", result, "msg", msg));
        return page(title, message(msg) + bridge("completeEdit('" + js(json) + "')"));
    }

    /** The privacy policy the settings screen opens (R.string.url_privacy_policy): the member policy of the seed. */
    private String privacy() {
        StringBuilder sb = new StringBuilder();
        for (com.google.gson.JsonElement e : s.policy("member_policy")) {
            sb.append("<h4>").append(esc(StubServer.str(e.getAsJsonObject(), "title"))).append("</h4><p>")
                    .append(esc(StubServer.str(e.getAsJsonObject(), "content"))).append("</p>");
        }
        return page("개인정보 처리방침", sb.toString());
    }

    // ---------------------------------------------------------------- study trace

    private String studyList(StubServer.Req req) {
        String user = req.q("userId");
        String sort = req.q("SearchType");
        List<StubServer.Post> list = new ArrayList<StubServer.Post>();
        for (StubServer.Post p : s.posts) {
            if (!sort.equals("MyContent") || p.user.equals(user)) list.add(p);
        }
        Collections.reverse(list);
        if (sort.equals("Like")) list.sort((a, b) -> b.likes.size() - a.likes.size());
        if (sort.equals("Comment")) list.sort((a, b) -> b.comments.size() - a.comments.size());
        StringBuilder sb = new StringBuilder("<ul>");
        for (StubServer.Post p : list) {
            sb.append("<li><a href=\"View.aspx?idx=").append(p.idx).append("&amp;userId=").append(url(user)).append("\">")
                    .append(esc(p.title)).append("</a> ").append(esc(nick(p.user))).append(" · ").append(p.date.format(StubServer.DAY))
                    .append(" · 좋아요 ").append(p.likes.size()).append(" · 댓글 ").append(p.comments.size()).append("</li>");
        }
        sb.append("</ul>");
        if (list.isEmpty()) sb.append("<p>글이 없습니다.</p>");
        return page("공부흔적", sb + "<script>var userId='" + js(user) + "';"
                + "function mf_Write(){ if(userId==''){ alert('로그인 후 글을 쓸 수 있습니다.'); return; }"
                + " location.href='Write.aspx?userId='+encodeURIComponent(userId); }</script>");
    }

    private String studyWrite(StubServer.Req req) throws IOException {
        String user = req.post() ? req.f("userId") : req.q("userId");
        if (req.post()) {
            String msg = "";
            if (!s.members.containsKey(user)) msg = "로그인 후 글을 쓸 수 있습니다.";
            else if (req.f("title").equals("")) msg = "제목을 입력해 주세요.";
            if (msg.equals("")) {
                StubServer.Post p = new StubServer.Post();
                p.idx = s.posts.size() + 1;
                p.user = user;
                p.title = req.f("title");
                p.content = req.f("content");
                p.fileName = req.f("file_name");
                p.date = LocalDate.now();
                s.posts.add(p);
                StubServer.redirect(req.ex, "List.aspx?userId=" + url(user));
                return null;
            }
            return page("글쓰기", message(msg));
        }
        return page("글쓰기", "<form id=\"writeForm\" method=\"post\" action=\"Write.aspx\">" + hidden("userId", user)
                + input("제목", "title", "text", "") + "<p><textarea name=\"content\" rows=\"6\"></textarea></p>"
                + "<input type=\"hidden\" id=\"file_name\" name=\"file_name\" value=\"\"><img id=\"preview\" style=\"max-width:100%\">"
                + "<p><button type=\"button\" onclick=\"android.mf_FileAttach()\">사진 첨부</button></p></form>"
                + "<script>function mf_StudyTraceInsert(){ var f=document.getElementById('writeForm');"
                + " if(f.title.value==''){ alert('제목을 입력해 주세요.'); return; } f.submit(); }"
                + "function mf_FileAttachCallback(result, fileName){ if(result!='Y'){ alert('사진을 올리지 못했습니다.'); return; }"
                + " document.getElementById('file_name').value=fileName;"
                + " document.getElementById('preview').src='" + StubFiles.UPLOAD + "'+fileName; }</script>");
    }

    private String studyView(StubServer.Req req) throws IOException {
        String user = req.post() ? req.f("userId") : req.q("userId");
        StubServer.Post post = null;
        String idx = req.post() ? req.f("idx") : req.q("idx");
        for (StubServer.Post p : s.posts) {
            if (String.valueOf(p.idx).equals(idx)) post = p;
        }
        if (post == null) return page("공부흔적", "<p>없는 글입니다.</p>");
        if (req.post()) {
            if (!s.members.containsKey(user)) return page("공부흔적", message("로그인 후 이용할 수 있습니다."));
            if (req.f("action").equals("like")) post.likes.add(user);
            if (req.f("action").equals("comment") && !req.f("text").equals("")) post.comments.add(new String[]{user, req.f("text")});
            StubServer.redirect(req.ex, "View.aspx?idx=" + post.idx + "&userId=" + url(user));
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<h4>").append(esc(post.title)).append("</h4><p>").append(esc(nick(post.user))).append(" · ")
                .append(post.date.format(StubServer.DAY)).append("</p><p>").append(esc(post.content)).append("</p>");
        if (!post.fileName.equals("")) sb.append("<img style=\"max-width:100%\" src=\"").append(StubFiles.UPLOAD).append(esc(post.fileName)).append("\">");
        sb.append("<form method=\"post\" action=\"View.aspx\">").append(hidden("idx", "" + post.idx)).append(hidden("userId", user))
                .append(hidden("action", "like")).append("<button type=\"submit\">좋아요 ").append(post.likes.size()).append("</button></form><ul>");
        for (String[] c : post.comments) sb.append("<li>").append(esc(nick(c[0]))).append(": ").append(esc(c[1])).append("</li>");
        sb.append("</ul><form method=\"post\" action=\"View.aspx\">").append(hidden("idx", "" + post.idx)).append(hidden("userId", user))
                .append(hidden("action", "comment")).append("<input name=\"text\"><button type=\"submit\">댓글</button></form>");
        return page("공부흔적", sb.toString());
    }

    // ---------------------------------------------------------------- ten days, event, quiz, notice

    private String tenDays(StubServer.Req req) {
        String user = req.q("userId");
        String body = "<p>10일 동안 모든 비법노트를 무료로 볼 수 있습니다.</p>";
        if (!s.members.containsKey(user)) return page("10일 무료체험", body + "<p>로그인 후 신청할 수 있습니다.</p>");
        LocalDate start = s.tenDays.get(user);
        if (start != null) return page("10일 무료체험", body + period(start));
        return page("10일 무료체험", body + "<form method=\"post\" action=\"frm_TendaysExperienceApply.aspx\">" + hidden("userId", user)
                + "<button type=\"submit\">신청하기</button></form>");
    }

    private String tenDaysApply(StubServer.Req req) {
        String user = req.post() ? req.f("userId") : req.q("userId");
        if (!s.members.containsKey(user)) return page("10일 무료체험", message("로그인 후 신청할 수 있습니다."));
        LocalDate start = s.tenDays.get(user);
        if (start != null) return page("10일 무료체험", message("이미 신청하셨습니다.") + period(start));
        if (!req.post()) return tenDays(req);
        s.tenDays.put(user, LocalDate.now());
        return page("10일 무료체험", "<p>신청되었습니다.</p>" + period(LocalDate.now()));
    }

    private static String period(LocalDate start) {
        return "<p>체험 기간: " + start.format(StubServer.DAY) + " ~ " + start.plusDays(9).format(StubServer.DAY) + "</p>";
    }

    private String event(StubServer.Req req) {
        JsonObject ev = s.seed.getAsJsonObject("event");
        if (!StubServer.str(ev, "_id").equals(req.q("idx"))) return page("이벤트", "<p>종료되었거나 없는 이벤트입니다.</p>");
        return page(StubServer.str(ev, "title"), "<img style=\"max-width:100%\" src=\"" + StubFiles.IMG + esc(StubServer.str(ev, "image"))
                + ".png\"><p>" + esc(StubServer.str(ev, "text")) + "</p>");
    }

    private String quiz(StubServer.Req req) {
        String id = req.post() ? req.f("id") : req.q("id");
        String user = req.post() ? req.f("userId") : req.q("userId");
        JsonObject quiz = s.quiz(id);
        if (quiz == null) return page("퀴즈", "<p>없는 퀴즈입니다.</p>");
        JsonArray choices = quiz.getAsJsonArray("choices");
        StubServer.QuizResult done = null;
        for (StubServer.QuizResult r : s.quizResults) {
            if (r.user.equals(user) && r.quizId.equals(id)) done = r;
        }
        if (req.post()) {
            if (!s.members.containsKey(user)) return page("퀴즈", message("로그인 후 참여할 수 있습니다."));
            if (done != null) return page("퀴즈", message("이미 참여한 퀴즈입니다."));
            StubServer.QuizResult r = new StubServer.QuizResult();
            r.user = user;
            r.quizId = id;
            r.correct = req.f("answer").equals(quiz.get("answer").getAsString());
            r.date = LocalDate.now();
            s.quizResults.add(r);
            String answer = choices.get(quiz.get("answer").getAsInt()).getAsString();
            return page("퀴즈", r.correct ? "<p>정답입니다! " + quiz.get("point").getAsInt() + "점</p>"
                    : "<p>아쉬워요. 정답은 " + esc(answer) + " 입니다.</p>");
        }
        StringBuilder sb = new StringBuilder("<p>" + esc(StubServer.str(quiz, "question")) + "</p>");
        if (done != null) return page(StubServer.str(quiz, "subject_name"), sb + "<p>이미 참여한 퀴즈입니다.</p>");
        sb.append("<form method=\"post\" action=\"Quiz.aspx\">").append(hidden("id", id)).append(hidden("userId", user));
        for (int i = 0; i < choices.size(); i++) {
            sb.append("<p><label><input type=\"radio\" name=\"answer\" value=\"").append(i).append("\"> ")
                    .append(esc(choices.get(i).getAsString())).append("</label></p>");
        }
        return page(StubServer.str(quiz, "subject_name"), sb + "<button type=\"submit\">제출</button></form>");
    }

    private String notice(StubServer.Req req) {
        for (JsonObject n : s.notices()) {
            if (StubServer.str(n, "idx").equals(req.q("idx"))) {
                return page(StubServer.str(n, "title"), "<p>" + StubServer.str(n, "date") + "</p><p>" + esc(StubServer.str(n, "content")) + "</p>");
            }
        }
        return page("공지사항", "<p>없는 공지입니다.</p>");
    }

    // ---------------------------------------------------------------- html

    private String nick(String user) {
        StubServer.Member m = s.members.get(user);
        return m == null ? user : m.nick;
    }

    private String gradeSelect(String selected) {
        StringBuilder sb = new StringBuilder("<p>학년 <select name=\"grade_code\">");
        for (Map.Entry<String, com.google.gson.JsonElement> e : s.seed.getAsJsonObject("grades").entrySet()) {
            sb.append("<option value=\"").append(e.getKey()).append(e.getKey().equals(selected) ? "\" selected>" : "\">")
                    .append(esc(e.getValue().getAsString())).append("</option>");
        }
        return sb.append("</select></p>").toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    private static String bridge(String call) {
        return "<script>if (window.android) { android." + call + "; }</script>";
    }

    private static String message(String msg) {
        return msg.equals("") ? "" : "<p class=\"msg\">" + esc(msg) + "</p>";
    }

    private static String input(String label, String name, String type, String value) {
        return "<p>" + esc(label) + " <input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\"></p>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** For a single-quoted JavaScript string inside a script element. */
    static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/");
    }

    static String url(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
