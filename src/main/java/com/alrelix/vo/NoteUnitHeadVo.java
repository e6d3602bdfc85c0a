package com.alrelix.vo;

/** 단원 목록의 선생님 머리 (Gson 필드 이름 = JSON 키) */
public class NoteUnitHeadVo {

    private String teacher_code = "";
    private String name = "";
    private String comment = "";
    private String image_uri = "";

    public String getTeacher_code() { return teacher_code; }
    public String getName() { return name; }
    public String getComment() { return comment; }
    public String getImage_uri() { return image_uri; }
}
