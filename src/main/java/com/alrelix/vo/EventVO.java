package com.alrelix.vo;

/** 이벤트 팝업 한 건 (EventBannerInfo 가 채운다) */
public class EventVO {

    public String _id = "";
    /* "image" 이면 이미지, 아니면 글 */
    public String type = "";
    public String event_popup_image_uri = "";
    public String event_popup_move_uri = "";
    public String event_popup_text = "";
}
