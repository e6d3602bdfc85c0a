/*
 * Shows images in two ways. displayImage either sets a drawable resource id directly or hands an
 * http(s) URL to ServerApi.loadImage. The static loadBitmap downloads and decodes a bitmap
 * synchronously on the calling thread and returns null on any failure.
 */
package com.alrelix.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.alrelix.protocol.ContentInputStream;
import com.alrelix.protocol.ServerApi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 이미지 로더. http(s) 주소는 비동기로(캐시 사용) 받아 뷰에 넣고, "drawable://<리소스 id>" 는 앱
 * 리소스를 바로 넣는다. loadBitmap 은 호출한 스레드에서 바로 받는다.
 */
public class BitmapLoader {

    public enum Mode { CORRECT, NO_ASYNC_TASK }

    private static final String DRAWABLE_PREFIX = "drawable://";
    private static final int TIMEOUT = 15000;

    private Mode loadMode = Mode.CORRECT;

    public void setLoadMode(Mode loadMode) {
        this.loadMode = loadMode;
    }

    public void displayImage(String url, ImageView imageView) {
        if (url.startsWith(DRAWABLE_PREFIX)) {
            imageView.setImageResource(Integer.parseInt(url.substring(DRAWABLE_PREFIX.length())));
        } else {
            ServerApi.loadImage(url, imageView);
        }
    }

    /* 이미지를 받아 Bitmap 으로 돌려줌. 실패하면 null */
    public static Bitmap loadBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200, including redirects and 204, returns null without reading
            // the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // The stream is wrapped so that skips requested by the decoder move fully over the
                // network stream.
                return BitmapFactory.decodeStream(new ContentInputStream(in));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
