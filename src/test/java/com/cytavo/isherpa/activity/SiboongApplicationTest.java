/*
 * Boots IntroActivity under Robolectric against the server TestSupport starts, with both runtime
 * permissions granted so startup reaches app.init, then checks what init leaves behind. One test
 * encrypts a lecture reply with the session key, stores it in the per-user cache folder and reads
 * it back through loadKey, as an offline start would. The other two tests change the build tags
 * and check whether the resume-time tamper check lets the screen stay or finishes it with a toast.
 * setUp runs before each test because startApp depends on both the server and the permission
 * grant.
 */
package com.cytavo.isherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alrelix.constant.AppSession;
import com.alrelix.database.FileCodec;
import com.alrelix.log.FileStore;
import com.alrelix.protocol.ServerApi;
import com.cytavo.isherpa.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** What the application sets up for every screen: the local cache key, and the OS tamper check on every resume. */
@RunWith(RobolectricTestRunner.class)
public class SiboongApplicationTest {

    /**
     * The exact toast text the tamper check is expected to show; both tamper tests compare the
     * latest toast against it word for word.
     */
    private static final String TAMPERED = "OS 변조가 감지되어 종료됩니다.";

    private SiboongApplication app;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // The Robolectric application is the object under test, so fields such as initialized can
        // be read from it directly.
        app = (SiboongApplication) RuntimeEnvironment.getApplication();
        // the user has allowed what IntroActivity asks for, so it goes on to app.init
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    private IntroActivity startApp() {
        // setup drives create, start and resume, and resume is where the tamper check runs.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return intro;
    }

    @Test
    public void theCacheKeyOpensTheNoteCacheFiles() throws Exception {
        startApp();
        assertTrue(app.initialized);
        String key = AppSession.getInstance().sessionKey;
        // The key is expected to be exactly 16 characters long. The same string is fed to
        // FileCodec below.
        assertEquals(16, key.length());

        // NoteFragment.fetchLectures keeps the reply encrypted in <root>/<user>/<grade>/<user>.p
        String reply = "{\"header\":{\"result_code\":\"200\",\"result_msg\":\"\"},\"data\":[{\"lecture_id\":\"l1101\"}]}";
        // For user kim01 and grade M1 this gives the per-user, per-grade folder. writeFile stores
        // the data there as kim01.p, the name read back on the next line.
        String dir = ServerApi.getSubDirPath(app, "kim01", "M1");
        FileStore.writeFile(dir, "kim01", FileCodec.encryptWithKey(key, reply));
        String stored = FileStore.readFile(dir + "/kim01.p");
        // The plain lecture id does not appear in the stored text, which shows that the file holds
        // ciphertext and not the JSON reply.
        assertFalse(stored.contains("l1101"));

        // loadLocalLectures, offline on a later start: the same key from key.txt opens it
        assertEquals(key, app.loadKey(app));
        // loadKey must give back the key used above, and decrypting with it must give the reply
        // unchanged.
        assertEquals(reply, FileCodec.decryptWithKey(app.loadKey(app), stored));
        // A user with no cache file reads back as an empty string, which is what the offline path
        // gets for someone never cached.
        assertEquals("", FileStore.readFile(dir + "/lee02.p"));
    }

    @Test
    public void aScreenStaysOnAnUntamperedSystem() {
        IntroActivity intro = startApp();
        assertFalse(intro.isFinishing());
        assertNotEquals(TAMPERED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSystemSignedWithTestKeysClosesTheScreen() {
        // ShadowBuild sets Build.TAGS; with test-keys, the check is expected to treat the system
        // as modified.
        ShadowBuild.setTags("test-keys");
        IntroActivity intro = startApp();
        // isFinishing is true here because the activity called finish during startup.
        assertTrue(intro.isFinishing());
        assertEquals(TAMPERED, ShadowToast.getTextOfLatestToast());
    }
}
