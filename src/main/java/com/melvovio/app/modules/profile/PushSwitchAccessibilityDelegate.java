/*
 * Turns an accessibility click on a row into a toggle of the switch view inside it, so a
 * screen-reader user changes it as a tap would; other actions keep the default handling.
 */
package com.melvovio.app.modules.profile;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

import com.melvovio.esx20198052.R;

/**
 * An accessibility click on the push row toggles its switch.
 */
class PushSwitchAccessibilityDelegate extends View.AccessibilityDelegate {

    final ProfileFragment fragment;

    PushSwitchAccessibilityDelegate(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            ((CompoundButton) host.findViewById(R.id.switchview)).toggle();
            // Returning true marks the click as handled, so the default click is not run as well.
            return true;
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
