/*
 * Makes an accessibility click open the settings language menu, anchored on the fragment's
 * language view, as a tap would; other actions keep the default handling.
 */
package com.melvovio.app.modules.settings;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.melvovio.esx20198052.R;

class LanguageAccessibilityDelegate extends View.AccessibilityDelegate {

	final SettingsFragment fragment;

	LanguageAccessibilityDelegate(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean performAccessibilityAction(View host, int action, Bundle args) {
		if (action == AccessibilityNodeInfo.ACTION_CLICK) {
			// The fragment's view must exist here, since getView() is null before it is created or
			// after it is destroyed.
			fragment.showLanguageMenu(fragment.getView().findViewById(R.id.lang));
			return true;
		}
		return super.performAccessibilityAction(host, action, args);
	}
}
