/*
 * Handles the logout dialog's buttons: it marks the content as synced on the fragment, then calls
 * logout, whichever button was pressed.
 */
package com.melvovio.app.modules.settings;

import android.content.DialogInterface;

class LogoutDialogClickListener implements DialogInterface.OnClickListener {

	final SettingsFragment fragment;

	LogoutDialogClickListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.contentSynced = true;
		fragment.logout();
	}
}
