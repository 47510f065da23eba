/*
 * Builds and shows an alert dialog in one call and returns it already showing, so a caller can
 * dismiss it later. When cancelable is false, neither the back key nor a touch outside closes it.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogHelper {

    public static AlertDialog showDialog(Activity activity, boolean cancelable, String title, String message,
            String positive, String negative, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .show();
    }
}
