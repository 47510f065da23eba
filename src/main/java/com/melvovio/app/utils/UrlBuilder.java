/*
 * Joins AppConfig.apiUrl and path directly, adding no separator.
 */
package com.melvovio.app.utils;

import android.content.Context;

public class UrlBuilder {

    public static String buildUrl(Context context, String path) {
        return AppConfig.apiUrl + path;
    }
}
