/*
 * Apache DefaultHttpClient preset with a User-Agent and 20-second connect and socket timeouts.
 * create builds and configures one. release shuts down its connection manager, after which the
 * client cannot send more requests.
 */
package com.alrelix.database;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * User-Agent 와 타임아웃을 정한 HttpClient. 다 쓴 뒤 release() 로 연결을 닫는다.
 */
public class HttpClientWrapper extends DefaultHttpClient {

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 20000;

    public static HttpClientWrapper create(String userAgent) {
        HttpClientWrapper client = new HttpClientWrapper();
        HttpParams params = client.getParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        return client;
    }

    public void release() {
        getConnectionManager().shutdown();
    }
}
