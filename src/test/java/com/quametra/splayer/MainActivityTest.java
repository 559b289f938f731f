/*
 * Drives MainActivity under Robolectric to check its start and its side menu. The first test
 * checks that the app is initialised with a single storage screen showing the local menu title,
 * toggles the menu with Back, and checks that stopping writes settings.json. The second test taps
 * each side-menu title in turn and checks which root screen replaced the last one. Both tests read
 * the menu state through isMenuOpened.
 */
package com.quametra.splayer;

import static com.quametra.splayer.Ui.findText;
import static com.quametra.splayer.Ui.sideMenu;
import static com.quametra.splayer.Ui.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start and the side menu, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLocalScreenAndBackTogglesMenuAndStopSaves() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(MainApplication.getInstance().isInit());
        assertTrue(top(a) instanceof StorageFragment);
        assertEquals(1, a.fragmentStackCount());
        View decor = a.getWindow().getDecorView();
        assertTrue(findText(decor, a.getString(R.string.menu_local)) != null);

        // The first Back on the root screen keeps the storage fragment active and opens the menu
        // instead of leaving, and a second Back closes the menu again.
        a.onBackPressed();
        assertTrue(a.m_activeFragment == a.m_storageFragment);
        assertTrue(isMenuOpened(a));
        a.onBackPressed();
        assertFalse(isMenuOpened(a));

        // The settings file asserted next is expected only after pause and stop, so the save is
        // tied to this part of the lifecycle.
        c.pause().stop();
        assertTrue(new File(Common.Default.getSettingsDirectory(), "settings.json").exists());
    }

    static boolean isMenuOpened(MainActivity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The cast holds only while the ResideMenu is child 0 of the decor view; any other first
        // child throws ClassCastException here.
        return ((com.mivania.residemenu.ResideMenu) decor.getChildAt(0)).isOpened();
    }

    @Test
    public void menuItemsSwitchTheRootScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] titles = {R.string.menu_nearby, R.string.menu_favorites, R.string.menu_history,
                R.string.menu_settings, R.string.menu_more, R.string.menu_local};
        Class<?>[] screens = {NearbyFragment.class, FavoriteFragment.class, HistoryFragment.class,
                SettingsFragment.class, MoreFragment.class, StorageFragment.class};
        // titles and screens are parallel arrays, so entry i of each must change together; local
        // comes last, so the loop ends back on the starting screen with one fragment.
        for (int i = 0; i < titles.length; i++) {
            sideMenu(a, titles[i]);
            assertTrue(screens[i].isInstance(top(a)));
            assertEquals(1, a.fragmentStackCount());
            assertFalse(isMenuOpened(a));
        }
    }
}
