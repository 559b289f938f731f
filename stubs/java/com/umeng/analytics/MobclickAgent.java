package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics service (not rebuilt): logs through android.util.Log what the
 * app hands it, nothing is sent.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attrs) {
        Log.i(TAG, "onEvent " + eventId + " " + attrs);
    }
}
