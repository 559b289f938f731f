/*
 * Runs DownloaderTask against a local HTTP server that streams slowly and against the SMB server
 * started by SambaServer. The tests expect these status values: 0 after create, 1 while running, 2
 * when finished, 3 after stop and 4 on failure. The HTTP case stops a download midway, restarts it
 * so it resumes from the partial file, and then checks that cleanup deletes an unfinished file.
 */
package com.mivania.smedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTaskTest {
    /**
     * 200 KB is 50 chunks of 4096 bytes. At 20 ms per chunk one full transfer takes about a
     * second, which leaves time to stop it midway.
     */
    private final byte[] m_data = new byte[200 * 1024];
    private HttpServer m_server;
    private String m_base;
    private File m_dir;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same payload on every run, so the file on disk can be compared
        // byte for byte.
        new Random(1).nextBytes(m_data);
        m_dir = new File(Environment.getExternalStorageDirectory(), "dl");
        // Port 0 lets the system pick a free port. m_base is built afterwards from the port
        // actually bound.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/slow.bin" sends 4 KB every 20 ms and honours "Range: bytes=N-"
        m_server.createContext("/slow.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try (OutputStream out = ex.getResponseBody()) {
                    String range = ex.getRequestHeaders().getFirst("Range");
                    // Every non-digit is stripped from the header, so "bytes=20480-" becomes
                    // 20480. Only the open-ended "bytes=N-" form parses correctly this way.
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    // The length sent is what remains from the offset. For example, resuming at
                    // 20480 declares 204800 - 20480 = 184320 bytes with status 206.
                    ex.sendResponseHeaders(range == null ? 200 : 206, m_data.length - from);
                    for (int i = from; i < m_data.length; i += 4096) {
                        out.write(m_data, i, Math.min(4096, m_data.length - i));
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            }
        });
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        m_server.stop(0);
    }

    static void waitWhileRunning(DownloaderTask t) throws InterruptedException {
        // Polls at most 1000 times at 20 ms, about 20 s, while the status is 1. On timeout it
        // returns without failing, so the status assertion that follows reports the hang.
        for (int i = 0; i < 1000 && t.getStatus() == 1; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void httpDownloadIsStoppedResumedAndCleanedUp() throws Exception {
        File dest = new File(m_dir, "a.bin");
        DownloaderTask t = DownloaderTask.create(m_base + "/slow.bin", "", "", dest.getPath());
        assertEquals(0, t.getStatus());
        assertTrue(t.start(true));
        // 20000 bytes is well under the 204800 total, so the stop falls in the middle of the
        // transfer.
        while (t.getDownloadedSize() < 20000) {
            Thread.sleep(10);
        }
        t.stop();
        assertEquals(3, t.getStatus());
        long part = dest.length();
        // Stopping keeps the partial file: it must be neither empty nor complete.
        assertTrue(part > 0 && part < m_data.length);

        // resumed from the partial file through a Range request
        assertTrue(t.start(true));
        waitWhileRunning(t);
        assertEquals(2, t.getStatus());
        // A full byte match proves the resumed request started at the right offset, with no gap
        // and no repeated bytes.
        assertArrayEquals(m_data, FileUtils.readFileToByteArray(dest));
        assertEquals(1.0, t.getProgress(), 0);

        File dest2 = new File(m_dir, "b.bin");
        DownloaderTask t2 = DownloaderTask.create(m_base + "/slow.bin", "", "", dest2.getPath());
        // This task is never allowed to finish. It only has to write something before being
        // stopped.
        t2.start(false);
        while (t2.getDownloadedSize() == 0) {
            Thread.sleep(10);
        }
        t2.stop();
        // Cleanup after a stop must remove the unfinished file.
        t2.cleanup();
        assertFalse(dest2.exists());
    }

    @Test
    public void missingUrlFails() throws Exception {
        DownloaderTask t = DownloaderTask.create(m_base + "/none.bin", "", "", new File(m_dir, "c.bin").getPath());
        t.start(true);
        waitWhileRunning(t);
        // The server has no context for /none.bin and answers 404, which must end in status 4
        // rather than 2.
        assertEquals(4, t.getStatus());
    }

    @Test
    public void smbDownloadFinishes() throws Exception {
        // Starts at most once per JVM. A file written into SambaServer.MEDIA is served through the
        // share "media".
        SambaServer.start();
        File src = new File(SambaServer.MEDIA, "dl-test.bin");
        FileUtils.writeByteArrayToFile(src, m_data);
        try {
            File dest = new File(m_dir, "d.bin");
            DownloaderTask t = DownloaderTask.create("smb://127.0.0.1/media/dl-test.bin", "", "", dest.getPath());
            assertEquals(0, t.getStatus());
            t.start(true);
            waitWhileRunning(t);
            assertEquals(2, t.getStatus());
            assertArrayEquals(m_data, FileUtils.readFileToByteArray(dest));
        } finally {
            // Removes the source from the shared folder even when an assertion fails.
            src.delete();
        }
    }
}
