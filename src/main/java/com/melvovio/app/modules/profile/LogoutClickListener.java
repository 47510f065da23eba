/*
 * Passes a click on the logout control straight to the fragment's handleLogout.
 */
package com.melvovio.app.modules.profile;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {

    final ProfileFragment fragment;

    LogoutClickListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.handleLogout();
    }
}
