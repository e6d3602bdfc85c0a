package com.alrelix.vo;

/**
 * 단원 한 건. 서버 키(Gson 으로 읽음): teacher_code, unit_id, unit_name, note_uri (페이지 이미지 zip), mp3_uri,
 * sync_data ("MMSS|MMSS|..." 페이지별 시작 시각), streaming_uri, usenote, usemp3, usestreammovie ("y"/"n").
 * 나머지는 앱이 채우는 값 (강의·회원 정보, 내려받은 파일 위치, 북마크, 목록 선택).
 */
public class NoteUnitItemVo {

    public String teacher_code = "";
    public String unit_id = "";
    public String unit_name = "";
    public String note_uri = "";
    public String mp3_uri = "";
    public String sync_data = "";
    public String streaming_uri = "";
    public String usenote = "n";
    public String usemp3 = "n";
    public String usestreammovie = "n";

    public String userID;
    public String lecture_id;
    public String grade_code;
    public String subjectCode;
    public String subjectName;
    public String publisherCode;
    public String publisherName;
    public String bookmarkYn = "n";
    public String image_localpath;
    public String mp3_localpath;
    public String local_rootpath;
    public boolean bSelect = false;

    public String getTeacher_code() { return teacher_code; }
    public String getUnit_id() { return unit_id; }
    public String getUnit_name() { return unit_name; }
    public String getSync_data() { return sync_data; }
    public String getMp3_uri() { return mp3_uri; }
    public String getStreaming_uri() { return streaming_uri; }
    public String getUsenote() { return usenote == null ? "n" : usenote; }
    public String getUsemp3() { return usemp3 == null ? "n" : usemp3; }
    public String getUsestreammovie() { return usestreammovie == null ? "n" : usestreammovie; }
}
