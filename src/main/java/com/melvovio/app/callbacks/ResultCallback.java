/*
 * Reports an operation's start, then its string result or an error message.
 */
package com.melvovio.app.callbacks;

public interface ResultCallback {
    void onStart();

    void onSuccess(String result);

    void onError(String message);
}
