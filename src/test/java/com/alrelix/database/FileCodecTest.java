/*
 * Checks FileCodec's key-based sealing of a string. A JSON text sealed with a 16-character key
 * differs from the plain text and opens back only with that key. A null or empty key or value
 * gives the empty string.
 */
package com.alrelix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileCodecTest {
    private static final String KEY = "0123456789abcdef";

    @Test
    public void encryptsAndDecryptsWithTheKeyAsTheCacheDoes() {
        String json = "{\"data\":{\"lecture\":[{\"lecture_id\":\"L1\"}]}}";
        String sealed = FileCodec.encryptWithKey(KEY, json);
        assertNotEquals(json, sealed);
        assertEquals(json, FileCodec.decryptWithKey(KEY, sealed));
        // another key does not open it
        assertNotEquals(json, FileCodec.decryptWithKey("fedcba9876543210", sealed));
    }

    @Test
    public void refusesMissingKeysAndValues() {
        // Each case returns "" rather than null or an exception, so a caller can tell failure by
        // an empty result.
        assertEquals("", FileCodec.encryptWithKey(null, "x"));
        assertEquals("", FileCodec.encryptWithKey(KEY, null));
        assertEquals("", FileCodec.decryptWithKey("", "x"));
        assertEquals("", FileCodec.decryptWithKey(KEY, ""));
        assertEquals("", FileCodec.decryptWithKey(KEY, null));
    }
}
