package com.melvovio.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvovio.app.TCApplication;

import java.util.Arrays;

public class Prefs {

    public static final Tracker tracker = new Tracker();
    public static final Settings settings = new Settings();

    /**
     * Stand-in for the analytics service: logs each event.
     */
    public static class Tracker {
        public void track(String... parts) {
            Log.i("Tracker", TextUtils.join("/", parts));
        }
    }

    /**
     * The last part is the value, the parts before it its key.
     */
    public static class Settings {
        public void put(String... parts) {
            String key = TextUtils.join("/", Arrays.copyOf(parts, parts.length - 1));
            TCApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString(key, parts[parts.length - 1]).commit();
        }
    }
}
