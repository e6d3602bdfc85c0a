package com.alrelix.vo;

/**
 * note_unit_listS 응답 전체 (Gson 으로 읽음): {"header":{...},"data":{"unit":[NoteUnitItemVo],"teacher_info":[NoteUnitHeadVo]}}
 */
public class NoteUnitInfoRes {

    private NoteUnitInfo data = new NoteUnitInfo();

    public NoteUnitInfo getData() {
        return data;
    }
}
