package com.mivania.smedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The file-system abstraction: items (a local path or a URL) and directories (a local folder, an
 * SMB share, a UPnP server, a playlist file read as a folder of its entries), and the media types
 * by file extension.
 */
public class FSInterface {
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "m4v", "mkv", "avi", "mov",
            "wmv", "asf", "flv", "f4v", "rm", "rmvb", "3gp", "3g2", "ts", "m2ts", "mts", "mpg", "mpeg",
            "vob", "webm", "ogv", "divx", "dat");
    private static final List<String> AUDIO_TYPES = Arrays.asList("mp3", "aac", "m4a", "flac", "wav",
            "ogg", "oga", "opus", "wma", "ape", "amr", "ac3", "dts", "mka", "aif", "aiff", "mid");
    private static final List<String> PICTURE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif",
            "bmp", "webp");
    private static final List<String> SUBTITLE_TYPES = Arrays.asList("srt", "ass", "ssa", "sub",
            "idx", "smi", "vtt", "sup");
    private static final List<String> LYRICS_TYPES = Arrays.asList("lrc");
    /** Protocols of streams that are played over the network as they arrive. */
    private static final List<String> STREAM_PROTOCOLS = Arrays.asList("http", "https", "rtmp",
            "rtsp", "mms", "rtp", "udp");
    private static final Pattern SCHEME = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*");

    private static String typeDesc(List<String> types, String kind, String ext) {
        String e = ext == null ? "" : ext.toLowerCase(Locale.US);
        return types.contains(e) ? e.toUpperCase(Locale.US) + " " + kind : null;
    }

    public static String GetVideoTypeDesc(String ext) {
        return typeDesc(VIDEO_TYPES, "video", ext);
    }

    public static String GetAudioTypeDesc(String ext) {
        return typeDesc(AUDIO_TYPES, "audio", ext);
    }

    public static String GetPictureTypeDesc(String ext) {
        return typeDesc(PICTURE_TYPES, "picture", ext);
    }

    public static String GetSubtitleTypeDesc(String ext) {
        return typeDesc(SUBTITLE_TYPES, "subtitle", ext);
    }

    public static String GetLyricsTypeDesc(String ext) {
        return typeDesc(LYRICS_TYPES, "lyrics", ext);
    }

    /**
     * A local path (protocol "") or a URL ("smb://host/share/a.mkv", "http://..."). Local items
     * ask the file system; for URLs the base answers from the text alone and the directory kinds
     * (SMB, UPnP) give their own items.
     */
    public static class FSIDirectoryItem {
        private static final int KIND_UNKNOWN = 0, KIND_FILE = 1, KIND_DIRECTORY = 2;
        private static final int HAS_VIDEO = 1, HAS_AUDIO = 2, HAS_PICTURE = 4, HAS_SUBTITLE = 8;

        private String m_path;
        private Dictionary m_extraInfo = null;
        /** Set by a local listing, so that its items need not ask the file system again. */
        private int m_kind = KIND_UNKNOWN;
        /** HAS_* bits of a folder's entries, -1 until looked up. */
        private int m_contained = -1;

        public FSIDirectoryItem(String path) {
            m_path = path == null ? "" : path;
        }

        public String path() {
            return m_path;
        }

        public void setPath(String path) {
            m_path = path;
        }

        /** The URL scheme in lower case, "" for a local path. */
        public String protocol() {
            int idx = m_path.indexOf("://");
            if (idx > 0 && SCHEME.matcher(m_path.substring(0, idx)).matches()) {
                return m_path.substring(0, idx).toLowerCase(Locale.US);
            }
            return "";
        }

        public boolean isProtocol(String protocol) {
            return protocol().equalsIgnoreCase(protocol);
        }

        private boolean isLocal() {
            return protocol().length() == 0;
        }

        /** The path without the trailing '/' and, for URLs, without query and fragment. */
        private String trimmedPath() {
            String p = m_path;
            if (!isLocal()) {
                int q = p.indexOf('?');
                if (q >= 0) p = p.substring(0, q);
                q = p.indexOf('#');
                if (q >= 0) p = p.substring(0, q);
            }
            while (p.length() > 1 && p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            return p;
        }

        /** Where the part after "scheme://" starts (0 for a local path). */
        private int nameStart() {
            String protocol = protocol();
            return protocol.length() == 0 ? 0 : protocol.length() + 3;
        }

        public String itemName() {
            String p = trimmedPath();
            int idx = p.lastIndexOf('/');
            return idx >= nameStart() ? p.substring(idx + 1) : p.substring(Math.min(nameStart(), p.length()));
        }

        /** The text after the name's last '.', "" when there is none or the URL is a bare host. */
        public String extension() {
            if (!isLocal() && trimmedPath().indexOf('/', nameStart()) < 0) {
                return "";
            }
            String name = itemName();
            int idx = name.lastIndexOf('.');
            return idx > 0 ? name.substring(idx + 1) : "";
        }

        public String itemNameWithoutExtension() {
            String name = itemName();
            String ext = extension();
            return ext.length() == 0 ? name : name.substring(0, name.length() - ext.length() - 1);
        }

        /** Nothing calls it; it is here for SMB items, which override it. */
        public void removeExtension() {
        }

        /** The extraInfo "title" when present; else the name (a folder) or the name without extension. */
        public String title() {
            Object t = m_extraInfo != null ? m_extraInfo.get("title") : null;
            if (t instanceof String) {
                return (String) t;
            }
            return isDirectory() ? itemName() : itemNameWithoutExtension();
        }

        /** The path one level up ("/" for a top-level local entry). */
        public String parentPath() {
            String p = trimmedPath();
            int idx = p.lastIndexOf('/');
            if (idx == 0) {
                return "/";
            }
            if (idx < 0) {
                return "";
            }
            return idx >= nameStart() ? p.substring(0, idx) : p;
        }

        public boolean isFile() {
            if (!isLocal()) {
                return false;
            }
            return m_kind != KIND_UNKNOWN ? m_kind == KIND_FILE : new File(m_path).isFile();
        }

        public boolean isDirectory() {
            if (!isLocal()) {
                return false;
            }
            return m_kind != KIND_UNKNOWN ? m_kind == KIND_DIRECTORY : new File(m_path).isDirectory();
        }

        public boolean isHidden() {
            return itemName().startsWith(".");
        }

        /** Local items ask the file system; URLs count as existing. */
        public boolean isExisted() {
            return !isLocal() || new File(m_path).exists();
        }

        public boolean isExisted(boolean useCache) {
            return isExisted();
        }

        public boolean remove() {
            return isLocal() && Common.FileUtil.remove(m_path);
        }

        /** The HAS_* bits of the entries of a local folder, by their extensions. */
        private int contained() {
            if (m_contained < 0) {
                int bits = 0;
                String[] names = isDirectory() ? new File(m_path).list() : null;
                if (names != null) {
                    for (String name : names) {
                        String ext = new FSIDirectoryItem(name).extension();
                        if (GetVideoTypeDesc(ext) != null) bits |= HAS_VIDEO;
                        else if (GetAudioTypeDesc(ext) != null) bits |= HAS_AUDIO;
                        else if (GetPictureTypeDesc(ext) != null) bits |= HAS_PICTURE;
                        else if (GetSubtitleTypeDesc(ext) != null) bits |= HAS_SUBTITLE;
                    }
                }
                m_contained = bits;
            }
            return m_contained;
        }

        public boolean isContainedVideo() {
            return (contained() & HAS_VIDEO) != 0;
        }

        public boolean isContainedAudio() {
            return (contained() & HAS_AUDIO) != 0;
        }

        public boolean isContainedPicture() {
            return (contained() & HAS_PICTURE) != 0;
        }

        public boolean isContainedSubtitle() {
            return (contained() & HAS_SUBTITLE) != 0;
        }

        public boolean isVideo() {
            return !isDirectory() && GetVideoTypeDesc(extension()) != null;
        }

        public boolean isAudio() {
            return !isDirectory() && GetAudioTypeDesc(extension()) != null;
        }

        public boolean isPicture() {
            return !isDirectory() && GetPictureTypeDesc(extension()) != null;
        }

        public boolean isSubtitle() {
            return !isDirectory() && GetSubtitleTypeDesc(extension()) != null;
        }

        public boolean isLyrics() {
            return !isDirectory() && GetLyricsTypeDesc(extension()) != null;
        }

        public boolean isType(String ext) {
            return extension().equalsIgnoreCase(ext);
        }

        /**
         * strict: only streaming protocols (http, https, rtmp, rtsp, mms, rtp, udp); otherwise any
         * URL that is not a local file nor another app's content (content://).
         */
        public boolean isInternetStream(boolean strict) {
            String protocol = protocol();
            if (strict) {
                return STREAM_PROTOCOLS.contains(protocol);
            }
            return protocol.length() > 0 && !protocol.equals("file") && !protocol.equals("content");
        }

        public boolean isURL() {
            return !isLocal();
        }

        public long fileSize() {
            return isFile() ? new File(m_path).length() : 0;
        }

        /** Milliseconds since the epoch for a local entry, 0 for a URL. */
        public long lastModifiedDate() {
            return isLocal() ? new File(m_path).lastModified() : 0;
        }

        /** Properties that only some kinds know ("uri", "duration", "size" of UPnP items). */
        public Object queryProperty(String name) {
            return null;
        }

        /** Only SMB items are copied to a local path (SMBDirectory.FSSMBItem overrides this). */
        public boolean copyToPath(String path) {
            return false;
        }

        public Dictionary extraInfo() {
            return m_extraInfo;
        }

        public void setExtraInfo(Dictionary extraInfo) {
            m_extraInfo = extraInfo;
        }
    }

    /**
     * A directory: fetch() reads its entries, items() returns them. The base keeps the URL, the
     * extraInfo (never null; SMB reads "user" and "pwd" from it) and the items of the last fetch.
     */
    public static abstract class FSIDirectory {
        private final String m_directoryUrl;
        private Dictionary m_dirExtraInfo = new Hashtable<String, Object>();
        /** Replaced as a whole by fetch, so that a list handed out is never changed. */
        protected ArrayList<FSIDirectoryItem> m_dirItems = new ArrayList<>();

        public FSIDirectory(String url) {
            m_directoryUrl = url == null ? "" : url;
        }

        /**
         * The directory for a URL: a UPnP folder, an SMB share, a playlist file (.m3u8, .pls, .txt)
         * read as a folder of its entries, or a local folder.
         */
        public static FSIDirectory directoryWithUrl(String url) {
            if (url == null) {
                return null;
            }
            String lower = url.toLowerCase(Locale.US);
            if (lower.startsWith("upnp://")) {
                return new UPnPDirectory(url);
            }
            if (lower.startsWith("smb://")) {
                return new SMBDirectory(url);
            }
            FSIDirectoryItem fsi = new FSIDirectoryItem(url);
            if (fsi.protocol().length() == 0 && !new File(url).isDirectory()
                    && (fsi.isType("m3u8") || fsi.isType("pls") || fsi.isType("txt"))) {
                return new PlaylistDirectory(url);
            }
            return new LocalDirectory(url);
        }

        public static FSIDirectory directoryWithUrl(String url, Dictionary extraInfo) {
            FSIDirectory dir = directoryWithUrl(url);
            if (dir != null && extraInfo != null) {
                dir.setExtraInfo(extraInfo);
            }
            return dir;
        }

        public abstract boolean fetch();

        public FSIDirectoryItem[] items() {
            ArrayList<FSIDirectoryItem> items = m_dirItems;
            return items.toArray(new FSIDirectoryItem[items.size()]);
        }

        /** Every file below this directory, folders fetched one by one with this extraInfo. */
        public FSIDirectoryItem[] fetchAllSubItems() {
            ArrayList<FSIDirectoryItem> all = new ArrayList<>();
            collectFiles(this, all);
            return all.toArray(new FSIDirectoryItem[all.size()]);
        }

        private static void collectFiles(FSIDirectory dir, ArrayList<FSIDirectoryItem> all) {
            if (!dir.fetch()) {
                return;
            }
            for (FSIDirectoryItem item : dir.items()) {
                if (item.isDirectory()) {
                    collectFiles(directoryWithUrl(item.path(), dir.extraInfo()), all);
                } else {
                    all.add(item);
                }
            }
        }

        /** An item for this directory itself, with its extraInfo. */
        public FSIDirectoryItem createDirectoryItem() {
            FSIDirectoryItem fsi = new FSIDirectoryItem(directoryUrl());
            fsi.setExtraInfo(extraInfo());
            return fsi;
        }

        public boolean make() {
            return false;
        }

        public boolean isExisted() {
            return true;
        }

        public boolean remove() {
            return false;
        }

        public double fetchProgress() {
            return 100;
        }

        public boolean isFetching() {
            return false;
        }

        public void cancelFetch() {
        }

        public boolean isNeedAuthorization() {
            return false;
        }

        public void setMask(String mask) {
        }

        public void setFlags(int flags) {
        }

        public String directoryUrl() {
            return m_directoryUrl;
        }

        public String title() {
            return new FSIDirectoryItem(directoryUrl()).title();
        }

        public boolean isBluray() {
            return false;
        }

        public Dictionary extraInfo() {
            return m_dirExtraInfo;
        }

        public void setExtraInfo(Dictionary extraInfo) {
            m_dirExtraInfo = extraInfo;
        }
    }

    /** A folder of the local file system. */
    private static class LocalDirectory extends FSIDirectory {
        LocalDirectory(String path) {
            super(path.length() > 1 && path.endsWith("/") ? new FSIDirectoryItem(path).trimmedPath() : path);
        }

        @Override
        public boolean fetch() {
            File[] files = new File(directoryUrl()).listFiles();
            ArrayList<FSIDirectoryItem> items = new ArrayList<>();
            if (files != null) {
                for (File f : files) {
                    FSIDirectoryItem item = new FSIDirectoryItem(f.getPath());
                    item.m_kind = f.isDirectory() ? FSIDirectoryItem.KIND_DIRECTORY : FSIDirectoryItem.KIND_FILE;
                    items.add(item);
                }
            }
            m_dirItems = items;
            return files != null;
        }

        @Override
        public boolean make() {
            return Common.FileUtil.makedirs(directoryUrl());
        }

        @Override
        public boolean isExisted() {
            return new File(directoryUrl()).isDirectory();
        }

        @Override
        public boolean remove() {
            return Common.FileUtil.remove(directoryUrl());
        }
    }

    /**
     * A playlist file read as a folder of its entries: each entry is an item for its URL with
     * "title" and, for M3U8, the #EXTINF attributes (group-title, group-logo, item-order, ...) in
     * its extraInfo.
     */
    private static class PlaylistDirectory extends FSIDirectory {
        private static final Pattern M3U_ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        PlaylistDirectory(String path) {
            super(path);
        }

        @Override
        public boolean fetch() {
            String text = Common.FileUtil.readStringFromFile(directoryUrl());
            if (text == null) {
                return false;
            }
            String[] lines = text.replace("\uFEFF", "").split("\r?\n");
            ArrayList<FSIDirectoryItem> items = new ArrayList<>();
            FSIDirectoryItem self = new FSIDirectoryItem(directoryUrl());
            if (self.isType("pls")) {
                readPLS(lines, items);
            } else if (self.isType("txt")) {
                readTXT(lines, items);
            } else {
                readM3U8(lines, items);
            }
            m_dirItems = items;
            return true;
        }

        @Override
        public boolean isExisted() {
            return new File(directoryUrl()).isFile();
        }

        private static void addEntry(ArrayList<FSIDirectoryItem> items, String url, String title,
                                     Hashtable<String, String> info) {
            if (url == null || url.trim().length() == 0) {
                return;
            }
            if (info == null) {
                info = new Hashtable<>();
            }
            if (title != null && title.trim().length() > 0) {
                info.put("title", title.trim());
            }
            FSIDirectoryItem item = new FSIDirectoryItem(url.trim());
            item.setExtraInfo(info);
            items.add(item);
        }

        /** #EXTINF:-1 key="value" ..., Title followed by the URL line. */
        private static void readM3U8(String[] lines, ArrayList<FSIDirectoryItem> items) {
            Hashtable<String, String> info = null;
            String title = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    info = new Hashtable<>();
                    Matcher m = M3U_ATTRIBUTE.matcher(line);
                    int end = 0;
                    while (m.find()) {
                        info.put(m.group(1), m.group(2));
                        end = m.end();
                    }
                    int comma = line.indexOf(',', end);
                    title = comma >= 0 ? line.substring(comma + 1) : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addEntry(items, line, title, info);
                    info = null;
                    title = null;
                }
            }
        }

        /** FileN=url and TitleN=title, in the order of N. */
        private static void readPLS(String[] lines, ArrayList<FSIDirectoryItem> items) {
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                Matcher m = PLS_LINE.matcher(line.trim());
                if (m.matches()) {
                    int n = Integer.parseInt(m.group(2));
                    String[] entry = entries.get(n);
                    if (entry == null) {
                        entry = new String[2];
                        entries.put(n, entry);
                    }
                    entry[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3);
                }
            }
            for (Map.Entry<Integer, String[]> e : entries.entrySet()) {
                addEntry(items, e.getValue()[0], e.getValue()[1], null);
            }
        }

        /** "title, url" lines; the last comma splits. */
        private static void readTXT(String[] lines, ArrayList<FSIDirectoryItem> items) {
            for (String line : lines) {
                int comma = line.lastIndexOf(',');
                if (comma >= 0) {
                    addEntry(items, line.substring(comma + 1), line.substring(0, comma), null);
                }
            }
        }
    }
}
