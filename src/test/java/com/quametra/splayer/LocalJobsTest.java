package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** J3..J10 (Local screen, folders, copy screen, search, play, open from another app) through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalJobsTest {
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private File root;

    @Before
    public void start() {
        ClipBoardManager.getInstance().clear();
        // singletons outlive a test: what J4 changes is set back
        Settings.getInstance().mediaItemSortType = Settings.SORT_BY_NAME;
        Settings.getInstance().mediaItemSortOrder = Settings.SORT_ORDER_POSITIVE;
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        root = Environment.getExternalStorageDirectory();
    }

    // ---- helpers: the user's taps ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background pool and the main looper run until ok holds. */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        assertTrue(ok.getAsBoolean());
    }

    File file(String rel, byte[] data) throws Exception {
        File f = new File(root, rel);
        FileUtils.writeByteArrayToFile(f, data);
        return f;
    }

    /** An MP4 whose movie header gives the duration. */
    static byte[] mp4(int seconds) {
        ByteBuffer b = ByteBuffer.allocate(144);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0).putInt(12).put("free".getBytes()).putInt(0);
        b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    static byte[] png() {
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The screen on top of the stack. */
    Fragment shown() {
        idle();
        for (Fragment f : a.getFragmentManager().getFragments())
            if (a.isTopFragment(f))
                return f;
        return null;
    }

    static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    static void tapRight(Fragment f) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) f.getView().getParent()).getChildAt(0);
        bar.getChildAt(1).performClick();
        idle();
    }

    static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, (ViewGroup) list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ArrayList<String> names(AdapterView<?> list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(row(list, i), R.id.itemNameTextView));
        return names;
    }

    static void tap(AdapterView<?> list, String name) {
        list.performItemClick(null, names(list).indexOf(name), 0);
        idle();
    }

    /** Long press on the entry, then the popup menu's item. */
    static void longPress(AdapterView<?> list, String name, String menu) {
        int i = names(list).indexOf(name);
        View anchor = list.getChildAt(i - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, anchor != null ? anchor : list, i, i);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = p.getMenu();
        for (int k = 0; k < m.size(); k++)
            if (m.getItem(k).getTitle().toString().equals(menu))
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(m.getItem(k));
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the row of the shown list dialog. */
    static void choose(String item) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        int i = 0;
        while (!items[i].toString().equals(item))
            i++;
        shadowOf(dialog()).clickOnItem(i);
        idle();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types value into the shown form's field and presses OK. */
    static void form(String field, String value) {
        ((EditText) dialog().getWindow().getDecorView().findViewWithTag(field)).setText(value);
        ok();
    }

    String s(int id) {
        return a.getString(id);
    }

    /** Adds the folder root/name with the Local screen's chooser. */
    void addLocation(String name) {
        tapRight(a.m_storageFragment);
        choose(name);
        ok();
    }

    /** Adds root/name as a location and opens it from the Local screen; waits for its entries. */
    LocalFragment open(String name) throws Exception {
        addLocation(name);
        tap(storageGrid(), name);
        final LocalFragment f = (LocalFragment) shown();
        await(() -> grid(f).isEnabled() && grid(f).getCount() > 0);
        return f;
    }

    static AdapterView<?> grid(Fragment f) {
        return view(f, R.id.localGridView);
    }

    /** What the laid-out grid shows in the entry's row. */
    static View shownRow(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.itemNameTextView).equals(name))
                return list.getChildAt(i);
        return null;
    }

    /** A pull on the grid: what SwipeRefreshLayout calls when it is pulled down. */
    static void pull(Fragment f) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(f, R.id.localSwiperefresh))).onRefresh();
    }

    AdapterView<?> storageGrid() {
        return view(a.m_storageFragment, R.id.storageGridView);
    }

    // ---- J3 ----

    @Test
    public void j3LocalScreenAddsAndDeletesLocations() throws Exception {
        File dl = new File(Settings.getInstance().downloadMediaPath);
        FileUtils.touch(new File(dl, "got.mp4"));
        FileUtils.forceMkdir(new File(root, "Movies 2"));
        FileUtils.forceMkdir(new File(root, "\u97f3\u4e50"));
        file("Movies/a.mp4", new byte[1]);
        file("Movies/.b.mp4", new byte[1]);

        addLocation("Movies");
        AdapterView<?> grid = storageGrid();
        assertEquals(Arrays.asList(dl.getName(), "Movies"), names(grid));
        assertEquals(s(R.string.sub_items) + " : 1", text(row(grid, 1), R.id.itemDetailTextView));
        assertTrue(FileUtils.readFileToString(new File(Common.Default.getSettingsDirectory(), "storage.json"), "UTF-8").contains("Movies"));

        longPress(grid, "Movies", s(R.string.delete));
        assertEquals(Arrays.asList(dl.getName()), names(grid));
        longPress(grid, dl.getName(), s(R.string.delete));
        assertEquals(0, names(grid).size());
        assertTrue(dl.isDirectory());
        assertEquals(0, dl.list().length);

        // names with CJK characters first, the others by name; "Movies 2" is not inside "Movies"
        addLocation("Movies");
        addLocation("Movies 2");
        addLocation("\u97f3\u4e50");
        assertEquals(Arrays.asList("\u97f3\u4e50", "Movies", "Movies 2"), names(grid));
        longPress(grid, "Movies", s(R.string.batch));
        Fragment batch = shown();
        assertTrue(batch instanceof BatchFragment);
        menu(batch, R.string.sel_all);
        menu(batch, R.string.delete);
        assertEquals(a.m_storageFragment, shown());
        assertEquals(0, names(grid).size());
        assertTrue(new File(root, "Movies/a.mp4").exists());
    }

    // ---- J4 ----

    @Test
    public void j4FolderShowsMediaSortedWithDetailsAndPreviews() throws Exception {
        file("Movies/b.mp4", mp4(125));
        file("Movies/pic.png", png());
        file("Movies/list.m3u8", "#EXTINF:-1,One\nhttp://127.0.0.1:9/one.m3u8\n".getBytes());
        file("Movies/.c.mp4", new byte[0]);
        file("Movies/notes.doc", new byte[0]);
        file("Movies/Sub/x.mkv", new byte[0]);
        final LocalFragment f = open("Movies");
        final AdapterView<?> grid = grid(f);
        assertEquals(Arrays.asList("b", "list", "pic", "Sub"), names(grid));
        assertEquals(s(R.string.sub_items) + " : 1", text(row(grid, 3), R.id.itemDetailTextView));

        // the rows on screen take the duration and the preview once they are broadcast
        await(() -> shownRow(grid, "b") != null
                && text(shownRow(grid, "b"), R.id.itemDetailTextView).equals("02:05 | 144 B | mp4"));
        await(() -> ((ImageView) shownRow(grid, "pic").findViewById(R.id.itemCoverImageView)).getBackground() instanceof BitmapDrawable);

        Settings.getInstance().mediaItemSortType = Settings.SORT_BY_TYPE;
        Settings.getInstance().mediaItemSortOrder = Settings.SORT_ORDER_REVERSE;
        file("Movies/a.mp3", new byte[0]);
        pull(f);
        await(() -> names(grid).size() == 5);
        assertEquals(Arrays.asList("list", "pic", "a", "b", "Sub"), names(grid));
        tap(grid, "list");
        assertTrue(shown() instanceof ProgramsFragment);
    }

    // ---- J5 ----

    /** Taps the folder and waits for its n entries. */
    Fragment into(Fragment f, String name, final int n) throws Exception {
        tap(grid(f), name);
        final Fragment sub = shown();
        await(() -> grid(sub).getCount() == n);
        return sub;
    }

    void menu(Fragment f, int item) {
        tapRight(f);
        choose(s(item));
    }

    @Test
    public void j5FolderMenuPastesMakesFoldersListsAndSearches() throws Exception {
        file("Movies/b.mp4", mp4(1));
        file("Movies/Show/s1/e.mp4", mp4(2));
        file("Movies/Dest/b.mp4", new byte[0]);
        LocalFragment movies = open("Movies");
        longPress(grid(movies), "b", s(R.string.copy));
        longPress(grid(movies), "Show", s(R.string.cut));
        final Fragment dest = into(movies, "Dest", 1);
        menu(dest, R.string.paste);
        assertTrue(shown() instanceof FileCopyFragment);
        await(() -> shown() == dest && grid(dest).getCount() == 3);
        assertEquals(Arrays.asList("b", "b(0)", "Show"), names(grid(dest)));
        assertTrue(new File(root, "Movies/Dest/Show/s1/e.mp4").isFile());
        assertFalse(new File(root, "Movies/Show/s1/e.mp4").exists());
        assertTrue(new File(root, "Movies/b.mp4").isFile());
        assertFalse(ClipBoardManager.getInstance().hasItems());

        for (int i = 0; i < 3; i++) {
            menu(dest, R.string.new_folder);
            form("folderName", "name");
            menu(dest, R.string.new_streaming_list);
            form("fileName", "tv");
        }
        await(() -> grid(dest).getCount() == 9);
        assertEquals(Arrays.asList("b", "b(0)", "name", "name(1)", "name(2)", "Show", "tv", "tv0", "tv1"), names(grid(dest)));
        assertTrue(new File(root, "Movies/Dest/name(2)").isDirectory());
        assertTrue(new File(root, "Movies/Dest/tv1.m3u8").isFile());

        menu(dest, R.string.search);
        assertTrue(shown() instanceof LocalSearchFragment);
        a.onBackPressed();
        menu(shown(), R.string.back_to_top_view);
        assertEquals(1, a.fragmentStackCount());
        assertEquals(a.m_storageFragment, shown());
    }

    // ---- J6 ----

    @Test
    public void j6ItemMenuRenamesDeletesMovesClipsFavoritesAndBatches() throws Exception {
        for (String n : new String[] {"a.mp4", "b.mp4", "c.mp4", "Sub/d.mp4", "Sub/Deep/e.mp4", "Other/o.mp4"})
            file("Movies/" + n, new byte[0]);
        final LocalFragment movies = open("Movies");
        final AdapterView<?> grid = grid(movies);
        longPress(grid, "a", s(R.string.rename));
        form("rename", "a2.mp4");
        longPress(grid, "c", s(R.string.delete));
        assertTrue(new File(root, "Movies/c.mp4").exists());
        ok();
        longPress(grid, "b", s(R.string.move));
        choose("Other");
        await(() -> names(grid).equals(Arrays.asList("a2", "Other", "Sub")));
        assertTrue(new File(root, "Movies/Other/b.mp4").exists());

        longPress(grid, "a2", s(R.string.copy));
        longPress(grid, "Other", s(R.string.cut));
        longPress(grid, "Sub", s(R.string.favorite));
        String dir = new File(root, "Movies").getPath();
        assertTrue(ClipBoardManager.getInstance().hasCopyPath(dir + "/a2.mp4"));
        assertTrue(ClipBoardManager.getInstance().hasCutPath(dir + "/Other"));
        assertEquals(dir + "/Sub", FavoriteManager.getInstance().allFavorites().get(0).m_path);

        // ".." is offered below the location's own folder: it moves the entry one folder up
        Fragment sub = into(movies, "Sub", 2);
        longPress(grid(sub), "d", s(R.string.move));
        choose("..");
        assertTrue(new File(root, "Movies/d.mp4").exists());

        // batch: select all, invert (none left), pick two and move them into Sub; then delete one
        a.onBackPressed();
        await(() -> names(grid).size() == 4);
        longPress(grid, "a2", s(R.string.batch));
        Fragment batch = shown();
        menu(batch, R.string.sel_all);
        menu(batch, R.string.sel_unsel);
        tap(view(batch, R.id.batchListView), "a2");
        tap(view(batch, R.id.batchListView), "d");
        menu(batch, R.string.move);
        choose("Sub");
        await(() -> shown() == movies && names(grid).equals(Arrays.asList("Other", "Sub")));
        assertTrue(new File(root, "Movies/Sub/a2.mp4").exists() && new File(root, "Movies/Sub/d.mp4").exists());
        longPress(grid, "Other", s(R.string.batch));
        tap(view(shown(), R.id.batchListView), "Other");
        menu(shown(), R.string.delete);
        await(() -> names(grid).equals(Arrays.asList("Sub")));
        assertFalse(new File(root, "Movies/Other").exists());
    }

    /** Pasted folders keep their inner paths; clashing names are numbered (0), (1), ... */
    @Test
    public void pasteKeepsRelativePathsAndNumbersClashes() throws Exception {
        for (String n : new String[] {"b.mp4", "Show/s1/e.mp4", "Show/.nomedia", "Dest/b.mp4", "Dest/b(0).mp4", "Dest/Show/s1/e.mp4"})
            file("Movies/" + n, new byte[] {1});
        LocalFragment movies = open("Movies");
        longPress(grid(movies), "b", s(R.string.copy));
        longPress(grid(movies), "Show", s(R.string.copy));
        final Fragment dest = into(movies, "Dest", 3);
        menu(dest, R.string.paste);
        await(() -> shown() == dest);
        for (String n : new String[] {"b(1).mp4", "Show/.nomedia", "Show/s1/e(0).mp4"})
            assertTrue(n, new File(root, "Movies/Dest/" + n).isFile());
        assertEquals(6, FileUtils.listFiles(new File(root, "Movies/Dest"), null, true).size());
    }

    // ---- J7 ----

    @Test
    public void j7CopyScreenCancelsResumesAndClosesWhenDone() throws Exception {
        file("Movies/a.mp4", new byte[200000]);
        file("Movies/b.mp4", new byte[200000]);
        file("Movies/Dest/x.mp4", new byte[0]);
        LocalFragment movies = open("Movies");
        longPress(grid(movies), "a", s(R.string.copy));
        longPress(grid(movies), "b", s(R.string.cut));
        final Fragment dest = into(movies, "Dest", 1);
        menu(dest, R.string.paste);
        final Fragment copy = shown();
        final AdapterView<?> list = view(copy, R.id.filecopyListView);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names(list));

        // the waiting move is tapped: it is cancelled, and the copy screen stays when the copy is done
        row(list, 1).performClick();
        await(() -> list.getCount() == 1);
        Thread.sleep(700);
        idle();
        assertEquals(copy, shown());
        assertEquals(200000, new File(root, "Movies/Dest/a.mp4").length());
        assertFalse(new File(root, "Movies/Dest/b.mp4").exists());

        // a second tap resumes it; the screen closes when it is done
        row(list, 0).performClick();
        await(() -> shown() == dest && grid(dest).getCount() == 3);
        assertEquals(200000, new File(root, "Movies/Dest/b.mp4").length());
        assertFalse(new File(root, "Movies/b.mp4").exists());
    }

    // ---- J8 ----

    @Test
    public void j8SearchFiltersTheFolderByTypedText() throws Exception {
        for (String n : new String[] {"Ep1.mp4", "ep2.mkv", "song.mp3", "Extras/x.mp4", "list.m3u8"})
            file("Movies/" + n, new byte[0]);
        menu(open("Movies"), R.string.search);
        final Fragment search = shown();
        final AdapterView<?> list = view(search, R.id.searchListView);
        await(() -> list.getCount() == 4);
        ((SearchView) view(search, R.id.searchView)).setQuery("EP", false);
        assertEquals(Arrays.asList("Ep1", "ep2"), names(list));
        ((SearchView) view(search, R.id.searchView)).setQuery("", false);
        assertEquals(4, list.getCount());
    }

    // ---- J9 ----

    Intent playerStarted() {
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), start.getComponent().getClassName());
        return start;
    }

    @Test
    public void j9TapPlaysVideoFromHistoryAndShowsPicture() throws Exception {
        String v = file("Movies/v.mp4", mp4(120)).getPath();
        file("Movies/p.png", png());
        HistoryManager.Record rec = new HistoryManager.Record();
        rec.m_path = v;
        rec.m_lastPlayPosition = 30;
        rec.m_duration = 120;
        HistoryManager.getInstance().setHistory(v, rec);
        LocalFragment movies = open("Movies");
        TransferStation ts = TransferStation.getInstance();

        tap(grid(movies), "v");
        playerStarted();
        assertEquals(v, ((FSInterface.FSIDirectoryItem) ts.get("playItem")).path());
        assertEquals(0.25f, (Float) ts.get("playFact"), 0.001);
        // the player's list: the folder's video, audio and subtitles
        assertEquals(1, ((FSInterface.FSIDirectory) ts.get("currentDirectory")).items().length);
        rec.m_lastPlayPosition = 70; // under 60 s left: from the start
        tap(grid(movies), "v");
        playerStarted();
        assertEquals(0f, (Float) ts.get("playFact"), 0);

        tap(grid(movies), "p");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, playerStarted()).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    // ---- J10 ----

    @Test
    public void j10ViewIntentPlaysLocalVideoAndStreamAndToastsOtherwise() throws Exception {
        TransferStation ts = TransferStation.getInstance();
        File v = file("v.mp4", mp4(60));
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(v), "video/mp4"));
        playerStarted();
        assertEquals(v.getPath(), ((FSInterface.FSIDirectoryItem) ts.get("playItem")).path());

        String url = "http://127.0.0.1:9/live.m3u8";
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        playerStarted();
        assertEquals(url, ((FSInterface.FSIDirectoryItem) ts.get("playItem")).path());

        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/media/7"), "video/*"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(s(R.string.not_support_this_protocol), ShadowToast.getTextOfLatestToast());
    }
}
