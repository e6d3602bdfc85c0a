package com.igaworks.displayad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.igaworks.displayad.part.onespot.video.network.AdConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubserver.AdEndpoints;

/** The ad servers' stand-ins on a loopback port for one test, with the SDK's server settings pointed at it. */
public final class AdTestServer {
    private AdTestServer() {
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        AdEndpoints.register(server);
        server.start();
        String url = url(server);
        AdConfig.adServerUrl = url;
        AdConfig.rewardServerUrl = url;
        AdConfig.rewardStagingServerUrl = url;
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until done holds (at most 10 s), as the app's main thread would. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
