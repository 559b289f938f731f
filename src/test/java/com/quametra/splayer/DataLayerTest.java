/*
 * Saves the data singletons to their JSON files in the settings directory and loads them back
 * after changing memory or disk in between. The checks cover Settings with its server credentials,
 * HistoryManager, StorageManager and FavoriteManager with its program groups. The assertions show
 * which entries a load drops: deleted files and folders, history on unknown SMB hosts, and
 * favorites on servers not registered in Settings. init runs first so the application these
 * managers load from is ready.
 */
package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** Settings, history, favorites and storage locations saved and loaded again as the app does. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private MainApplication m_app;
    private File m_root;

    @Before
    public void setUp() {
        m_app = (MainApplication) RuntimeEnvironment.getApplication();
        m_app.init();
        m_root = Environment.getExternalStorageDirectory();
    }

    private String file(String name) throws Exception {
        // Writes a one-byte file and returns its path. History and favorites only need the file to
        // exist.
        return Ui.write(new File(m_root, name), new byte[] {'x'}).getPath();
    }

    @Test
    public void settingsKeepValuesAndServerCredentials() throws Exception {
        Settings set = Settings.getInstance();
        set.mediaItemSortType = Settings.SORT_BY_TIME;
        // The password contains a colon, and it must still read back whole as "a:b".
        set.addRemoteServer("smb://127.0.0.1", "", "bob", "a:b");
        assertTrue(set.save());
        String saved = FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), "settings.json"), "UTF-8");
        // The user name must not appear as plain text in the saved file.
        assertFalse(saved.contains("bob"));

        // Memory is changed after the save, so the values asserted next can only have come from
        // load.
        set.mediaItemSortType = Settings.SORT_BY_NAME;
        set.clearRemoteServers();
        assertTrue(set.load(m_app));
        assertEquals(Settings.SORT_BY_TIME, set.mediaItemSortType);
        Settings.ServerInfo si = set.findServer("smb://127.0.0.1");
        assertEquals("bob", si.m_userInfo.m_user);
        assertEquals("a:b", si.m_userInfo.m_pwd);

        // a userInfo that does not decode leaves the server without credentials
        FileUtils.writeStringToFile(new File(Common.Default.getSettingsDirectory(), "settings.json"),
                "{\"servers\":[\"{\\\"addr\\\":\\\"smb://h\\\",\\\"userInfo\\\":\\\"bm90IGEgY2lwaGVyIHRleHQsIGp1c3QgNDggYnl0ZXMgb2YgcGxhaW4gdGV4dCEh\\\"}\"]}", "UTF-8");
        // The hand-written file holds each server as a JSON string inside the "servers" array.
        // Load still succeeds and keeps the server, but with null m_userInfo.
        assertTrue(set.load(m_app));
        assertNull(set.findServer("smb://h").m_userInfo);
    }

    @Test
    public void historyAndStorageDropWhatIsGone() throws Exception {
        String kept = file("Movies/a.mp4");
        String gone = file("Movies/b.mp4");
        HistoryManager hm = HistoryManager.getInstance();
        hm.clear();
        // Three records: one kept, one whose file is deleted before loading, and one on an SMB
        // host that is not registered. Only the first survives, hence the size of 1.
        for (String path : new String[] {kept, gone, "smb://unknown/share/c.mkv"}) {
            HistoryManager.Record rec = new HistoryManager.Record();
            rec.m_path = path;
            rec.m_lastPlayPosition = 90;
            rec.m_duration = 600;
            hm.setHistory(path, rec);
        }
        StorageManager sm = StorageManager.getInstance();
        String music = new File(m_root, "Music").getPath();
        new File(music).mkdirs();
        assertTrue(sm.addLocation(music, "Songs"));
        // A null name makes the location take its folder's name, "Movies", as checked at the end.
        assertTrue(sm.addLocation(new File(kept).getParent(), null));
        assertTrue(hm.save());
        assertTrue(sm.save());

        // Both are removed after saving and before loading, so the load itself has to drop them.
        new File(gone).delete();
        FileUtils.deleteDirectory(new File(music));
        assertTrue(hm.load(m_app));
        assertTrue(sm.load(m_app));

        assertEquals(1, hm.allRecords().size());
        assertEquals(90, hm.queryHistory(kept).m_lastPlayPosition);
        // Only the Movies location remains: the Music folder no longer exists.
        assertEquals(1, sm.allLocations().size());
        assertEquals("Movies", sm.getLocationName(new File(kept).getParent()));
    }

    @Test
    public void favoritesAndProgramGroupsReload() throws Exception {
        Settings.getInstance().addRemoteServer("smb://127.0.0.1", "", "u", "p");
        FavoriteManager fm = FavoriteManager.getInstance();
        fm.clear();
        assertTrue(fm.addFavoriteURL("Share", "smb://127.0.0.1/share/films"));
        assertTrue(fm.addFavoriteURL("Other", "smb://10.1.1.1/share"));
        // A file is refused as a favorite, while its parent folder is accepted on the next line.
        assertFalse(fm.addFavoriteURL("Clip", file("Clips/clip.mp4")));
        assertTrue(fm.addFavoriteURL("Clips", new File(file("Clips/clip.mp4")).getParent()));
        assertTrue(fm.addProgram("News", "One", "http://127.0.0.1/one.m3u8"));
        // Two programs under the same name make one group with count 2. Insertion order is kept,
        // so "Two" is index 1.
        assertTrue(fm.addProgram("News", "Two", "rtsp://127.0.0.1/two"));
        assertTrue(fm.save());

        fm.clear();
        fm.load(m_app);
        ArrayList<FavoriteManager.Record> favs = fm.allFavorites();
        assertEquals(2, favs.size());
        for (FavoriteManager.Record r : favs) {
            assertFalse(r.m_path.contains("10.1.1.1"));
        }
        ArrayList<Programs> groups = fm.allFavoriteProgramGroups();
        assertEquals(1, groups.size());
        assertEquals("News", groups.get(0).title());
        assertEquals(2, groups.get(0).count());
        assertEquals("rtsp://127.0.0.1/two", groups.get(0).programs().get(1).m_url);

        // a group file written by hand: no name, a program without url
        FileUtils.writeStringToFile(new File(Common.Default.getSettingsDirectory(), "favorite_programs.json"),
                "{\"Old\":\"{\\\"programs\\\":[{\\\"title\\\":\\\"T\\\"}]}\"}", "UTF-8");
        // The hand-written group has no name inside and a program with a title but no url. Adding
        // to "Old" afterwards must keep that program, so the count is 2 and the title comes from
        // the key.
        fm.load(m_app);
        assertTrue(fm.addProgram("Old", "Two", "rtsp://127.0.0.1/two"));
        assertTrue(fm.save());
        fm.load(m_app);
        assertEquals("Old", fm.allFavoriteProgramGroups().get(0).title());
        assertEquals(2, fm.allFavoriteProgramGroups().get(0).count());
    }
}
