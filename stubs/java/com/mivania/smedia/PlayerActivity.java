package com.mivania.smedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Dictionary;

/**
 * Stand-in for the media engine's player screen (the maker's decoder and renderer are not part of
 * this build). It takes the "playItem" or "showedImage" handed over in TransferStation, shows the
 * picture, or the item's title and a position that starts at "playFact" times the duration (read by
 * MediaInfoExtractor) and runs while the screen is resumed. It sends PLAYER_NOTI_OPEN when it opens,
 * PLAYER_NOTI_STOP when an opened item is closed, and PLAYER_NOTI_ABORT (and closes) when a local
 * file goes away while it plays. It decodes nothing.
 */
public class PlayerActivity extends Activity {
    private FSInterface.FSIDirectoryItem m_item = null;
    private double m_duration = 0;
    private double m_position = 0;
    private long m_playStart = 0;
    private TextView m_positionView = null;
    private final Handler m_handler = new Handler();
    private final Runnable m_ticker = new Runnable() {
        @Override
        public void run() {
            if (m_item.protocol().length() == 0 && !new File(m_item.path()).exists()) {
                abort();
                return;
            }
            m_positionView.setText(Common.Str.secondsToString((long) position()) + " / "
                    + Common.Str.secondsToString((long) m_duration));
            m_handler.postDelayed(this, 1000);
        }
    };

    /** The local file being played went away: PLAYER_NOTI_ABORT, and the screen closes without a stop. */
    private void abort() {
        Intent intent = new Intent(Common.getInstance().getNotifyTag());
        intent.putExtra("name", "PLAYER_NOTI_ABORT");
        intent.putExtra("path", m_item.path());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        m_item = null;
        MediaPlayerService.getService().setPlaying(false);
        finish();
    }

    public static void showActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferStation ts = TransferStation.getInstance();
        FSInterface.FSIDirectoryItem item = (FSInterface.FSIDirectoryItem) ts.get("playItem");
        Bitmap image = (Bitmap) ts.get("showedImage");
        Object fact = ts.get("playFact");
        // taken, so that the next open does not find them again
        ts.put("playItem", null);
        ts.put("showedImage", null);
        ts.put("playFact", null);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        boolean opened = image != null;
        if (image != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(image);
            layout.addView(iv);
        } else if (item != null && open(item)) {
            opened = true;
            m_item = item;
            m_position = fact instanceof Number ? ((Number) fact).doubleValue() * m_duration : 0;
            TextView title = new TextView(this);
            title.setText(item.title());
            layout.addView(title);
            m_positionView = new TextView(this);
            layout.addView(m_positionView);
        }

        Intent intent = new Intent(Common.getInstance().getNotifyTag());
        intent.putExtra("name", "PLAYER_NOTI_OPEN");
        intent.putExtra("path", item != null ? item.path() : "");
        intent.putExtra("status", opened);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (!opened) {
            finish();
        }
    }

    /** A local file opens when it exists, a URL (a UPnP item's "uri") when MediaInfoExtractor can read it. */
    private boolean open(FSInterface.FSIDirectoryItem item) {
        MediaInfoExtractor mie = new MediaInfoExtractor();
        boolean ok;
        if (item.protocol().length() == 0) {
            ok = new File(item.path()).exists();
            if (ok && mie.open(item.path())) {
                m_duration = mie.getDuration();
            }
        } else {
            Dictionary ei = item.extraInfo();
            String user = ei == null ? "" : (String) ei.get("user");
            String pwd = ei == null ? "" : (String) ei.get("pwd");
            // a UPnP item is played from its resource URL
            String url = item.isProtocol("upnp") ? (String) item.queryProperty("uri") : item.path();
            ok = url != null && mie.openUrl(url, user == null ? "" : user, pwd == null ? "" : pwd);
            if (ok) {
                m_duration = mie.getDuration();
            }
        }
        return ok;
    }

    private double position() {
        double p = m_position;
        if (m_playStart != 0) {
            p += (SystemClock.uptimeMillis() - m_playStart) / 1000.0;
        }
        return Math.min(p, m_duration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_item != null) {
            m_playStart = SystemClock.uptimeMillis();
            MediaPlayerService.getService().setPlaying(true);
            m_ticker.run();
        }
    }

    @Override
    protected void onPause() {
        if (m_item != null) {
            m_position = position();
            m_playStart = 0;
            MediaPlayerService.getService().setPlaying(false);
            m_handler.removeCallbacks(m_ticker);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (m_item != null) {
            Intent intent = new Intent(Common.getInstance().getNotifyTag());
            intent.putExtra("name", "PLAYER_NOTI_STOP");
            intent.putExtra("url", m_item.path());
            intent.putExtra("currentPlaytime", m_position);
            intent.putExtra("duration", m_duration);
            intent.putExtra("isSeekable", m_duration > 0);
            intent.putExtra("title", m_item.title());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        super.onDestroy();
    }
}
