/*
 * Simple list-row model holding a title and a subtitle. Both stay null until their setters are
 * called.
 */
package com.alrelix.constant;

/**
 * 목록 한 줄: 제목과 부제목.
 */
public class MenuItem {

    private String title;
    private String subtitle;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
