/*
 * Checks the playback round trip under Robolectric. A history record sets a resume point,
 * LocalFragment.playMedia starts the player, and the player's open and stop broadcasts, collected
 * by broadcasts(a), carry the path, position and duration back into HistoryManager. A second play
 * through ProgramsFragment.playMedia checks that the stream path starts at zero. The player is
 * built from the intent the app started, so each build must follow its playMedia call.
 */
package com.quametra.splayer;

import static com.quametra.splayer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.MediaPlayerService;
import com.mivania.smedia.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/** LocalFragment.playMedia opens the player, whose stop broadcast lands in the history. */
@RunWith(RobolectricTestRunner.class)
public class PlayMediaTest {

    @Test
    public void playerResumesFromHistoryAndItsStopIsRecorded() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String path = file("song.wav", wav(120, 1000)).getPath();
        // A record at 30 of 120 seconds gives the resume point that playMedia hands to the player.
        HistoryManager.Record rec = new HistoryManager.Record();
        rec.m_path = path;
        rec.m_lastPlayPosition = 30;
        rec.m_duration = 120;
        HistoryManager.getInstance().setHistory(path, rec);
        ArrayList<Intent> got = broadcasts(a);

        LocalFragment.playMedia(new FSInterface.FSIDirectoryItem(path), null, a);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, playerStarted(a)).setup();
        idle();
        // The first broadcast after the start is the open notice, carrying the path and a true
        // status.
        assertEquals("PLAYER_NOTI_OPEN", got.get(0).getStringExtra("name"));
        assertEquals(path, got.get(0).getStringExtra("path"));
        assertTrue(got.get(0).getBooleanExtra("status", false));
        assertTrue(MediaPlayerService.getService().isPlaying());

        // plays 5 s from the resumed 30 s (a quarter of 120 s), then the screen is closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Destroying the player sends the stop notice, the last one in got: 30 s resumed plus 5 s
        // of looper time gives 35, which the history stores as the new position.
        player.pause().stop().destroy();
        idle();
        assertFalse(MediaPlayerService.getService().isPlaying());
        Intent stop = got.get(got.size() - 1);
        assertEquals("PLAYER_NOTI_STOP", stop.getStringExtra("name"));
        assertEquals(35.0, stop.getDoubleExtra("currentPlaytime", 0), 0.1);
        assertEquals(120.0, stop.getDoubleExtra("duration", 0), 0.01);
        assertEquals(35, HistoryManager.getInstance().queryHistory(path).m_lastPlayPosition);

        // a stream list's play hands over no resume point: the player starts at 0, not at 30 s
        ProgramsFragment.playMedia(new FSInterface.FSIDirectoryItem(path), null, a);
        Robolectric.buildActivity(PlayerActivity.class, playerStarted(a)).setup().pause().stop().destroy();
        idle();
        assertEquals(0.0, got.get(got.size() - 1).getDoubleExtra("currentPlaytime", -1), 0.1);
    }
}
