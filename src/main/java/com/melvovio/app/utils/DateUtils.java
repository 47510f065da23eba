package com.melvovio.app.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

    /**
     * Dates are stored as yyyy-MM-dd. One that does not parse is given back as it is.
     */
    public static String formatDate(Context context, String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }
}
