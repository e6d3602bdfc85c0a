package com.alrelix.constant;

import com.alrelix.vo.UserInfo;

/**
 * 메모리에 둔 로그인 상태: 로그인한 사용자와 로그인 여부. 저장은 NoteDatabase 의 사용자 표가 한다.
 */
public class LoginManager {

    private static LoginManager instance = null;

    private UserInfo userInfo = null;
    private boolean loggedIn = false;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
