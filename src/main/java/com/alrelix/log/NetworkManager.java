package com.alrelix.log;

/**
 * SiboongApplication.networkManager 에 담기기만 하고 읽히지 않는다: 멤버 없음.
 */
public class NetworkManager {
}
