/*
 * Runs the download manager and its task against a local HTTP server that serves one small file on
 * a port picked afresh for each test. Tests wait by idling the main looper in a loop, for up to
 * ten seconds, until the listener records an end. They check the saved content and the path
 * remembered for the URL, that a cancelled task ends once and releases its wake lock, and that an
 * empty queue is refused.
 */
package com.midatix.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the URL is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fondo.txt", exchange -> {
            byte[] body = "contenido".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's byte count, so the response is complete.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fondo.txt";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadsReportsAndRemembersTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> finished = new ArrayList<>();
        final List<List<Long>> reports = new ArrayList<>();
        DownloadManager manager = new DownloadManager(context, new DownloadManagerListener() {
            public void onDownloadFileFinish(long downloadId, String filePath) { finished.add(filePath); }
            public void onDownloadFileProgress(long downloadId, int progress) { }
            public void allFilesDownloaded(List<Long> downloadErrors) { reports.add(downloadErrors); }
        });
        // Id 1 is the download id passed back in the callbacks.
        manager.addDownloadable(1, url);
        manager.execute();
        // Loops until allFilesDownloaded reports or ten seconds pass; idling the main looper
        // delivers the posted callbacks, and the sleep gives the download thread time to run.
        for (long t = System.currentTimeMillis() + 10000; reports.isEmpty() && System.currentTimeMillis() < t; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, finished.size());
        // A null error list means that no download failed.
        assertNull(reports.get(0));
        assertEquals("contenido", new String(Files.readAllBytes(new File(finished.get(0)).toPath()), StandardCharsets.UTF_8));
        // The manager remembers where the URL was saved and must return that same path.
        assertEquals(finished.get(0), DownloadManager.getLocalpathSync(context, url));
    }

    @Test
    public void aCancelledDownloadEndsAndLetsTheDeviceSleep() throws Exception {
        final List<Long> ended = new ArrayList<>();
        DownloadFileTask task = new DownloadFileTask(RuntimeEnvironment.getApplication(), new DownloadFileCallback() {
            public void onFileDownloaded(long downloadId, String result) { ended.add(downloadId); }
            public void onFileDownloadingProgress(long downloadId, int progress) { }
            public void onFileDownloadError(long downloadId) { ended.add(downloadId); }
        }, 2, url, "cancelado.txt");
        task.execute();
        // Cancelling right after execute must still end the task exactly once, through either
        // callback, with id 2.
        task.cancel(true);
        for (long t = System.currentTimeMillis() + 10000; ended.isEmpty() && System.currentTimeMillis() < t; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList(2L), ended);
        // The latest wake lock must be released once the cancelled task has ended.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void executeWithoutDownloadsIsRefused() {
        DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
        try {
            manager.execute();
        } catch (IllegalStateException e) {
            assertEquals("No hay descargas añadidas", e.getMessage());
            return;
        }
        // Reached only when execute did not throw, and fails the test.
        assertTrue("execute() should refuse an empty queue", false);
    }
}
