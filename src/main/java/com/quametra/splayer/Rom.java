package com.quametra.splayer;

import java.lang.reflect.Method;

/**
 * Tells which vendor ROM the device runs.
 */
class Rom {
    /**
     * True when the system property ro.miui.ui.version.name is non-empty.
     */
    static boolean isMiui() {
        String version = null;
        try {
            Method m = Class.forName("android.os.SystemProperties").getMethod("get", new Class[] {String.class});
            version = (String) m.invoke(null, new Object[] {"ro.miui.ui.version.name"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version != null && version.trim().length() > 0;
    }
}
