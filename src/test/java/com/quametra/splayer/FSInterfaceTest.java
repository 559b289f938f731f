package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
        File f = new File(m_root, name);
        FileUtils.writeByteArrayToFile(f, data);
        return f.getPath();
    }

    private ArrayList<FSIDirectoryItem> fetch(String url) {
        FSIDirectory dir = FSIDirectory.directoryWithUrl(url);
        assertTrue(dir.fetch());
        return new ArrayList<>(Arrays.asList(dir.items()));
    }

    @Test
    public void playlistsWrittenByProgramsReadBack() throws Exception {
        Programs pgs = new Programs("TV");
        pgs.addProgram(new Programs.Record("One", "http://127.0.0.1/one.m3u8", "News"));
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
            assertTrue(items.get(1).isInternetStream(true));
        }
        ArrayList<FSIDirectoryItem> m3u8 = fetch(paths[0]);
        assertEquals("News", m3u8.get(0).extraInfo().get("group-title"));
        assertEquals("Sport", m3u8.get(1).extraInfo().get("group-title"));
    }

    @Test
    public void localFolderListedWithTypesInNaturalOrder() throws Exception {
        for (String name : new String[] {"ep10.mp4", "ep2.mp4", "Ep1.mkv", "song.mp3", "pic.jpg",
                "ep2.srt", ".hidden", "notes.doc", "Season 1/x.mkv"}) {
            write(name, new byte[] {1});
        }
        ArrayList<FSIDirectoryItem> items = fetch(m_root.getPath() + "/");
        assertEquals(9, items.size());
        StringBuilder order = new StringBuilder();
        for (FSIDirectoryItem fsi : LocalFragment.sortByType(items)) {
            order.append(fsi.itemName()).append(fsi.isHidden() ? "!" : "").append(';');
        }
        // folder, videos, audio, picture, subtitle; hidden and unknown types left out
        assertEquals("Season 1;Ep1.mkv;ep2.mp4;ep10.mp4;song.mp3;pic.jpg;ep2.srt;", order.toString());
        for (FSIDirectoryItem fsi : items) {
            assertEquals(m_root.getPath(), fsi.parentPath());
            if (fsi.isDirectory()) {
                assertTrue(fsi.isContainedVideo());
                assertFalse(fsi.isContainedAudio());
            }
        }
        assertEquals(9, FSIDirectory.directoryWithUrl(m_root.getPath()).fetchAllSubItems().length);
    }

    @Test
    public void mediaInfoReadsDurationAndSize() throws Exception {
        // WAV: 8000 bytes/s, 24000 bytes of samples = 3 s
        ByteBuffer wav = ByteBuffer.allocate(44 + 24000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 24000).put("WAVEfmt ".getBytes()).putInt(16)
           .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
           .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(24000);
        String wavPath = write("a.wav", wav.array());

        // MP4: ftyp, free, then moov/mvhd with timescale 1000 and duration 125000 = 125 s
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream mp4 = new DataOutputStream(bytes);
        mp4.writeInt(16); mp4.writeBytes("ftypisom"); mp4.writeInt(0);
        mp4.writeInt(12); mp4.writeBytes("free"); mp4.writeInt(0);
        mp4.writeInt(8 + 8 + 100); mp4.writeBytes("moov");
        mp4.writeInt(8 + 100); mp4.writeBytes("mvhd");
        mp4.writeInt(0); mp4.writeInt(0); mp4.writeInt(0); mp4.writeInt(1000); mp4.writeInt(125000);
        mp4.write(new byte[80]);
        String mp4Path = write("b.mp4", bytes.toByteArray());

        MediaInfoManager mim = MediaInfoManager.getInstance();
        MediaInfoManager.MediaInfo wi = mim.queryMediaInfo(wavPath);
        assertEquals(3, wi.duration);
        assertEquals(44 + 24000, wi.fileSize);
        MediaInfoManager.MediaInfo mi = mim.queryMediaInfo(mp4Path);
        assertNotNull(mi);
        assertEquals(125, mi.duration);
        assertEquals(bytes.size(), mi.fileSize);
        assertEquals(null, mim.queryMediaInfo(write("c.mp4", new byte[] {0, 0, 0, 1})));
    }
}
