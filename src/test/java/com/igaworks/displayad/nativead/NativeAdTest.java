/*
 * Runs native ad loading end to end against the local test server. The IgawNativeAdUnity wrapper
 * is driven through load, impression, click and destroy; NativeAdNetController is called directly
 * to check failures, the meta request and the redirect limit. setUp adds two routes to each test's
 * server: a chain of redirects and a reply that comes late on purpose. The request helper points
 * the static AdConfig.adServerUrl at whatever base a test needs, then polls until the callback has
 * stored a result.
 */
package com.igaworks.displayad.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.igaworks.displayad.AdTestServer;
import com.igaworks.displayad.nativead.unity.IgawNativeAdUnity;
import com.igaworks.displayad.nativead.unity.IgawNativeAdUnityCallbackListener;
import com.igaworks.displayad.part.onespot.video.network.AdConfig;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.AdEndpoints;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeAdTest {
    private HttpServer server;
    private String base;

    /** What a Unity game's listener is handed: the ad's fields, or the failure code and message. */
    private static class Unity implements IgawNativeAdUnityCallbackListener {
        /**
         * Stays null until a callback fires, which is what await polls for; a failure stores two
         * values and a success stores seven.
         */
        List<Object> got;

        @Override
        public void AdLoadFailed(int errorCode, String errorMessage) {
            got = Arrays.asList(errorCode, errorMessage);
        }

        @Override
        public void AdLoadSuccess(String title, String iconImgURL, int iconHeight, int iconWidth, String summary,
                String detail, String screenshotsImgURL, int screenshotsHeight, int screenshotsWidth, double rating,
                String action) {
            // Only some fields are kept, and width comes before height: the expected list has icon
            // width 128, then screenshot width 720 and screenshot height 405.
            got = Arrays.asList(title, iconImgURL, iconWidth, screenshotsWidth, screenshotsHeight, rating, action);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AdTestServer.start();
        base = AdTestServer.url(server);
        // /hop/N/PATH?Q answers 302 N+1 times on the way to /PATH?Q
        server.createContext("/hop/", exchange -> {
            // Splitting "/hop/4/DA/..." on "/" with a limit of 4 gives "", "hop", "4" and the rest
            // of the path in one piece, so parts[3] keeps its inner slashes.
            String[] parts = exchange.getRequestURI().getRawPath().split("/", 4);
            int left = Integer.parseInt(parts[2]);
            // Each hop lowers the count by one, and the hop at 0 redirects to the real path; so
            // /hop/4 answers 302 five times and passes the raw query along each time.
            exchange.getResponseHeaders().set("Location", (left > 0 ? "/hop/" + (left - 1) + "/" : "/") + parts[3]
                    + "?" + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // answers after the controller's 5 s timeout
        server.createContext("/slow/", exchange -> {
            // Waits 6 s, longer than the request timeout, then closes without sending any response
            // headers.
            LockSupport.parkNanos(6_000_000_000L);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void unityLoadsShowsClicksAndDestroysTheAdOfASpotKey() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Unity unity = new Unity();
        IgawNativeAdUnity ad = new IgawNativeAdUnity(activity, unity);
        ad.create("native_main");
        ad.loadAd();
        AdTestServer.await(() -> unity.got != null);
        // The icon URL comes back under the test server's own base, so the expected value is built
        // from base.
        assertEquals(Arrays.asList("영단어 암기왕", base + "/DA/AdsCenter/Image/native_main_icon.png", 128, 720, 405, 4.5, "설치하기"),
                unity.got);
        assertTrue(ad.getNativeAdContents().contains("\"ScreenshotImageURL\""));

        // The impression count is read first, so the check needs exactly one new tracking hit no
        // matter what earlier requests sent.
        int shown = AdEndpoints.trackCount("impression", "native_main");
        ad.impressionAction();
        AdTestServer.await(() -> AdEndpoints.trackCount("impression", "native_main") == shown + 1);

        ad.clickAction();
        // The click starts a VIEW intent at the click tracking URL; Robolectric records the intent
        // instead of launching anything.
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(base + "/DA/AdsCenter/Track?type=click&spot=native_main", click.getDataString());

        ad.destroyAd();
        // After destroyAd the content, click and impression getters return empty strings, not
        // null.
        assertEquals("", ad.getNativeAdContents());
        assertEquals("", ad.getNativeAdClickURL());
        assertEquals("", ad.getNativeAdImpressionURL());
    }

    @Test
    public void unknownSpotKeyAndTimeoutReachTheListenerAsTheirCodes() throws Exception {
        Unity unity = new Unity();
        IgawNativeAdUnity ad = new IgawNativeAdUnity(Robolectric.buildActivity(Activity.class).setup().get(), unity);
        ad.create("no_such_spot");
        ad.loadAd();
        AdTestServer.await(() -> unity.got != null);
        assertEquals(Arrays.asList(1000, "Invalid spot key"), unity.got);

        // The slow route makes the controller give up, and the failure arrives as code 5000.
        assertEquals(5000, request(base + "/slow", false));
    }

    @Test
    public void metaRequestGoesToTheMetaUrlAndIsAnswered() throws Exception {
        // The server hands each request to the context with the longest matching path, so this
        // handler answers the meta request; it echoes the query into Meta so the test can see
        // which parameters were sent.
        server.createContext("/DA/AdsCenter/AdsCenterService.svc/GetNativeAdvertisingMetaBEQ", exchange -> {
            byte[] body = ("{\"Result\":true,\"ResultCode\":1,\"NativeAd\":{\"Meta\":\"" + exchange.getRequestURI().getQuery() + "\"}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        assertTrue(((String) request(base, true)).contains("\"Meta\":\"qrstr=native_main\""));
    }

    @Test
    public void followsUpToFiveRedirects() throws Exception {
        // /hop/4 means five redirects, and the controller follows them all the way to the ad body.
        assertTrue(((String) request(base + "/hop/4", false)).contains("\"Title\":\"영단어 암기왕\""));
        // a sixth redirect is refused: nothing read
        assertEquals(200, request(base + "/hop/5", false));
    }

    /** The reply body on success, else the failure code, of a native ad request or a meta request. */
    private Object request(String serverUrl, boolean meta) throws Exception {
        // Changes a static setting for the rest of the test; the next test's setUp sets it again
        // through AdTestServer.start.
        AdConfig.adServerUrl = serverUrl;
        // A one-slot array lets the anonymous callback store its result: a String body on success
        // or an Integer code on failure.
        Object[] result = new Object[1];
        NativeAdCallback callback = new NativeAdCallback() {
            @Override
            public void nativeAdSucceededCallback(String responseBody) {
                result[0] = responseBody;
            }

            @Override
            public void nativeAdFailedCallback(IgawNativeAdErrorCode errorCode) {
                result[0] = errorCode.getErrorCode();
            }
        };
        if (meta) {
            new NativeAdNetController().requestNativeAdMeta("native_main", callback);
        } else {
            new NativeAdNetController().requestNativeAd("native_main", "native_main", callback);
        }
        // Polls the slot and runs queued main-thread work between checks, failing after 10 s.
        AdTestServer.await(() -> result[0] != null);
        return result[0];
    }
}
