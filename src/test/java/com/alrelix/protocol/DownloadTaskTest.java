/*
 * Runs DownloadTask on a DownloadRequest built the way NoteUnitSubActivity builds one. The target
 * file lies in the lecture folder under the user and grade directories. start launches execute on
 * a new thread and returns at once, and each test polls the task's status, size or flags through
 * TestSupport.waitFor. One test uses the stub server for a zip that is unpacked and an mp3 that is
 * missing; the other uses its own HTTP server that stalls halfway so the task can be cancelled
 * mid-read.
 */
package com.alrelix.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.alrelix.constant.DownloadRequest;
import com.alrelix.database.FileSorter;
import com.alrelix.log.FileStore;
import com.cytavo.isherpa.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** A note download as NoteUnitSubActivity starts it: the file into the unit's local root, then polled. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private Context ctx;
    private File localRoot;

    @Before
    public void setUp() {
        TestSupport.startServer();
        ctx = RuntimeEnvironment.getApplication();
        // BaseActivity.getLectureDirPath: <root>/<user id>/<grade>/<lecture id>
        localRoot = new File(ServerApi.createDirPath(ctx, ServerApi.getSubDirPath(ctx, "kim01", "M1"), "l1101"));
    }

    private DownloadTask start(String type, String url) {
        DownloadRequest request = new DownloadRequest();
        request.setType(type);
        request.setUrl(url);
        // The local name comes from the URL, so the note zip lands as l1101u01.zip in the lecture
        // folder before it is unpacked.
        File file = new File(localRoot, FileStore.getFileName(url));
        request.setFilePath(file.getPath());
        request.setFile(file);
        request.setUnitId("l1101u01");
        final DownloadTask task = new DownloadTask(null, request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }).start();
        return task;
    }

    @Test
    public void aNoteZipIsUnpackedIntoTheUnitFolder() {
        // A note zip is sent with type "image"; after it finishes, the zip itself is gone and its
        // pages sit in a folder named after the unit.
        DownloadTask task = start("image", HttpRequestTest.BASE + "/Mobile/Sibung3/Files/note/l1101u01.zip");
        TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.success);
        assertEquals(100, task.getPercent());
        assertFalse(new File(localRoot, "l1101u01.zip").exists());
        // NoteUnitSubActivity.loadImageFolder(local_rootpath + "/" + unit_id)
        File[] pages = new File(localRoot, "l1101u01").listFiles();
        // listFiles has no defined order, so the pages are sorted by name before checking the
        // first and the last.
        FileSorter.sortByName(pages);
        assertEquals(3, pages.length);
        assertEquals("page01.png", pages[0].getName());
        assertEquals("page03.png", pages[2].getName());

        // The stub server has no such mp3, so the task ends with success false and leaves no
        // partial file.
        DownloadTask missing = start("mp3", HttpRequestTest.BASE + "/Mobile/Sibung3/Files/mp3/none.mp3");
        TestSupport.waitFor(() -> missing.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(missing.success);
        assertFalse(new File(localRoot, "none.mp3").exists());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        // a file host that stops halfway until the user has pressed cancel
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // The header promises 64 KB but only half is sent before the handler blocks on the
            // latch, so the client is left mid-body with a positive downloaded size.
            ex.sendResponseHeaders(200, 64 * 1024);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[32 * 1024]);
            out.flush();
            try {
                cancelled.await();
                out.write(new byte[32 * 1024]);
            } catch (Exception e) {
                // the client went away
            }
            ex.close();
        });
        slow.start();
        try {
            DownloadTask task = start("mp3", "http://127.0.0.1:" + slow.getAddress().getPort() + "/l1101u01.mp3");
            TestSupport.waitFor(() -> task.getDownloadedSize() > 0);
            // The cancel comes while the task is blocked reading; only afterwards is the latch
            // released so the handler can finish or fail and close.
            task.cancel(true);
            cancelled.countDown();
            TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);

            assertTrue(task.isCancelled());
            assertFalse(task.success);
            // An empty folder shows the half-written mp3 was removed after the cancel.
            assertArrayEquals(new String[0], localRoot.list());
        } finally {
            // Stopped in finally so the server thread ends even when an assertion fails.
            slow.stop(0);
        }
    }
}
