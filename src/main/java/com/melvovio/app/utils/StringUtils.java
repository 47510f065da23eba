/*
 * String helpers for emptiness, joining a full name and trimming text to a preview length.
 */
package com.melvovio.app.utils;

public class StringUtils {

    private static final int PREVIEW_LENGTH = 40;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String fullName(String firstName, String name) {
        ParamMap parts = new ParamMap();
        parts.values.put("firstname", firstName);
        parts.values.put("name", name);
        // Null or empty parts are skipped, so fullName("Ann", null) gives "Ann".
        return parts.joinValues("firstname", "name");
    }

    public static String abbreviate(String s) {
        // s must not be null; a 41-character s becomes its first 39 characters plus one appended
        // character, 40 in all.
        return s.length() <= PREVIEW_LENGTH ? s : s.substring(0, PREVIEW_LENGTH - 1) + "\u2026";
    }
}
