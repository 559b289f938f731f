package com.mivania.smedia;

/**
 * The two network searchers of the library, one of each per process: UPnP media servers (SSDP) and
 * SMB hosts (NetBIOS node-status queries).
 */
public class Networking {
    /** One host that answered a NetBIOS node-status query. */
    public static class NetBiosRecord {
        public String m_addr;
        public String m_name;
    }

    private static UPnPSearcher s_upnp;
    private static NetBiosSearcher s_netbios;

    public static synchronized UPnPSearcher getUPnPSearcher() {
        if (s_upnp == null) {
            s_upnp = new UPnPSearcher();
        }
        return s_upnp;
    }

    public static synchronized NetBiosSearcher getNetBiosSearcher() {
        if (s_netbios == null) {
            s_netbios = new NetBiosSearcher();
        }
        return s_netbios;
    }
}
