/*
 * Answers discovery on a loopback UDP socket from a daemon thread, and serves the description,
 * browse and file requests through the JDK HttpServer on a cached thread pool. start() must run
 * before the SSDP thread or baseUrl() is used, and stop() closes the socket, which ends that
 * thread's receive loop.
 */
package com.mivania.smedia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a DLNA media server on the local network (used by tests and runs, not part of the
 * program). It serves a folder tree given to it, on 127.0.0.1 only:
 * - SSDP: answers M-SEARCH requests (ssdp:all, upnp:rootdevice, MediaServer:1, ContentDirectory:1)
 *   on the UDP port of the "smedia.ssdp.target" setting, with the LOCATION of its description;
 * - HTTP (a free port): the device description, the ContentDirectory control URL answering Browse
 *   (BrowseDirectChildren over the folder tree, paged by StartingIndex/RequestedCount, DIDL-Lite
 *   with the size and, for MP4 and WAV files, the duration read from the file), and the files
 *   themselves with Range support.
 * Object ids are paths relative to the folder ("0" is the folder itself); files that are not
 * video, audio, pictures or subtitles are not listed.
 */
public class DlnaServerStandIn {
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String[][] MIME_TYPES = {
        {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mkv", "video/x-matroska"}, {"avi", "video/x-msvideo"},
        {"mov", "video/quicktime"}, {"ts", "video/mp2t"}, {"mpg", "video/mpeg"}, {"wmv", "video/x-ms-wmv"},
        {"mp3", "audio/mpeg"}, {"wav", "audio/wav"}, {"m4a", "audio/mp4"}, {"flac", "audio/flac"},
        {"ogg", "audio/ogg"}, {"aac", "audio/aac"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
        {"png", "image/png"}, {"gif", "image/gif"}, {"bmp", "image/bmp"}, {"srt", "text/srt"},
        {"ass", "text/x-ass"},
    };

    private final File m_root;
    private final String m_friendlyName;
    private final String m_udn = "uuid:" + UUID.randomUUID();
    private HttpServer m_http;
    private ExecutorService m_executor;
    private DatagramSocket m_ssdp;

    public DlnaServerStandIn(File root, String friendlyName) {
        m_root = root;
        m_friendlyName = friendlyName;
    }

    /** Starts HTTP on a free port of 127.0.0.1 and SSDP on the port of the smedia.ssdp.target setting. */
    public void start() throws IOException {
        String target = System.getProperty(UPnPSearcher.TARGET_PROPERTY, UPnPSearcher.DEFAULT_TARGET);
        int ssdpPort = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        m_http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        m_executor = Executors.newCachedThreadPool();
        m_http.setExecutor(m_executor);
        m_http.createContext("/description.xml", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "text/xml; charset=\"utf-8\"", description().getBytes("UTF-8"));
            }
        });
        m_http.createContext("/ctl/ContentDirectory", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                browse(ex);
            }
        });
        m_http.createContext("/media/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serveFile(ex);
            }
        });
        m_http.start();
        m_ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ssdpPort));
        final DatagramSocket socket = m_ssdp;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                answerSearches(socket);
            }
        }, "DlnaServerStandIn-SSDP");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (m_ssdp != null) {
            m_ssdp.close();
            m_ssdp = null;
        }
        if (m_http != null) {
            m_http.stop(0);
            m_executor.shutdownNow();
            m_http = null;
        }
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + m_http.getAddress().getPort();
    }

    private void answerSearches(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String[] lines = new String(packet.getData(), 0, packet.getLength(), "UTF-8").split("\r\n");
                String man = null;
                String st = null;
                for (String line : lines) {
                    int idx = line.indexOf(':');
                    if (idx <= 0) continue;
                    String name = line.substring(0, idx).trim();
                    if (name.equalsIgnoreCase("MAN")) man = line.substring(idx + 1).trim();
                    if (name.equalsIgnoreCase("ST")) st = line.substring(idx + 1).trim();
                }
                if (!lines[0].startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(man) || st == null
                        || !Arrays.asList("ssdp:all", "upnp:rootdevice", MEDIA_SERVER, CONTENT_DIRECTORY, m_udn).contains(st)) {
                    continue;
                }
                // The reply goes out at once and the MX header is never read, whereas a UPnP
                // device waits a random delay of up to MX seconds.
                String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: " + baseUrl() + "/description.xml\r\nSERVER: Linux/1.0 UPnP/1.0 DlnaServerStandIn/1.0\r\n"
                        + "ST: " + st + "\r\nUSN: " + m_udn + (st.equals(m_udn) ? "" : "::" + st) + "\r\n\r\n";
                byte[] data = answer.getBytes("UTF-8");
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private String description() {
        // No context serves the SCPDURL or eventSubURL named here, so requests to them get the
        // HTTP server's 404, while a real MediaServer serves its service description and eventing
        // at those URLs.
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + MEDIA_SERVER + "</deviceType><friendlyName>" + xml(m_friendlyName) + "</friendlyName>"
                + "<manufacturer>stand-in</manufacturer><modelName>DlnaServerStandIn</modelName><UDN>" + m_udn + "</UDN>"
                + "<serviceList><service><serviceType>" + CONTENT_DIRECTORY + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                + "<controlURL>ctl/ContentDirectory</controlURL><eventSubURL>evt/ContentDirectory</eventSubURL>"
                + "<SCPDURL>ContentDirectory.xml</SCPDURL></service></serviceList></device></root>";
    }

    private void browse(HttpExchange ex) throws IOException {
        Element request;
        InputStream in = ex.getRequestBody();
        try {
            request = UPnPSearcher.parseXml(in).getDocumentElement();
        } catch (Exception e) {
            send(ex, 400, "text/plain", "bad request".getBytes("UTF-8"));
            return;
        } finally {
            in.close();
        }
        String id = UPnPSearcher.text(request, "ObjectID");
        File dir = "0".equals(id) ? m_root : new File(m_root, id);
        File[] files = dir.listFiles();
        if (!"BrowseDirectChildren".equals(UPnPSearcher.text(request, "BrowseFlag")) || files == null) {
            // UPnP error 701: no such object (other browse flags are not served either)
            String fault = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>"
                    + "<errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault>";
            send(ex, 500, "text/xml; charset=\"utf-8\"", envelope(fault).getBytes("UTF-8"));
            return;
        }
        Arrays.sort(files);
        ArrayList<File> children = new ArrayList<>();
        for (File f : files) {
            if (!f.getName().startsWith(".") && (f.isDirectory() || mimeType(f) != null)) {
                children.add(f);
            }
        }
        int start = Integer.parseInt(UPnPSearcher.text(request, "StartingIndex"));
        int count = Integer.parseInt(UPnPSearcher.text(request, "RequestedCount"));
        int end = count == 0 ? children.size() : Math.min(children.size(), start + count);
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (int i = start; i < end; i++) {
            File f = children.get(i);
            String childId = xml(("0".equals(id) ? "" : id + "/") + f.getName());
            if (f.isDirectory()) {
                didl.append("<container id=\"").append(childId).append("\" parentID=\"").append(xml(id))
                        .append("\" restricted=\"1\"><dc:title>").append(xml(f.getName()))
                        .append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
                continue;
            }
            String mime = mimeType(f);
            String name = f.getName();
            String title = name.substring(0, name.lastIndexOf('.'));
            String kind = mime.startsWith("video/") ? "videoItem" : mime.startsWith("audio/") ? "audioItem"
                    : mime.startsWith("image/") ? "imageItem" : "textItem";
            double seconds = duration(f);
            didl.append("<item id=\"").append(childId).append("\" parentID=\"").append(xml(id))
                    .append("\" restricted=\"1\"><dc:title>").append(xml(title)).append("</dc:title><upnp:class>object.item.")
                    .append(kind).append("</upnp:class><res protocolInfo=\"http-get:*:").append(mime).append(":*\" size=\"")
                    .append(f.length()).append("\"");
            if (seconds >= 0) {
                didl.append(" duration=\"").append(String.format(Locale.US, "%d:%02d:%06.3f",
                        (int) (seconds / 3600), (int) (seconds % 3600 / 60), seconds % 60)).append("\"");
            }
            String path = ("0".equals(id) ? "" : id + "/") + name;
            didl.append(">").append(xml(baseUrl() + "/media/" + URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/")))
                    .append("</res></item>");
        }
        didl.append("</DIDL-Lite>");
        // UpdateID is always 1 here, whereas a ContentDirectory raises it when the folder contents
        // change.
        String body = "<u:BrowseResponse xmlns:u=\"" + CONTENT_DIRECTORY + "\"><Result>" + xml(didl.toString())
                + "</Result><NumberReturned>" + Math.max(0, end - start) + "</NumberReturned><TotalMatches>"
                + children.size() + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse>";
        send(ex, 200, "text/xml; charset=\"utf-8\"", envelope(body).getBytes("UTF-8"));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/media/".length()).replace("+", "%2B"), "UTF-8");
        File f = new File(m_root, path);
        if (!f.isFile() || mimeType(f) == null) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        long length = f.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // "bytes=FROM-" and "bytes=FROM-TO", as the downloader and the probe ask
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        // A suffix range such as "bytes=-500" does not match, so the whole file is sent with
        // status 200, where HTTP would send only the last 500 bytes.
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (m.group(2).length() > 0) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(f));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long left = to - from + 1;
        ex.sendResponseHeaders(status, left == 0 ? -1 : left);
        InputStream in = new FileInputStream(f);
        OutputStream out = ex.getResponseBody();
        try {
            in.skip(from);
            byte[] buf = new byte[65536];
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String mimeType(File f) {
        String name = f.getName().toLowerCase(Locale.US);
        for (String[] t : MIME_TYPES) {
            if (name.endsWith("." + t[0])) return t[1];
        }
        return null;
    }

    /** Seconds from the file's header as the probe stand-in reads it (WAV, MP4); -1 for others. */
    private static double duration(File f) {
        MediaInfoExtractor probe = new MediaInfoExtractor();
        return probe.open(f.getPath()) ? probe.getDuration() : -1;
    }
}
