/*
 * Opens the privacy URL, taken from the app record given at construction, in whatever activity
 * handles viewing links.
 */
package com.melvovio.app.modules.settings;

import android.view.View;

import com.melvovio.app.utils.ActivityLinks;
import com.melvovio.app.utils.ParamMap;

class PrivacyClickListener implements View.OnClickListener {

	final SettingsFragment fragment;
	final ParamMap app;

	PrivacyClickListener(SettingsFragment fragment, ParamMap app) {
		this.fragment = fragment;
		this.app = app;
	}

	@Override
	public void onClick(View view) {
		ActivityLinks.openLink(fragment.getActivity(), app.get("privacyurl"));
	}
}
