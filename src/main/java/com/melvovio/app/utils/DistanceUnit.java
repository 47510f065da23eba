/*
 * Units for showing distances, each with a localized label looked up by its lowercased name, e.g.
 * MILES uses distance_unit_miles.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;

import java.util.ArrayList;
import java.util.Arrays;

public enum DistanceUnit {
    KILOMETRES, MILES;

    public static ArrayList<DistanceUnit> all() {
        // A new list on each call, so callers may change it freely.
        return new ArrayList<>(Arrays.asList(values()));
    }

    public String getLabel(Context context) {
        return LocaleStrings.getString(context, "distance_unit_" + name().toLowerCase());
    }
}
