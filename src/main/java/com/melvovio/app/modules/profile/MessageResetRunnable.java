/*
 * Clears the fragment's messageShown flag, reaching the fragment through the task's input
 * listener.
 */
package com.melvovio.app.modules.profile;

class MessageResetRunnable implements Runnable {

    final AddInterestTask task;

    MessageResetRunnable(AddInterestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.inputListener.fragment.messageShown = false;
    }
}
