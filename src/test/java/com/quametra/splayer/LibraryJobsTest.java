/*
 * Drives whole user tasks through a MainActivity built by Robolectric, using the statically
 * imported Ui helpers to tap, long press, pick menu entries, fill forms, confirm dialogs and wait.
 * Files are written into the DL folder, which openDownloads reaches as the first entry of the
 * storage grid. The helpers in this class find rows by text, read private fields by reflection and
 * match broadcast intents by their "name" extra. The tests cover program lists, the settings
 * screen, the more screen, favorites, history, player event logging and previews. Settings is a
 * singleton, so it is reset after every test.
 */
package com.quametra.splayer;

import static com.quametra.splayer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PlayerActivity;
import com.mivania.smedia.PreviewsManager;
import com.mivania.smedia.SambaServer;
import com.mivania.smedia.TransferStation;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/** Favorites, history, programs, settings, more, player broadcasts and previews, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @After
    public void resetSettings() {
        // the singleton outlives the test; the next start loads defaults into a new one
        ReflectionHelpers.setStaticField(Settings.class, "m_instance", null);
    }

    /** Where the program keeps downloads: the Local screen's first entry when it has one. */
    static final String DL = "com.quametra.splayer/Documents/Media/Downloaded/";

    /**
     * Writes the text as UTF-8 under DL and returns the file.
     */
    static File download(String name, String text) throws Exception {
        return file(DL + name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The row showing text anywhere, made by the list's adapter as the list makes it. */
    static View row(AdapterView<?> v, String text) {
        // Fails with the missing text as the message. The row returned is built again by the
        // adapter.
        int i = indexOf(v, text);
        assertTrue(text, i >= 0);
        return Ui.row(v, i);
    }

    static LocalFragment openDownloads(MainActivity a) throws Exception {
        // Depends on the downloads folder being the first entry of the storage grid.
        click(view(a.m_storageFragment, R.id.storageGridView), 0);
        final LocalFragment f = (LocalFragment) top(a);
        // The folder is listed in the background. Waiting for a first row avoids reading an empty
        // grid.
        await(() -> ((AdapterView<?>) view(f, R.id.localGridView)).getCount() > 0);
        return f;
    }

    /**
     * Builds each row through the adapter and searches it for the text. Returns the first matching
     * position, or -1 when none matches.
     */
    static int indexOf(AdapterView<?> v, String text) {
        for (int i = 0; i < v.getCount(); i++)
            if (findText(Ui.row(v, i), text) != null)
                return i;
        return -1;
    }

    /** Waits for a list filled in the background to show text; returns its position. */
    static int shown(AdapterView<?> v, String text) throws Exception {
        await(() -> indexOf(v, text) >= 0);
        // The index is computed again once the wait has seen the text.
        return indexOf(v, text);
    }

    /**
     * Matches only the "name" extra, so the order and number of broadcasts do not matter.
     */
    static boolean has(ArrayList<Intent> got, String name) {
        for (Intent i : got)
            if (name.equals(i.getStringExtra("name")))
                return true;
        return false;
    }

    static Programs programs(ProgramsFragment f) {
        // The private m_programs field is the list the fragment edits, which lets tests read
        // changes before anything is saved.
        return ReflectionHelpers.getField(f, "m_programs");
    }

    /**
     * Exact title match. Returns -1 when no program has that title, which the delete checks rely
     * on.
     */
    static int indexOf(Programs p, String title) {
        for (int i = 0; i < p.count(); i++)
            if (p.programs().get(i).m_title.equals(title))
                return i;
        return -1;
    }

    @Test
    public void programsOpenPlayEditAndSaveTheM3u8() throws Exception {
        // Three programs in M3U8 form; only News has a group-title.
        File m3u8 = download("tv.m3u8", "#EXTM3U\n#EXTINF:-1 group-title=\"News\", News\nhttp://127.0.0.1:9/news\n"
                + "#EXTINF:-1, Sport\nrtsp://127.0.0.1:9/sport\n#EXTINF:-1, Music\nhttp://127.0.0.1:9/music\n");
        // A PLS list of two entries.
        File pls = download("radio.pls", "[playlist]\nFile1=http://127.0.0.1:9/one\nTitle1=One\nFile2=http://127.0.0.1:9/two\nTitle2=Two\n");
        // The plain text form is one "title, url" pair per line.
        download("list.txt", "Alpha, rtmp://127.0.0.1:9/alpha\n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalFragment local = openDownloads(a);

        AdapterView<?> files = view(local, R.id.localGridView);
        tap(files, "radio");
        // Tapping a file opens it as a ProgramsFragment. radio.pls gives its 2 entries.
        assertEquals(2, programs((ProgramsFragment) top(a)).count());
        a.onBackPressed();
        tap(files, "list");
        assertEquals("rtmp://127.0.0.1:9/alpha", programs((ProgramsFragment) top(a)).programs().get(0).m_url);
        a.onBackPressed();
        // an edited .pls or .txt list is saved in its own format: it reopens with the edit
        for (String name : new String[]{"radio", "list"}) {
            // For each list: rename the first program, leave so the list is saved, reopen it, and
            // check that the count is unchanged and the new title is there.
            tap(files, name);
            int n = programs((ProgramsFragment) top(a)).count();
            longPress(view(top(a), R.id.programsGridView), 0, R.string.rename);
            form("rename", "Renamed");
            a.onBackPressed();
            // Lets the save started by going back finish before the file is reopened.
            idle();
            tap(files, name);
            assertEquals(n, programs((ProgramsFragment) top(a)).count());
            assertTrue(name, indexOf(programs((ProgramsFragment) top(a)), "Renamed") >= 0);
            a.onBackPressed();
        }
        String list = FileUtils.readFileToString(pls, StandardCharsets.UTF_8);
        // The saved PLS still starts with "[playlist]" and File1 and ends with the entry count and
        // version lines, so it was written back as PLS rather than as another format.
        assertTrue(list, list.startsWith("[playlist]\nFile1=") && list.endsWith("NumberOfEntries=2\nVersion=2\n"));
        tap(files, "tv");
        ProgramsFragment f = (ProgramsFragment) top(a);
        Programs p = programs(f);
        AdapterView<?> grid = view(f, R.id.programsGridView);
        assertEquals(3, grid.getCount());

        // a tap plays the stream
        click(grid, indexOf(p, "Sport"));
        playerStarted(a);
        // The item handed to the player goes through TransferStation under "playItem". Its path is
        // the Sport URL.
        assertEquals("rtsp://127.0.0.1:9/sport", ((FSInterface.FSIDirectoryItem) TransferStation.getInstance().get("playItem")).path());

        // a long press on the grid adds a program: only http, rtmp and rtsp URLs
        for (String url : new String[]{"ftp://127.0.0.1/x", "rtmp://127.0.0.1:9/live"}) {
            // The long press is at position 5, past the last program. Its first menu entry adds a
            // program. The ftp URL is refused and the rtmp one is kept, so the count goes from 3
            // to 4 with the new one last, at index 3.
            hold(grid, 5, 9000);
            pick(0);
            form("programName", "Live", "Url", url);
        }
        assertEquals(4, p.count());
        assertEquals("rtmp://127.0.0.1:9/live", p.programs().get(3).m_url);
        // one on a program opens its own menu alone
        holdEntry(grid, 0);

        // Favoriting Music puts it in the first favorite group.
        longPress(grid, indexOf(p, "Music"), R.string.favorite);
        assertEquals("http://127.0.0.1:9/music", FavoriteManager.getInstance().allFavoriteProgramGroups().get(0).programs().get(0).m_url);
        longPress(grid, indexOf(p, "Music"), R.string.rename);
        // The favorite follows the rename: the group's program is titled "Songs" afterwards.
        form("rename", "Songs");
        longPress(grid, indexOf(p, "Sport"), R.string.delete);
        // Deleting asks for confirmation first.
        ok();
        assertEquals(-1, indexOf(p, "Sport"));
        assertEquals("Songs", FavoriteManager.getInstance().allFavoriteProgramGroups().get(0).programs().get(0).m_title);

        // batch: select News, delete
        longPress(grid, 0, R.string.batch);
        // The batch menu entry opens a BatchFragment listing the programs for selection.
        BatchFragment batch = (BatchFragment) top(a);
        tap(view(batch, R.id.batchListView), "News");
        right(batch);
        // After the right-hand action, the second entry removes the selected News and returns to
        // the same ProgramsFragment instance.
        pick(1);
        assertTrue(top(a) == f);
        assertEquals(-1, indexOf(p, "News"));

        a.onBackPressed(); // leaving saves the list
        idle();
        String saved = FileUtils.readFileToString(m3u8, StandardCharsets.UTF_8);
        // Each saved entry is a title line ending in " title" followed by its URL line.
        assertTrue(saved, saved.contains(" Songs\nhttp://127.0.0.1:9/music\n") && saved.contains(" Live\nrtmp://127.0.0.1:9/live\n"));
        // Lower-case "sport" and "news" appear only in the removed URLs, so this checks that the
        // deleted entries are gone from the file.
        assertFalse(saved.contains("sport") || saved.contains("news"));
    }

    @Test
    public void programsSearchFiltersPlaysAndFavoritesIntoTheListsGroup() throws Exception {
        download("tv.m3u8", "#EXTM3U\n#EXTINF:-1, News\nhttp://127.0.0.1:9/news\n#EXTINF:-1, Sport\nrtsp://127.0.0.1:9/sport\n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a favorite group written by hand, with no name and a program with no title
        FileUtils.writeStringToFile(new File(Common.Default.getSettingsDirectory(), "favorite_programs.json"),
                "{\"Old\":\"{\\\"programs\\\":[{\\\"url\\\":\\\"http://127.0.0.1:9/old\\\"}]}\"}", StandardCharsets.UTF_8);
        // Loads the hand-written file as the app does at start, so the "Old" group exists when
        // Favorites opens.
        FavoriteManager.getInstance().load(a); // as at a start
        tap(view(openDownloads(a), R.id.localGridView), "tv");
        // The right-hand action of the program list opens its search screen.
        right(top(a));
        ProgramsSearchFragment f = (ProgramsSearchFragment) top(a);
        ((SearchView) view(f, R.id.searchView)).setQuery("SPO", false);
        ListView list = view(f, R.id.searchListView);
        // "SPO" matches only "Sport", so matching ignores case.
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        playerStarted(a);
        assertEquals("rtsp://127.0.0.1:9/sport", ((FSInterface.FSIDirectoryItem) TransferStation.getInstance().get("playItem")).path());

        longPress(list, 0, R.string.favorite);
        Programs group = FavoriteManager.getInstance().allFavoriteProgramGroups().get(0);
        // A program favorited from the search lands in a group named after the list file, without
        // its extension.
        assertEquals("tv", group.title());
        assertEquals("Sport", group.programs().get(0).m_title);
        assertEquals("rtsp://127.0.0.1:9/sport", group.programs().get(0).m_url);

        sideMenu(a, R.string.menu_favorites);
        tap(view(top(a), R.id.favoriteListView), "Old");
        right(top(a));
        ((SearchView) view(top(a), R.id.searchView)).setQuery("o", false);
        // The group's only program has no title, and its URL, which contains "o", gives no match
        // either.
        assertEquals(0, ((ListView) view(top(a), R.id.searchListView)).getAdapter().getCount());
    }

    @Test
    public void settingsSurviveARestartAndClearHistoryDevicesAndScan() throws Exception {
        // The scan checked at the end should add this DCIM folder.
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.jpg");
        FileUtils.writeStringToFile(dcim, "x", StandardCharsets.UTF_8);
        File wechat = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/0123456789abcdef/Video");
        // The Video folder several levels down the external storage must also be found by the
        // scan.
        FileUtils.writeStringToFile(new File(wechat, "v.mp4"), "x", StandardCharsets.UTF_8);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        HistoryManager.Record rec = new HistoryManager.Record();
        rec.m_path = dcim.getPath();
        // A history record, so clearing has something to remove.
        HistoryManager.getInstance().setHistory(rec.m_path, rec);
        // A saved server, which the nearby-devices entry clears; the 0 at the end checks it.
        Settings.getInstance().addRemoteServer("smb://127.0.0.1", "", "u", "p");
        sideMenu(a, R.string.menu_settings);
        ListView list = view(top(a), R.id.settingsListView);
        Settings s = Settings.getInstance();
        // The starting values of the five switches. One click each must flip every one of them,
        // which the check after the restart verifies.
        boolean[] was = {s.playInBackground, s.playAudioUseOpenSLES, s.preferedHardwareAccelerate, s.playInPictureInPictureMode, s.subtitleEffect};
        int[] switches = {R.string.settings_enable_play_in_background, R.string.settings_enable_opensles,
                R.string.settings_prefered_hardware_accelerate, R.string.settings_enable_pip_mode, R.string.settings_enable_subtitle_effects};
        for (int t : switches)
            ((Switch) row(list, a.getString(t)).findViewById(R.id.switchButton)).performClick();
        // Each pair is a setting's label and the picker entry chosen for it. The values that
        // result are asserted in order after the restart.
        int[][] pickers = {{R.string.settings_orientation, 1}, {R.string.settings_seek_time, 0}, {R.string.settings_color_space, 3},
                {R.string.settings_subtitle_font_size, 4}, {R.string.slide_gesture_action, 1},
                {R.string.settings_folder_sort_type, 2}, {R.string.settings_folder_sort_order, 1}};
        for (int[] pk : pickers) {
            row(list, a.getString(pk[0])).performClick();
            pick(pk[1]);
        }
        row(list, a.getString(R.string.settings_clear_history)).performClick();
        ok();
        assertEquals(0, HistoryManager.getInstance().allRecords().size());
        // Clearing history also rewrites history.json as an empty object.
        assertEquals("{}", FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), "history.json"), StandardCharsets.UTF_8).trim());
        row(list, a.getString(R.string.settings_clear_nearby_devices)).performClick();
        ok();
        // Broadcasts are collected before the scan starts, so its finish notice is not missed.
        final ArrayList<Intent> got = broadcasts(a);
        row(list, a.getString(R.string.scan_local_media)).performClick();
        ok();
        await(() -> has(got, StorageManager.NOTI_STORAGE_MEDIA_FETCHED));
        // The scan must add the Media folder on external storage, the DCIM folder and the nested
        // Video folder.
        assertTrue(StorageManager.getInstance().allLocations().containsAll(Arrays.asList(
                Environment.getExternalStorageDirectory() + "/Media", dcim.getParent(), wechat.getPath())));

        c.pause().stop(); // saves; a new Settings loads what was saved
        // Without dropping the singleton, the values read below would still be the ones in memory
        // rather than what was saved.
        ReflectionHelpers.setStaticField(Settings.class, "m_instance", null);
        s = Settings.getInstance();
        s.load(a);
        boolean[] now = {s.playInBackground, s.playAudioUseOpenSLES, s.preferedHardwareAccelerate, s.playInPictureInPictureMode, s.subtitleEffect};
        for (int i = 0; i < was.length; i++)
            assertEquals(a.getString(switches[i]), !was[i], now[i]);
        // Reads orientation 1, seek time 5.0, colour space 3, font size 4, slide action 2, sort
        // type 2, sort order 1 and no saved servers. These are the stored values that the picker
        // entries chosen above produce.
        assertEquals("1 5.0 3 4 2 2 1 0", s.preferedOrientation + " " + s.fastSeekTimeInSeconds + " " + s.colorSpace + " " + s.subtitleFontSize
                + " " + s.playerTouchSlideAction + " " + s.mediaItemSortType + " " + s.mediaItemSortOrder + " " + s.remoteServers().size());
    }

    @Test
    public void moreShowsAboutReviewTellUsAndTheVersion() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        sideMenu(a, R.string.menu_more);
        ListView list = view(top(a), R.id.moreListView);
        // Fails unless a row shows this version text.
        row(list, "Version 1.1.100.550");
        // Row 0 is the section header, so About is row 1.
        assertEquals(a.getString(R.string.more_about), text(Ui.row(list, 0), R.id.tagTextView)); // its header
        Ui.row(list, 1).performClick();
        Fragment about = top(a);
        assertTrue(about instanceof AboutFragment);
        assertNotNull(findText(about.getView(), "Media Player"));
        assertNotNull(findText(about.getView(), "Version 1.1.100"));
        a.onBackPressed();

        row(list, a.getString(R.string.more_review)).performClick();
        // The review entry starts an ACTION_VIEW intent for BuildConfig.ReviewUrl.
        Intent review = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(BuildConfig.ReviewUrl, review.getDataString());
        row(list, a.getString(R.string.more_tellus)).performClick();
        // The feedback screen starts only after a delay, so the test waits for it.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(net.hockeyapp.android.FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoritesOfLocalAndSmbFoldersAndProgramGroupsOpenDeleteAndClear() throws Exception {
        SambaServer.start();
        // A fresh folder name on each run, so runs sharing the SMB folder do not see each other's
        // files.
        String name = "fav" + UUID.randomUUID();
        File films = new File(SambaServer.MEDIA, name + "/Films");
        FileUtils.writeStringToFile(new File(films, "a.mp4"), "x", StandardCharsets.UTF_8);
        File clips = download("clips/a.mp4", "x").getParentFile();
        download("tv.m3u8", "#EXTM3U\n#EXTINF:-1, News\nhttp://127.0.0.1:9/news\n");
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A guest server with empty credentials, plus Wi-Fi reported as on before the SMB
            // screens are used.
            Settings.getInstance().addRemoteServer("smb://127.0.0.1", "", "", "");
            wifi(true);

            LocalFragment local = openDownloads(a);
            AdapterView<?> files = view(local, R.id.localGridView);
            longPress(files, "clips", R.string.favorite);
            tap(files, "tv");
            longPress(view(top(a), R.id.programsGridView), 0, R.string.favorite);

            sideMenu(a, R.string.menu_nearby);
            tap(view(top(a), R.id.smbServersGridView), "SMB");
            // Tapping SMB shows the saved servers in a grid with the same id; position 0 opens the
            // server just added.
            click(view(top(a), R.id.smbServersGridView), 0);
            await(() -> top(a) instanceof SMBDirectoryFragment);
            // Opens the share "media", then the folder made for this run. Each list is filled in
            // the background, so shown waits for the name.
            for (String dir : new String[]{"media", name}) {
                AdapterView<?> shares = view(top(a), R.id.smbGridView);
                click(shares, shown(shares, dir));
            }
            AdapterView<?> smb = view(top(a), R.id.smbGridView);
            longPress(smb, shown(smb, "Films"), R.string.favorite);

            sideMenu(a, R.string.menu_favorites);
            Fragment fav = top(a);
            ListView list = view(fav, R.id.favoriteListView);
            // Two folder favorites and one program group. The group comes after the folders, at
            // index 2.
            assertEquals(3, list.getAdapter().getCount());
            assertEquals(2, indexOf(list, "tv")); // groups after folders
            tap(list, "clips");
            // Opening a local favorite shows a fragment whose private m_dir points at the clips
            // folder.
            assertEquals(clips.getPath(), ((FSInterface.FSIDirectory) ReflectionHelpers.getField(top(a), "m_dir")).directoryUrl());
            a.onBackPressed();
            tap(list, "Films");
            assertTrue(top(a) instanceof SMBDirectoryFragment);
            // The SMB favorite reopens the folder on the server, where a.mp4 is listed as "a".
            shown(view(top(a), R.id.smbGridView), "a");
            a.onBackPressed();
            tap(list, "tv");
            assertEquals("http://127.0.0.1:9/news", programs((ProgramsFragment) top(a)).programs().get(0).m_url);
            a.onBackPressed();

            longPress(list, "clips", R.string.delete);
            assertEquals(2, list.getAdapter().getCount());
            assertEquals(-1, indexOf(list, "clips"));
            // The right-hand action clears all favorites after confirmation, and both files are
            // rewritten as empty objects.
            right(fav);
            ok();
            assertEquals(0, list.getAdapter().getCount());
            for (String f : new String[]{"favorites.json", "favorite_programs.json"})
                assertEquals("{}", FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), f), StandardCharsets.UTF_8).trim());
        } finally {
            // Removes this run's folder from the share whether or not the test passed.
            FileUtils.deleteQuietly(films.getParentFile());
        }
    }

    /** Builds the player screen started last, lets it play for seconds, then closes it. */
    static void play(final MainActivity a, int seconds) throws Exception {
        // Builds the player from the intent that playerStarted returns.
        ActivityController<PlayerActivity> p = Robolectric.buildActivity(PlayerActivity.class, playerStarted(a)).setup();
        // Moves the main looper's clock forward by the given seconds, which is how the playback
        // position advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Closing the player records the position that the history tests read.
        p.pause().stop().destroy();
        idle();
    }

    @Test
    public void historyShowsAPlayPastAMinuteResumesItAndClears() throws Exception {
        // A 300-second video, which is 05:00.
        file(DL + "film.mp4", mp4(300));
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(view(openDownloads(a), R.id.localGridView), "film");
        // 75 seconds is 01:15, past one minute, so a history entry is expected.
        play(a, 75);
        sideMenu(a, R.string.menu_history);
        Fragment h = top(a);
        ListView list = view(h, R.id.historyListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, indexOf(list, "Played : 01:15/05:00"));

        click(list, 0); // resumes at 75 of 300 s
        playerStarted(a);
        // The resume point is given as a fraction of the duration: 75 / 300 = 0.25.
        assertEquals(0.25, ((Number) TransferStation.getInstance().get("playFact")).doubleValue(), 1e-6);

        right(h);
        ok();
        assertEquals(0, list.getAdapter().getCount());
        // Clearing also rewrites history.json as an empty object.
        assertEquals("{}", FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), "history.json"), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void playerOpensAreLoggedAndItsStopIsRecorded() throws Exception {
        File film = file(DL + "film.mp4", mp4(120));
        File gone = file(DL + "gone.mp4", mp4(120));
        File lost = file(DL + "lost.mp4", mp4(120));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> files = view(openDownloads(a), R.id.localGridView);
        tap(files, "gone");
        // The file is deleted after the tap but before the player opens, so opening fails and no
        // history is kept for it.
        assertTrue(gone.delete());
        play(a, 0);
        tap(files, "film");
        // 61 seconds of play must show up as the history position 61.
        play(a, 61);
        // a file deleted while it plays aborts the player
        tap(files, "lost");
        // This player is built first, and its file is deleted while it plays.
        ActivityController<PlayerActivity> p = Robolectric.buildActivity(PlayerActivity.class, playerStarted(a)).setup();
        assertTrue(lost.delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(p.get().isFinishing());
        StringBuilder log = new StringBuilder();
        // Collects every message logged under the analytics tag, one per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent"))
            log.append(item.msg).append('\n');
        // The failed open is logged before the successful play of "film", in that order.
        assertTrue(log.toString(), log.toString().contains("onEvent PlayOpenFailed {name=gone}\nonEvent Play {name=film}\n"));
        assertTrue(log.toString(), log.toString().contains("onEvent PlayAbort {name=lost}\n"));
        assertEquals(61, HistoryManager.getInstance().queryHistory(film.getPath()).m_lastPlayPosition);
        assertEquals(null, HistoryManager.getInstance().queryHistory(gone.getPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewsAreMadeBroadcastShownAndTrimmedOnLowMemory() throws Exception {
        // A 1024 × 512 picture, whose preview the grid shows once it is made.
        File pic = file(DL + "p.png", png(1024, 512));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ArrayList<Intent> got = broadcasts(a);
        AdapterView<?> files = view(openDownloads(a), R.id.localGridView);
        await(() -> has(got, PreviewsManager.LocalManager.NOTI_LOCAL_PREVIEW_IMAGE_FINISHED));
        // The last broadcast names the picture's path.
        assertEquals(pic.getPath(), got.get(got.size() - 1).getStringExtra("path"));
        View cover = Ui.row(files, 0).findViewById(R.id.itemCoverImageView);
        // The cover shows the preview at 256 pixels wide.
        assertEquals(256, ((BitmapDrawable) cover.getBackground()).getBitmap().getWidth());

        a.getApplication().onLowMemory();
        PreviewsManager.LocalManager lpm = MainApplication.getInstance().getLocalPreviewManager();
        // Low memory empties the preview manager's in-memory map.
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(lpm, "m_previews")).isEmpty());
        // previews.json still names the picture after the map is emptied.
        assertTrue(FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), "previews.json"), StandardCharsets.UTF_8).contains(pic.getName()));
    }
}
