/*
 * Presents an SMB share folder through the FSInterface directory abstraction, backed by native
 * session functions. The constructor splits the URL into host and relative path. fetch lazily
 * opens a native session with the user and pwd entries of extraInfo, lists the folder and wraps
 * every returned SMBItem in an FSSMBItem that inherits the same extraInfo. items() then snapshots
 * that list, and isBluray builds on fetch to probe for a BDMV/STREAM layout. Each FSSMBItem copies
 * itself to local storage through its own short-lived session, while the directory keeps one
 * session for its lifetime.
 */
package com.mivania.smedia;

import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;
import java.util.ArrayList;
import java.util.Dictionary;

class SMBDirectory extends FSInterface.FSIDirectory {
    private String m_url;
    private String m_host;
    /**
     * Everything after the host, keeping its leading '/', or empty when the URL names only the
     * host; handed as is to the native listing.
     */
    private String m_relativePath;
    private ArrayList<FSInterface.FSIDirectoryItem> m_items;
    /**
     * Null until the first fetch or isNeedAuthorization call creates it, then reused for the
     * directory's lifetime.
     */
    private SMBSession m_smb_session;

    /**
     * Owns one native session handle; zero marks a failed create or a released session, and the
     * wrapper methods then return false or null without calling native code.
     */
    private static class SMBSession {
        private long m_handle = 0;

        public SMBSession(String host, String user, String pwd) {
            m_handle = SMBDirectory.createSMBSession(host, user, pwd);
            if (m_handle == 0) {
                Log.e("create SMBSession failed : %s", host);
            }
        }

        /**
         * The native session is released when the garbage collector finalizes this wrapper, unless
         * its user released it before (copyToPath does).
         */
        @Override
        protected void finalize() {
            try {
                super.finalize();
                SMBDirectory.destroySMBSession(m_handle);
                m_handle = 0;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public boolean isNeedAuthorization() {
            return m_handle == 0 ? false : SMBDirectory.isNeedAuthorization(m_handle);
        }

        public String getHost() {
            return m_handle == 0 ? null : SMBDirectory.getHost(m_handle);
        }

        public boolean copyFileToLocalPath(String smb_src, String local_dest) {
            return m_handle == 0 ? false
                    : SMBDirectory.copyFileToLocal(m_handle, smb_src, local_dest);
        }

        public ArrayList<SMBItem> requestContentsOfDirectoryAtFilePath(String relativePath) {
            return m_handle == 0 ? null
                    : SMBDirectory.requestContentsOfDirectoryAtFilePath(m_handle, relativePath);
        }
    }

    public SMBDirectory(String url)
    {
        super(url);
        m_items = new ArrayList<FSIDirectoryItem> ();

        //delete '/' on tail:[xxxx//////////]
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        try {
            //extract host from dir url
            String host = "";
            String relativePath = "";
            int idxStart = 0;

            int idx = url.indexOf("://");
            // Without a scheme the host is read from the very start of the string.
            if (idx >= 0) {
                idxStart = idx + "://".length();
            }

            host = url.substring(idxStart).trim();

            //seperate to server, path
            idx = host.indexOf("/");
            if (idx >= 0) {
                host = host.substring(0, idx);
            }

            //strip the header for the directory url 
            idx = url.indexOf(host);
            idx += host.length();

            if (idx < url.length()) {
                relativePath = url.substring(idx);
            }

            m_host = host;
            m_relativePath = relativePath;
            m_url = url;
        } catch (Throwable e) {
            e.printStackTrace();
            m_host = "";
            m_relativePath = "";
            m_smb_session = null;
        }
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Creating, removing and progress tracking are not supported here: the directory always
     * reports that it exists, fetch completes synchronously, and progress is therefore reported as
     * 100.
     */
    @Override
    public boolean make() {
        return false;
    }

    @Override
    public boolean isExisted() {
        return true;
    }

    @Override
    public boolean remove() {
        return false;
    }

    @Override
    public double fetchProgress() {
        return 100;
    }

    @Override
    public boolean isFetching() {
        return false;
    }

    @Override
    public void cancelFetch() {

    }

    @Override
    public boolean fetch() {
        // The session is built once from the 'user' and 'pwd' entries of extraInfo; later fetches
        // reuse it even if extraInfo changes afterwards.
        if (m_smb_session == null) {
            Dictionary extrainfo = extraInfo();
            String user = (String) extrainfo.get("user");
            String pwd = (String) extrainfo.get("pwd");
            m_smb_session = new SMBSession(m_host, user, pwd);
        }

        // Cleared before listing so that a failed request leaves an empty list rather than stale
        // entries.
        m_items.clear();

        ArrayList<SMBItem> smb_item_list = m_smb_session.requestContentsOfDirectoryAtFilePath(m_relativePath);
        //no session handle: nothing could be listed
        if (smb_item_list == null) {
            return false;
        }
        for (SMBItem smb_item : smb_item_list) {
            FSSMBItem fsb_item = new FSSMBItem(smb_item);
            // Each item carries the directory's extraInfo so that its copyToPath can log in with
            // the same credentials.
            fsb_item.setExtraInfo(this.extraInfo());
            m_items.add(fsb_item);
        }

        return true;
    }

    @Override
    public FSIDirectoryItem[] items() {
        int size = m_items.size();
        // A new array is filled, so callers get a snapshot that a later fetch does not alter.
        FSIDirectoryItem[] result = new FSIDirectoryItem[size];
        for (int i = 0; i < m_items.size(); i++) {
            result[i] = m_items.get(i);
        }
        return result;
    }

    @Override
    public boolean isNeedAuthorization() {
        // Shares fetch's lazy session, so asking this before fetch opens the session that fetch
        // then reuses.
        if (m_smb_session == null) {
            Dictionary extrainfo = extraInfo();
            String user = (String) extrainfo.get("user");
            String pwd = (String) extrainfo.get("pwd");
            m_smb_session = new SMBSession(m_host, user, pwd);
        }
        return m_smb_session.isNeedAuthorization();
    }

    @Override
    public void setMask(String strMask) {

    }

    @Override
    public void setFlags(int flags) {

    }

    @Override
    public String directoryUrl() {
        return m_url;
    }

    @Override
    public String title() {
        // The title is worked out by a plain FSIDirectoryItem built from m_url, so it follows the
        // generic name rules rather than the SMB item overrides.
        FSIDirectoryItem fsi = new FSIDirectoryItem(m_url);
        return fsi.itemNameWithoutExtension();
    }

    @Override
    public boolean isBluray() {
        if (!this.isExisted()) {
            return false;
        }

        // An empty list triggers a fetch, so an empty folder is listed again on every call.
        if (m_items.size() == 0) {
            if (!fetch()) {
                return false;
            }
        }

        //1. check whether have "BDMV" subdirectory in the current directory
        for (FSIDirectoryItem item : m_items) {
            if (item.isDirectory() && item.itemName().compareToIgnoreCase("BDMV") == 0) {
                //2. check STREAM sub-directory to find the .m2ts files
                // m_relativePath keeps its leading '/'; the listing needs this directory's login
                String blurayStreamDirectory = String.format("smb://%s%s/BDMV/STREAM", m_host, m_relativePath);
                FSIDirectory streams = FSIDirectory.directoryWithUrl(blurayStreamDirectory, extraInfo());
                if (streams.fetch()) {
                    ;
                }
                if (streams != null && streams.isExisted()) {
                    if (streams.fetch()) {
                        for (FSIDirectoryItem tmp_item : streams.items()) {
                            // The first .m2ts file found answers true; a BDMV folder without one
                            // lets the loop move on to the next item.
                            if (tmp_item.isFile() && tmp_item.isType("m2ts")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Wraps one native listing entry: type flags, size and time come from the SMBItem, and the
     * media kind checks rely only on the file extension.
     */
    public static class FSSMBItem extends FSIDirectoryItem {
        public SMBItem m_smbItem;
        String m_host = "";
        String m_relativePath = "";

        public FSSMBItem(SMBItem item) {
            super(item.path);

            String protocol = super.protocol();
            // A path that is not an smb URL is blanked; the assert fires only when assertions are
            // enabled.
            if (protocol == null || protocol.compareToIgnoreCase("smb") != 0) {
                assert (false);
                this.setPath("");
            }

            m_smbItem = item;
            // Host and relative path are split from the item's full path in the same way as in the
            // SMBDirectory constructor; a parsing exception leaves both as empty strings.
            try {
                //extract host from dir url
                int idx = item.path.indexOf("://");
                int idxStart = 0;
                if (idx >= 0) {
                    idxStart = idx + "://".length();
                }

                String host = item.path.substring(idxStart).trim();

                //seperate to server, path
                idx = host.indexOf("/");
                if (idx >= 0) {
                    host = host.substring(0, idx);
                }

                //strip the header for the directory url 
                idx = item.path.indexOf(host);
                idx += host.length();

                if (idx < item.path.length()) {
                    m_relativePath = item.path.substring(idx);

                }
                m_host = host;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void removeExtension() {

        }

        @Override
        public String itemName() {
            return super.itemName();
        }

        @Override
        public String itemNameWithoutExtension() {
            return super.itemNameWithoutExtension();
        }

        @Override
        public String protocol() {
            return "smb";
        }

        @Override
        public boolean isFile() {
            return !m_smbItem.isDirectory;
        }

        @Override
        public boolean isDirectory() {
            return m_smbItem.isDirectory;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isExisted() {
            return true;
        }

        @Override
        public boolean isExisted(boolean useCache) {
            return true;
        }

        @Override
        public boolean remove() {
            return false;
        }

        @Override
        public boolean isContainedVideo() {
            return false;
        }

        @Override
        public boolean isContainedAudio() {
            return false;
        }

        @Override
        public boolean isContainedPicture() {
            return false;
        }

        @Override
        public boolean isContainedSubtitle() {
            return false;
        }

        @Override
        public boolean isVideo() {
            return this.isFile() && !(FSInterface.GetVideoTypeDesc(this.extension()) == null);
        }

        @Override
        public boolean isAudio() {
            return this.isFile() && !(FSInterface.GetAudioTypeDesc(this.extension()) == null);
        }

        @Override
        public boolean isPicture() {
            return this.isFile() && !(FSInterface.GetPictureTypeDesc(this.extension()) == null);
        }

        @Override
        public boolean isSubtitle() {
            return this.isFile() && !(FSInterface.GetSubtitleTypeDesc(this.extension()) == null);
        }

        @Override
        public boolean isLyrics() {
            return this.isFile() && !(FSInterface.GetLyricsTypeDesc(this.extension()) == null);
        }

        /**
         * Any SMB file counts as a network stream whatever strict says; directories never do.
         */
        @Override
        public boolean isInternetStream(boolean strict) {
            return this.isFile();
        }

        @Override
        public boolean isURL() {
            return true;
        }

        @Override
        public long fileSize() {
            // Directories report size 0 whatever the native entry holds.
            if (this.isDirectory()) {
                return 0;
            }
            return m_smbItem.fileSize;
        }

        @Override
        public long lastModifiedDate() {
            // The native timestamp is divided by 100000000 and truncated; for example 250000000
            // gives 2.
            return (long) (m_smbItem.modificationTimestamp / 100000000.0);
        }

        @Override
        public Object queryProperty(String name) {
            return null;
        }

        /**
         * Each call opens a fresh session with this item's host and the credentials from its
         * extraInfo, and releases it when the copy ends. The directory's session is not shared.
         */
        @Override
        public boolean copyToPath(String path) {
            Dictionary extrainfo = extraInfo();
            String user = (String) extrainfo.get("user");
            String pwd = (String) extrainfo.get("pwd");
            SMBSession ss = new SMBSession(m_host, user, pwd);
            // Returns false without copying when the session could not be created, because the
            // wrapper sees a zero handle.
            boolean copied = ss.copyFileToLocalPath(m_smbItem.path, path);
            // Released right here rather than left to finalize, and the handle zeroed so the
            // wrapper holds no live handle afterwards.
            SMBDirectory.destroySMBSession(ss.m_handle);
            ss.m_handle = 0;
            return copied;
        }
    }

    /**
     * Plain data filled by the native listing; isDirectory defaults to true and the numeric fields
     * to 0 until set.
     */
    public static class SMBItem {
        public String path = null;
        public boolean isDirectory = true;
        public long  modificationTimestamp = 0;
        public long accessTimestamp = 0;
        public long creationTimestamp= 0;
        public long  writeTimestamp = 0;
        public long fileSize = 0;
    }

    /**
     * Returns 0 when no session could be created; SMBSession treats 0 as having no session.
     */
    private static native long createSMBSession(String host, String user, String pwd);

    private static native void destroySMBSession(long handle);

    private static native boolean isNeedAuthorization(long handle);

    private static native String getHost(long handle);

    private static native boolean copyFileToLocal(long handle, String smb_src, String local_dest);

    private static native ArrayList<SMBItem> requestContentsOfDirectoryAtFilePath(long handle, String relativePath);
}
