/*
 * Dialog button handler that marks the profile as synced and only then calls handleLogout, so the
 * fragment sees the flag already set.
 */
package com.melvovio.app.modules.profile;

import android.content.DialogInterface;

class LogoutDialogListener implements DialogInterface.OnClickListener {

    final ProfileFragment fragment;

    LogoutDialogListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.synced = true;
        fragment.handleLogout();
    }
}
