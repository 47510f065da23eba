/*
 * Routes an accessibility click on the logout row to the settings fragment's logout and answers
 * true, so the default click does not run as well; other actions get the default handling.
 */
package com.melvovio.app.modules.settings;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

class LogoutAccessibilityDelegate extends View.AccessibilityDelegate {

	final SettingsFragment fragment;

	LogoutAccessibilityDelegate(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean performAccessibilityAction(View host, int action, Bundle args) {
		if (action == AccessibilityNodeInfo.ACTION_CLICK) {
			fragment.logout();
			return true;
		}
		return super.performAccessibilityAction(host, action, args);
	}
}
