package com.alrelix.vo;

/** FAQ 질문 (목록의 그룹) */
public class FaqGroupVO {
    public String title = "";
}
