package com.mivania.smedia;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Stand-in for the NetBIOS name service of an SMB host on this machine, for runs and
 * tests: listens on the host:port of the system property smedia.netbios.target (the surefire
 * settings point it at 127.0.0.1) and answers NetBIOS node-status queries (RFC 1002 4.2.17, 4.2.18)
 * for "*" with its name list: this machine's host name as workstation (0x00) and file server (0x20).
 */
public class NetBiosResponder {
    private final DatagramSocket m_socket;
    private final String m_name;

    private NetBiosResponder(DatagramSocket socket, String name) {
        m_socket = socket;
        m_name = name;
    }

    /**
     * Starts answering on a background thread. Returns null when the port is taken, i.e. another
     * responder of this machine already answers there.
     */
    public static NetBiosResponder start() throws IOException {
        String target = System.getProperty(NetBiosSearcher.TARGET_PROPERTY, "127.0.0.1:137");
        int colon = target.lastIndexOf(':');
        InetSocketAddress addr = new InetSocketAddress(target.substring(0, colon),
                Integer.parseInt(target.substring(colon + 1)));
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(addr);
        } catch (BindException e) {
            System.out.println("NetBiosResponder: " + target + " is answered by another process");
            return null;
        }
        String name = InetAddress.getLocalHost().getHostName().toUpperCase(Locale.US);
        if (name.indexOf('.') > 0) name = name.substring(0, name.indexOf('.'));
        if (name.length() > 15) name = name.substring(0, 15);
        final NetBiosResponder responder = new NetBiosResponder(socket, name);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                responder.serve();
            }
        }, "NetBiosResponder");
        thread.setDaemon(true);
        thread.start();
        return responder;
    }

    public void close() {
        m_socket.close();
    }

    private void serve() {
        byte[] buf = new byte[576];
        while (!m_socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                m_socket.receive(p);
                byte[] answer = answer(buf, p.getLength());
                if (answer != null) {
                    m_socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!m_socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The node-status response to a query, or null when the packet is not a query for us. */
    private byte[] answer(byte[] q, int len) {
        // header: id, flags (a request: response bit clear, opcode 0), one question
        if (len < 12 + 34 + 4 || (q[2] & 0xF8) != 0 || q[4] != 0 || q[5] != 1 || q[12] != 0x20) {
            return null;
        }
        // a node-status query for the name "*" (first-level encoded: two letters a byte)
        int type = ((q[46] & 0xFF) << 8) | (q[47] & 0xFF);
        if (type != 0x21 || ((q[13] - 'A') << 4 | (q[14] - 'A')) != '*') {
            return null;
        }
        byte[] suffixes = {0x00, 0x20};
        int rdlength = 1 + 18 * suffixes.length + 46;
        byte[] r = new byte[12 + 34 + 10 + rdlength];
        r[0] = q[0];
        r[1] = q[1];
        r[2] = (byte) 0x84; // response, authoritative
        r[7] = 1;           // one answer
        System.arraycopy(q, 12, r, 12, 34);
        int o = 46;
        r[o + 1] = 0x21;    // NBSTAT
        r[o + 3] = 0x01;    // IN; TTL 0
        r[o + 8] = (byte) (rdlength >> 8);
        r[o + 9] = (byte) rdlength;
        o += 10;
        r[o++] = (byte) suffixes.length;
        for (byte suffix : suffixes) {
            String padded = String.format(Locale.US, "%-15s", m_name);
            System.arraycopy(padded.getBytes(), 0, r, o, 15);
            r[o + 15] = suffix;
            r[o + 16] = 0x04; // active, unique B-node name
            o += 18;
        }
        // the 46 statistics bytes (unit id etc.) stay zero
        return r;
    }
}
