/*
 * Plain holder for one download that DownloadTask reads: the kind, source URL, target File and
 * unit id. Each field stays null until its setter runs.
 */
package com.alrelix.constant;

import java.io.File;

/**
 * DownloadTask 에 넘기는 다운로드 요청: 종류("image" = 노트 zip, "mp3"), 주소, 저장할 파일, 단원 id.
 */
public class DownloadRequest {

    /**
     * DownloadTask compares this with "image" to decide whether to unzip. Any other value keeps
     * the downloaded file as it is.
     */
    private String type;
    private String url;
    private String filePath;
    private File file;
    private String unitId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
