package com.mivania.smedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;
import com.quametra.splayer.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** UPnP search and browsing against the DLNA media-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UPnPTest {
    private DlnaServerStandIn m_server;
    private File m_media;

    @Before
    public void setUp() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "dlna");
        m_media = new File(root, "Media");
        // The empty folder plus the three files written next make the 4 items asserted for Media.
        new File(m_media, "Empty").mkdirs();
        Ui.write(new File(m_media, "clip one.mp4"), Ui.mp4(5));
        // Both tests that write WAV files imply 8000 bytes of data per second after a 44-byte
        // header. Two seconds here gives the 16044 bytes asserted below.
        Ui.write(new File(m_media, "song.wav"), Ui.wav(2, 8000));
        Ui.write(new File(m_media, "pic.png"), Ui.png(3, 2));
        m_server = new DlnaServerStandIn(root, "Test Server");
        m_server.start();
        // a searcher left running (the application starts it) searches again only after its period
        Networking.getUPnPSearcher().stop();
        Networking.getUPnPSearcher().start();
    }

    @After
    public void tearDown() {
        // The searcher stops before the server, so it does not keep a server that is going away.
        Networking.getUPnPSearcher().stop();
        m_server.stop();
    }

    /** The server as the "upnp://*" directory lists it, once the searcher has found it. */
    private static FSIDirectoryItem foundServer() throws Exception {
        // fetch must succeed even while nothing has been found. Up to 100 tries at 50 ms give the
        // search about 5 s.
        FSIDirectory root = FSIDirectory.directoryWithUrl("upnp://*");
        for (int i = 0; i < 100; i++) {
            assertTrue(root.fetch());
            if (root.items().length > 0) {
                break;
            }
            Thread.sleep(50);
        }
        // Exactly one server is expected, the one started in setUp.
        assertEquals(1, root.items().length);
        return root.items()[0];
    }

    private static FSIDirectoryItem find(FSIDirectory dir, String name) {
        for (FSIDirectoryItem item : dir.items()) {
            if (item.itemName().equals(name)) {
                return item;
            }
        }
        // Failing here names the missing entry, instead of a later null dereference.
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
        // The server is reopened from its path alone, as the app does when it pushes a fragment.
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
        // itemName keeps the extension while title drops it.
        assertEquals("clip one", video.title());
        assertEquals("0:00:05.000", video.queryProperty("duration"));
        assertEquals(String.valueOf(new File(m_media, "clip one.mp4").length()), video.queryProperty("size"));
        FSIDirectoryItem audio = find(media, "song.wav");
        assertTrue(audio.isAudio());
        assertEquals("0:00:02.000", audio.queryProperty("duration"));
        // 44 + 2 × 8000 = 16044 bytes.
        assertEquals(16044L, audio.fileSize());
        FSIDirectoryItem picture = find(media, "pic.png");
        assertTrue(picture.isPicture());
        // The picture is fetched from its "uri" property over HTTP. The 3 × 2 size matches what
        // Ui.png(3, 2) wrote.
        Bitmap bmp = Common.Image.getBitmapFromURL((String) picture.queryProperty("uri"));
        assertNotNull(bmp);
        assertEquals(3, bmp.getWidth());
        assertEquals(2, bmp.getHeight());

        // a server that no longer answers leaves the folder empty
        m_server.stop();
        // After the server stops, fetch reports failure and also clears the items listed earlier.
        assertFalse(media.fetch());
        assertEquals(0, media.items().length);
    }
}
