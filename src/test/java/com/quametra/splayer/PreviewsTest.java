/*
 * Checks PreviewsManager under Robolectric with native graphics. For a picture file, the local
 * manager makes a preview on a background thread, broadcasts the outcome and keeps the result,
 * then saves it to a list file and a previews folder on low memory. The net manager fetches a
 * picture from a JDK HttpServer on a free port. Each test initialises MainApplication and starts
 * collecting broadcasts before the first query; that query returns null and only starts the work,
 * and a later query returns the preview.
 */
package com.quametra.splayer;

import static com.quametra.splayer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.mivania.smedia.PreviewsManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewsTest {
    private ArrayList<Intent> m_received;
    private MainApplication m_app;

    @Before
    public void setUp() {
        m_app = MainApplication.getInstance();
        m_app.init();
        m_received = broadcasts(m_app);
    }

    /** Waits for the background thread and the main looper until n broadcasts came. */
    private void awaitBroadcasts(int n) throws InterruptedException {
        await(() -> m_received.size() >= n);
        // Checking equality after the wait also fails the test when more than n broadcasts
        // arrived.
        assertEquals(n, m_received.size());
    }

    @Test
    public void localPicturePreviewIsMadeSavedAndBroadcast() throws Exception {
        String path = file("p.png", png(1024, 512)).getPath();
        PreviewsManager.LocalManager lm = m_app.getLocalPreviewManager();
        assertNull(lm.queryPreview(path));
        awaitBroadcasts(1);
        Intent intent = m_received.get(0);
        assertEquals(PreviewsManager.LocalManager.NOTI_LOCAL_PREVIEW_IMAGE_FINISHED, intent.getStringExtra("name"));
        assertEquals(path, intent.getStringExtra("path"));
        assertTrue(intent.getBooleanExtra("status", false));
        // A 1024 by 512 picture gives a preview 128 high, keeping the 2:1 shape, so the width is
        // 256.
        assertEquals(128, lm.queryPreview(path).getHeight());

        // low memory trims and saves; a new manager loads the list and reads the preview file at once
        m_app.onLowMemory();
        // The list path and the folder are the same ones the application's manager uses, so lm2
        // reads what onLowMemory saved.
        PreviewsManager.LocalManager lm2 = new PreviewsManager.LocalManager(
                Common.Default.getSettingsDirectory() + "/previews.json",
                Common.Default.getCacheDirectory() + "/Previews", null);
        assertTrue(lm2.load());
        assertEquals(256, lm2.queryPreview(path).getWidth());
    }

    @Test
    public void failedPreviewIsBroadcastOnceAndNotRetried() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "v.mp4");
        // An empty file named .mp4 yields no preview, so the one broadcast carries status false.
        assertTrue(video.createNewFile());
        PreviewsManager.LocalManager lm = m_app.getLocalPreviewManager();
        assertNull(lm.queryPreview(video.getPath()));
        awaitBroadcasts(1);
        assertFalse(m_received.get(0).getBooleanExtra("status", true));
        assertNull(lm.queryPreview(video.getPath()));
        // After another 100 ms and an idle pass the count is still one, so the failed file is not
        // tried again.
        Thread.sleep(100);
        idle();
        assertEquals(1, m_received.size());
    }

    @Test
    public void netPictureIsFetchedOverHttp() throws Exception {
        final byte[] png = png(600, 300);
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/n.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/n.png";
            PreviewsManager.NetManager nm = m_app.getNetPreviewManager();
            assertNull(nm.captureUrlImage(url, null, null));
            awaitBroadcasts(1);
            assertEquals(PreviewsManager.NetManager.NOTI_NET_PREVIEW_IMAGE_CHANGED, m_received.get(0).getStringExtra("name"));
            assertEquals(url, m_received.get(0).getStringExtra("url"));
            assertTrue(m_received.get(0).getBooleanExtra("status", false));
            // A 600 by 300 picture also comes back 128 high, the same height as the local preview.
            assertEquals(128, nm.captureUrlImage(url, null, null).getHeight());
        } finally {
            server.stop(0);
        }
    }
}
