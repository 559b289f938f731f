package com.mivania.smedia;

import java.io.File;
import java.lang.management.ManagementFactory;

/**
 * Test helper: the stand-in SMB server (stubs/samba/samba.sh) on 127.0.0.1:445, started once per
 * test JVM and stopped after the JVM has exited (unless another live process still uses it): jcifs
 * logs its sessions off in a shutdown hook of its own, which needs the server.
 */
public class SambaServer {
    public static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "smedia-samba");
    /** Folder of the guest share "media". */
    public static final File MEDIA = new File(ROOT, "share");
    /** Folder of the share "secret" of user smbtest, password pw1234. */
    public static final File SECRET = new File(ROOT, "secret");
    private static boolean s_started;

    public static synchronized void start() throws Exception {
        if (s_started) {
            return;
        }
        String owner = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        if (script("start", owner).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("samba.sh start failed");
        }
        s_started = true;
        // the script waits for this JVM to be gone
        final ProcessBuilder stop = script("stop", owner).redirectOutput(new File("/dev/null"))
                .redirectErrorStream(true);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    stop.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static ProcessBuilder script(String cmd, String owner) {
        return new ProcessBuilder("bash", "stubs/samba/samba.sh", cmd, ROOT.getPath(), owner);
    }
}
