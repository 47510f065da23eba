/*
 * Looks up string resources by their name at run time, falling back to the name itself, and sets
 * such strings on text views.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class LocalizedStrings {

    /**
     * Strings by their resource name, in the locale of the context.
     */
    public static class LocaleStrings {

        public static String getString(Context context, String key) {
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            // getIdentifier answers 0 when no string has that name, so a mistyped key shows on
            // screen as the key itself.
            return id == 0 ? key : context.getString(id);
        }

        public static void applyText(View view, int id, String key) {
            ((TextView) view.findViewById(id)).setText(getString(view.getContext(), key));
        }
    }
}
