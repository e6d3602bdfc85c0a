package com.alrelix.constant;

/**
 * 학년 코드 (UserInfo.grade_code, 서버와 같은 값). 중학교 1~3학년, 고등학교 1~2학년. "0" 은 전체 학년.
 */
public class GradeCodes {
    public static final String GRADE_1 = "M1";
    public static final String GRADE_2 = "M2";
    public static final String GRADE_3 = "M3";
    public static final String HIGH_SCHOOL_1 = "H1";
    public static final String HIGH_SCHOOL_2 = "H2";
}
