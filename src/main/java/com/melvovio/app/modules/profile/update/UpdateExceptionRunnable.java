/*
 * Sends onUpdateFailed to the update thread's listener when run, the same call the error and
 * failed runnables make.
 */
package com.melvovio.app.modules.profile.update;

class UpdateExceptionRunnable implements Runnable {

	final ProfileManager.UpdateThread thread;

	UpdateExceptionRunnable(ProfileManager.UpdateThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (thread.listener != null) {
			thread.listener.onUpdateFailed();
		}
	}
}
