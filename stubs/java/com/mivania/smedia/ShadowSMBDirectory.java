package com.mivania.smedia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jcifs.CIFSContext;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the maker's native SMB library: a Robolectric shadow of the six native
 * methods of SMBDirectory that does their work with jcifs-ng. A session is a host with the library's
 * jcifs-ng context for the user and password (DownloaderTask.smbContext); creating it lists the host's
 * shares once, and a session the server refuses (logon failure, access denied) is kept and reports
 * that it needs authorization, while a host that cannot be reached gives no session (handle 0).
 * Timestamps are Windows file times (100 ns units since 1601), as SMB carries them.
 */
@Implements(className = "com.mivania.smedia.SMBDirectory")
public class ShadowSMBDirectory {
    private static final long FILETIME_EPOCH_MS = 11644473600000L;

    private static class Session {
        String m_host;
        CIFSContext m_context;
        boolean m_refused;
    }

    private static final HashMap<Long, Session> s_sessions = new HashMap<Long, Session>();
    private static long s_lastHandle = 0;

    private static Session session(long handle) {
        synchronized (s_sessions) {
            return s_sessions.get(handle);
        }
    }

    @Implementation
    protected static long createSMBSession(String host, String user, String pwd) {
        Session s = new Session();
        s.m_host = host;
        try {
            s.m_context = DownloaderTask.smbContext(user, pwd);
            SmbFile root = new SmbFile("smb://" + host + "/", s.m_context);
            root.list();
            root.close();
        } catch (SmbAuthException e) {
            s.m_refused = true;
        } catch (Exception e) {
            Log.e("createSMBSession %s : %s", host, e);
            return 0;
        }
        synchronized (s_sessions) {
            s_sessions.put(++s_lastHandle, s);
            return s_lastHandle;
        }
    }

    /** Forgets the session; the shared connections close themselves when idle. */
    @Implementation
    protected static void destroySMBSession(long handle) {
        synchronized (s_sessions) {
            s_sessions.remove(handle);
        }
    }

    @Implementation
    protected static boolean isNeedAuthorization(long handle) {
        return session(handle).m_refused;
    }

    @Implementation
    protected static String getHost(long handle) {
        return session(handle).m_host;
    }

    @Implementation
    protected static boolean copyFileToLocal(long handle, String smb_src, String local_dest) {
        try (SmbFile src = new SmbFile(smb_src, session(handle).m_context)) {
            FileUtils.copyInputStreamToFile(src.getInputStream(), new File(local_dest));
            return true;
        } catch (Exception e) {
            Log.e("copyFileToLocal %s : %s", smb_src, e);
            new File(local_dest).delete();
            return false;
        }
    }

    /**
     * The shares of the host when relativePath is empty (hidden ones, ending in '$', left out),
     * else the entries of that folder; null when the listing fails.
     */
    @Implementation
    protected static ArrayList<SMBDirectory.SMBItem> requestContentsOfDirectoryAtFilePath(long handle, String relativePath) {
        Session s = session(handle);
        String base = "smb://" + s.m_host + relativePath + "/";
        ArrayList<SMBDirectory.SMBItem> items = new ArrayList<SMBDirectory.SMBItem>();
        try (SmbFile dir = new SmbFile(base, s.m_context)) {
            if (relativePath.isEmpty()) {
                // shares are only named: asking a share for its attributes would connect to it
                for (String name : dir.list()) {
                    if (!name.endsWith("$/")) {
                        SMBDirectory.SMBItem item = new SMBDirectory.SMBItem();
                        item.path = base + name.substring(0, name.length() - 1);
                        items.add(item);
                    }
                }
                return items;
            }
            for (SmbFile f : dir.listFiles()) {
                SMBDirectory.SMBItem item = new SMBDirectory.SMBItem();
                String path = f.getPath();
                item.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                item.isDirectory = f.isDirectory();
                item.fileSize = item.isDirectory ? 0 : f.length();
                item.modificationTimestamp = fileTime(f.lastModified());
                item.writeTimestamp = item.modificationTimestamp;
                item.accessTimestamp = fileTime(f.lastAccess());
                item.creationTimestamp = fileTime(f.createTime());
                items.add(item);
                f.close();
            }
            return items;
        } catch (Exception e) {
            Log.e("requestContentsOfDirectoryAtFilePath %s : %s", base, e);
            return null;
        }
    }

    private static long fileTime(long ms) {
        return ms == 0 ? 0 : (ms + FILETIME_EPOCH_MS) * 10000L;
    }
}
