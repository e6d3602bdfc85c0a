package com.alrelix.vo;

import java.util.ArrayList;
import java.util.List;

/** note_unit_listS 응답의 data: 강의의 단원들과 그 단원을 맡은 선생님들 (Gson 필드 이름 = JSON 키) */
public class NoteUnitInfo {

    private List<NoteUnitItemVo> unit = new ArrayList<NoteUnitItemVo>();
    private List<NoteUnitHeadVo> teacher_info = new ArrayList<NoteUnitHeadVo>();

    /** 매번 같은 목록을 돌려준다 (항목을 고치면 그대로 남는다) */
    public List<NoteUnitItemVo> getUnit() {
        return unit;
    }

    public List<NoteUnitHeadVo> getTeacher_info() {
        return teacher_info;
    }
}
