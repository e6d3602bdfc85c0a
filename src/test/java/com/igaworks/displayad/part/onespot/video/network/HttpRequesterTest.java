package com.igaworks.displayad.part.onespot.video.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.igaworks.displayad.AdTestServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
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
        requester.request(16, echo + "?", "authkey=a&sign=s", (type, response) -> answers.put(type, "get " + response.getResponseData()));
        requester.request(12, echo, "word", (type, response) -> answers.put(type, "post " + response.getResponseData()));
        AdTestServer.await(() -> answers.size() == 2);
        assertEquals("get GET authkey=a&sign=s ", answers.get(16));
        assertEquals("post POST null q=word", answers.get(12));
    }
}
