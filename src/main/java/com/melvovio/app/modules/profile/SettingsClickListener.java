/*
 * Opens the settings screen from the profile, passing on the fragment's event id and a flag saying
 * settings were reached from the user's own profile.
 */
package com.melvovio.app.modules.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.Navigation;

class SettingsClickListener implements View.OnClickListener {

    final ProfileFragment fragment;
    final Context context;

    SettingsClickListener(ProfileFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // Fragments opened through Navigation.navigate get an empty bundle when the intent has no
        // extras, so getArguments() is not null for them.
        intent.putExtra("eventid", fragment.getArguments().getString("eventid"));
        intent.putExtra("from_my_profile", true);
        // The title is the localized profile_action_settings string, or that name itself if no
        // such resource exists.
        Navigation.navigate(fragment.getActivity(), intent, Navigation.SETTINGS, LocaleStrings.getString(context, "profile_action_settings"));
    }
}
