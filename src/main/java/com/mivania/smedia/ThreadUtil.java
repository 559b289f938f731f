package com.mivania.smedia;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work on a shared background pool, on the main thread, or on the main thread after a delay.
 */
public class ThreadUtil {
    private static final ExecutorService m_pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "smedia-background");
            t.setDaemon(true);
            return t;
        }
    });

    public static void runOnBackgroundThread(Runnable runnable) {
        m_pool.execute(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnDelay(Runnable runnable, long milliseconds) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, milliseconds);
    }
}
