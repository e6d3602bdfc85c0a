/*
 * Checks what HttpRequest posts to a caller's Handler. reply installs a main-looper Handler, waits
 * for its first message and returns it. request posts the HTTP status as what and the body as obj;
 * a 404 gives "" as obj, and a refused connection gives what 0 with "". fetchBitmap posts the
 * decoded Bitmap.
 */
package com.alrelix.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cytavo.isherpa.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/** HttpRequest's replies as the callers' Handlers get them, from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Package-visible so other protocol tests build their stub-server URLs from it.
     */
    static final String BASE = "http://127.0.0.1:" + TestSupport.PORT;

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Sends through the app's code and gives back the message its Handler got on the main thread. */
    public static Message reply(Consumer<Handler> send) {
        final Message[] got = new Message[1];
        send.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the Looper recycles the original Message once handleMessage
                // returns, which would clear its fields.
                got[0] = Message.obtain(msg);
            }
        });
        TestSupport.waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void aReplyIsTheBodyAndAFailureIsEmpty() {
        Message ok = reply(h -> new HttpRequest(h).request(BASE + "/Mobile/Sibung3/protocol/app_version.aspx?versionCode=1"));
        assertEquals(200, ok.what);
        assertTrue(ok.obj.toString(), ok.obj.toString().contains("\"result_code\":\"201\""));

        Message notFound = reply(h -> new HttpRequest(h).request(BASE + "/Mobile/Sibung3/Files/note/none.zip"));
        assertEquals(404, notFound.what);
        assertEquals("", notFound.obj);

        // nothing listens there: no reply at all
        Message refused = reply(h -> new HttpRequest(h).request("http://127.0.0.1:1/x"));
        assertEquals(0, refused.what);
        assertEquals("", refused.obj);
    }

    @Test
    public void fetchBitmapGivesTheImage() {
        Message image = reply(h -> new HttpRequest(h).fetchBitmap(BASE + "/Mobile/Sibung3/Files/img/teacher_kim.png"));
        assertEquals(200, image.what);
        assertTrue(image.obj instanceof Bitmap);
        assertEquals(200, ((Bitmap) image.obj).getWidth());
    }
}
