/*
 * Lets the user set a status text from the profile: a view click opens an input dialog, and the
 * dialog callback posts the text to the server on a new thread. A reply with status "200" stores
 * the returned record locally and refreshes the profile on the UI thread. Any other reply or any
 * exception ends in a toast with the server's error or a connection message. The input field is
 * created on the view click and read in the dialog callback, so that callback depends on a view
 * click having come first.
 */
package com.melvovio.app.modules.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DatabaseWriter;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.session.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Asks for the status and posts it off the main thread.
 */
class StatusClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    final ProfileFragment fragment;
    final Context context;
    /**
     * Replaced on each view click; the dialog callback reads the field the latest click created.
     */
    private EditText input;

    StatusClickListener(ProfileFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        input = new EditText(context);
        // This object goes to the dialog helper together with the new field.
        InterestsClickListener.showInputDialog(context, "profile_label_status", input, new TextView(context), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pairs are built on the calling thread before the network thread starts, so the text
        // is read from the field there.
        final List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("eventid", EventContext.getInstance().getEventId()));
        pairs.add(new BasicNameValuePair("registrantid", UserSession.getRegistrantId(context)));
        pairs.add(new BasicNameValuePair("mood", input.getText().toString()));
        new Thread(() -> {
            String message;
            try {
                // ApiClient.post answers "" on failure, which JSONObject rejects with an
                // exception, so that case also ends in the connection message.
                JSONObject json = new JSONObject(ApiClient.post("mood/add", pairs, context));
                if ("200".equals(json.getString("status"))) {
                    DatabaseWriter.insert("mood", json.getJSONObject("data"));
                    // populateProfile touches views, so it runs on the UI thread; the return skips
                    // the error toast.
                    fragment.getActivity().runOnUiThread(fragment::populateProfile);
                    return;
                }
                // A non-200 reply without an "error" key throws here and falls to the connection
                // message as well.
                message = json.getString("error");
            } catch (Exception e) {
                message = LocaleStrings.getString(context, "general_alert_message_please_check_your_connection");
            }
            // Copied to a final local because the lambda can capture only effectively final
            // variables, and message is assigned in two places.
            final String error = message;
            fragment.getActivity().runOnUiThread(() -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show());
        }).start();
    }
}
