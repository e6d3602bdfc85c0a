package com.alrelix.constant;

import com.alrelix.vo.NoteLectureInfo;
import com.alrelix.vo.NoteUnitItemVo;
import com.alrelix.vo.SampleNoteInfo;

/**
 * 화면 사이에 넘기는 값: 고른 강의, 단원, 샘플 노트, 샘플 학년, 메인 탭, 그리고 로컬 캐시 파일의
 * 암호 키(sessionKey, key.txt 에서 읽음).
 */
public class AppSession {

    private static AppSession instance = null;

    // 로컬 캐시(.p 파일) 암호화 키
    public String sessionKey = "";

    private NoteLectureInfo lectureInfo = null;
    private NoteUnitItemVo noteUnitItem = null;
    private SampleNoteInfo sampleNote = null;
    private String sampleGrade = GradeCodes.GRADE_1;
    private int currentTab = 0;

    public static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    // 앱 초기화: 키와 넘기는 값을 모두 비운다
    public void initialize() {
        sessionKey = "";
        clearSession();
    }

    // 로그아웃: 넘기는 값만 비운다 (키는 그대로)
    public void clearSession() {
        lectureInfo = null;
        noteUnitItem = null;
        sampleNote = null;
        sampleGrade = GradeCodes.GRADE_1;
        currentTab = 0;
    }

    public NoteLectureInfo getLectureInfo() {
        return lectureInfo;
    }

    public void setSelectedLecture(NoteLectureInfo lectureInfo) {
        this.lectureInfo = lectureInfo;
    }

    public NoteUnitItemVo getNoteUnitItem() {
        return noteUnitItem;
    }

    public void setNoteUnitItem(NoteUnitItemVo noteUnitItem) {
        this.noteUnitItem = noteUnitItem;
    }

    public SampleNoteInfo getSampleNoteInfo() {
        return sampleNote;
    }

    public void setSampleNote(SampleNoteInfo sampleNote) {
        this.sampleNote = sampleNote;
    }

    public String getSampleGrade() {
        return sampleGrade;
    }

    public void setSampleGrade(String sampleGrade) {
        this.sampleGrade = sampleGrade;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }
}
