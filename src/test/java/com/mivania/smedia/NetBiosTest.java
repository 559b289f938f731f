package com.mivania.smedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The NetBIOS searcher against the responder stand-in on the target of the surefire settings. */
@RunWith(RobolectricTestRunner.class)
public class NetBiosTest {
    @Test
    public void searcherFindsTheResponder() throws Exception {
        NetBiosResponder responder = NetBiosResponder.start();
        NetBiosSearcher searcher = Networking.getNetBiosSearcher();
        searcher.start();
        try {
            ArrayList<Networking.NetBiosRecord> recs = searcher.getRecords();
            // a query goes out at once and again every few seconds
            for (int i = 0; i < 120 && recs.isEmpty(); i++) {
                Thread.sleep(100);
                recs = searcher.getRecords();
            }
            assertEquals(1, recs.size());
            assertEquals("127.0.0.1", recs.get(0).m_addr);
            assertFalse(recs.get(0).m_name.isEmpty());
        } finally {
            searcher.stop();
            if (responder != null) {
                responder.close();
            }
        }
    }
}
