/*
 * Resolves a color resource by name in the application package at run time and returns its value.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.TCApplication;

public class ThemeUtils {

    public static int getColor(String name) {
        Context context = TCApplication.getInstance();
        return context.getColor(context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }
}
