/*
 * Copies one remote file, read from an SMB share through jcifs or over HTTP, into a local file on
 * a background thread, and can continue a partial file. start resets the counters and launches the
 * thread, which runs download and stores its result code in m_status. stop raises a flag that the
 * copy loop checks before each 64 KiB read, then joins the thread. A caller calls tickCount
 * periodically to refresh the rate. It reads progress, sizes and status, which the worker writes
 * through volatile fields.
 */
package com.mivania.smedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

/**
 * Downloads one smb:// or http(s) URL to a local file on its own thread.
 * Status: 0 idle, 1 running, 2 done, 3 stopped, 4 failed.
 */
public class DownloaderTask {
    /**
     * Created once on first use and shared by every task; each call derives a per-credential
     * context from it.
     */
    private static CIFSContext s_smbContext;

    private final String m_url;
    private final String m_user;
    private final String m_pwd;
    private final String m_destPath;
    private volatile int m_status = 0;
    private volatile boolean m_stopRequested = false;
    private volatile long m_downloadedSize = 0;
    private volatile long m_totalSize = 0;
    private Thread m_thread = null;
    private long m_lastTickSize = 0;
    private long m_lastTickTime = 0;
    private double m_rate = 0;

    /** The jcifs context for user/pwd (guest when both are empty); all share one base context. */
    static synchronized CIFSContext smbContext(String user, String pwd) throws Exception {
        if (s_smbContext == null) {
            Properties p = new Properties();
            p.setProperty("jcifs.smb.client.minVersion", "SMB202");
            p.setProperty("jcifs.smb.client.maxVersion", "SMB311");
            p.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");
            // names are resolved by DNS only: no NetBIOS broadcasts
            p.setProperty("jcifs.resolveOrder", "DNS");
            s_smbContext = new BaseContext(new PropertyConfiguration(p));
        }
        // Both user and pwd null or empty means guest access; otherwise NTLM with an empty domain.
        if ((user == null || user.length() == 0) && (pwd == null || pwd.length() == 0)) {
            return s_smbContext.withGuestCrendentials();
        }
        return s_smbContext.withCredentials(new NtlmPasswordAuthenticator("", user, pwd));
    }

    public static DownloaderTask create(String url, String user, String pwd, String destPath) {
        return new DownloaderTask(url, user, pwd, destPath);
    }

    private DownloaderTask(String url, String user, String pwd, String destPath) {
        m_url = url;
        m_user = user;
        m_pwd = pwd;
        m_destPath = destPath;
    }

    /** Starts the thread; with resume a partial file is continued, otherwise started over. */
    public synchronized boolean start(boolean resume) {
        // A running task cannot be started twice; a finished, stopped or failed one can be started
        // again.
        if (m_status == 1) {
            return false;
        }
        final File dest = new File(m_destPath);
        // Resuming continues from the local file's current length, e.g. a 3 MB partial file gives
        // offset 3145728; without resume or without a file the copy starts at zero and the file is
        // overwritten.
        final long offset = resume && dest.exists() ? dest.length() : 0;
        m_stopRequested = false;
        // Counters are reset before the thread starts, so getProgress and tickCount never see
        // values from an earlier run.
        m_downloadedSize = offset;
        m_lastTickSize = offset;
        m_lastTickTime = System.nanoTime();
        m_rate = 0;
        // Set before the thread starts, so isStarted is already true when start returns.
        m_status = 1;
        m_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker's return code (2, 3 or 4) becomes the final status.
                m_status = download(dest, offset);
            }
        }, "download");
        m_thread.start();
        return true;
    }

    private int download(File dest, long offset) {
        SmbFile smb = null;
        try {
            InputStream in;
            if (m_url.startsWith("smb://")) {
                smb = new SmbFile(m_url, smbContext(m_user, m_pwd));
                m_totalSize = smb.length();
                in = smb.getInputStream();
                // The SMB stream starts at byte zero, so the bytes already saved are skipped.
                in.skip(offset);
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
                if (offset > 0) {
                    // Asks the server only for the bytes from offset on.
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                // Any answer other than 206 Partial Content means the body starts at byte zero, so
                // the offset is dropped and the local file is rewritten from the start.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    offset = 0; // the server sends the whole file
                    m_downloadedSize = 0;
                    m_lastTickSize = 0;
                }
                long len = conn.getContentLengthLong();
                // Remaining length plus offset gives the whole size, e.g. offset 1000 with 9000
                // remaining gives 10000; an unknown length (-1) leaves the total at 0.
                m_totalSize = len < 0 ? 0 : offset + len;
                in = conn.getInputStream();
            }
            dest.getParentFile().mkdirs();
            // Appends when continuing from an offset and truncates otherwise; both streams close
            // when the loop ends.
            try (InputStream is = in; OutputStream out = new FileOutputStream(dest, offset > 0)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while (!m_stopRequested && (n = is.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    m_downloadedSize += n;
                }
            }
            if (m_stopRequested) {
                return 3;
            }
            // With an unknown total, any complete read counts as done; otherwise the byte count
            // must match the total exactly.
            return m_totalSize == 0 || m_downloadedSize == m_totalSize ? 2 : 4;
        } catch (Exception e) {
            e.printStackTrace();
            // An exception after a stop request is reported as stopped rather than failed.
            return m_stopRequested ? 3 : 4;
        } finally {
            if (smb != null) {
                smb.close();
            }
        }
    }

    /** Stops a running download and waits (a few seconds at most) for its thread. */
    public void stop() {
        Thread t;
        synchronized (this) {
            // The thread is read and the flag set under the lock, but the join runs outside it, so
            // start and tickCount are not blocked while it waits.
            t = m_thread;
            m_stopRequested = true;
        }
        if (t != null) {
            try {
                // Waits 5 seconds at most, so the thread may still be running when stop returns.
                t.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** Removes the file of an unfinished download. */
    public void cleanup() {
        // Every status but 2 (done) counts as unfinished, including a task that never started.
        if (m_status != 2) {
            new File(m_destPath).delete();
        }
    }

    /** Called about every few hundred ms while running: measures the rate since the last call. */
    public synchronized void tickCount() {
        long now = System.nanoTime();
        long size = m_downloadedSize;
        // Skips the update when no time has passed, avoiding a division by zero; e.g. 512000 more
        // bytes over 500000000 ns gives 1024000 bytes per second.
        if (now > m_lastTickTime) {
            m_rate = (size - m_lastTickSize) * 1e9 / (now - m_lastTickTime);
        }
        m_lastTickSize = size;
        m_lastTickTime = now;
    }

    public synchronized double getDownloadRate() {
        return m_rate;
    }

    public double getProgress() {
        long total = m_totalSize;
        // 0 while the total is unknown, otherwise the fraction done, e.g. 2500 of 10000 bytes
        // gives 0.25.
        return total > 0 ? (double) m_downloadedSize / total : 0;
    }

    public int getStatus() {
        return m_status;
    }

    public boolean isStarted() {
        return m_status == 1;
    }

    public long getDownloadedSize() {
        return m_downloadedSize;
    }

    public long getTotalSize() {
        return m_totalSize;
    }

    public String getUrl() {
        return m_url;
    }

    public String getDestPath() {
        return m_destPath;
    }
}
