/*
 * Opens a URL with an ACTION_VIEW intent started from the given activity.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ActivityLinks {

    public static void openLink(Activity activity, String url) {
        // With no app able to handle the link, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
