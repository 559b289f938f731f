package com.mivania.smedia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Finds SMB hosts with NetBIOS node-status queries (RFC 1002 4.2.17, 4.2.18). While started, a
 * background thread sends a query for the name "*" to the target, again whenever no answer has come
 * for a few seconds, and keeps one record per host that answered: its address and the first unique
 * name it reported. The target is the system property smedia.netbios.target ("host:port"), by
 * default the broadcast address.
 */
public class NetBiosSearcher {
    public static final String TARGET_PROPERTY = "smedia.netbios.target";
    private static final int QUERY_INTERVAL_MS = 5000;

    private final ArrayList<Networking.NetBiosRecord> m_records = new ArrayList<Networking.NetBiosRecord>();
    private DatagramSocket m_socket;

    public synchronized void start() {
        if (m_socket != null) {
            return;
        }
        try {
            String target = System.getProperty(TARGET_PROPERTY, "255.255.255.255:137");
            int colon = target.lastIndexOf(':');
            final InetSocketAddress addr = new InetSocketAddress(target.substring(0, colon),
                    Integer.parseInt(target.substring(colon + 1)));
            final DatagramSocket socket = new DatagramSocket();
            socket.setBroadcast(true);
            m_socket = socket;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    search(socket, addr);
                }
            }, "NetBiosSearcher");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            Log.e("NetBiosSearcher start failed : %s", e);
        }
    }

    public synchronized void stop() {
        if (m_socket != null) {
            m_socket.close();
            m_socket = null;
        }
    }

    public ArrayList<Networking.NetBiosRecord> getRecords() {
        synchronized (m_records) {
            return new ArrayList<Networking.NetBiosRecord>(m_records);
        }
    }

    private void search(DatagramSocket socket, InetSocketAddress target) {
        byte[] query = new byte[50];
        query[5] = 1;       // one question
        query[12] = 0x20;   // the name "*" padded with zeros, first-level encoded
        for (int i = 0; i < 16; i++) {
            int c = i == 0 ? '*' : 0;
            query[13 + 2 * i] = (byte) ('A' + (c >> 4));
            query[14 + 2 * i] = (byte) ('A' + (c & 0x0F));
        }
        query[47] = 0x21;   // NBSTAT
        query[49] = 0x01;   // IN
        byte[] buf = new byte[1024];
        int id = 0;
        while (!socket.isClosed()) {
            try {
                id = (id + 1) & 0xFFFF;
                query[0] = (byte) (id >> 8);
                query[1] = (byte) id;
                socket.send(new DatagramPacket(query, query.length, target));
                // answers are read until the network has been quiet for the interval
                socket.setSoTimeout(QUERY_INTERVAL_MS);
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    String name = parseName(buf, p.getLength());
                    if (name != null) {
                        addRecord(p.getAddress().getHostAddress(), name);
                    }
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Log.e("NetBiosSearcher search failed : %s", e);
                    try {
                        Thread.sleep(QUERY_INTERVAL_MS);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The first unique name of a node-status response, or null when the packet is none. A response
     * has the response bit set and one answer record of type NBSTAT, whose data is the count of
     * names followed by 18-byte entries: 15 bytes of name, the suffix and two bytes of flags.
     */
    private static String parseName(byte[] r, int len) {
        if (len < 12 || (r[2] & 0x80) == 0 || ((r[6] & 0xFF) << 8 | (r[7] & 0xFF)) < 1) {
            return null;
        }
        int o = 12;
        while (o < len && r[o] != 0 && (r[o] & 0xC0) == 0) {
            o += 1 + (r[o] & 0x3F);     // labels of the answer's name
        }
        o += (o < len && (r[o] & 0xC0) != 0) ? 2 : 1;
        if (o + 11 > len || r[o] != 0 || r[o + 1] != 0x21) {
            return null;
        }
        int count = r[o + 10] & 0xFF;
        o += 11;
        String first = null;
        for (int i = 0; i < count && o + 18 <= len; i++, o += 18) {
            String name = new String(r, o, 15).trim();
            if (first == null) first = name;
            if ((r[o + 16] & 0x80) == 0) {
                return name;
            }
        }
        return first;
    }

    private void addRecord(String addr, String name) {
        synchronized (m_records) {
            for (Networking.NetBiosRecord rec : m_records) {
                if (rec.m_addr.equals(addr)) {
                    return;
                }
            }
            Networking.NetBiosRecord rec = new Networking.NetBiosRecord();
            rec.m_addr = addr;
            rec.m_name = name;
            m_records.add(rec);
        }
    }
}
