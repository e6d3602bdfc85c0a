/*
 * Parses the main banner response into MainBannerVO items read through getters, and rejects any
 * response whose shared header is not "200".
 */
package com.alrelix.vo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * BannerList 응답의 data: [{"banner_image_url","banner_link","banner_kind"}].
 * banner_kind 는 WV_STUDY, WV_EXPERIENCE, WV_EVENT 또는 "" (외부 브라우저로 link 를 연다).
 */
public class MainBannerVO {

    private String bannerImageUrl = "";
    private String bannerLink = "";
    private String bannerKind = "";

    public String getBannerImageUrl() { return bannerImageUrl; }
    public void setBannerImageUrl(String url) { bannerImageUrl = url; }
    public String getBannerLink() { return bannerLink; }
    public void setBannerLink(String link) { bannerLink = link; }
    public String getBannerKind() { return bannerKind; }

    /** 읽지 못하거나 result_code 가 "200" 이 아니면 null */
    public ArrayList<MainBannerVO> setMainBannerList(String json) {
        try {
            // A malformed body throws here and ends in null; HeaderInfo then parses the same text
            // a second time on its own.
            JSONObject root = new JSONObject(json);
            // A "500" header, or a header that could not be read, returns null even when data
            // holds banners.
            if (!new HeaderInfo().getHeaderInfo(json).result_code.equals("200")) return null;
            JSONArray list = root.getJSONArray("data");
            ArrayList<MainBannerVO> banners = new ArrayList<MainBannerVO>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                MainBannerVO banner = new MainBannerVO();
                banner.bannerImageUrl = item.optString("banner_image_url", "");
                banner.bannerLink = item.optString("banner_link", "");
                banner.bannerKind = item.optString("banner_kind", "");
                banners.add(banner);
            }
            return banners;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
