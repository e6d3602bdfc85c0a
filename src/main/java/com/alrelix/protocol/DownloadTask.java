package com.alrelix.protocol;

import android.app.Activity;
import android.os.AsyncTask;

import com.alrelix.constant.DownloadRequest;
import com.alrelix.database.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * DownloadRequest 의 파일을 받아 request.getFile() 에 저장한다. 진행 상황은 getDownloadedSize /
 * getTotalSize / getPercent 로 읽는다. 노트 이미지(type "image")는 zip 이며, 받은 뒤
 * <zip 이 있는 폴더>/<unit_id>/ 에 풀고 zip 은 지운다. mp3 는 받은 그대로 둔다.
 * 끝나면 success 에 결과가 남는다. 실패하거나 취소되면 받던 파일은 지운다.
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT = 15000;

    private final DownloadRequest request;

    public volatile boolean success = false;

    private volatile long downloadedSize = 0;
    private volatile long totalSize = 0;

    public DownloadTask(Activity activity, DownloadRequest request) {
        this.request = request;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getPercent() {
        return totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File file = request.getFile();
        boolean ok = false;
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                totalSize = Math.max(0, conn.getContentLength());
                ok = save(conn.getInputStream(), file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (!ok) {
            file.delete();
        } else if ("image".equals(request.getType())) {
            // 노트 zip 은 단원 폴더에 풀림 (ZipUtils 가 zip 파일을 지움)
            ok = ZipUtils.unzip(file.getPath(), new File(file.getParentFile(), request.getUnitId()).getPath(), false);
        }
        success = ok;
        return ok;
    }

    /* 다 받으면 true, 취소되면 false */
    private boolean save(InputStream in, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int size;
            while ((size = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return false;
                }
                out.write(buffer, 0, size);
                downloadedSize += size;
            }
        } finally {
            out.close();
            in.close();
        }
        return true;
    }
}
