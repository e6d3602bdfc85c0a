/*
 * Each call runs one HTTP request on a new thread and posts the result to the Handler given at
 * construction. request, requestWithParams and requestWithFile all go through send, which picks
 * GET, URL-encoded POST or multipart POST depending on which arguments are non-null. fetchBitmap
 * uses BitmapLoader instead. Since every call has its own thread, several calls on one instance
 * may deliver their results in any order.
 */
package com.alrelix.protocol;

import android.graphics.Bitmap;
import android.os.Handler;

import com.alrelix.database.BitmapLoader;
import com.alrelix.log.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 요청 하나를 작업 스레드에서 보내고, 결과를 생성자로 받은 Handler 로 보낸다.
 * - 문자열 응답: what = HTTP 상태 코드(연결 실패 시 0), obj = 응답 본문. 2xx 가 아니거나 실패하면 "".
 * - fetchBitmap: 성공하면 what = 200, obj = Bitmap. 실패하면 what = 0, obj = null.
 */
public class HttpRequest {

    private static final int TIMEOUT = 15000;
    private static final String CRLF = "\r\n";
    private static final String UTF8 = "UTF-8";

    /**
     * May be null, in which case results are dropped. Messages are handled on the thread of the
     * Handler's Looper.
     */
    private final Handler handler;

    public HttpRequest(Handler handler) {
        this.handler = handler;
    }

    /* GET */
    public void request(String url) {
        send(url, null, null, null);
    }

    /* form POST (UTF-8) */
    public void requestWithParams(String url, ArrayList<BasicNameValuePair> params) {
        send(url, params, null, null);
    }

    /* multipart POST: 파라미터들과 파일 하나 */
    public void requestWithFile(String url, ArrayList<BasicNameValuePair> params, String fileField, File file) {
        send(url, params, fileField, file);
    }

    /**
     * loadBitmap blocks, so it runs on a new thread. A failure is reported only as what 0 with
     * null, without any status code.
     */
    public void fetchBitmap(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapLoader.loadBitmap(url);
                deliver(bitmap != null ? HttpURLConnection.HTTP_OK : 0, bitmap);
            }
        }).start();
    }

    private void send(final String url, final ArrayList<BasicNameValuePair> params, final String fileField, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These start as 0 and "", so a failure before getResponseCode, such as a bad URL,
                // a timeout or a refused connection, delivers what 0 with empty text.
                int code = 0;
                String text = "";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    // A file forces multipart even when params is null. With neither, no body is
                    // written and the request stays a GET.
                    if (file != null) {
                        writeMultipart(conn, params, fileField, file);
                    } else if (params != null) {
                        writeForm(conn, params);
                    }
                    code = conn.getResponseCode();
                    // Only 2xx bodies are read. For 404 or 500 the code is still delivered but the
                    // text stays "", since getInputStream throws for error statuses.
                    if (code / 100 == 2) {
                        text = FileStore.readAll(conn.getInputStream());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                deliver(code, text);
            }
        }).start();
    }

    /**
     * Messages from send carry a String and messages from fetchBitmap carry a Bitmap, so handlers
     * check what first.
     */
    private void deliver(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private static void writeForm(HttpURLConnection conn, ArrayList<BasicNameValuePair> params) throws IOException {
        // URL-encodes every pair. For example, (q, "a b") and (n, "1") become "q=a+b&n=1".
        byte[] body = URLEncodedUtils.format(params, UTF8).getBytes(UTF8);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is encoded before the connection opens, so its exact length can be declared and
        // the body streamed without buffering.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private static void writeMultipart(HttpURLConnection conn, ArrayList<BasicNameValuePair> params, String fileField, File file) throws IOException {
        // Built from the current time. The same value goes into the Content-Type header and opens
        // each part.
        String boundary = "----HttpRequest" + System.currentTimeMillis();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        try {
            if (params != null) {
                for (BasicNameValuePair param : params) {
                    out.write(("--" + boundary + CRLF
                            + "Content-Disposition: form-data; name=\"" + param.getName() + "\"" + CRLF + CRLF
                            + param.getValue() + CRLF).getBytes(UTF8));
                }
            }
            // Guessed from the file extension, so "photo.jpg" gives image/jpeg. An unknown
            // extension falls back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            out.write(("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"" + CRLF
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF).getBytes(UTF8));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int size;
                // The file is copied in 8 KB chunks. With no streaming mode set, the connection
                // buffers the whole body before sending.
                while ((size = in.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
            } finally {
                in.close();
            }
            // A CRLF ends the file bytes, then the boundary followed by "--" closes the body.
            // Without this line the multipart body is incomplete.
            out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes(UTF8));
        } finally {
            out.close();
        }
    }
}
