/*
 * Each start() runs one daemon thread that loops: it sends an M-SEARCH, reads answers for
 * SEARCH_PERIOD_MS, and for each new LOCATION fetches and reads the device description on that
 * same thread. m_servers is shared with callers of getServers() and stop() under its own monitor,
 * while m_socket is guarded by the object's monitor. Closing the socket in stop() makes send or
 * receive throw, and the loop then ends. parseXml() and text() are also used by UPnPDirectory.
 */
package com.mivania.smedia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Finds UPnP media servers: sends an SSDP M-SEARCH to the target of the setting
 * "smedia.ssdp.target" (a system property, by default the SSDP multicast group
 * 239.255.255.250:1900), reads the LOCATION of each answer, fetches that device description and
 * keeps the servers that have a ContentDirectory service. The search is repeated every
 * SEARCH_PERIOD_MS until stop().
 */
public class UPnPSearcher {
    public static final String TARGET_PROPERTY = "smedia.ssdp.target";
    public static final String DEFAULT_TARGET = "239.255.255.250:1900";
    private static final int SEARCH_PERIOD_MS = 10000;
    private static final int HTTP_TIMEOUT_MS = 5000;

    /** One media server that answered. */
    public static class Server {
        public String m_location;
        public String m_name;
        public String m_controlUrl;
    }

    private final ArrayList<Server> m_servers = new ArrayList<>();
    private DatagramSocket m_socket = null;

    public synchronized void start() {
        // start() does nothing while a search runs; a start that failed leaves m_socket null, so
        // it can be tried again.
        if (m_socket != null) {
            return;
        }
        try {
            String target = System.getProperty(TARGET_PROPERTY, DEFAULT_TARGET);
            // The last colon separates the port. A target without one makes substring throw; the
            // exception is caught and no search starts.
            int idx = target.lastIndexOf(':');
            // MX: 2 asks devices to spread their answers over up to two seconds, as SSDP defines.
            byte[] data = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n").getBytes("UTF-8");
            final DatagramPacket query = new DatagramPacket(data, data.length, new InetSocketAddress(
                    target.substring(0, idx), Integer.parseInt(target.substring(idx + 1))));
            final DatagramSocket socket = new DatagramSocket();
            // m_socket is set before the thread starts so that stop() can always close it.
            m_socket = socket;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    search(socket, query);
                }
            }, "UPnPSearcher");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Ends the search and forgets the servers found. */
    public synchronized void stop() {
        if (m_socket != null) {
            m_socket.close();
            m_socket = null;
        }
        synchronized (m_servers) {
            m_servers.clear();
        }
    }

    /** A copy of the servers found so far. */
    public ArrayList<Server> getServers() {
        synchronized (m_servers) {
            return new ArrayList<>(m_servers);
        }
    }

    private void search(DatagramSocket socket, DatagramPacket query) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                socket.send(query);
                // A fixed deadline: the receive timeout is recomputed on each pass, so each round
                // lasts SEARCH_PERIOD_MS however many answers arrive.
                long end = System.currentTimeMillis() + SEARCH_PERIOD_MS;
                long left;
                while ((left = end - System.currentTimeMillis()) > 0) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    String location = header(new String(packet.getData(), 0, packet.getLength(), "UTF-8"), "LOCATION");
                    // Answers are handled one at a time, so a LOCATION repeated in the same round
                    // is found by hasServer() and its description is not fetched again.
                    if (location != null && !hasServer(location)) {
                        // This blocks for up to both HTTP timeouts, and that time counts against
                        // the round's deadline.
                        Server server = readDescription(location);
                        // A server whose description was being read while stop() cleared the list
                        // is not added afterwards.
                        if (server != null && !socket.isClosed()) {
                            synchronized (m_servers) {
                                m_servers.add(server);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // When the socket was closed by stop(), the exception is expected and the outer
                // loop ends quietly; any other error is logged and retried after one period.
                if (!socket.isClosed()) {
                    Log.e("UPnP search failed : %s", e.toString());
                    try {
                        Thread.sleep(SEARCH_PERIOD_MS);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }

    private boolean hasServer(String location) {
        synchronized (m_servers) {
            for (Server s : m_servers) {
                if (s.m_location.equals(location)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The value of a header of an SSDP answer, the name matched in any case. */
    private static String header(String answer, String name) {
        for (String line : answer.split("\r?\n")) {
            int idx = line.indexOf(':');
            if (idx > 0 && line.substring(0, idx).trim().equalsIgnoreCase(name)) {
                return line.substring(idx + 1).trim();
            }
        }
        return null;
    }

    /** Reads the friendly name and the ContentDirectory control URL; null for other devices. */
    private static Server readDescription(String location) {
        try {
            URL base = new URL(location);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            Document doc;
            InputStream in = conn.getInputStream();
            try {
                doc = parseXml(in);
            } finally {
                in.close();
            }
            // A non-empty URLBase replaces LOCATION as the base for relative control URLs.
            String urlBase = text(doc.getDocumentElement(), "URLBase");
            if (urlBase != null && urlBase.length() > 0) {
                base = new URL(urlBase);
            }
            NodeList services = doc.getElementsByTagNameNS("*", "service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                String type = text(service, "serviceType");
                String control = text(service, "controlURL");
                // Any ContentDirectory version is accepted, and the first matching service wins.
                if (type != null && type.startsWith("urn:schemas-upnp-org:service:ContentDirectory:") && control != null) {
                    Server server = new Server();
                    server.m_location = location;
                    // The first friendlyName in document order is used; it may be null.
                    server.m_name = text(doc.getDocumentElement(), "friendlyName");
                    server.m_controlUrl = new URL(base, control).toString();
                    return server;
                }
            }
        } catch (Exception e) {
            Log.e("UPnP description failed : %s %s", location, e.toString());
        }
        return null;
    }

    static Document parseXml(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the "*" namespace lookups here and for getLocalName()
        // in UPnPDirectory.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /** The trimmed text of the first element below parent with the local name, or null. */
    static String text(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        // The search covers all descendants, not only direct children.
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}
