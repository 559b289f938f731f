/*
 * Drives MainActivity under Robolectric with native graphics against files written beneath
 * external storage. It checks the Local screen's locations, folder grids, clipboard paste and the
 * copy screen, search, the hand-off to the player, and ACTION_VIEW intents. Most tests build their
 * files first, then open a location through addLocation and open. open chains the chooser, a tap
 * on the storage grid and a wait for the pushed LocalFragment's entries. Results are read from
 * grid row names, from files on disk and from the ClipBoardManager, Settings, FavoriteManager,
 * HistoryManager and TransferStation singletons, which is why start resets the clipboard and sort
 * settings before each activity is built.
 */
package com.quametra.splayer;

import static com.quametra.splayer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PlayerActivity;
import com.mivania.smedia.TransferStation;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Local screen, folders, copy screen, search, play and opening from another app, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalJobsTest {
    /**
     * Kept beside the activity so a test can deliver new intents to the same running instance with
     * newIntent.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private File root;

    @Before
    public void start() {
        // Drops copy and cut marks left by an earlier test; the paste tests expect the clipboard
        // to hold only what they mark themselves.
        ClipBoardManager.getInstance().clear();
        // singletons outlive a test: what the folder test changes is set back
        Settings.getInstance().mediaItemSortType = Settings.SORT_BY_NAME;
        Settings.getInstance().mediaItemSortOrder = Settings.SORT_ORDER_POSITIVE;
        // setup() takes the activity through create, start and resume, so m_storageFragment exists
        // before any helper reads it.
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        // Every relative path given to file() and to the location chooser is resolved against this
        // directory.
        root = Environment.getExternalStorageDirectory();
    }

    // ---- helpers ----

    String s(int id) {
        // Reads through the activity's resources, so expected texts are the same strings the
        // screens are built from.
        return a.getString(id);
    }

    /** Adds the folder root/name with the Local screen's chooser. */
    void addLocation(String name) {
        // The three steps run in this order: open the chooser from the storage fragment, pick the
        // folder by name, confirm.
        right(a.m_storageFragment);
        choose(name);
        ok();
    }

    /** Adds root/name as a location and opens it from the Local screen; waits for its entries. */
    LocalFragment open(String name) throws Exception {
        addLocation(name);
        // Tapping the new location pushes its folder screen; the cast fails if anything else ends
        // up on top.
        tap(storageGrid(), name);
        final LocalFragment f = (LocalFragment) top(a);
        // Entries load asynchronously, so the wait needs the grid enabled and non-empty; a folder
        // with no shown entries never meets it.
        await(() -> grid(f).isEnabled() && grid(f).getCount() > 0);
        return f;
    }

    static AdapterView<?> grid(Fragment f) {
        return view(f, R.id.localGridView);
    }

    /** What the laid-out grid shows in the entry's row. */
    static View shownRow(AdapterView<?> list, String name) {
        // Only laid-out children are searched, not the adapter, so a row off screen yields null;
        // callers poll it inside await for that reason.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.itemNameTextView).equals(name))
                return list.getChildAt(i);
        return null;
    }

    AdapterView<?> storageGrid() {
        return view(a.m_storageFragment, R.id.storageGridView);
    }

    @Test
    public void localScreenAddsAndDeletesLocations() throws Exception {
        // The download folder is listed even before any location is added, ahead of Movies.
        File dl = new File(Settings.getInstance().downloadMediaPath);
        FileUtils.touch(new File(dl, "got.mp4"));
        FileUtils.forceMkdir(new File(root, "Movies 2"));
        FileUtils.forceMkdir(new File(root, "\u97f3\u4e50"));
        file("Movies/a.mp4", new byte[1]);
        // The dot file is hidden, so the Movies row reports one sub item, a.mp4.
        file("Movies/.b.mp4", new byte[1]);

        addLocation("Movies");
        AdapterView<?> grid = storageGrid();
        assertEquals(Arrays.asList(dl.getName(), "Movies"), names(grid));
        assertEquals(s(R.string.sub_items) + " : 1", text(row(grid, 1), R.id.itemDetailTextView));
        // Locations are saved to storage.json in the settings directory, and removing one drops it
        // from that file.
        assertTrue(FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), "storage.json"), "UTF-8").contains("Movies"));

        longPress(grid, "Movies", R.string.delete);
        assertEquals(Arrays.asList(dl.getName()), names(grid));
        assertFalse(FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), "storage.json"), "UTF-8").contains("Movies"));
        // Removing the download location empties it of got.mp4 but leaves the directory itself.
        longPress(grid, dl.getName(), R.string.delete);
        assertEquals(0, names(grid).size());
        assertTrue(dl.isDirectory());
        assertEquals(0, dl.list().length);

        // names with CJK characters first, the others by name; "Movies 2" is not inside "Movies"
        addLocation("Movies");
        addLocation("Movies 2");
        addLocation("\u97f3\u4e50");
        // Expected order puts the CJK name first, then Movies before Movies 2.
        assertEquals(Arrays.asList("\u97f3\u4e50", "Movies", "Movies 2"), names(grid));
        // Batch mode opened from a location row; select all, then delete, returns to the storage
        // screen with no locations, while Movies/a.mp4 stays on disk.
        longPress(grid, "Movies", R.string.batch);
        Fragment batch = top(a);
        assertTrue(batch instanceof BatchFragment);
        menu(batch, R.string.sel_all);
        menu(batch, R.string.delete);
        assertEquals(a.m_storageFragment, top(a));
        assertEquals(0, names(grid).size());
        assertTrue(new File(root, "Movies/a.mp4").exists());
    }

    @Test
    public void folderShowsMediaSortedWithDetailsAndPreviews() throws Exception {
        // The detail text below expects 02:05, that is 125 seconds as 2 × 60 + 5, with the size
        // 144 B and the extension.
        file("Movies/b.mp4", mp4(125));
        file("Movies/pic.png", png(64, 32));
        file("Movies/list.m3u8", "#EXTINF:-1,One\nhttp://127.0.0.1:9/one.m3u8\n".getBytes());
        file("Movies/.c.mp4", new byte[0]);
        file("Movies/notes.doc", new byte[0]);
        file("Movies/Sub/x.mkv", new byte[0]);
        final LocalFragment f = open("Movies");
        final AdapterView<?> grid = grid(f);
        // Only media, stream lists, pictures and folders show, with extensions dropped; the hidden
        // .c.mp4 and notes.doc are absent.
        assertEquals(Arrays.asList("b", "list", "pic", "Sub"), names(grid));
        // Row 3 is the folder Sub, which counts its one entry, x.mkv.
        assertEquals(s(R.string.sub_items) + " : 1", text(row(grid, 3), R.id.itemDetailTextView));

        // the rows on screen take the duration and the preview once they are broadcast
        await(() -> shownRow(grid, "b") != null
                && text(shownRow(grid, "b"), R.id.itemDetailTextView).equals("02:05 | 144 B | mp4"));
        await(() -> ((ImageView) shownRow(grid, "pic").findViewById(R.id.itemCoverImageView)).getBackground() instanceof BitmapDrawable);

        // Reverse order by type gives list, pic, a, b, with the folder Sub still last.
        Settings.getInstance().mediaItemSortType = Settings.SORT_BY_TYPE;
        Settings.getInstance().mediaItemSortOrder = Settings.SORT_ORDER_REVERSE;
        file("Movies/a.mp3", new byte[0]);
        // The new a.mp3 only appears after the swipe refresh, hence the wait for five entries.
        pull(f, R.id.localSwiperefresh);
        await(() -> names(grid).size() == 5);
        assertEquals(Arrays.asList("list", "pic", "a", "b", "Sub"), names(grid));
        // An .m3u8 entry opens a program list instead of the player.
        tap(grid, "list");
        assertTrue(top(a) instanceof ProgramsFragment);
    }


    /** Taps the folder and waits for its n entries. */
    Fragment into(Fragment f, String name, final int n) throws Exception {
        // Waits for exactly n entries, so callers must pass the sub-folder's full visible count.
        tap(grid(f), name);
        final Fragment sub = top(a);
        await(() -> grid(sub).getCount() == n);
        return sub;
    }

    @Test
    public void folderMenuPastesMakesFoldersListsAndSearches() throws Exception {
        file("Movies/b.mp4", mp4(1));
        file("Movies/Show/s1/e.mp4", mp4(2));
        file("Movies/Dest/b.mp4", new byte[0]);
        LocalFragment movies = open("Movies");
        // b is marked to copy and Show to cut, and then both are pasted into Dest, which already
        // holds a b.mp4.
        longPress(grid(movies), "b", R.string.copy);
        longPress(grid(movies), "Show", R.string.cut);
        final Fragment dest = into(movies, "Dest", 1);
        // The paste first shows the copy screen; the wait then holds until it closes and Dest
        // lists three entries.
        menu(dest, R.string.paste);
        assertTrue(top(a) instanceof FileCopyFragment);
        await(() -> top(a) == dest && grid(dest).getCount() == 3);
        // The clashing copy is named b(0), the cut folder leaves Movies, the copied b.mp4 stays,
        // and the clipboard is empty after the paste.
        assertEquals(Arrays.asList("b", "b(0)", "Show"), names(grid(dest)));
        assertTrue(new File(root, "Movies/Dest/Show/s1/e.mp4").isFile());
        assertFalse(new File(root, "Movies/Show/s1/e.mp4").exists());
        assertTrue(new File(root, "Movies/b.mp4").isFile());
        assertFalse(ClipBoardManager.getInstance().hasItems());

        // Each of the three rounds asks for a folder "name" and a list "tv"; repeated folders
        // become name(1), name(2) but lists become tv0, tv1, each with the .m3u8 extension.
        for (int i = 0; i < 3; i++) {
            menu(dest, R.string.new_folder);
            form("folderName", "name");
            menu(dest, R.string.new_streaming_list);
            form("fileName", "tv");
        }
        // Three entries from the paste plus six created give nine.
        await(() -> grid(dest).getCount() == 9);
        assertEquals(Arrays.asList("b", "b(0)", "name", "name(1)", "name(2)", "Show", "tv", "tv0", "tv1"), names(grid(dest)));
        assertTrue(new File(root, "Movies/Dest/name(2)").isDirectory());
        assertTrue(new File(root, "Movies/Dest/tv1.m3u8").isFile());

        // a long press on the grid's empty space opens the same menu
        hold(grid(dest), 5, 9000);
        choose(s(R.string.search));
        assertTrue(top(a) instanceof LocalSearchFragment);
        a.onBackPressed();
        menu(top(a), R.string.back_to_top_view);
        // back_to_top_view pops every folder screen, leaving only the storage screen on the stack.
        assertEquals(1, a.fragmentStackCount());
        assertEquals(a.m_storageFragment, top(a));
    }

    @Test
    public void itemMenuRenamesDeletesMovesClipsFavoritesAndBatches() throws Exception {
        for (String n : new String[] {"a.mp4", "b.mp4", "c.mp4", "Sub/d.mp4", "Sub/Deep/e.mp4", "Other/o.mp4"})
            file("Movies/" + n, new byte[0]);
        final LocalFragment movies = open("Movies");
        final AdapterView<?> grid = grid(movies);
        holdEntry(grid, 0);
        longPress(grid, "a", R.string.rename);
        // The new name is given with its extension; the grid then shows a2.
        form("rename", "a2.mp4");
        // Delete asks for confirmation first: the file is still there until ok().
        longPress(grid, "c", R.string.delete);
        assertTrue(new File(root, "Movies/c.mp4").exists());
        ok();
        longPress(grid, "b", R.string.move);
        choose("Other");
        // b was moved into Other and c deleted, leaving a2, Other and Sub.
        await(() -> names(grid).equals(Arrays.asList("a2", "Other", "Sub")));
        assertTrue(new File(root, "Movies/Other/b.mp4").exists());

        longPress(grid, "a2", R.string.copy);
        longPress(grid, "Other", R.string.cut);
        longPress(grid, "Sub", R.string.favorite);
        String dir = new File(root, "Movies").getPath();
        // Clipboard and favorites hold absolute paths built from the folder path and the entry's
        // file name.
        assertTrue(ClipBoardManager.getInstance().hasCopyPath(dir + "/a2.mp4"));
        assertTrue(ClipBoardManager.getInstance().hasCutPath(dir + "/Other"));
        assertEquals(dir + "/Sub", FavoriteManager.getInstance().allFavorites().get(0).m_path);

        // ".." is offered below the location's own folder: it moves the entry one folder up
        Fragment sub = into(movies, "Sub", 2);
        longPress(grid(sub), "d", R.string.move);
        choose("..");
        assertTrue(new File(root, "Movies/d.mp4").exists());

        // batch: select all, invert (none left), pick two and move them into Sub; then delete one
        a.onBackPressed();
        // Back in Movies, the moved d joins a2, Other and Sub, making four.
        await(() -> names(grid).size() == 4);
        longPress(grid, "a2", R.string.batch);
        Fragment batch = top(a);
        menu(batch, R.string.sel_all);
        // Inverting after select all leaves nothing selected, so the two taps pick exactly a2 and
        // d.
        menu(batch, R.string.sel_unsel);
        tap(view(batch, R.id.batchListView), "a2");
        tap(view(batch, R.id.batchListView), "d");
        menu(batch, R.string.move);
        choose("Sub");
        await(() -> top(a) == movies && names(grid).equals(Arrays.asList("Other", "Sub")));
        assertTrue(new File(root, "Movies/Sub/a2.mp4").exists() && new File(root, "Movies/Sub/d.mp4").exists());
        longPress(grid, "Other", R.string.batch);
        tap(view(top(a), R.id.batchListView), "Other");
        menu(top(a), R.string.delete);
        await(() -> names(grid).equals(Arrays.asList("Sub")));
        // The folder goes with its contents, o.mp4 and the moved b.mp4.
        assertFalse(new File(root, "Movies/Other").exists());
    }

    /** Pasted folders keep their inner paths; clashing names are numbered (0), (1), ... */
    @Test
    public void pasteKeepsRelativePathsAndNumbersClashes() throws Exception {
        // Every file gets one byte.
        for (String n : new String[] {"b.mp4", "Show/s1/e.mp4", "Show/.nomedia", "Dest/b.mp4", "Dest/b(0).mp4", "Dest/Show/s1/e.mp4"})
            file("Movies/" + n, new byte[] {1});
        LocalFragment movies = open("Movies");
        longPress(grid(movies), "b", R.string.copy);
        longPress(grid(movies), "Show", R.string.copy);
        // Dest starts with b.mp4, b(0).mp4 and Show, so three entries.
        final Fragment dest = into(movies, "Dest", 3);
        menu(dest, R.string.paste);
        await(() -> top(a) == dest);
        // b.mp4 and b(0).mp4 are taken, so the copy becomes b(1).mp4; Show merges into Dest/Show,
        // where .nomedia is new and e.mp4 clashes into e(0).mp4.
        for (String n : new String[] {"b(1).mp4", "Show/.nomedia", "Show/s1/e(0).mp4"})
            assertTrue(n, new File(root, "Movies/Dest/" + n).isFile());
        // Six files in all: b, b(0), b(1), Show/.nomedia, Show/s1/e and Show/s1/e(0).
        assertEquals(6, FileUtils.listFiles(new File(root, "Movies/Dest"), null, true).size());
    }

    @Test
    public void copyScreenCancelsResumesAndClosesWhenDone() throws Exception {
        // Each source has 200000 bytes, and each pasted file's length is later checked against
        // that.
        file("Movies/a.mp4", new byte[200000]);
        file("Movies/b.mp4", new byte[200000]);
        file("Movies/Dest/x.mp4", new byte[0]);
        LocalFragment movies = open("Movies");
        longPress(grid(movies), "a", R.string.copy);
        longPress(grid(movies), "b", R.string.cut);
        final Fragment dest = into(movies, "Dest", 1);
        menu(dest, R.string.paste);
        final Fragment copy = top(a);
        final AdapterView<?> list = view(copy, R.id.filecopyListView);
        // The copy screen lists its jobs by full file name, copy first, then move.
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names(list));

        // the waiting move is tapped: it is cancelled, and the copy screen stays when the copy is done
        row(list, 1).performClick();
        // Once the copy of a.mp4 finishes its row leaves, so the cancelled move is the only row
        // left, at index 0.
        await(() -> list.getCount() == 1);
        // A real-time pause, then idle(), before checking that the screen is still shown after the
        // finished copy.
        Thread.sleep(700);
        idle();
        assertEquals(copy, top(a));
        assertEquals(200000, new File(root, "Movies/Dest/a.mp4").length());
        // The cancelled move has written nothing to Dest.
        assertFalse(new File(root, "Movies/Dest/b.mp4").exists());

        // a second tap resumes it; the screen closes when it is done
        row(list, 0).performClick();
        // Dest then holds x, a and b, three entries.
        await(() -> top(a) == dest && grid(dest).getCount() == 3);
        assertEquals(200000, new File(root, "Movies/Dest/b.mp4").length());
        // A finished move leaves no source file.
        assertFalse(new File(root, "Movies/b.mp4").exists());
    }

    @Test
    public void searchFiltersTheFolderByTypedText() throws Exception {
        for (String n : new String[] {"Ep1.mp4", "ep2.mkv", "song.mp3", "Extras/x.mp4", "list.m3u8"})
            file("Movies/" + n, new byte[0]);
        menu(open("Movies"), R.string.search);
        final Fragment search = top(a);
        final AdapterView<?> list = view(search, R.id.searchListView);
        // Four of the five entries are listed, and the empty query below expects the same four.
        await(() -> list.getCount() == 4);
        ((SearchView) view(search, R.id.searchView)).setQuery("EP", false);
        // Matching ignores case: EP finds Ep1 and ep2; passing false filters on the typed text
        // without submitting.
        assertEquals(Arrays.asList("Ep1", "ep2"), names(list));
        ((SearchView) view(search, R.id.searchView)).setQuery("", false);
        assertEquals(4, list.getCount());
    }

    @Test
    public void tapPlaysVideoFromHistoryAndShowsPicture() throws Exception {
        String v = file("Movies/v.mp4", mp4(120)).getPath();
        file("Movies/p.png", png(64, 32));
        // Last position 30 of a duration of 120 gives a play fraction of 30 / 120 = 0.25.
        HistoryManager.Record rec = new HistoryManager.Record();
        rec.m_path = v;
        rec.m_lastPlayPosition = 30;
        rec.m_duration = 120;
        HistoryManager.getInstance().setHistory(v, rec);
        LocalFragment movies = open("Movies");
        TransferStation ts = TransferStation.getInstance();

        tap(grid(movies), "v");
        playerStarted(a);
        assertEquals(v, ((FSInterface.FSIDirectoryItem) ts.get("playItem")).path());
        assertEquals(0.25f, (Float) ts.get("playFact"), 0.001);
        // the player's list: the folder's video, audio and subtitles
        assertEquals(1, ((FSInterface.FSIDirectory) ts.get("currentDirectory")).items().length);
        // 120 − 70 leaves 50 seconds, under 60, so playback is expected to start at fraction 0.
        rec.m_lastPlayPosition = 70; // under 60 s left: from the start
        tap(grid(movies), "v");
        playerStarted(a);
        assertEquals(0f, (Float) ts.get("playFact"), 0);

        tap(grid(movies), "p");
        // The intent returned for the picture starts a real PlayerActivity, so its shown view can
        // be inspected.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, playerStarted(a)).setup().get();
        // The image sits as the first child of the content view's first child; its width of 64
        // matches png(64, 32).
        ImageView shown = (ImageView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void viewIntentPlaysLocalVideoAndStreamAndToastsOtherwise() throws Exception {
        TransferStation ts = TransferStation.getInstance();
        File v = file("v.mp4", mp4(60));
        // newIntent hands the VIEW intent to the already running activity, which starts the player
        // for the file path.
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(v), "video/mp4"));
        playerStarted(a);
        assertEquals(v.getPath(), ((FSInterface.FSIDirectoryItem) ts.get("playItem")).path());

        String url = "http://127.0.0.1:9/live.m3u8";
        // An http URL given without a type is still played, with the URL itself as the item's
        // path.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        playerStarted(a);
        assertEquals(url, ((FSInterface.FSIDirectoryItem) ts.get("playItem")).path());

        // A content URI starts no activity and only shows the unsupported-protocol toast.
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/media/7"), "video/*"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(s(R.string.not_support_this_protocol), ShadowToast.getTextOfLatestToast());
    }
}
