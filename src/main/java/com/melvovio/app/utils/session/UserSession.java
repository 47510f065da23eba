/*
 * Keeps the logged in user's id in the session preferences file and reads everything else from
 * database rows. A registrant lookup lists that user's registrant rows and picks the one whose
 * eventid matches the event. The current registrant, its id and its metadata therefore depend on
 * both the stored user id and the current EventContext.
 */
package com.melvovio.app.utils.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The logged in user, and the registrant that user is in each event.
 */
public class UserSession {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        // Being logged in needs only a stored userid, even when no registrant row exists for the
        // current event.
        return getUserId(context) != null;
    }

    public static String getUserId(Context context) {
        return prefs(context).getString("userid", null);
    }

    public static void setUserId(Context context, String userId) {
        prefs(context).edit().putString("userid", userId).commit();
    }

    public static void clear(Context context) {
        // Clears every key in the session file, not only userid.
        prefs(context).edit().clear().commit();
    }

    public static ParamMap getRegistrantFor(Context context, EventContext eventContext) {
        // With no stored user, the query binds the text null. The first row in query order whose
        // eventid matches wins, and no match gives an empty ParamMap.
        for (ParamMap registrant : DatabaseHelper.findAll("registrant", "userid", getUserId(context))) {
            if (registrant.get("eventid", "").equals(eventContext.getEventId())) {
                return registrant;
            }
        }
        return new ParamMap();
    }

    public static ParamMap getCurrentRegistrant(Context context) {
        return getRegistrantFor(context, EventContext.getInstance());
    }

    public static String getRegistrantId(Context context) {
        // Null when no registrant matches the current event.
        return getCurrentRegistrant(context).get("id");
    }

    public static String getSessionKey(Context context, EventContext eventContext) {
        return getRegistrantFor(context, eventContext).get("id");
    }

    public static String getLoginMode(Context context) {
        // Empty text when the app row is missing or its loginmode is empty.
        return DatabaseHelper.findOne("app", "id", AppConfig.appId).get("loginmode", "");
    }

    public static List<NameValuePair> getMetadataPairs(Context context) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (ParamMap row : DatabaseHelper.findAll("registrantmetavalue", "registrantid", getRegistrantId(context))) {
            // An empty or missing value is sent as empty text.
            pairs.add(new BasicNameValuePair(row.get("name"), row.get("value", "")));
        }
        return pairs;
    }
}
