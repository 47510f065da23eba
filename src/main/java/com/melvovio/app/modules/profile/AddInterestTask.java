/*
 * Adds one interest for the current registrant on a background thread and then updates the profile
 * screen. onPreExecute shows the fragment's progress dialog, and doInBackground posts the interest
 * to the API. On a "200" status it stores the returned record locally and returns null.
 * onPostExecute takes null as success and rebuilds the profile. Any other result is an error
 * message, which is shown as a toast at most once until the reset runnable runs.
 */
package com.melvovio.app.modules.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DatabaseWriter;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.Prefs;
import com.melvovio.app.utils.session.UserSession;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

class AddInterestTask extends AsyncTask<String, Void, String> {

    final InterestInputListener inputListener;
    final TextView messageView;

    /**
     * The listener supplies the owning fragment, whose progressDialog, messageShown flag and
     * populateProfile this task uses.
     */
    AddInterestTask(InterestInputListener inputListener, TextView stateTextView){

        this.inputListener=inputListener;

        this.messageView =stateTextView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(inputListener.fragment.progressDialog!=null && !inputListener.fragment.progressDialog.isShowing()){
            inputListener.fragment.progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        Context context = inputListener.fragment.getContext();
        if(context==null){
            return null;
        }
        // The registrant's "id" is sent as registrantid here and is also used later for tracking.
        ParamMap profile = UserSession.getCurrentRegistrant(context);
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("eventid", EventContext.getInstance().getEventId()));
        params.add(new BasicNameValuePair("registrantid", profile.get("id")));
        // The interest text must be the first argument passed to execute().
        params.add(new BasicNameValuePair("interest", strings[0]));

        String json = ApiClient.post("interest/add", params, context);

        // An empty response is taken as a connection failure and mapped to a localized message
        // instead of being parsed.
        if(json.equals("")) {
            return LocaleStrings.getString(context,
                    "general_alert_message_please_check_your_connection");
        }else{
            try {
                JSONObject jobj = new JSONObject(json);
                if (jobj.getString("status").equals("200")) {
                    // The "data" object from the response is written to the same "interests" table
                    // that ProfileFragment reads, so the rebuild shows the new entry.
                    DatabaseWriter.insert("interests", jobj.getJSONObject("data"));
                    Prefs.tracker.track("addinterest", "registrant", profile.get("id"), strings[0]);
                    return null;
                } else {
                    // A non-200 status returns the server's "error" text, which onPostExecute
                    // shows as a toast.
                    return jobj.getString("error");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return "Something went wrong";
            }
        }
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if(inputListener.fragment.progressDialog!=null && inputListener.fragment.progressDialog.isShowing()) {
            inputListener.fragment.progressDialog.dismiss();
        }
        // A null result means success: the input message is cleared and every profile section is
        // rebuilt.
        if(s == null) {
            messageView.setText("");
            inputListener.fragment.populateProfile();
        }else{
            // The messageShown flag stops repeated failures from stacking toasts. The Handler
            // posts MessageResetRunnable on this thread after 5000 ms.
            if(!inputListener.fragment.messageShown){
                inputListener.fragment.messageShown=true;
                Toast.makeText(inputListener.fragment.getContext(),s,Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                handler.postDelayed(new MessageResetRunnable(this), 5000);

            }
        }
    }
}
