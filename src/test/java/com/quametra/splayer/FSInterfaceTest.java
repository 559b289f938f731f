/*
 * Writes files under an "fs" folder on external storage and reads them back through FSIDirectory.
 * Lists from Programs, exported as M3U8, PLS and plain text, must each open as a folder of two
 * streams. A local folder is listed and ordered by LocalFragment.sortByType. MediaInfoManager
 * reads duration and size from generated WAV and MP4 files and gives null for data it cannot read.
 */
package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Playlists written by Programs read back as folders, a local folder listed, media info probed. */
@RunWith(RobolectricTestRunner.class)
public class FSInterfaceTest {
    private File m_root;

    @Before
    public void setUp() {
        ((MainApplication) RuntimeEnvironment.getApplication()).init();
        m_root = new File(Environment.getExternalStorageDirectory(), "fs");
    }

    private String write(String name, byte[] data) throws Exception {
        return Ui.write(new File(m_root, name), data).getPath();
    }

    /**
     * fetch must succeed. The items are copied into a list so tests can index and sort them.
     */
    private ArrayList<FSIDirectoryItem> fetch(String url) {
        FSIDirectory dir = FSIDirectory.directoryWithUrl(url);
        assertTrue(dir.fetch());
        return new ArrayList<>(Arrays.asList(dir.items()));
    }

    @Test
    public void playlistsWrittenByProgramsReadBack() throws Exception {
        Programs pgs = new Programs("TV");
        pgs.addProgram(new Programs.Record("One", "http://127.0.0.1/one.m3u8", "News"));
        // A comma inside the title must survive all three formats. The third argument is the
        // group, which only M3U8 is checked for carrying.
        pgs.addProgram(new Programs.Record("Two, live", "rtmp://127.0.0.1/two", "Sport"));
        String[] paths = {write("tv.m3u8", pgs.toM3U8().getBytes("UTF-8")),
                          write("tv.pls", pgs.toPLS().getBytes("UTF-8")),
                          write("tv.txt", pgs.toTXT().getBytes("UTF-8"))};
        for (String path : paths) {
            ArrayList<FSIDirectoryItem> items = fetch(path);
            assertEquals(path, 2, items.size());
            assertEquals("One", items.get(0).title());
            assertEquals("http://127.0.0.1/one.m3u8", items.get(0).path());
            assertEquals("Two, live", items.get(1).title());
            assertEquals("rtmp://127.0.0.1/two", items.get(1).path());
            // An rtmp URL counts as an internet stream.
            assertTrue(items.get(1).isInternetStream(true));
        }
        ArrayList<FSIDirectoryItem> m3u8 = fetch(paths[0]);
        assertEquals("News", m3u8.get(0).extraInfo().get("group-title"));
        assertEquals("Sport", m3u8.get(1).extraInfo().get("group-title"));
    }

    @Test
    public void localFolderListedWithTypesInNaturalOrder() throws Exception {
        // "Season 1/x.mkv" creates a subfolder. The top level then holds 8 files and 1 folder, the
        // 9 asserted below.
        for (String name : new String[] {"ep10.mp4", "ep2.mp4", "Ep1.mkv", "song.mp3", "pic.jpg",
                "ep2.srt", ".hidden", "notes.doc", "Season 1/x.mkv"}) {
            write(name, new byte[] {1});
        }
        // A trailing slash on the URL is accepted. Each item's parentPath is still the root
        // without the slash.
        ArrayList<FSIDirectoryItem> items = fetch(m_root.getPath() + "/");
        assertEquals(9, items.size());
        StringBuilder order = new StringBuilder();
        // sortByType returns 7 of the 9: ".hidden" and "notes.doc" are left out. Ep1, ep2 and ep10
        // come out ignoring case and comparing numbers by value, not text.
        for (FSIDirectoryItem fsi : LocalFragment.sortByType(items)) {
            order.append(fsi.itemName()).append(fsi.isHidden() ? "!" : "").append(';');
        }
        // folder, videos, audio, picture, subtitle; hidden and unknown types left out
        assertEquals("Season 1;Ep1.mkv;ep2.mp4;ep10.mp4;song.mp3;pic.jpg;ep2.srt;", order.toString());
        for (FSIDirectoryItem fsi : items) {
            assertEquals(m_root.getPath(), fsi.parentPath());
            if (fsi.isDirectory()) {
                // The folder holds only x.mkv, so it reports video but not audio.
                assertTrue(fsi.isContainedVideo());
                assertFalse(fsi.isContainedAudio());
            }
        }
        // Opened without the trailing slash, fetchAllSubItems gives 9 here.
        assertEquals(9, FSIDirectory.directoryWithUrl(m_root.getPath()).fetchAllSubItems().length);
    }

    @Test
    public void mediaInfoReadsDurationAndSize() throws Exception {
        String wavPath = write("a.wav", Ui.wav(3, 8000));
        byte[] mp4 = Ui.mp4(125);
        String mp4Path = write("b.mp4", mp4);

        MediaInfoManager mim = MediaInfoManager.getInstance();
        MediaInfoManager.MediaInfo wi = mim.queryMediaInfo(wavPath);
        assertEquals(3, wi.duration);
        // wav(3, 8000) is a 44-byte header plus 3 × 8000 = 24000 bytes of data.
        assertEquals(44 + 24000, wi.fileSize);
        MediaInfoManager.MediaInfo mi = mim.queryMediaInfo(mp4Path);
        assertNotNull(mi);
        assertEquals(125, mi.duration);
        assertEquals(mp4.length, mi.fileSize);
        // Four bytes that are not a readable media file give null rather than an object with empty
        // fields.
        assertEquals(null, mim.queryMediaInfo(write("c.mp4", new byte[] {0, 0, 0, 1})));
    }
}
