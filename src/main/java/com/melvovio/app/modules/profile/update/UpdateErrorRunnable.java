/*
 * When run, reports a failed profile update to the update thread's listener, or does nothing if
 * that listener is null.
 */
package com.melvovio.app.modules.profile.update;

class UpdateErrorRunnable implements Runnable {

	final ProfileManager.UpdateThread thread;

	UpdateErrorRunnable(ProfileManager.UpdateThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (thread.listener != null) {
			thread.listener.onUpdateFailed();
		}
	}
}
