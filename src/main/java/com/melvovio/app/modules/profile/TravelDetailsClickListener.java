/*
 * Shows the signed-in registrant's travel details in a list dialog, reading the rows from the
 * local database rather than the server. Each row becomes one entry built from its title and
 * description. The entries take no click action, and the OK button only closes the dialog.
 */
package com.melvovio.app.modules.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.session.UserSession;

import java.util.List;

class TravelDetailsClickListener implements View.OnClickListener {

    final ProfileFragment fragment;
    final Context context;

    TravelDetailsClickListener(ProfileFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        List<ParamMap> rows = DatabaseHelper.findAll("traveldetails", "registrantid", UserSession.getRegistrantId(context));
        // With no rows the array is empty, and the dialog shows only its title and OK button.
        String[] items = new String[rows.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = rows.get(i).joinValues("title", "description");
        }
        new AlertDialog.Builder(context)
                .setTitle(LocaleStrings.getString(context, "profile_action_traveldetails"))
                .setItems(items, null)
                .setPositiveButton(LocaleStrings.getString(context, "general_alert_button_ok"), null)
                .show();
    }
}
