/*
 * Checks HttpRequester against the local test server and two routes added in setUp: one echoes the
 * method, query and body, and one replies after the number of milliseconds given as its query.
 * Each request passes a type code, a URL, parameters and a callback that receives the type and a
 * response object. The tests show that the type decides between GET and POST and where the
 * parameters go, that a slow reply is reported as failed, and that one answer can reach every
 * pending callback.
 */
package com.igaworks.displayad.part.onespot.video.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.igaworks.displayad.AdTestServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequesterTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = AdTestServer.start();
        // answers with the method, the query and the body it was sent
        server.createContext("/echo", exchange -> {
            // Reads the whole body before replying; a GET has no body, which leaves the last field
            // empty.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // answers after the given milliseconds
        server.createContext("/late", exchange -> {
            LockSupport.parkNanos(Long.parseLong(exchange.getRequestURI().getQuery()) * 1_000_000L);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getAndPostAnswerTheCallbackOfTheirType() throws Exception {
        String echo = AdTestServer.url(server) + "/echo";
        Map<Integer, String> answers = new HashMap<>();
        HttpRequester requester = new HttpRequester(RuntimeEnvironment.getApplication());
        // For type 16 the parameters are added after the URL, which is why the URL already ends in
        // "?"; the echo shows GET, that query and an empty body.
        requester.request(16, echo + "?", "authkey=a&sign=s", (type, response) -> answers.put(type, "get " + response.getResponseData()));
        // Type 12 is sent as POST with the parameter placed in the body as q=word and no query
        // string, which the echo prints as null.
        requester.request(12, echo, "word", (type, response) -> answers.put(type, "post " + response.getResponseData()));
        AdTestServer.await(() -> answers.size() == 2);
        assertEquals("get GET authkey=a&sign=s ", answers.get(16));
        assertEquals("post POST null q=word", answers.get(12));
    }

    @Test
    public void aTimeoutIsReportedAsFailed() throws Exception {
        Map<Integer, Boolean> failed = new HashMap<>();
        // The 4000 ms delay outlasts the requester's wait, so the callback gets a response whose
        // isFailed is true.
        new HttpRequester(RuntimeEnvironment.getApplication()).request(16, AdTestServer.url(server) + "/late?", "4000",
                (type, response) -> failed.put(type, response.isFailed()));
        AdTestServer.await(() -> failed.size() == 1);
        assertEquals(true, failed.get(16));
    }

    @Test
    public void aResultForEveryoneReachesEachCallbackEvenOneThatSendsAgain() throws Exception {
        String url = AdTestServer.url(server);
        // A copy-on-write list keeps adds from the callbacks and reads from the await loop
        // consistent across threads.
        List<String> heard = new CopyOnWriteArrayList<>();
        HttpRequester requester = new HttpRequester(RuntimeEnvironment.getApplication());
        // 24 is answered as type 23, which has no callback of its own: every registered one hears it
        requester.request(24, url + "/echo?", "x=1", (type, response) -> {
            heard.add("24");
            // A callback may send a new request; this nested type 12 request gets its own answer.
            requester.request(12, url + "/echo", "again", (t, r) -> heard.add("12"));
        });
        requester.request(16, url + "/late?", "1000", (type, response) -> heard.add("16"));
        AdTestServer.await(() -> heard.size() == 4);
        // The echo answers first and reaches both callbacks registered at that point, 24 and then
        // 16; the nested 12 comes next, and the late route answers 16 again after 1000 ms.
        assertEquals(Arrays.asList("24", "16", "12", "16"), heard);
    }
}
