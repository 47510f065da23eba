/*
 * Result handler for profile updates: success redraws the profile and failure shows a generic
 * localized error toast, each only while the fragment is still added to its activity.
 */
package com.melvovio.app.modules.profile;

import android.widget.Toast;

import com.melvovio.app.modules.profile.update.ProfileManager;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;

class ProfileRequestCallback implements ProfileManager.ProfileRequestListener {

    final ProfileFragment fragment;

    ProfileRequestCallback(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUpdateSuccess() {
        if (fragment.isAdded()) {
            fragment.populateProfile();
        }
    }

    @Override
    public void onUpdateFailed() {
        if (fragment.isAdded()) {
            Toast.makeText(fragment.getActivity(), LocaleStrings.getString(fragment.getActivity(), "general_alert_message_something_wrong"),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
