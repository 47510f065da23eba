/*
 * Holds app-wide settings in static fields that load fills from string resources, plus a thin
 * error logger. The fields stay null until load runs with a context, so it must come before any
 * code reads them. Calling load again overwrites every field with fresh resource values.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import com.melvovio.esx20198052.R;

/**
 * Settings from res/values/settings.xml, read at start.
 */
public class AppConfig {

    public static String appId;
    public static String apiUrl;
    public static String pubnubPublishKey;
    public static String pubnubSubscribeKey;
    public static String pubnubOrigin;

    public static void load(Context context) {
        appId = context.getString(R.string.app_id);
        apiUrl = context.getString(R.string.api_url);
        pubnubPublishKey = context.getString(R.string.pubnub_publish_key);
        pubnubSubscribeKey = context.getString(R.string.pubnub_subscribe_key);
        pubnubOrigin = context.getString(R.string.pubnub_origin);
    }

    public static class Dev {
        public static void logError(String tag, String message) {
            // Writes at error level through android.util.Log under the given tag.
            Log.e(tag, message);
        }
    }
}
