// Plain stand-ins of the display-ad SDK's two ad servers (native ad, reward conversion), on the stub server.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The paths are those the SDK code requests (AdConfig's server settings point it here).
 *
 * Native ad: GET /DA/AdsCenter/AdsCenterService.svc/GetNativeAdvertisingBEQ?qrstr=SPOTKEY
 *   known spot key: {"Result":true,"ResultCode":1,"ResultMsg":..,"NativeAd":{Title, IconImageURL, IconWidth,
 *   IconHeight, SummaryDescription, DetailDescription, ScreenshotImageURL, ScreenshotWidth, ScreenshotHeight,
 *   Rating, Action, ClickURL, ImpressionURL}}; unknown: {"Result":false,"ResultCode":1000,"ResultMsg":..}.
 *   The ad's URLs point back here: GET /DA/AdsCenter/Track?type=impression|click&spot=KEY counts the call
 *   (a click is then redirected to the ad's landing), GET /DA/AdsCenter/Image/NAME.png gives a solid image.
 *
 * Reward: GET /ap/v3/cmm/conversion/conversionservice.svc/CompleteRewardVideo?authkey=A&sign=S&network=N
 *   S must be the hex HMAC-SHA256 of a known campaign's conversion key under A. The first claim of a
 *   campaign by an authkey: {"Result":true,"ResultCode":1,..}; later ones {"Result":false,"ResultCode":999,
 *   "ResultMsg":"already rewarded"}; a bad sign {"Result":false,"ResultCode":3000,..}. Kept for the run.
 */
public final class AdEndpoints {
    private static final String NATIVE_AD_PATH = "/DA/AdsCenter/AdsCenterService.svc/GetNativeAdvertisingBEQ";
    private static final String TRACK_PATH = "/DA/AdsCenter/Track";
    private static final String IMAGE_PATH = "/DA/AdsCenter/Image/";
    private static final String REWARD_PATH = "/ap/v3/cmm/conversion/conversionservice.svc/CompleteRewardVideo";

    /** Native ads by spot key: title, summary, detail, rating, action, landing. */
    private static final Map<String, String[]> ADS = new HashMap<>();
    /** Video campaigns that give a reward: their conversion keys. */
    private static final String[] CAMPAIGNS = { "ck_video_word", "ck_video_math" };

    static {
        ADS.put("native_main", new String[] { "영단어 암기왕", "하루 10분 영단어", "중학 필수 영단어 1800개를 게임으로 외워요.",
                "4.5", "설치하기", "market://details?id=com.example.wordgame" });
        ADS.put("native_note", new String[] { "수학 문제 은행", "단원별 수학 문제", "교과서 단원별 문제와 풀이를 모았어요.",
                "4.0", "더 보기", "market://details?id=com.example.mathbank" });
    }

    private static final Map<String, Integer> trackCounts = new HashMap<>();
    private static final Set<String> rewarded = new HashSet<>();

    private AdEndpoints() {
    }

    public static void register(HttpServer server) {
        server.createContext(NATIVE_AD_PATH, AdEndpoints::nativeAd);
        server.createContext(TRACK_PATH, AdEndpoints::track);
        server.createContext(IMAGE_PATH, AdEndpoints::image);
        server.createContext(REWARD_PATH, AdEndpoints::reward);
    }

    /** How many times the ad of the spot key was reported (type "impression" or "click") in this run. */
    public static synchronized int trackCount(String type, String spotKey) {
        Integer count = trackCounts.get(type + "/" + spotKey);
        return count == null ? 0 : count;
    }

    private static void nativeAd(HttpExchange exchange) throws IOException {
        String spotKey = query(exchange).get("qrstr");
        String[] ad = spotKey == null ? null : ADS.get(spotKey);
        JsonObject reply = new JsonObject();
        if (ad == null) {
            reply.addProperty("Result", false);
            reply.addProperty("ResultCode", 1000);
            reply.addProperty("ResultMsg", "invalid spot key");
            sendJson(exchange, reply);
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String spot = URLEncoder.encode(spotKey, "UTF-8");
        JsonObject nativeAd = new JsonObject();
        nativeAd.addProperty("Title", ad[0]);
        nativeAd.addProperty("IconImageURL", base + IMAGE_PATH + spot + "_icon.png");
        nativeAd.addProperty("IconWidth", 128);
        nativeAd.addProperty("IconHeight", 128);
        nativeAd.addProperty("SummaryDescription", ad[1]);
        nativeAd.addProperty("DetailDescription", ad[2]);
        nativeAd.addProperty("ScreenshotImageURL", base + IMAGE_PATH + spot + "_screenshot.png");
        nativeAd.addProperty("ScreenshotWidth", 720);
        nativeAd.addProperty("ScreenshotHeight", 405);
        nativeAd.addProperty("Rating", Double.parseDouble(ad[3]));
        nativeAd.addProperty("Action", ad[4]);
        nativeAd.addProperty("ClickURL", base + TRACK_PATH + "?type=click&spot=" + spot);
        nativeAd.addProperty("ImpressionURL", base + TRACK_PATH + "?type=impression&spot=" + spot);
        reply.addProperty("Result", true);
        reply.addProperty("ResultCode", 1);
        reply.addProperty("ResultMsg", "success");
        reply.add("NativeAd", nativeAd);
        sendJson(exchange, reply);
    }

    private static void track(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String type = query.get("type");
        String spotKey = query.get("spot");
        synchronized (AdEndpoints.class) {
            trackCounts.put(type + "/" + spotKey, trackCount(type, spotKey) + 1);
        }
        String[] ad = spotKey == null ? null : ADS.get(spotKey);
        if ("click".equals(type) && ad != null) {
            exchange.getResponseHeaders().set("Location", ad[5]);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Result", true);
        reply.addProperty("ResultCode", 1);
        reply.addProperty("ResultMsg", "tracked");
        sendJson(exchange, reply);
    }

    /** A solid square whose colour follows the name, so two images tell apart. */
    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, png.toByteArray(), "image/png");
    }

    private static void reward(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String authKey = query.get("authkey");
        String sign = query.get("sign");
        String campaign = null;
        if (authKey != null && sign != null) {
            for (String conversionKey : CAMPAIGNS) {
                if (sign.equalsIgnoreCase(hmacHex(authKey, conversionKey))) {
                    campaign = conversionKey;
                }
            }
        }
        JsonObject reply = new JsonObject();
        if (campaign == null) {
            reply.addProperty("Result", false);
            reply.addProperty("ResultCode", 3000);
            reply.addProperty("ResultMsg", "invalid sign");
        } else {
            boolean first;
            synchronized (AdEndpoints.class) {
                first = rewarded.add(campaign + "/" + authKey);
            }
            reply.addProperty("Result", first);
            reply.addProperty("ResultCode", first ? 1 : 999);
            reply.addProperty("ResultMsg", first ? "reward granted" : "already rewarded");
        }
        sendJson(exchange, reply);
    }

    private static String hmacHex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static void sendJson(HttpExchange exchange, JsonObject reply) throws IOException {
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
