/*
 * Turns an accessibility click into opening the metric menu, anchored on the fragment's metric
 * view; other actions fall through to the default delegate.
 */
package com.melvovio.app.modules.settings;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.melvovio.esx20198052.R;

class MetricAccessibilityDelegate extends View.AccessibilityDelegate {

	final SettingsFragment fragment;

	MetricAccessibilityDelegate(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean performAccessibilityAction(View host, int action, Bundle args) {
		if (action == AccessibilityNodeInfo.ACTION_CLICK) {
			// Needs the fragment's view to exist, as getView() is null before it is created or
			// after it is destroyed.
			fragment.showMetricMenu(fragment.getView().findViewById(R.id.metric));
			return true;
		}
		return super.performAccessibilityAction(host, action, args);
	}
}
