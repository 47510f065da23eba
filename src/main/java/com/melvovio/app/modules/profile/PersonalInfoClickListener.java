/*
 * One object serves both the view click and the dialog button. The view click loads the current
 * registrant, builds one field per entry of FIELDS and shows the form; OK reads the fields back
 * and calls ProfileManager.updateProfile with a ProfileRequestCallback. The registrant and inputs
 * are kept between the two calls, so OK depends on the view click that came before it.
 */
package com.melvovio.app.modules.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvovio.app.modules.profile.update.ProfileManager;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.session.UserSession;

import java.io.File;

/**
 * A form with the registrant's personal info; OK sends it to ProfileManager.
 */
class PersonalInfoClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Order matters: updateProfile receives the values by position, v[0] to v[7] in this order.
     */
    private static final String[] FIELDS = {"firstname", "name", "company", "function", "email", "phonenr", "description", "country"};

    final ProfileFragment fragment;
    /**
     * Filled on each view click, replacing the previous form's fields.
     */
    private final EditText[] inputs = new EditText[FIELDS.length];
    private ParamMap registrant;

    PersonalInfoClickListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Context c = fragment.getContext();
        // Reloaded on every click so the form shows the registrant as currently stored.
        registrant = UserSession.getCurrentRegistrant(c);
        LinearLayout form = new LinearLayout(c);
        form.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < FIELDS.length; i++) {
            inputs[i] = new EditText(c);
            // The hint key is built from the field name, for example "profile_field_email".
            inputs[i].setHint(LocaleStrings.getString(c, "profile_field_" + FIELDS[i]));
            // A missing value shows as an empty field instead of null.
            inputs[i].setText(registrant.get(FIELDS[i], ""));
            form.addView(inputs[i]);
        }
        new AlertDialog.Builder(c)
                .setTitle(LocaleStrings.getString(c, "profile_label_personal_info"))
                .setView(form)
                .setPositiveButton(LocaleStrings.getString(c, "general_alert_button_ok"), this)
                .setNegativeButton(LocaleStrings.getString(c, "general_alert_button_cancel"), null)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Copies the texts in FIELDS order, so adding a field means growing both FIELDS and the
        // argument list below.
        String[] v = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            v[i] = inputs[i].getText().toString();
        }
        // The registrant id comes from the row loaded at click time; its current image URL and a
        // fixed "profilepicture.jpg" file in the cache directory are passed along too.
        ProfileManager.updateProfile(new ProfileRequestCallback(fragment), fragment.getActivity(), registrant.get("id"), null,
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], registrant.get("imageurl", ""),
                new File(fragment.getActivity().getCacheDir(), "profilepicture.jpg"));
    }
}
