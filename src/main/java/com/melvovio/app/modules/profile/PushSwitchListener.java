/*
 * Forwards each change of the push switch's checked state to the profile fragment, which applies
 * the new push permission.
 */
package com.melvovio.app.modules.profile;

import android.widget.CompoundButton;

class PushSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final ProfileFragment fragment;

    PushSwitchListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        fragment.updatePushPermission(checked);
    }
}
