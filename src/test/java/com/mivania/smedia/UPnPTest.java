package com.mivania.smedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/** UPnP search and browsing against the DLNA media-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UPnPTest {
    private DlnaServerStandIn m_server;
    private File m_media;

    @Before
    public void setUp() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "dlna");
        m_media = new File(root, "Media");
        new File(m_media, "Empty").mkdirs();
        // MP4: ftyp, then moov/mvhd (version 0) with timescale 1000 and duration 5000
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 108);
        mp4.putInt(16).put("ftypisom".getBytes("US-ASCII")).putInt(0).putInt(8 + 108).put("moov".getBytes("US-ASCII"));
        mp4.putInt(108).put("mvhd".getBytes("US-ASCII")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(5000);
        write(new File(m_media, "clip one.mp4"), mp4.array());
        // WAV: 8000 bytes a second, 16000 bytes of data
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + 16000).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes("US-ASCII")).putInt(16000);
        write(new File(m_media, "song.wav"), wav.array());
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(m_media, "pic.png"));
        m_server = new DlnaServerStandIn(root, "Test Server");
        m_server.start();
        // a searcher left running (the application starts it) searches again only after its period
        Networking.getUPnPSearcher().stop();
        Networking.getUPnPSearcher().start();
    }

    @After
    public void tearDown() {
        Networking.getUPnPSearcher().stop();
        m_server.stop();
    }

    private static void write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /** The server as the "upnp://*" directory lists it, once the searcher has found it. */
    private static FSIDirectoryItem foundServer() throws Exception {
        FSIDirectory root = FSIDirectory.directoryWithUrl("upnp://*");
        for (int i = 0; i < 100; i++) {
            assertTrue(root.fetch());
            if (root.items().length > 0) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(1, root.items().length);
        return root.items()[0];
    }

    private static FSIDirectoryItem find(FSIDirectory dir, String name) {
        for (FSIDirectoryItem item : dir.items()) {
            if (item.itemName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void searcherFindsServerListedByItsName() throws Exception {
        FSIDirectoryItem server = foundServer();
        assertTrue(server.isDirectory());
        assertTrue(server.isProtocol("upnp"));
        assertEquals("Test Server", server.title());
    }

    @Test
    public void browsedFolderGivesMediaWithUriDurationSize() throws Exception {
        FSIDirectory server = FSIDirectory.directoryWithUrl(foundServer().path());
        assertTrue(server.fetch());
        // each folder is reopened from its URL alone, as DLNAFragment.setPath does
        FSIDirectory media = FSIDirectory.directoryWithUrl(find(server, "Media").path());
        assertTrue(media.fetch());
        assertEquals("Media", media.title());
        assertEquals(4, media.items().length);
        assertTrue(find(media, "Empty").isDirectory());

        // the stand-in's titles have no extension: names take it from the resource's file name
        FSIDirectoryItem video = find(media, "clip one.mp4");
        assertTrue(video.isVideo());
        assertEquals("clip one", video.title());
        assertEquals("0:00:05.000", video.queryProperty("duration"));
        assertEquals(String.valueOf(new File(m_media, "clip one.mp4").length()), video.queryProperty("size"));
        FSIDirectoryItem audio = find(media, "song.wav");
        assertTrue(audio.isAudio());
        assertEquals("0:00:02.000", audio.queryProperty("duration"));
        assertEquals(16044L, audio.fileSize());
        FSIDirectoryItem picture = find(media, "pic.png");
        assertTrue(picture.isPicture());
        Bitmap bmp = Common.Image.getBitmapFromURL((String) picture.queryProperty("uri"));
        assertNotNull(bmp);
        assertEquals(3, bmp.getWidth());
        assertEquals(2, bmp.getHeight());

        // a server that no longer answers leaves the folder empty
        m_server.stop();
        assertFalse(media.fetch());
        assertEquals(0, media.items().length);
    }
}
