/*
 * When run, tells the update thread's listener that the profile update succeeded; with no listener
 * set it does nothing.
 */
package com.melvovio.app.modules.profile.update;

class UpdateSuccessRunnable implements Runnable {

	final ProfileManager.UpdateThread thread;

	UpdateSuccessRunnable(ProfileManager.UpdateThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (thread.listener != null) {
			thread.listener.onUpdateSuccess();
		}
	}
}
