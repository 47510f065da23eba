/*
 * Dialog OK handler for an interest entry that starts an AddInterestTask with the typed text,
 * passing itself and the message line so the task can reach the fragment and show feedback below
 * the field.
 */
package com.melvovio.app.modules.profile;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

class InterestInputListener implements DialogInterface.OnClickListener {

    final ProfileFragment fragment;
    final EditText input;
    final TextView messageView;

    InterestInputListener(ProfileFragment fragment, EditText input, TextView messageView) {
        this.fragment = fragment;
        this.input = input;
        this.messageView = messageView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new AddInterestTask(this, messageView).execute(input.getText().toString());
    }
}
