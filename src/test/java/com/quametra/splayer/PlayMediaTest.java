package com.quametra.splayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.MediaPlayerService;
import com.mivania.smedia.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

/** J9/J23: LocalFragment.playMedia opens the player, whose stop broadcast lands in the history. */
@RunWith(RobolectricTestRunner.class)
public class PlayMediaTest {

    /** A 120 s WAV: 1000 bytes a second of 8-bit mono. */
    static File wav(String name) throws Exception {
        int n = 120000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    @Test
    public void playerResumesFromHistoryAndItsStopIsRecorded() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String path = wav("song.wav").getPath();
        HistoryManager.Record rec = new HistoryManager.Record();
        rec.m_path = path;
        rec.m_lastPlayPosition = 30;
        rec.m_duration = 120;
        HistoryManager.getInstance().setHistory(path, rec);
        final ArrayList<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(com.mivania.smedia.Common.getInstance().getNotifyTag()));

        LocalFragment.playMedia(new FSInterface.FSIDirectoryItem(path), null, a);
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLAYER_NOTI_OPEN", got.get(0).getStringExtra("name"));
        assertEquals(path, got.get(0).getStringExtra("path"));
        assertTrue(got.get(0).getBooleanExtra("status", false));
        assertTrue(MediaPlayerService.getService().isPlaying());

        // plays 5 s from the resumed 30 s (a quarter of 120 s), then the screen is closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        player.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MediaPlayerService.getService().isPlaying());
        Intent stop = got.get(got.size() - 1);
        assertEquals("PLAYER_NOTI_STOP", stop.getStringExtra("name"));
        assertEquals(35.0, stop.getDoubleExtra("currentPlaytime", 0), 0.1);
        assertEquals(120.0, stop.getDoubleExtra("duration", 0), 0.01);
        assertEquals(35, HistoryManager.getInstance().queryHistory(path).m_lastPlayPosition);
    }
}
