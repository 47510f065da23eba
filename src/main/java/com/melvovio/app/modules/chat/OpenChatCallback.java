/*
 * ResultCallback for creating a conversation: it shows the progress dialog on start and dismisses
 * it on either outcome. Success opens the chat for the returned conversation id together with the
 * conversation's one-on-one registrant id; failure shows the message as a short toast. The dialog
 * may be null, and then only the chat or the toast follows.
 */
package com.melvovio.app.modules.chat;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.callbacks.ResultCallback;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * Shows progress while a conversation is made, then opens its chat.
 */
class OpenChatCallback implements ResultCallback {

    final ProgressDialog progressDialog;
    final Fragment fragment;
    final FragmentActivity activity;

    OpenChatCallback(ProgressDialog progressDialog, Fragment fragment, FragmentActivity activity) {
        this.progressDialog = progressDialog;
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onStart() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public void onSuccess(String conversationId) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The returned id is looked up in the local conversation table to read
        // one_on_one_registrant_id, so that row must exist by the time onSuccess runs.
        ModuleNavigator.openChat(activity, fragment, conversationId,
                DatabaseHelper.findOne("conversation", "id", conversationId).get("one_on_one_registrant_id"));
    }

    @Override
    public void onError(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The toast uses the stored activity, so it appears even if the fragment has gone.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
