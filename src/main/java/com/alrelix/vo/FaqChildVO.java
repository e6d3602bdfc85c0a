package com.alrelix.vo;

/** FAQ 답변 (그룹의 자식) */
public class FaqChildVO {
    public String content = "";
}
