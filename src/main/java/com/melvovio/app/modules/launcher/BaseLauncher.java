/*
 * Entry activity that fixes the current event before its base class sets the language, then on a
 * fresh start navigates to the requested module. It also runs a login by e-mail: a dialog collects
 * the address, a background thread posts it to the "login" API, stores the returned registrant and
 * user id, and on the UI thread restarts this activity with the given extras. Logout clears the
 * session and restarts the same way, and closeSettings pops the fragment back stack.
 */
package com.melvovio.app.modules.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DatabaseWriter;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.session.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Opens the module in the "module" extra (the profile by default) for the event in the "eventid"
 * extra, or for the first event.
 */
public class BaseLauncher extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // With no event given, the first stored event is used; an empty events table leaves the
        // extra null.
        if (intent.getStringExtra("eventid") == null) {
            List<ParamMap> events = DatabaseHelper.findAll("events");
            intent.putExtra("eventid", events.isEmpty() ? null : events.get(0).get("id"));
        }
        // Must come before super.onCreate, because TCActivity reads the event id from EventContext
        // to pick the language.
        EventContext.getInstance().setEventId(this, intent.getStringExtra("eventid"));
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, so recreation does not navigate a second time.
        if (savedInstanceState == null) {
            String module = intent.getStringExtra("module");
            // A missing "module" extra falls back to the profile; the activity title is passed as
            // the module title.
            Navigation.navigate(this, intent, module == null ? Navigation.PROFILE : module, getTitle().toString());
        }
    }

    /**
     * Asks for the e-mail address, logs in with it and relaunches with the given extras.
     */
    public void showLogin(final Intent extras) {
        final EditText email = new EditText(this);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // OK trims the typed address and logs in with it; Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(LocaleStrings.getString(this, "login_title"))
                .setView(email)
                .setPositiveButton(LocaleStrings.getString(this, "general_alert_button_ok"),
                        (dialog, which) -> login(email.getText().toString().trim(), extras))
                .setNegativeButton(LocaleStrings.getString(this, "general_alert_button_cancel"), null)
                .show();
    }

    private void login(final String email, final Intent extras) {
        // Network work runs off the UI thread; each UI change goes back through runOnUiThread.
        new Thread(() -> {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("eventid", EventContext.getInstance().getEventId()));
            pairs.add(new BasicNameValuePair("email", email));
            String error;
            try {
                // Any exception here, from the request or from malformed or missing JSON fields,
                // ends in the connection message below.
                JSONObject json = new JSONObject(ApiClient.post("login", pairs, this));
                // Read before the status check so a non-200 answer can show the server's own error
                // text.
                error = json.optString("error", null);
                // getString turns a numeric status into text, so both 200 and "200" count as
                // success.
                if ("200".equals(json.getString("status"))) {
                    JSONObject registrant = json.getJSONObject("data");
                    // The registrant is stored and the user id set before relaunching, so the new
                    // activity finds both.
                    DatabaseWriter.insert("registrant", registrant);
                    UserSession.setUserId(this, registrant.getString("userid"));
                    runOnUiThread(() -> relaunch(extras));
                    // Returning skips the error toast below.
                    return;
                }
            } catch (Exception e) {
                error = LocaleStrings.getString(this, "general_alert_message_please_check_your_connection");
            }
            // Copied into a final local because the lambda cannot capture the reassigned variable.
            final String message = error;
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
        }).start();
    }

    public void logout() {
        // Relaunching with no extras leaves "module" unset, so the profile opens for the current
        // event.
        UserSession.clear(this);
        relaunch(null);
    }

    /**
     * Starts the launcher anew for the current event, with the given extras.
     */
    public void relaunch(Intent extras) {
        // Carries the current event so onCreate does not fall back to the first stored event.
        Intent intent = new Intent(this, BaseLauncher.class);
        intent.putExtra("eventid", EventContext.getInstance().getEventId());
        if (extras != null) {
            // Added after "eventid", so an "eventid" inside the extras replaces the current one.
            intent.putExtras(extras);
        }
        // This instance is finished and a new one starts from onCreate with the new intent.
        finish();
        startActivity(intent);
    }

    public void closeSettings() {
        // Returns to what was shown before the latest back stack entry.
        getSupportFragmentManager().popBackStack();
    }
}
