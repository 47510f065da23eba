/*
 * Opens the login dialog when the fragment's host is a BaseLauncher, with no extras, so the
 * relaunch after login carries only the event; other hosts ignore the click.
 */
package com.melvovio.app.modules.profile;

import android.view.View;

import com.melvovio.app.modules.launcher.BaseLauncher;

class LoginClickListener implements View.OnClickListener {

    final ProfileFragment fragment;

    LoginClickListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getActivity() instanceof BaseLauncher) {
            ((BaseLauncher) fragment.getActivity()).showLogin(null);
        }
    }
}
