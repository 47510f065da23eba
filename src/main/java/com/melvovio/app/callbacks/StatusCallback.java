/*
 * Reports an operation's start, then plain success or an error message.
 */
package com.melvovio.app.callbacks;

public interface StatusCallback {
    void onStart();

    void onSuccess();

    void onError(String message);
}
