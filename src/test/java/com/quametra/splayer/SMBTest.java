package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;
import com.mivania.smedia.SambaServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

/** SMB through the library's directories, against the stand-in Samba server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SMBTest {
    /**
     * Random per instance, so repeated runs never meet each other's files in the shared
     * directories.
     */
    private final String m_name = "t" + UUID.randomUUID();
    private final File m_media = new File(SambaServer.MEDIA, m_name);
    private final File m_secret = new File(SambaServer.SECRET, m_name);

    @BeforeClass
    public static void startServer() throws Exception {
        SambaServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // media gets a ten-byte clip and an empty Sub folder; secret gets two files, one nested
        // under Sub.
        FileUtils.writeStringToFile(new File(m_media, "clip.mp4"), "0123456789", "UTF-8");
        new File(m_media, "Sub").mkdirs();
        FileUtils.writeStringToFile(new File(m_secret, "private.mkv"), "xy", "UTF-8");
        FileUtils.writeStringToFile(new File(m_secret, "Sub/song.mp3"), "abc", "UTF-8");
    }

    @After
    public void tearDown() {
        FileUtils.deleteQuietly(m_media);
        FileUtils.deleteQuietly(m_secret);
    }

    private static Hashtable<String, String> login(String user, String pwd) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("user", user);
        info.put("pwd", pwd);
        return info;
    }

    private static HashMap<String, FSIDirectoryItem> byName(FSIDirectoryItem[] items) {
        HashMap<String, FSIDirectoryItem> map = new HashMap<>();
        for (FSIDirectoryItem item : items) {
            // A duplicate name would replace the earlier item, so only the last one with that name
            // is kept.
            map.put(item.itemName(), item);
        }
        return map;
    }

    @Test
    public void listsSharesAndFolders() {
        FSIDirectory host = FSIDirectory.directoryWithUrl("smb://127.0.0.1", new Hashtable<String, String>());
        assertTrue(host.fetch());
        HashMap<String, FSIDirectoryItem> shares = byName(host.items());
        // The host level lists the two shares as directories with full smb paths.
        assertEquals(2, shares.size());
        assertTrue(shares.get("media").isDirectory());
        assertEquals("smb://127.0.0.1/secret", shares.get("secret").path());

        FSIDirectory dir = FSIDirectory.directoryWithUrl("smb://127.0.0.1/media/" + m_name + "/",
                new Hashtable<String, String>());
        assertTrue(dir.fetch());
        HashMap<String, FSIDirectoryItem> items = byName(dir.items());
        assertEquals(2, items.size());
        FSIDirectoryItem clip = items.get("clip.mp4");
        assertEquals("smb://127.0.0.1/media/" + m_name + "/clip.mp4", clip.path());
        assertTrue(clip.isFile() && clip.isVideo());
        // The size of 10 is the ten characters written in setUp.
        assertEquals(10, clip.fileSize());
        assertTrue(clip.lastModifiedDate() > 0);
        // A folder reports a size of 0.
        assertTrue(items.get("Sub").isDirectory());
        assertEquals(0, items.get("Sub").fileSize());
    }

    @Test
    public void userShareNeedsItsPassword() throws Exception {
        String url = "smb://127.0.0.1/secret/" + m_name;
        // An empty password leaves the directory flagged as needing authorization, and fetch fails
        // with no items.
        FSIDirectory refused = FSIDirectory.directoryWithUrl(url, login("smbtest", ""));
        assertTrue(refused.isNeedAuthorization());
        assertFalse(refused.fetch());
        assertEquals(0, refused.items().length);

        FSIDirectory dir = FSIDirectory.directoryWithUrl(url, login("smbtest", "pw1234"));
        assertFalse(dir.isNeedAuthorization());
        assertTrue(dir.fetch());
        // The two items are private.mkv and the Sub folder.
        assertEquals(2, dir.items().length);

        // a Blu-ray folder there is told by its streams, read with the same login
        FileUtils.writeStringToFile(new File(m_secret, "BDMV/STREAM/00000.m2ts"), "m", "UTF-8");
        assertTrue(FSIDirectory.directoryWithUrl(url, login("smbtest", "pw1234")).isBluray());
    }

    /** Sub-folders and copies carry the credentials of the directory they came from. */
    @Test
    public void collectsAndCopiesFilesWithTheLogin() throws Exception {
        FSIDirectory dir = FSIDirectory.directoryWithUrl("smb://127.0.0.1/secret/" + m_name,
                login("smbtest", "pw1234"));
        // fetchAllSubItems goes down into Sub and returns only the files, private.mkv and
        // song.mp3.
        HashMap<String, FSIDirectoryItem> files = byName(dir.fetchAllSubItems());
        assertEquals(2, files.size());
        File local = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        assertTrue(files.get("song.mp3").copyToPath(local.getPath()));
        assertEquals("abc", FileUtils.readFileToString(local, "UTF-8"));
    }

    @Test
    public void historyKeepsSmbRecordsOfSavedServersOnly() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.init();
        Settings.getInstance().addRemoteServer("smb://127.0.0.1", "", "", "");
        HistoryManager hm = HistoryManager.getInstance();
        hm.clear();
        // The first URL is on the saved server, the second on a host that was never saved.
        for (String url : new String[] {"smb://127.0.0.1/media/film.mkv", "smb://10.9.9.9/share/film.mkv"}) {
            Intent stop = new Intent(com.mivania.smedia.Common.getInstance().getNotifyTag());
            stop.putExtra("name", "PLAYER_NOTI_STOP");
            stop.putExtra("url", url);
            stop.putExtra("currentPlaytime", 90.0);
            stop.putExtra("duration", 600.0);
            stop.putExtra("isSeekable", true);
            stop.putExtra("title", "film");
            LocalBroadcastManager.getInstance(app).sendBroadcast(stop);
        }
        // Idling the main looper delivers both broadcasts, so both records exist in memory before
        // the save.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, hm.allRecords().size());

        assertTrue(hm.save());
        // After save and load, only the saved server's record remains, with the position of 90
        // taken from currentPlaytime.
        assertTrue(hm.load(app));
        assertEquals(1, hm.allRecords().size());
        assertEquals(90, hm.queryHistory("smb://127.0.0.1/media/film.mkv").m_lastPlayPosition);
    }
}
