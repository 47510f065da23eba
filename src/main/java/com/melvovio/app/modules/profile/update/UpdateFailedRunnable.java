/*
 * When run, calls onUpdateFailed on the update thread's listener, doing nothing if no listener is
 * set.
 */
package com.melvovio.app.modules.profile.update;

class UpdateFailedRunnable implements Runnable {

	final ProfileManager.UpdateThread thread;

	UpdateFailedRunnable(ProfileManager.UpdateThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (thread.listener != null) {
			thread.listener.onUpdateFailed();
		}
	}
}
