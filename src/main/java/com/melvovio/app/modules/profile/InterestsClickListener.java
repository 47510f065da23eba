/*
 * Click handler that opens the interests dialog: each click creates a fresh text field and message
 * line, and showInputDialog places them in a vertical layout and wires OK to an
 * InterestInputListener. showInputDialog is static and takes its title key and OK listener as
 * parameters, so other input dialogs can reuse the same layout.
 */
package com.melvovio.app.modules.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;

class InterestsClickListener implements View.OnClickListener {

    final ProfileFragment fragment;
    final Context context;

    InterestsClickListener(ProfileFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // New views on every click, because a view can have only one parent and each dialog needs
        // its own.
        EditText input = new EditText(context);
        TextView messageView = new TextView(context);
        // The same input and message views go to both the dialog and the listener, so OK reads
        // what the user typed here.
        showInputDialog(context, "profile_label_interests", input, messageView,
                new InterestInputListener(fragment, input, messageView));
    }

    /**
     * A dialog with a text field and a message line below it.
     */
    static void showInputDialog(Context context, String titleKey, EditText input, TextView messageView,
            DialogInterface.OnClickListener okListener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Field first, message line below it, in a vertical stack.
        layout.addView(input);
        layout.addView(messageView);
        // Title and button labels are looked up by key through LocaleStrings; Cancel has no
        // listener and only closes.
        new AlertDialog.Builder(context)
                .setTitle(LocaleStrings.getString(context, titleKey))
                .setView(layout)
                .setPositiveButton(LocaleStrings.getString(context, "general_alert_button_ok"), okListener)
                .setNegativeButton(LocaleStrings.getString(context, "general_alert_button_cancel"), null)
                .show();
    }
}
