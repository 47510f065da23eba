/*
 * Keeps per-device settings in the private "device" preferences: a generated device id, the chosen
 * language and the distance unit, with the supported language codes in a static map.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Language codes the app has strings for, each with its locale.
     */
    public static final Map<String, Locale> SUPPORTED_LANGUAGES = new HashMap<>();

    static {
        SUPPORTED_LANGUAGES.put("en", Locale.ENGLISH);
        // Locale has no constant for Dutch, so it is built from its code.
        SUPPORTED_LANGUAGES.put("nl", new Locale("nl"));
        SUPPORTED_LANGUAGES.put("fr", Locale.FRENCH);
        SUPPORTED_LANGUAGES.put("de", Locale.GERMAN);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("device", Context.MODE_PRIVATE);
    }

    public static String getDeviceId(Context context) {
        // The id is made on first request and stored, so later calls return the same value until
        // the app's data is cleared.
        String id = prefs(context).getString("deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            setPreference(context, "deviceid", id);
        }
        return id;
    }

    public static void setPreference(Context context, String key, String value) {
        // commit writes synchronously, so the value is on disk when this returns, at the cost of
        // blocking the calling thread.
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getLanguage(Context context, String eventId) {
        // With nothing stored, the system locale's language code is returned.
        return prefs(context).getString("language", Locale.getDefault().getLanguage());
    }

    public static DistanceUnit getDistanceUnit(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so
        // setDistanceUnit must get an enum name such as "MILES".
        return DistanceUnit.valueOf(prefs(context).getString("distanceunit", DistanceUnit.KILOMETRES.name()));
    }

    public static void setDistanceUnit(Context context, String name) {
        setPreference(context, "distanceunit", name);
    }
}
