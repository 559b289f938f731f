package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mivania.smedia.PlayerActivity;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helper: the user's taps on the program's screens, and the small media files the tests play. */
public final class Ui {
    private Ui() {
    }

    // ---- the main looper ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until ok holds. */
    public static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(ok.getAsBoolean());
    }

    // ---- screens ----

    /** The screen on top of the stack. */
    static Fragment top(MainActivity a) {
        idle();
        for (Fragment f : a.getFragmentManager().getFragments())
            if (a.isTopFragment(f))
                return f;
        return null;
    }

    static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** The first view under v that shows text. */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** Opens the side menu and taps its item of this title. */
    static void sideMenu(MainActivity a, int title) {
        a.showOrHideResideMenu();
        ((View) findText(a.getWindow().getDecorView(), a.getString(title)).getParent()).performClick();
        idle();
    }

    /** The right button of the screen's title bar. */
    static void right(Fragment f) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) f.getView().getParent()).getChildAt(0);
        bar.getChildAt(1).performClick();
        idle();
    }

    /** The right button of the title bar, then the row of the list dialog it shows. */
    static void menu(Fragment f, int item) {
        right(f);
        choose(f.getString(item));
    }

    /** A pull on the screen: what SwipeRefreshLayout calls when it is pulled down. */
    static void pull(Fragment f, int id) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(f, id))).onRefresh();
    }

    /** The intent of the player screen the app asked for. */
    static Intent playerStarted(final Activity a) throws InterruptedException {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), start.getComponent().getClassName());
        return start;
    }

    // ---- lists and grids ----

    /** The row made by the list's adapter as the list makes it. */
    static View row(AdapterView<?> list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The names the entries show. */
    static ArrayList<String> names(AdapterView<?> list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(row(list, i), R.id.itemNameTextView));
        return names;
    }

    static void click(AdapterView<?> list, int i) {
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        idle();
    }

    /** Taps the entry showing this name. */
    static void tap(AdapterView<?> list, String name) {
        int i = names(list).indexOf(name);
        assertTrue(name, i >= 0);
        click(list, i);
    }

    /** Long press on the entry, then the popup menu's item of this title. */
    static void longPress(AdapterView<?> list, int i, int menu) {
        View anchor = list.getChildAt(i - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, anchor != null ? anchor : list, i, i);
        String title = list.getContext().getString(menu);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        Menu m = p.getMenu();
        for (int k = 0; k < m.size(); k++)
            if (m.getItem(k).getTitle().toString().equals(title))
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(m.getItem(k));
        idle();
    }

    static void longPress(AdapterView<?> list, String name, int menu) {
        int i = names(list).indexOf(name);
        assertTrue(name, i >= 0);
        longPress(list, i, menu);
    }

    /** A finger held on v at (x, y) for a second. */
    static void hold(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger held on the shown entry at i: its own popup opens, and no dialog with it. */
    static void holdEntry(AdapterView<?> list, int i) {
        View entry = list.getChildAt(i - list.getFirstVisiblePosition());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Dialog shown = dialog();
        hold(list, entry.getX() + entry.getWidth() / 2f, entry.getY() + entry.getHeight() / 2f);
        assertNotSame(popup, ShadowPopupMenu.getLatestPopupMenu());
        assertSame(shown, dialog());
    }

    // ---- dialogs ----

    /** The dialog shown last (a framework or a support library one). */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown form's field of this tag. */
    static <T extends View> T field(String tag) {
        return dialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Taps the row at i of the shown list dialog. */
    static void pick(int i) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        idle();
    }

    /** Taps the row of the shown list dialog that reads item. */
    static void choose(String item) {
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        int i = 0;
        while (i < items.length && !items[i].toString().equals(item))
            i++;
        assertTrue(item, i < items.length);
        pick(i);
    }

    /** Presses the positive button of the dialog shown last. */
    static void ok() {
        dialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Types into the shown form's fields (tag, value, tag, value, ...) and presses OK. */
    static void form(String... fields) {
        for (int i = 0; i < fields.length; i += 2)
            Ui.<EditText>field(fields[i]).setText(fields[i + 1]);
        ok();
    }

    // ---- the device ----

    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** Collects the library's broadcasts from now on. */
    static ArrayList<Intent> broadcasts(Context c) {
        final ArrayList<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(com.mivania.smedia.Common.getInstance().getNotifyTag()));
        return got;
    }

    // ---- files ----

    public static File write(File f, byte[] data) throws IOException {
        FileUtils.writeByteArrayToFile(f, data);
        return f;
    }

    /** A file at this path under the external storage. */
    static File file(String rel, byte[] data) throws IOException {
        return write(new File(Environment.getExternalStorageDirectory(), rel), data);
    }

    /** An MP4 (ftyp, free, then moov/mvhd of timescale 1000) whose movie header gives the duration. */
    public static byte[] mp4(int seconds) {
        ByteBuffer b = ByteBuffer.allocate(144);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0).putInt(12).put("free".getBytes()).putInt(0);
        b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        return b.array();
    }

    /** A WAV of 8-bit mono samples: rate bytes a second. */
    public static byte[] wav(int seconds, int rate) {
        int n = seconds * rate;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        return b.array();
    }

    /** A PNG picture of this size. */
    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
