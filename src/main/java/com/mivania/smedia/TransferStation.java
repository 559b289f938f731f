package com.mivania.smedia;

import java.util.HashMap;

/**
 * Process-wide key/value hand-off from the screens to the player. Null values are allowed.
 */
public class TransferStation {
    private static TransferStation m_instance = null;
    private final HashMap<String, Object> m_values = new HashMap<>();

    public static synchronized TransferStation getInstance() {
        if (m_instance == null) {
            m_instance = new TransferStation();
        }
        return m_instance;
    }

    public synchronized void put(String key, Object value) {
        m_values.put(key, value);
    }

    public synchronized Object get(String key) {
        return m_values.get(key);
    }
}
