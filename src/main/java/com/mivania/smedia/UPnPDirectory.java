/*
 * Lists the contents of UPnP media servers for the file browser. fetch() chooses one of three
 * cases: the root lists the servers the shared UPnPSearcher has found, a URL the constructor could
 * not parse fails, and any other URL goes to browse(). browse() pages through soapBrowse() POSTs
 * and turns each DIDL-Lite container into a folder item and each item with a res element into a
 * file item. Every item URL is built by makeUrl() and read back by the constructor, so the two
 * must stay exact inverses; the XML helpers come from UPnPSearcher.
 */
package com.mivania.smedia;

import com.mivania.smedia.FSInterface.FSIDirectoryItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A directory on UPnP media servers. "upnp://*" lists the servers the searcher found, as folders
 * named by their friendly names. Every other URL is upnp://HOST:PORT/CONTROL_PATH/OBJECT_ID/NAME
 * (control path and object id URL-encoded, '%' and '/' of the name escaped): it carries all that
 * is needed to list the object again with the ContentDirectory Browse action.
 */
public class UPnPDirectory extends FSInterface.FSIDirectory {
    public static final String ROOT_URL = "upnp://*";
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final int HTTP_TIMEOUT_MS = 10000;

    private String m_controlUrl = null;
    private String m_objectId = null;
    private String m_name = "*";

    public UPnPDirectory(String url) {
        super(url);
        if (!url.equals(ROOT_URL)) {
            try {
                String[] parts = url.substring("upnp://".length()).split("/", 4);
                // The order must be the reverse of makeUrl's. A name that is literally "%2F" is
                // stored as "%252F"; "%2F" does not occur in that, so it decodes back to "%2F",
                // whereas decoding "%25" first would give "%2F" and then "/".
                m_name = parts[3].replace("%2F", "/").replace("%25", "%");
                m_objectId = URLDecoder.decode(parts[2], "UTF-8");
                // makeUrl keeps only the authority and the file part, so the scheme is rebuilt
                // here as http.
                m_controlUrl = "http://" + parts[0] + URLDecoder.decode(parts[1], "UTF-8");
            } catch (Exception e) {
                Log.e("bad upnp url : %s", url);
            }
        }
    }

    /** The URL of an object of the server whose ContentDirectory control URL is given. */
    static String makeUrl(String controlUrl, String objectId, String name) throws Exception {
        URL control = new URL(controlUrl);
        // getFile() is the path plus any query, and URLEncoder turns its '/' into %2F so that it
        // fits in one URL segment. An object id "64$1" becomes "64%241".
        return "upnp://" + control.getAuthority() + "/" + URLEncoder.encode(control.getFile(), "UTF-8") + "/"
                + URLEncoder.encode(objectId, "UTF-8") + "/" + name.replace("%", "%25").replace("/", "%2F");
    }

    /** A failed Browse leaves the directory empty and returns false. */
    @Override
    public boolean fetch() {
        // Items go into a local list that replaces m_dirItems at the end, so a failure leaves an
        // empty list rather than a partial one.
        ArrayList<FSIDirectoryItem> items = new ArrayList<>();
        boolean ok = true;
        try {
            if (directoryUrl().equals(ROOT_URL)) {
                for (UPnPSearcher.Server server : Networking.getUPnPSearcher().getServers()) {
                    // A server whose description had no friendlyName is named by its LOCATION URL.
                    String name = server.m_name != null ? server.m_name : server.m_location;
                    // "0" is the object id of a ContentDirectory's root container.
                    items.add(new UPnPItem(makeUrl(server.m_controlUrl, "0", name), true, name, null, null));
                }
            } else if (m_controlUrl == null) {
                // The constructor could not parse the URL.
                ok = false;
            } else {
                browse(items);
            }
        } catch (Exception e) {
            Log.e("upnp browse failed : %s %s", directoryUrl(), e.toString());
            items.clear();
            ok = false;
        }
        m_dirItems = items;
        return ok;
    }

    /** BrowseDirectChildren, page after page until the server's TotalMatches are read. */
    private void browse(ArrayList<FSIDirectoryItem> items) throws Exception {
        // StartingIndex of the next page. Example: with TotalMatches 250 and pages of 100, 100 and
        // 50, start goes 100, 200, 250, and the loop stops once start reaches the total.
        int start = 0;
        while (true) {
            Element response = soapBrowse(start).getDocumentElement();
            // A missing element gives null here, parseInt throws, and fetch() fails.
            int returned = Integer.parseInt(UPnPSearcher.text(response, "NumberReturned"));
            int total = Integer.parseInt(UPnPSearcher.text(response, "TotalMatches"));
            // Result holds a DIDL-Lite document as text inside the SOAP response, so it is parsed
            // a second time.
            String result = UPnPSearcher.text(response, "Result");
            Document didl = UPnPSearcher.parseXml(new ByteArrayInputStream(result.getBytes("UTF-8")));
            // Only direct children of the DIDL-Lite root are read.
            for (Node n = didl.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                String id = e.getAttribute("id");
                String title = UPnPSearcher.text(e, "title");
                if (title == null) {
                    title = id;
                }
                if ("container".equals(e.getLocalName())) {
                    items.add(new UPnPItem(makeUrl(m_controlUrl, id, title), true, title, null, null));
                } else if ("item".equals(e.getLocalName())) {
                    NodeList res = e.getElementsByTagNameNS("*", "res");
                    if (res.getLength() == 0) {
                        continue;
                    }
                    Element r = (Element) res.item(0);
                    // Only the first res of an item is used; items without one were skipped above.
                    String uri = r.getTextContent().trim();
                    // protocolInfo is "protocol:network:mime type:extra"
                    String[] info = r.getAttribute("protocolInfo").split(":");
                    // The name, not the title, goes into the URL, so the item's extension checks
                    // see any extension added here.
                    String name = itemFileName(title, uri);
                    UPnPItem item = new UPnPItem(makeUrl(m_controlUrl, id, name), false, name, uri,
                            info.length > 2 ? info[2] : null);
                    item.m_duration = r.hasAttribute("duration") ? r.getAttribute("duration") : null;
                    item.m_size = r.hasAttribute("size") ? r.getAttribute("size") : null;
                    items.add(item);
                }
            }
            start += returned;
            // returned == 0 ends the loop when a server reports more matches than it ever returns.
            if (returned == 0 || start >= total) {
                return;
            }
        }
    }

    private Document soapBrowse(int start) throws Exception {
        // '&' is escaped first so that the entities added after it are not escaped again.
        String id = m_objectId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:Browse xmlns:u=\"" + CONTENT_DIRECTORY + "\"><ObjectID>" + id + "</ObjectID>"
                + "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>" + start
                + "</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse>"
                + "</s:Body></s:Envelope>";
        HttpURLConnection conn = (HttpURLConnection) new URL(m_controlUrl).openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT_MS);
        conn.setReadTimeout(HTTP_TIMEOUT_MS);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAP action is the quoted service type, '#' and the action name.
        conn.setRequestProperty("SOAPACTION", "\"" + CONTENT_DIRECTORY + "#Browse\"");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = conn.getInputStream();
        try {
            return UPnPSearcher.parseXml(in);
        } finally {
            in.close();
        }
    }

    /**
     * Servers often give titles without an extension: the extension of the resource's file name
     * is added then, when it is a media or subtitle type.
     */
    private static String itemFileName(String title, String uri) {
        // A title that already has a known extension is kept. Otherwise, with title "Holiday" and
        // a resource ending in ".mkv", the name becomes "Holiday.mkv" when mkv is a known type.
        if (isKnownType(new FSIDirectoryItem(title).extension())) {
            return title;
        }
        String ext = new FSIDirectoryItem(uri).extension();
        return isKnownType(ext) ? title + "." + ext : title;
    }

    private static boolean isKnownType(String ext) {
        return FSInterface.GetVideoTypeDesc(ext) != null || FSInterface.GetAudioTypeDesc(ext) != null
                || FSInterface.GetPictureTypeDesc(ext) != null || FSInterface.GetSubtitleTypeDesc(ext) != null;
    }

    @Override
    public String title() {
        return m_name;
    }

    /**
     * A server, folder or file of a media server. A file's type comes from its name's extension,
     * or from the MIME type of its resource when the name has no media or subtitle extension.
     */
    public static class UPnPItem extends FSIDirectoryItem {
        private boolean m_isDirectory;
        private String m_name;
        private String m_uri;
        private String m_mime;
        String m_duration = null;
        String m_size = null;

        UPnPItem(String url, boolean isDirectory, String name, String uri, String mime) {
            super(url);
            m_isDirectory = isDirectory;
            m_name = name;
            m_uri = uri;
            m_mime = mime;
        }

        @Override
        public String itemName() {
            return m_name;
        }

        /** Folder names are kept whole: a dot in a server's or folder's name is no extension. */
        @Override
        public String itemNameWithoutExtension() {
            int idx = m_name.lastIndexOf('.');
            // idx <= 0 also keeps a name such as ".hidden" whole.
            return m_isDirectory || idx <= 0 ? m_name : m_name.substring(0, idx);
        }

        @Override
        public boolean isFile() {
            return !m_isDirectory;
        }

        @Override
        public boolean isDirectory() {
            return m_isDirectory;
        }

        private boolean isKind(String typeDesc, String mimePrefix) {
            if (!isFile()) {
                return false;
            }
            // A name with any known extension is judged by its extension alone: "clip.srt" is no
            // video even with a video/ MIME type. Only a name without one, such as "clip" with
            // "video/mp4", falls back to the MIME prefix.
            if (isKnownType(extension())) {
                return typeDesc != null;
            }
            return m_mime != null && m_mime.startsWith(mimePrefix);
        }

        @Override
        public boolean isVideo() {
            return isKind(FSInterface.GetVideoTypeDesc(extension()), "video/");
        }

        @Override
        public boolean isAudio() {
            return isKind(FSInterface.GetAudioTypeDesc(extension()), "audio/");
        }

        @Override
        public boolean isPicture() {
            return isKind(FSInterface.GetPictureTypeDesc(extension()), "image/");
        }

        @Override
        public long fileSize() {
            try {
                // A missing or non-numeric size attribute counts as 0 bytes.
                return m_size == null ? 0 : Long.parseLong(m_size.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** "uri" (the resource URL), "duration" (H:MM:SS.F...) and "size" (bytes), as the server gave them. */
        @Override
        public Object queryProperty(String name) {
            if ("uri".equals(name)) {
                return m_uri;
            } else if ("duration".equals(name)) {
                return m_duration;
            } else if ("size".equals(name)) {
                return m_size;
            }
            return null;
        }
    }
}
