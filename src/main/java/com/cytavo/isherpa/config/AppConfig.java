package com.cytavo.isherpa.config;

/**
 * Server addresses, set by SiboongApplication.onCreate from the string resources url_host,
 * url_mobile and default_banner_link.
 */
public class AppConfig {
    public static String serverUrl; //스트링변수
    public static String urlMobile; //스트링 변수
    public static String DEFAULT_BANNER_LINK; // 메인 기본 배너 링크

}
