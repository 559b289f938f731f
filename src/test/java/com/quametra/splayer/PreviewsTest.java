package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivania.smedia.PreviewsManager;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewsTest {
    private final ArrayList<Intent> m_received = new ArrayList<>();
    private File m_dir;
    private MainApplication m_app;

    @Before
    public void setUp() {
        m_dir = Environment.getExternalStorageDirectory();
        m_app = MainApplication.getInstance();
        m_app.init();
        LocalBroadcastManager.getInstance(m_app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                m_received.add(intent);
            }
        }, new IntentFilter(com.mivania.smedia.Common.getInstance().getNotifyTag()));
    }

    /** Waits for the background thread and the main looper until n broadcasts came. */
    private void awaitBroadcasts(int n) throws InterruptedException {
        for (int i = 0; i < 500 && m_received.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, m_received.size());
    }

    private File picture(String name, int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        File f = new File(m_dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void localPicturePreviewIsMadeSavedAndBroadcast() throws Exception {
        String path = picture("p.png", 1024, 512).getPath();
        PreviewsManager.LocalManager lm = m_app.getLocalPreviewManager();
        assertNull(lm.queryPreview(path));
        awaitBroadcasts(1);
        Intent intent = m_received.get(0);
        assertEquals(PreviewsManager.LocalManager.NOTI_LOCAL_PREVIEW_IMAGE_FINISHED, intent.getStringExtra("name"));
        assertEquals(path, intent.getStringExtra("path"));
        assertTrue(intent.getBooleanExtra("status", false));
        assertEquals(128, lm.queryPreview(path).getHeight());

        // low memory trims and saves; a new manager loads the list and reads the preview file at once
        m_app.onLowMemory();
        PreviewsManager.LocalManager lm2 = new PreviewsManager.LocalManager(
                Common.Default.getSettingsDirectory() + "/previews.json",
                Common.Default.getCacheDirectory() + "/Previews", null);
        assertTrue(lm2.load());
        assertEquals(256, lm2.queryPreview(path).getWidth());
    }

    @Test
    public void failedPreviewIsBroadcastOnceAndNotRetried() throws Exception {
        File video = new File(m_dir, "v.mp4");
        assertTrue(video.createNewFile());
        PreviewsManager.LocalManager lm = m_app.getLocalPreviewManager();
        assertNull(lm.queryPreview(video.getPath()));
        awaitBroadcasts(1);
        assertFalse(m_received.get(0).getBooleanExtra("status", true));
        assertNull(lm.queryPreview(video.getPath()));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, m_received.size());
    }

    @Test
    public void netPictureIsFetchedOverHttp() throws Exception {
        final byte[] png = FileUtils.readFileToByteArray(picture("n.png", 600, 300));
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
            assertEquals(128, nm.captureUrlImage(url, null, null).getHeight());
        } finally {
            server.stop(0);
        }
    }
}
