/*
 * Parses the sample notes offered to non-members into one object per unit, carrying the note,
 * audio, video and sync addresses plus display names. image_localpath and mp3_localpath start as
 * null, not "", so any check for a downloaded file must test for null.
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 비회원 샘플 노트. noteinfo_nomember 응답의 data: [{"lecture_id","unit_id","unit_name","note_uri","mp3_uri",
 * "sync_data","move_uri","subject_name","publisher_name"}]. image_localpath / mp3_localpath 는 앱이 채운다.
 */
public class SampleNoteInfo {

    public String lecture_id = "";
    public String unit_id = "";
    public String unit_name = "";
    public String note_uri = "";
    public String mp3_uri = "";
    public String sync_data = "";
    /* 동영상 (starplayer) 주소 */
    public String move_uri = "";
    public String subject_name = "";
    public String publisher_name = "";
    /**
     * Parsing never sets these two paths; they stay null until the app stores a path.
     */
    public String image_localpath;
    public String mp3_localpath;

    /** 읽지 못하면 null */
    public ArrayList<SampleNoteInfo> sample_note_info(String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("data");
            ArrayList<SampleNoteInfo> samples = new ArrayList<SampleNoteInfo>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                SampleNoteInfo sample = new SampleNoteInfo();
                sample.lecture_id = item.optString("lecture_id", "");
                sample.unit_id = item.optString("unit_id", "");
                sample.unit_name = item.optString("unit_name", "");
                sample.note_uri = item.optString("note_uri", "");
                sample.mp3_uri = item.optString("mp3_uri", "");
                sample.sync_data = item.optString("sync_data", "");
                sample.move_uri = item.optString("move_uri", "");
                sample.subject_name = item.optString("subject_name", "");
                // Missing keys become "", so an item without move_uri has an empty video address
                // rather than null.
                sample.publisher_name = item.optString("publisher_name", "");
                samples.add(sample);
            }
            return samples;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
