/*
 * Sends native ad and ad meta GET requests to the ad server, one background thread per request,
 * and hands the outcome to a NativeAdCallback on the main thread. Each request builds an
 * HttpThread that opens the connection, follows redirects by hand, joins the body lines into one
 * string, and then posts a Runnable to a static main-looper Handler. That Runnable reports an
 * empty body as error 5000 after a timeout and 200 otherwise, and a non-empty body as success or
 * as the error code NativeAdResponseChecker reads from it. The spot key is stored on the
 * controller by requestNativeAd and is read only when the reply is logged.
 */
package com.igaworks.displayad.nativead;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.displayad.common.util.DebugLog;
import com.igaworks.displayad.part.onespot.video.network.AdConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class NativeAdNetController {

    public final String tag = "IgawNativeAdNetController";
    /**
     * Milliseconds, used as both connect and read timeout on the first connection and on every
     * redirected one.
     */
    public final int timeout = 5000;
    /**
     * The caller's query string is appended right after qrstr= with no encoding here.
     */
    private final String nativeAdUrl = AdConfig.adServerUrl + "/DA/AdsCenter/AdsCenterService.svc/GetNativeAdvertisingBEQ?qrstr=";
    private final String nativeAdMetaUrl = AdConfig.adServerUrl + "/DA/AdsCenter/AdsCenterService.svc/GetNativeAdvertisingMetaBEQ?qrstr=";
    /**
     * Static and bound to the main looper, so callbacks from every controller run on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the key of the latest requestNativeAd call, which meta requests leave unchanged. With
     * overlapping requests, the log shows whichever key was set last.
     */
    private String spotKey;

    public NativeAdNetController(){
    }

    /**
     * Uses request type 1; the query is appended to the meta URL as is, and the reply reaches the
     * callback as a native ad's does.
     */
    public void requestNativeAdMeta(String query, NativeAdCallback callback){
        HttpThread httpThread = new HttpThread(1, (nativeAdMetaUrl + query), callback);
        httpThread.start();
    }

    /**
     * Uses request type 0 and returns at once. The result arrives later through the callback on
     * the main thread.
     */
    public void requestNativeAd(String spotKey, String query, NativeAdCallback callback){
        this.spotKey = spotKey;
        HttpThread httpThread = new HttpThread(0, (nativeAdUrl + query), callback);
        httpThread.start();
    }

    /**
     * Handles one request per instance. Its fields are written on this thread and then read by the
     * Runnable that notifyCallback posts to the main thread.
     */
    private class HttpThread extends Thread{
        private final String threadName = "GetHttpThread";
        private int requestType;
        /**
         * Stays "" when no stream is obtained or read, which notifyCallback reports as a failure.
         */
        private String responseBody = "";
        private String url = "";
        private NativeAdCallback callback;
        /**
         * Set by a SocketTimeoutException of the request. It lets an empty body be reported as code
         * 5000 instead of 200.
         */
        private boolean timedOut;

        private HttpThread(int requestType, String url, NativeAdCallback callback){
            super();
            this.requestType = requestType;
            this.url = url;
            this.callback = callback;
            timedOut = false;
        }

        // Follows up to five http/https redirects by hand (never from https to http); returns null on an illegal redirect.
        private InputStream followRedirects(URLConnection conn) {
            InputStream inputStream = null;
            boolean redirect = false;
            int redirects = 0;
            try {
                do {
                    // Automatic following is turned off so each hop can be checked against the
                    // protocol and count limits below.
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                    }

                    // This sends the request. A timeout is marked; any exception ends the loop and
                    // returns whatever stream was last obtained.
                    inputStream = conn.getInputStream();
                    redirect = false;

                    if (conn instanceof HttpURLConnection) {
                        HttpURLConnection http = (HttpURLConnection) conn;
                        int stat = http.getResponseCode();
                        DebugLog.logDebug(Thread.currentThread(), "URL status: " + stat);
                        // Treats 300, 301, 302, 303, 305 and 307 as redirects, while 304 and 306
                        // fall through. With a non-redirect status the loop ends and the stream
                        // already obtained is returned.
                        if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
                            URL base = http.getURL();
                            String location = http.getHeaderField("Location");

                            URL target = null;
                            if (location != null) {
                                target = new URL(base, location);
                            }
                            http.disconnect();

                            // The count check runs before the increment, so five hops are followed
                            // and a sixth redirect is rejected.
                            if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https"))
                                    || (base.getProtocol().equals("https") && !target.getProtocol().equals("https"))
                                    || redirects >= 5) {
                                DebugLog.logDebug(Thread.currentThread(), "illegal URL redirect");
                                return null;
                            }

                            redirect = true;
                            conn = target.openConnection();
                            conn.setConnectTimeout(timeout);
                            conn.setReadTimeout(timeout);
                            redirects++;
                        }
                    }
                } while (redirect);
            } catch (SocketTimeoutException e) {
                timedOut = true;
            } catch (Exception e) {
            }

            // Null if the very first getInputStream threw, for example on a timeout.
            return inputStream;
        }

        // Native ad and meta requests (types 0, 1 and 2) report back to the callback.
        private void notifyCallback(){
            try{
                if(mainHandler == null){
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (requestType) {
                            case 0:
                            case 1:
                            case 2: {
                                try {
                                    DebugLog.logInfo(Thread.currentThread(),"------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
                                    DebugLog.logInfo(Thread.currentThread(),"GET_NATIVE_AD");
                                    DebugLog.logInfo(Thread.currentThread(),"SpotKey : " + spotKey);
                                    DebugLog.logInfo(Thread.currentThread(),"url = " + url);
                                    DebugLog.logInfo(Thread.currentThread(),"timeout = " + timedOut);
                                    DebugLog.logInfo(Thread.currentThread(),"httpResponseString = " + responseBody);
                                    DebugLog.logInfo(Thread.currentThread(),"------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");

                                    try {
                                        JSONObject jsonObj = new JSONObject(responseBody);
                                        String toPrettyFormat = jsonObj.toString(2);
                                        DebugLog.logInfo(Thread.currentThread(),"JsonFormat : " + toPrettyFormat);
                                    } catch (Exception e) {
                                        DebugLog.logException(Thread.currentThread(), e);
                                    }

                                    // A null or empty body means nothing usable came back;
                                    // timedOut decides which failure code is sent.
                                    if (responseBody == null || responseBody.length() <= 0) {
                                        if (timedOut) {
                                            callback.nativeAdFailedCallback(new IgawNativeAdErrorCode(5000));
                                        } else {
                                            callback.nativeAdFailedCallback(new IgawNativeAdErrorCode(200));
                                        }
                                    } else {
                                        // Only a non-empty body reaches the response checker,
                                        // which decides between success and a server error code.
                                        if (NativeAdResponseChecker.isSuccess(responseBody)) {
                                            callback.nativeAdSucceededCallback(responseBody);
                                        } else {
                                            int errorCode = NativeAdResponseChecker.getErrorCode(responseBody);
                                            callback.nativeAdFailedCallback(new IgawNativeAdErrorCode(errorCode));
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception thrown by either callback method also lands
                                    // here and is reported as code 200.
                                    callback.nativeAdFailedCallback(new IgawNativeAdErrorCode(200));
                                }
                            }
                            break;
                        }
                    }
                });
            }catch(Exception ex){

            }
        }

        @Override
        public void run() {
            super.run();

            HttpURLConnection conn = null;
            InputStream inputstream = null;
            try {
                DebugLog.logInfo(Thread.currentThread(),"url = " + url);
                URL urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setReadTimeout(timeout);
                conn.setConnectTimeout(timeout);
                // Sends the platform's default http.agent value as the User-Agent on the first
                // request.
                conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                inputstream = followRedirects(conn);
                if (inputstream != null) {
                    StringBuilder builder = new StringBuilder();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));

                    String line = null;
                    // readLine drops line breaks, so a multi-line body is joined without
                    // separators.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    responseBody = builder.toString();
                }
            } catch (SocketTimeoutException socketTimeoutException) {
                // Reached when reading the body times out. Timeouts during connecting or redirects
                // are caught inside followRedirects.
                timedOut = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Build.VERSION.SDK is a string and is parsed. Keep-alive is disabled only on
                // devices below API level 8.
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                    System.setProperty("http.keepAlive", "false");
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Runs after cleanup, so each thread reports exactly once, whether the request
            // succeeded, failed or timed out.
            notifyCallback();
        }
    }
}
