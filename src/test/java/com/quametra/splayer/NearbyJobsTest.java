/*
 * Runs the Nearby side of MainActivity end to end under Robolectric. It covers the Nearby grid,
 * browsing a DLNA server built from files in external storage, and adding and opening SMB servers
 * that NetBIOS found or that were typed in. It also covers browsing and playing from the Samba
 * shares, the network search screen and downloads into the download path. Each test gets a fresh
 * activity with name-ascending sort, and stop ends any DLNA server and UPnP search and deletes
 * this run's share folders. The helpers chain: nearby backs down to the root and opens the menu
 * entry, shareFolder walks from a saved server into this run's folder, and await polls until the
 * asynchronous screens settle.
 */
package com.quametra.splayer;

import static com.quametra.splayer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.mivania.smedia.DlnaServerStandIn;
import com.mivania.smedia.DownloaderTask;
import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.NetBiosResponder;
import com.mivania.smedia.Networking;
import com.mivania.smedia.PlayerActivity;
import com.mivania.smedia.SambaServer;
import com.mivania.smedia.TransferStation;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/** Nearby, DLNA, SMB servers and browsing, network search and downloads, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
    private MainActivity a;
    /**
     * Non-null only after dlnaServer ran, which is how stop tells whether the searcher and the
     * server need stopping.
     */
    private DlnaServerStandIn m_dlna;
    /**
     * A random folder name per test instance, so runs that share the Samba directories never see
     * each other's files.
     */
    private final String m_name = "n" + UUID.randomUUID();
    /**
     * Set only by share; otherwise it stays null, which FileUtils.deleteQuietly accepts without
     * throwing.
     */
    private File m_media;
    private File m_secret;

    @Before
    public void start() {
        // Name order ascending is set before the activity is built, so grids list entries in the
        // order the name assertions expect, for example clip one, pic, song.
        Settings.getInstance().mediaItemSortType = Settings.SORT_BY_NAME;
        Settings.getInstance().mediaItemSortOrder = Settings.SORT_ORDER_POSITIVE;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        if (m_dlna != null) {
            Networking.getUPnPSearcher().stop();
            m_dlna.stop();
        }
        FileUtils.deleteQuietly(m_media);
        FileUtils.deleteQuietly(m_secret);
    }

    // ---- helpers ----

    static AdapterView<?> list(Fragment f, int id) {
        // Returns the fragment's view with this id, typed as an adapter view for the count, row
        // and name lookups.
        return view(f, id);
    }

    static android.graphics.Bitmap cover(View row) {
        // Assumes the row's cover image holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.itemCoverImageView)).getDrawable()).getBitmap();
    }

    /** Side menu, Nearby: the grid of its DLNA and SMB entries. */
    AdapterView<?> nearby() throws InterruptedException {
        // Back down to the root first (the menu keeps the screens over Nearby when it is shown);
        // Back waits while the screen below reloads
        for (int i = 0; i < 500 && a.fragmentStackCount() > 1; i++) {
            // The loop is capped at 500 rounds of 10 ms real sleep plus 10 ms of looper time, so a
            // stack that never shrinks stops the backing after about five seconds instead of
            // hanging.
            a.onBackPressed();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // With the stack back at the root, the menu entry must leave Nearby on top, as the type
        // check below requires.
        sideMenu(a, R.string.menu_nearby);
        Fragment f = top(a);
        assertTrue(f instanceof NearbyFragment);
        return list(f, R.id.smbServersGridView);
    }

    /** Nearby, then its DLNA (0) or SMB (1) entry. */
    Fragment nearby(int entry) throws InterruptedException {
        // entry is a grid position, so 0 and 1 depend on the DLNA-then-SMB order asserted in
        // nearbyOpensDlnaAndSmb.
        click(nearby(), entry);
        return top(a);
    }

    /** The player screen the app asked for (it finishes at once when it has nothing to show). */
    PlayerActivity player() throws InterruptedException {
        // playerStarted yields the intent the app last started for the player, so this must follow
        // the tap or call that began playback.
        return Robolectric.buildActivity(PlayerActivity.class, playerStarted(a)).setup().get();
    }

    /** The DLNA stand-in serving dlna/Media (a video, a song, a picture), once the searcher has found it. */
    File dlnaServer() throws Exception {
        // The server root is dlna and the files sit in its Media folder, so the server level shows
        // one Media entry holding three files.
        File root = new File(Environment.getExternalStorageDirectory(), "dlna");
        File media = new File(root, "Media");
        write(new File(media, "clip one.mp4"), mp4(5));
        write(new File(media, "song.wav"), wav(2, 8000));
        write(new File(media, "pic.png"), png(3, 2));
        m_dlna = new DlnaServerStandIn(root, "Test Server");
        m_dlna.start();
        // Stopping and then starting the searcher makes it search afresh and find the server
        // started just above; the wait then needs exactly one server.
        Networking.getUPnPSearcher().stop();
        Networking.getUPnPSearcher().start();
        await(() -> Networking.getUPnPSearcher().getServers().size() == 1);
        return media;
    }

    /** Opens the entry and waits until the new screen's grid shows count entries. */
    Fragment open(AdapterView<?> grid, String name, final int id, final int count) throws Exception {
        tap(grid, name);
        // The fragment is captured right after the tap, so the wait polls the screen this tap
        // pushed, both for being enabled and for the exact count.
        final Fragment f = top(a);
        await(() -> list(f, id).isEnabled() && list(f, id).getCount() == count);
        return f;
    }

    /** A folder of its own on the guest share "media" and on the user share "secret" of the Samba stand-in. */
    void share() throws Exception {
        // Clearing the saved servers gives every test an empty SMB list, which counts such as one
        // entry after the first add depend on.
        SambaServer.start();
        Settings.getInstance().clearRemoteServers();
        // Wi-Fi is reported on because a server tap with it off only shows a toast, as
        // smbServersAddOpenAskCredentialsDelete checks.
        wifi(true);
        m_media = new File(SambaServer.MEDIA, m_name);
        m_secret = new File(SambaServer.SECRET, m_name);
        m_media.mkdirs();
        m_secret.mkdirs();
    }

    /** The SMB screen that a tap opens once its probe of the server has answered. */
    Fragment opened() throws InterruptedException {
        await(() -> top(a) instanceof SMBDirectoryFragment);
        return top(a);
    }

    /** Taps the saved server with this address (the grid shows them in the order of the settings). */
    static void tapServer(AdapterView<?> grid, String addr) {
        // Position i in the settings list is position i in the grid, so the matching row is
        // clicked; if two saved servers had the same address, both rows would be clicked.
        ArrayList<Settings.ServerInfo> servers = Settings.getInstance().remoteServers();
        for (int i = 0; i < servers.size(); i++)
            if (servers.get(i).m_addr.equals(addr))
                click(grid, i);
    }

    /** Taps the folder and waits for the contents of the SMB screen it opens. */
    Fragment into(Fragment f, String name) throws Exception {
        tap(list(f, R.id.smbGridView), name);
        final SMBDirectoryFragment dir = (SMBDirectoryFragment) top(a);
        // The wait ends only once refreshing has stopped and at least one entry shows, so an empty
        // folder would never satisfy it.
        await(() -> !dir.isRefreashing() && list(dir, R.id.smbGridView).getCount() > 0);
        return dir;
    }

    /** Nearby, SMB, the saved guest server, its share "media", then this test's folder on it. */
    Fragment shareFolder() throws Exception {
        // Saved with empty user and password, which the guest share media accepts.
        Settings.getInstance().addRemoteServer("smb://127.0.0.1", "", "", "");
        tapServer(list(nearby(1), R.id.smbServersGridView), "smb://127.0.0.1");
        final Fragment host = opened();
        // The host level lists its two shares before the walk goes into media and then into this
        // run's folder.
        await(() -> list(host, R.id.smbGridView).getCount() == 2);
        return into(into(host, "media"), m_name);
    }

    /** On the search screen: waits for its count entries, types the text, returns what is left. */
    ArrayList<String> search(String text, final int count) throws Exception {
        final Fragment f = top(a);
        assertTrue(f instanceof NetSearchFragment);
        // count is the number of entries before filtering, so the wait makes sure the screen has
        // loaded before the query is typed; setQuery without submitting must already filter the
        // list that names then reads.
        await(() -> list(f, R.id.searchListView).isEnabled() && list(f, R.id.searchListView).getCount() == count);
        ((SearchView) view(f, R.id.searchView)).setQuery(text, false);
        return names(list(f, R.id.searchListView));
    }

    // ---- the screens ----

    @Test
    public void nearbyOpensDlnaAndSmb() throws Exception {
        // The root Nearby grid has two fixed entries whose covers must equal ResourceSet's DLNA
        // and SMB icons.
        AdapterView<?> grid = nearby();
        assertEquals(Arrays.asList("DLNA", "SMB"), names(grid));
        assertEquals(ResourceSet.iconDLNA, cover(row(grid, 0)));
        assertEquals(ResourceSet.iconSMB, cover(row(grid, 1)));
        click(grid, 0);
        Fragment dlna = top(a);
        assertTrue(dlna instanceof DLNAFragment);
        assertEquals("DLNA", ((DLNAFragment) dlna).m_title);
        await(() -> !((DLNAFragment) dlna).isRefreashing());
        // Back is pressed only after the DLNA screen has finished refreshing; the SMB entry then
        // pushes a second screen over Nearby, giving a stack of two.
        a.onBackPressed();
        click(grid, 1);
        assertTrue(top(a) instanceof SMBServerFragment);
        assertEquals(2, a.fragmentStackCount());
    }

    @Test
    public void dlnaBrowsePlaySearchTopRefresh() throws Exception {
        File media = dlnaServer();
        Fragment servers = nearby(0);
        await(() -> list(servers, R.id.dlnaGridView).getCount() == 1);
        Fragment server = open(list(servers, R.id.dlnaGridView), "Test Server", R.id.dlnaGridView, 1);
        holdEntry(list(server, R.id.dlnaGridView), 0);
        Fragment folder = open(list(server, R.id.dlnaGridView), "Media", R.id.dlnaGridView, 3);
        final AdapterView<?> grid = list(folder, R.id.dlnaGridView);
        assertEquals(Arrays.asList("clip one", "pic", "song"), names(grid));
        // The detail line is duration, size and extension: the 5-second clip shows as 0:00:05, and
        // its byte length is formatted by filesizeToString.
        assertEquals("0:00:05|" + com.mivania.smedia.Common.Str.filesizeToString(mp4(5).length) + " | mp4",
                text(row(grid, 0), R.id.itemDetailTextView));
        // the picture's cover is fetched from the server and shown in place of the icon
        await(() -> ((ImageView) row(grid, 1).findViewById(R.id.itemCoverImageView)).getBackground() instanceof BitmapDrawable);

        tap(grid, "clip one");
        // Each player() builds the player from the last start, and a player that is not finishing
        // had something to show.
        PlayerActivity video = player();
        assertFalse(video.isFinishing());
        assertNotNull(findText(video.getWindow().getDecorView(), "clip one"));
        tap(grid, "pic");
        assertFalse(player().isFinishing());

        // A file added on disk after listing appears only after the pull to refresh, and it is
        // named without its extension as later.
        write(new File(media, "later.wav"), wav(2, 8000));
        pull(folder, R.id.dlnaSwiperefresh);
        await(() -> names(grid).contains("later"));

        menu(folder, R.string.search);
        assertTrue(top(a) instanceof NetSearchFragment);
        a.onBackPressed();
        assertEquals(folder, top(a));
        // Back to top removes every screen above Nearby, leaving a stack of one.
        menu(folder, R.string.back_to_top_view);
        assertEquals(1, a.fragmentStackCount());
        assertTrue(top(a) instanceof NearbyFragment);
    }

    @Test
    public void smbServersAddOpenAskCredentialsDelete() throws Exception {
        share();
        NetBiosResponder responder = NetBiosResponder.start();
        Networking.getNetBiosSearcher().start();
        try {
            await(() -> !Networking.getNetBiosSearcher().getRecords().isEmpty());
            final Fragment servers = nearby(1);
            AdapterView<?> grid = list(servers, R.id.smbServersGridView);
            // the address NetBIOS found is offered; choosing it fills in the address
            right(servers);
            android.widget.Spinner found = field("discoveredServer");
            // The found address is item 1 of the spinner; item 0 holds something else, so
            // selecting 1 is what fills the address field.
            assertEquals("smb://127.0.0.1", found.getAdapter().getItem(1));
            found.setSelection(1);
            idle();
            assertEquals("smb://127.0.0.1", Ui.<TextView>field("serverAddress").getText().toString());
            ok();
            assertEquals(1, grid.getCount());
            right(servers);
            // The ftp address is refused with a toast; the single entry left after deleting secret
            // later shows that it was never saved.
            Ui.<TextView>field("serverAddress").setText("ftp://127.0.0.1");
            ok();
            assertEquals(String.format(a.getString(R.string.prompt_invalid_server_addr), "ftp://127.0.0.1"),
                    ShadowToast.getTextOfLatestToast());
            right(servers);
            Ui.<TextView>field("serverAddress").setText("smb://127.0.0.1/secret");
            Ui.<TextView>field("serverUser").setText("smbtest");
            ok();
            assertTrue(names(grid).contains("127.0.0.1"));

            // With Wi-Fi off, the tap only shows a toast and the stack stays at Nearby plus the
            // SMB screen.
            wifi(false);
            tapServer(grid, "smb://127.0.0.1");
            assertEquals(a.getString(R.string.prompt_wifi_not_enabled), ShadowToast.getTextOfLatestToast());
            assertEquals(2, a.fragmentStackCount());
            wifi(true);
            tapServer(grid, "smb://127.0.0.1");
            final Fragment host = opened();
            await(() -> list(host, R.id.smbGridView).getCount() == 2);
            assertEquals(Arrays.asList("media", "secret"), names(list(host, R.id.smbGridView)));
            a.onBackPressed();

            // the user's share asks for the password, then opens with it
            tapServer(grid, "smb://127.0.0.1/secret");
            // Saved without a password, the secret share fails first and the dialog comes back
            // titled with the incorrect-credentials prompt; the password typed there opens the
            // share.
            await(() -> a.getString(R.string.prompt_server_user_or_pwd_incorrect).equals(shadowOf(dialog()).getTitle()));
            Ui.<TextView>field("serverPassword").setText("pw1234");
            ok();
            final Fragment secret = opened();
            await(() -> names(list(secret, R.id.smbGridView)).contains(m_name));
            a.onBackPressed();

            // Deleting the secret entry leaves only the guest server, which is first in the
            // settings.
            longPress(grid, "secret", R.string.delete);
            assertEquals(1, grid.getCount());
            assertEquals("smb://127.0.0.1", Settings.getInstance().remoteServers().get(0).m_addr);
        } finally {
            // The searcher and the responder are shut down even when an assertion fails, so later
            // tests don't start with them running.
            Networking.getNetBiosSearcher().stop();
            if (responder != null)
                responder.close();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs
    public void smbBrowsePlayShowPlaylistFavoriteSearchTop() throws Exception {
        share();
        // Seven entries are written here (Sub, clip, its subtitle, pic, big, list and notes), and
        // the folder grid asserts six of them.
        write(new File(m_media, "Sub/inner.mp4"), mp4(5));
        write(new File(m_media, "clip.mp4"), mp4(5));
        write(new File(m_media, "clip.en.srt"), "1\n00:00:01,000 --> 00:00:02,000\nhi\n".getBytes("UTF-8"));
        write(new File(m_media, "pic.png"), png(3, 2));
        try (RandomAccessFile big = new RandomAccessFile(new File(m_media, "big.png"), "rw")) {
            // 6L << 20 is 6,291,456 bytes of sparse length, enough to be refused with the
            // too-large toast when tapped.
            big.setLength(6L << 20);
        }
        write(new File(m_media, "list.m3u8"), "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:9/radio.mp3\n".getBytes("UTF-8"));
        write(new File(m_media, "notes.doc"), new byte[10]);
        Fragment folder = shareFolder();
        AdapterView<?> grid = list(folder, R.id.smbGridView);
        assertEquals(6, grid.getCount());
        holdEntry(grid, 0);
        into(folder, "Sub");
        assertEquals(Arrays.asList("inner"), names(list(top(a), R.id.smbGridView)));
        a.onBackPressed();

        tap(grid, "clip");
        assertFalse(player().isFinishing());
        // The subtitle folder the player receives through TransferStation holds only the one .srt
        // written beside the clip.
        FSIDirectory subtitles = (FSIDirectory) TransferStation.getInstance().get("subtitleDirectory");
        assertEquals(1, subtitles.items().length);
        assertEquals("clip.en.srt", new File(subtitles.items()[0].path()).getName());
        tap(grid, "pic");
        assertFalse(player().isFinishing());
        tap(grid, "big");
        await(() -> String.format(a.getString(R.string.prompt_file_toolarge), "big.png").equals(ShadowToast.getTextOfLatestToast()));
        // The m3u8 list opens the programs screen rather than the player, and Back returns to the
        // folder.
        tap(grid, "list");
        await(() -> top(a) instanceof ProgramsFragment);
        a.onBackPressed();

        // Favoriting Sub confirms with a toast that names the folder.
        longPress(grid, "Sub", R.string.favorite);
        assertEquals(String.format(a.getString(R.string.prompt_favorite), "Sub"), ShadowToast.getTextOfLatestToast());
        menu(folder, R.string.search);
        assertTrue(top(a) instanceof NetSearchFragment);
        a.onBackPressed();
        menu(folder, R.string.back_to_top_view);
        assertEquals(1, a.fragmentStackCount());
    }

    @Test
    public void netSearchFiltersDlnaAndSmbEntries() throws Exception {
        dlnaServer();
        final Fragment servers = nearby(0);
        await(() -> list(servers, R.id.dlnaGridView).getCount() == 1);
        Fragment server = open(list(servers, R.id.dlnaGridView), "Test Server", R.id.dlnaGridView, 1);
        // Search from Media starts with its three files; SO keeps only song, so the filter ignores
        // case.
        longPress(list(server, R.id.dlnaGridView), "Media", R.string.search);
        assertEquals(Arrays.asList("song"), search("SO", 3));

        share();
        write(new File(m_media, "Sub/a.mp4"), mp4(5));
        write(new File(m_media, "clip.mp4"), mp4(5));
        write(new File(m_media, "song.mp3"), new byte[10]);
        Fragment media = shareFolder();
        longPress(list(media, R.id.smbGridView), "Sub", R.string.search);
        // Sub holds one file, a; the folder's own menu search then covers Sub, clip and song, and
        // sU keeps only Sub.
        assertEquals(Arrays.asList("a"), search("A", 1));
        a.onBackPressed();
        menu(media, R.string.search);
        assertEquals(Arrays.asList("Sub"), search("sU", 3));
    }

    @Test
    public void downloadsStopResumeAndMoveOutOfTheCache() throws Exception {
        share();
        write(new File(m_media, "Sub/a.mp4"), mp4(5));
        // 3 << 20 is a 3 MiB file of zeros and 32L << 20 a 32 MiB sparse movie, so the movie
        // download is still under way when its row is tapped.
        write(new File(m_media, "Sub/Deeper/a.mp4"), new byte[3 << 20]);
        write(new File(m_media, "Docs/notes.doc"), new byte[10]);
        try (RandomAccessFile movie = new RandomAccessFile(new File(m_media, "movie.mp4"), "rw")) {
            movie.setLength(32L << 20);
        }
        final Fragment media = shareFolder();
        final String dl = Settings.getInstance().downloadMediaPath;
        // Docs holds no media, so the download is refused with a toast and the folder stays on
        // top.
        longPress(list(media, R.id.smbGridView), "Docs", R.string.download);
        assertEquals(a.getString(R.string.prompt_not_found_any_media_file), ShadowToast.getTextOfLatestToast());
        assertTrue(top(a) == media);
        longPress(list(media, R.id.smbGridView), "movie", R.string.download);
        Fragment downloads = top(a);
        assertTrue(downloads instanceof DownloadFragment);
        AdapterView<?> rows = list(downloads, R.id.downloadListView);
        final DownloaderTask task = ((DownloadFragment.DownloadTaskInfo) row(rows, 0).getTag()).downloader;
        // started by the screen's tick: its row shows the progress, a tap stops it, another resumes it
        await(() -> task.getStatus() != 0);
        View running = row(rows, 0);
        running.performClick();
        assertEquals(View.VISIBLE, running.findViewById(R.id.downloadProgress).getVisibility());
        assertEquals(3, task.getStatus());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.statusImageView).getVisibility());
        // a file of the same name appears meanwhile: it stays, the download takes the next free name
        final File taken = write(new File(dl, "movie.mp4"), new byte[1]);
        row(rows, 0).performClick();
        // done, the file leaves .ignoredCache and the screen closes
        final File movie = new File(dl, "movie(0).mp4");
        await(() -> top(a) == media && movie.length() == 32L << 20);
        assertFalse(new File(dl, ".ignoredCache/movie.mp4").exists());
        assertEquals(1, taken.length());

        // Downloading Sub queues its two media files as two rows and keeps the sub-folder layout
        // under the download path.
        longPress(list(media, R.id.smbGridView), "Sub", R.string.download);
        assertEquals(2, list(top(a), R.id.downloadListView).getCount());
        await(() -> top(a) == media && new File(dl, "Sub/a.mp4").length() == mp4(5).length
                && new File(dl, "Sub/Deeper/a.mp4").length() == 3 << 20);
    }
}
