/*
 * Fragment showing one conversation's non-deleted messages from the local database, with a text
 * field and a send button beneath. While resumed it publishes its conversation id through
 * ModuleNavigator's static field and listens for the "TC.PUBNUB.message_received" broadcast,
 * redrawing the list from the database on each one; onPause undoes both. Sending hands the text to
 * ModuleNavigator.sendText and clears the field.
 */
package com.melvovio.app.modules.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.database.DatabaseHelper;

/**
 * The messages of the conversation in the "id" argument, with a field to send one.
 */
public class ChatDetailFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout messages;
    private EditText input;
    /**
     * Created with the fragment, registered in onResume and unregistered in onPause, so redraws
     * happen only while the fragment is resumed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's content and reloads the whole conversation from the database.
            showMessages();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(c);
        messages = new LinearLayout(c);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        // Height 0 with weight 1 lets the scroll view take whatever space the input and button
        // leave.
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        input = new EditText(c);
        layout.addView(input);
        Button send = new Button(c);
        send.setText(LocaleStrings.getString(c, "chat_action_send"));
        send.setOnClickListener(this);
        layout.addView(send);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the receiver is registered and cleared in onPause, so the shared field names
        // this conversation only while it is on screen.
        ModuleNavigator.currentConversationId = getArguments().getString("id");
        ModuleNavigator.registerReceiver(getContext(), "TC.PUBNUB.message_received", receiver);
        // Redraws on resume so messages stored while paused appear.
        showMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        ModuleNavigator.currentConversationId = null;
        // Removes the receiver through LocalBroadcastManager, ending redraws while paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private void showMessages() {
        // Clears old rows so each broadcast does not duplicate the list.
        messages.removeAllViews();
        // The isdeleted = '0' condition placed before the conversationid column keeps deleted
        // messages out of the list.
        for (ParamMap message : DatabaseHelper.findAll("conversationmessage", "isdeleted = '0' AND conversationid", getArguments().getString("id"))) {
            TextView text = new TextView(getContext());
            text.setText(message.get("messagebody", ""));
            messages.addView(text);
        }
    }

    @Override
    public void onClick(View view) {
        // No check on the text here, so an empty field is passed on as is; the host must be a
        // TCActivity or the cast throws ClassCastException.
        ModuleNavigator.sendText((TCActivity) getActivity(), getArguments().getString("id"), input.getText().toString());
        // Cleared right after handing the text over, without waiting for a send result.
        input.setText("");
    }
}
