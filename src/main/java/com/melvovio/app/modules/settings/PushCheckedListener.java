/*
 * Passes each change of the settings push switch to the fragment, which turns push on or off to
 * match the new checked state.
 */
package com.melvovio.app.modules.settings;

import android.widget.CompoundButton;

class PushCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final SettingsFragment fragment;

	PushCheckedListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		fragment.setPushEnabled(checked);
	}
}
