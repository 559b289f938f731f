package com.mivania.smedia;

import android.content.Context;

/**
 * The library's entry point: takes the application context and a working directory, which Init
 * creates.
 */
public class sMedia {
    private static sMedia m_instance = null;
    private String m_workingDirectory = null;

    public static synchronized sMedia getInstance() {
        if (m_instance == null) {
            m_instance = new sMedia();
        }
        return m_instance;
    }

    public void setContext(Context ctx) {
        Common.getInstance().setContext(ctx);
    }

    public void setWorkingDirectory(String path) {
        m_workingDirectory = path;
    }

    public boolean Init() {
        return m_workingDirectory == null || Common.FileUtil.makedirs(m_workingDirectory);
    }

    public void UnInit() {
    }
}
