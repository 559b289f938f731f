package com.mivania.smedia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Preview images for the grids. A query answers from memory at once; otherwise it returns null and
 * one background thread per manager makes the preview, then a LocalBroadcast (action
 * Common.getNotifyTag(), extra "name") says it is ready.
 */
public class PreviewsManager {
    /** Longest side of a preview in pixels. */
    static final int PREVIEW_SIZE = 256;

    /**
     * The memory cache and the queue shared by both managers. A key whose preview failed is not
     * tried again in this process, so a receiver that re-queries on the broadcast does not loop.
     */
    static abstract class Cache {
        /**
         * Finished previews by key. trimCachedPreviews() empties this map, but failed keys stay
         * blocked.
         */
        protected final HashMap<String, Bitmap> m_previews = new HashMap<>();
        /**
         * While a key is here, request() does not queue it again. The job removes its own entry
         * when it ends, and cancelAllTask() clears the whole map; the job detects that case.
         */
        protected final HashMap<String, Future<?>> m_pending = new HashMap<>();
        /**
         * Nothing in this class removes entries, so a failure lasts as long as the manager.
         */
        protected final HashSet<String> m_failed = new HashSet<>();
        /**
         * Jobs run one at a time in submission order. The daemon thread does not keep the process
         * alive.
         */
        private final ExecutorService m_executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "previews");
                t.setDaemon(true);
                return t;
            }
        });

        /** Returns the preview held for key, else queues job (once) and returns null. */
        protected synchronized Bitmap request(final String key, final Callable<Bitmap> job) {
            Bitmap bmp = m_previews.get(key);
            // In this branch bmp is null unless the preview is in memory, so a pending or failed
            // key returns null.
            if (bmp != null || m_pending.containsKey(key) || m_failed.contains(key)) {
                return bmp;
            }
            // The job is submitted inside the synchronized method, so two requests for the same
            // key at once cannot both queue it.
            m_pending.put(key, m_executor.submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = null;
                    try {
                        // Any Throwable, errors included, leaves bmp null and counts as a failure.
                        bmp = job.call();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    synchronized (Cache.this) {
                        // A null here means cancelAllTask() already dropped the key. The result is
                        // thrown away, nothing is recorded or broadcast, and the next query tries
                        // again.
                        if (m_pending.remove(key) == null) {
                            return; // canceled
                        }
                        if (bmp != null) {
                            m_previews.put(key, bmp);
                        } else {
                            m_failed.add(key);
                        }
                    }
                    // This call comes after the monitor is released, so the notification does not
                    // hold the cache lock.
                    finished(key, bmp != null);
                }
            }));
            return null;
        }

        protected abstract void finished(String key, boolean status);

        public synchronized void trimCachedPreviews() {
            m_previews.clear();
        }
    }

    /**
     * The value is put under the extra named key ("path" or "url"), and status is true when a
     * bitmap was made.
     */
    static void notify(String name, String key, String value, boolean status) {
        Intent intent = new Intent(Common.getInstance().getNotifyTag());
        intent.putExtra("name", name);
        intent.putExtra(key, value);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(Common.getInstance().getContext()).sendBroadcast(intent);
    }

    /** The bitmap scaled down so that its longer side is at most PREVIEW_SIZE. */
    static Bitmap scale(Bitmap src) {
        if (src == null) {
            return null;
        }
        // For example, 1024x768 gives f = 0.25 and a 256x192 result. For 200x100, f = 1.28, so the
        // source is returned unscaled.
        float f = (float) PREVIEW_SIZE / Math.max(src.getWidth(), src.getHeight());
        if (f >= 1.0f) {
            return src;
        }
        // The Math.max(1) guard keeps a very thin image valid: 4000x4 gives f = 0.064, so the
        // height rounds from 0.256 to 0 and is raised to 1.
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * f)),
                Math.max(1, Math.round(src.getHeight() * f)), true);
    }

    /** A frame at position (0..1 of the duration) through the platform's retriever. */
    static Bitmap videoFrame(MediaMetadataRetriever mmr, double position) {
        try {
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration metadata is in milliseconds, but getFrameAtTime takes microseconds, hence
            // the factor of 1000. For example, 60000 ms at 0.15 gives 9,000,000 us. A missing
            // duration gives the frame at 0.
            long us = d == null ? 0 : (long) (Long.parseLong(d) * 1000 * position);
            return scale(mmr.getFrameAtTime(us));
        } finally {
            try {
                // The retriever is released even when extraction throws, so callers must not use
                // mmr afterwards.
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Previews of local pictures and videos, kept as PNG files under cachePath and listed (path to
     * file name) in the JSON file cfgPath.
     */
    public static class LocalManager extends Cache {
        public static final String NOTI_LOCAL_PREVIEW_IMAGE_FINISHED = "NOTI_LOCAL_PREVIEW_IMAGE_FINISHED";

        private final String m_cfgPath;
        private final String m_cachePath;
        private final HashMap<String, String> m_files = new HashMap<>();

        /**
         * The third argument is ignored.
         */
        public LocalManager(String cfgPath, String cachePath, Object unused) {
            m_cfgPath = cfgPath;
            m_cachePath = cachePath;
        }

        /** Reads the list; a missing file is an empty list. */
        public synchronized boolean load() {
            String text = Common.FileUtil.readStringFromFile(m_cfgPath);
            // When there is no text, m_files is left as it was.
            if (text == null) {
                return true;
            }
            m_files.clear();
            // With Gson, a file that is not a JSON object, or a value that is not a primitive,
            // throws out of load().
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
                m_files.put(e.getKey(), e.getValue().getAsString());
            }
            return true;
        }

        public synchronized boolean save() {
            JsonObject obj = new JsonObject();
            for (Map.Entry<String, String> e : m_files.entrySet()) {
                obj.addProperty(e.getKey(), e.getValue());
            }
            // The whole list is written as one object. The result is whatever saveStringToFile
            // reports.
            return Common.FileUtil.saveStringToFile(m_cfgPath, obj.toString());
        }

        public Bitmap queryPreview(final String path) {
            synchronized (this) {
                String name = m_files.get(path);
                // The disk copy is read only once into memory. A readable file fills m_previews,
                // so the request() below returns it at once.
                if (name != null && !m_previews.containsKey(path)) {
                    Bitmap bmp = Common.Image.getBitmapFromLocalPath(m_cachePath + "/" + name);
                    if (bmp != null) {
                        m_previews.put(path, bmp);
                    } else {
                        // The mapping is dropped in memory only, until save() is called. request()
                        // then makes the preview again.
                        m_files.remove(path); // the cached file is gone
                    }
                }
            }
            return request(path, new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    Bitmap bmp;
                    // Anything that is not a picture is treated as a video.
                    if (new FSInterface.FSIDirectoryItem(path).isPicture()) {
                        bmp = scale(Common.Image.getBitmapFromLocalPath(path));
                    } else {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(path);
                        bmp = videoFrame(mmr, 0.15);
                    }
                    if (bmp == null) {
                        return null;
                    }
                    // The file name is the MD5 of the UTF-8 path as 32 hex digits; %032x restores
                    // the leading zeros that BigInteger drops. The same path therefore always maps
                    // to the same file, and a new capture overwrites it.
                    String name = String.format("%032x.png", new BigInteger(1,
                            MessageDigest.getInstance("MD5").digest(path.getBytes(StandardCharsets.UTF_8))));
                    new File(m_cachePath).mkdirs();
                    try (OutputStream out = new FileOutputStream(m_cachePath + "/" + name)) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    // This runs on the executor thread, so m_files is guarded by the same monitor
                    // that queryPreview(), load() and save() hold.
                    synchronized (LocalManager.this) {
                        m_files.put(path, name);
                    }
                    return bmp;
                }
            });
        }

        @Override
        protected void finished(String key, boolean status) {
            PreviewsManager.notify(NOTI_LOCAL_PREVIEW_IMAGE_FINISHED, "path", key, status);
        }
    }

    /**
     * Previews of smb:// and http(s) URLs (UPnP items are captured through their http "uri"),
     * held in memory only.
     */
    public static class NetManager extends Cache {
        public static final String NOTI_NET_PREVIEW_IMAGE_CHANGED = "NOTI_NET_PREVIEW_IMAGE_CHANGED";

        private final int m_timeout;

        /**
         * The first argument is ignored. The timeout is used only for http downloads in
         * captureUrlImage().
         */
        public NetManager(Object unused, long timeoutMs) {
            m_timeout = (int) timeoutMs;
        }

        /** A video frame at position (0..1); live streams are read from where they are. */
        public Bitmap captureUrlScreen(final String url, final String user, final String pwd,
                                       final double position, final boolean isLive) {
            // The cache key is the URL alone, shared with captureUrlImage(). Credentials and
            // position do not change it, so a second position for the same URL gets the first
            // frame.
            return request(url, new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    if (url.startsWith("smb://")) {
                        mmr.setDataSource(new SmbDataSource(new SmbFile(url, DownloaderTask.smbContext(user, pwd))));
                    } else {
                        // No extra request headers are sent.
                        mmr.setDataSource(url, new HashMap<String, String>());
                    }
                    // Live streams take the frame at time 0.
                    return videoFrame(mmr, isLive ? 0 : position);
                }
            });
        }

        public Bitmap captureUrlImage(final String url, final String user, final String pwd) {
            return request(url, new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    // The download goes fully to a temporary file and is decoded from its path.
                    // The finally block deletes the file on success and failure alike.
                    File tmp = File.createTempFile("preview", ".img");
                    try {
                        InputStream in;
                        if (url.startsWith("smb://")) {
                            in = new SmbFile(url, DownloaderTask.smbContext(user, pwd)).getInputStream();
                        } else {
                            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                            // Both limits apply per connect or per read, not to the whole
                            // download.
                            conn.setConnectTimeout(m_timeout);
                            conn.setReadTimeout(m_timeout);
                            in = conn.getInputStream();
                        }
                        // Closing is done here for both the SMB and the http stream.
                        try (InputStream is = in) {
                            FileUtils.copyInputStreamToFile(is, tmp);
                        }
                        return scale(Common.Image.getBitmapFromLocalPath(tmp.getPath()));
                    } finally {
                        tmp.delete();
                    }
                }
            });
        }

        /** Drops the queued and running captures; they are tried again on the next query. */
        public synchronized void cancelAllTask() {
            for (Future<?> f : m_pending.values()) {
                // cancel(true) interrupts a running job. If that job still returns, its result is
                // discarded because the key is gone.
                f.cancel(true);
            }
            m_pending.clear();
        }

        @Override
        protected void finished(String key, boolean status) {
            PreviewsManager.notify(NOTI_NET_PREVIEW_IMAGE_CHANGED, "url", key, status);
        }
    }

    /** Lets the retriever read an SMB file in place. */
    static class SmbDataSource extends MediaDataSource {
        private final SmbFile m_file;
        private SmbRandomAccessFile m_raf;

        SmbDataSource(SmbFile file) {
            m_file = file;
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            // The file is opened on the first read and kept open for later reads. The method is
            // synchronized so seek and read stay paired.
            if (m_raf == null) {
                m_raf = m_file.openRandomAccess("r");
            }
            if (position >= m_raf.length()) {
                // MediaDataSource uses -1 for the end of data.
                return -1;
            }
            m_raf.seek(position);
            return m_raf.read(buffer, offset, size);
        }

        @Override
        public long getSize() throws IOException {
            // The size comes from the SMB file itself, with no random-access handle needed.
            return m_file.length();
        }

        @Override
        public synchronized void close() throws IOException {
            // The random-access handle exists only if a read happened.
            if (m_raf != null) {
                m_raf.close();
            }
            m_file.close();
        }
    }
}
