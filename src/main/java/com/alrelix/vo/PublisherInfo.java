package com.alrelix.vo;

/** 출판사. 출판사 목록은 Subject2Vo 로 읽고, 이 클래스는 NoteLectureSettingActivity 가 만들어 두기만 한다. */
public class PublisherInfo {
}
