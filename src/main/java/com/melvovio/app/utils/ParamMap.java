/*
 * Wraps a string map in which a missing key and an empty value count alike, because hasKey treats
 * both as absent. get with a default and joinValues both go through hasKey, so empty values fall
 * back to the default or are skipped.
 */
package com.melvovio.app.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row: column name to text value. Null columns are left out.
 */
public class ParamMap {

    public Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        return hasKey(key) ? values.get(key) : defaultValue;
    }

    public boolean hasKey(String key) {
        return !StringUtils.isEmpty(values.get(key));
    }

    public String joinValues(String... keys) {
        List<String> parts = new ArrayList<>();
        for (String key : keys) {
            if (hasKey(key)) {
                parts.add(values.get(key));
            }
        }
        // With firstname "Ann" and name "", joinValues("firstname", "name") gives "Ann", with no
        // trailing space.
        return TextUtils.join(" ", parts);
    }
}
