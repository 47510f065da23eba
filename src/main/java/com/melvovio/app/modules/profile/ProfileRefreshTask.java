/*
 * Background refresh of the current registrant: doInBackground posts the event and registrant ids
 * to "registrant/get" and stores the "data" object when the status is "200". onPostExecute then,
 * on the UI thread, marks the fragment as synced and repopulates it.
 */
package com.melvovio.app.modules.profile;

import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DatabaseWriter;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.session.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Fetches the registrant from the server. Only a stored answer marks the profile as synced.
 */
class ProfileRefreshTask extends AsyncTask<Void, Void, Boolean> {

    final ProfileFragment fragment;
    final Context context;

    ProfileRefreshTask(ProfileFragment fragment) {
        this.fragment = fragment;
        // The application context is taken at construction, so the background work holds no
        // activity; the fragment must be attached now or getContext() is null.
        this.context = fragment.getContext().getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("eventid", EventContext.getInstance().getEventId()));
        pairs.add(new BasicNameValuePair("registrantid", UserSession.getRegistrantId(context)));
        try {
            JSONObject json = new JSONObject(ApiClient.post("registrant/get", pairs, context));
            // Any other status, or an exception, leaves the database untouched and returns false.
            if ("200".equals(json.getString("status"))) {
                DatabaseWriter.insert("registrant", json.getJSONObject("data"));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean stored) {
        // isAdded skips the update if the fragment was detached while the request ran.
        if (stored && fragment.isAdded()) {
            fragment.synced = true;
            fragment.populateProfile();
        }
    }
}
