package com.melvovio.app.modules.settings;

import com.melvovio.app.modules.profile.update.ProfileManager;

/**
 * Push is turned off through ProfileManager.disablePush, which reports nothing the settings show.
 */
class ProfileListener implements ProfileManager.ProfileRequestListener {

	final SettingsFragment fragment;

	ProfileListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onUpdateSuccess() {
	}

	@Override
	public void onUpdateFailed() {
	}
}
