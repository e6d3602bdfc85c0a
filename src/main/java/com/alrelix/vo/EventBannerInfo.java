/*
 * Parses the event banner response into one EventVO; when the body or its data object cannot be
 * read, the previous eventInfo is kept.
 */
package com.alrelix.vo;

import org.json.JSONObject;

/**
 * event_banner_list 응답의 data: 진행 중인 이벤트
 * {"_id","type","event_popup_image_uri","event_popup_move_uri","event_popup_text"}, 없으면 {}.
 */
public class EventBannerInfo {

    public EventVO eventInfo = null;

    /**
     * A data of {} still yields an EventVO whose five fields are all "", so callers test the
     * fields rather than null; eventInfo stays null only if no parse has ever succeeded.
     */
    public EventBannerInfo reqJson(String json) {
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            EventVO event = new EventVO();
            event._id = data.optString("_id", "");
            event.type = data.optString("type", "");
            event.event_popup_image_uri = data.optString("event_popup_image_uri", "");
            event.event_popup_move_uri = data.optString("event_popup_move_uri", "");
            event.event_popup_text = data.optString("event_popup_text", "");
            eventInfo = event;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
