package com.cytavo.isherpa.config;

/**
 * Two shared static strings; both start as null and nothing in this class assigns them.
 */
public class AppConfig {
    public static String valueOne; //스트링변수
    public static String valueTwo; //스트링 변수

}
