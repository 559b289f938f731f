package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1 start and J2 side menu, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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

    static Fragment top(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.m_activeFragment;
    }

    @Test
    public void startShowsLocalScreenAndBackTogglesMenuAndStopSaves() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(MainApplication.getInstance().isInit());
        assertTrue(top(a) instanceof StorageFragment);
        assertEquals(1, a.fragmentStackCount());
        View decor = a.getWindow().getDecorView();
        assertTrue(findText(decor, a.getString(R.string.menu_local)) != null);

        a.onBackPressed();
        assertTrue(a.m_activeFragment == a.m_storageFragment);
        assertTrue(isMenuOpened(a));
        a.onBackPressed();
        assertFalse(isMenuOpened(a));

        c.pause().stop();
        assertTrue(new File(Common.Default.getSettingsDirectory(), "settings.json").exists());
    }

    static boolean isMenuOpened(MainActivity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        return ((com.mivania.residemenu.ResideMenu) decor.getChildAt(0)).isOpened();
    }

    @Test
    public void menuItemsSwitchTheRootScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] titles = {R.string.menu_nearby, R.string.menu_favorites, R.string.menu_history,
                R.string.menu_settings, R.string.menu_more, R.string.menu_local};
        Class<?>[] screens = {NearbyFragment.class, FavoriteFragment.class, HistoryFragment.class,
                SettingsFragment.class, MoreFragment.class, StorageFragment.class};
        for (int i = 0; i < titles.length; i++) {
            a.showOrHideResideMenu();
            View item = findText(a.getWindow().getDecorView(), a.getString(titles[i]));
            ((View) item.getParent()).performClick();
            assertTrue(screens[i].isInstance(top(a)));
            assertEquals(1, a.fragmentStackCount());
            assertFalse(isMenuOpened(a));
        }
    }
}
