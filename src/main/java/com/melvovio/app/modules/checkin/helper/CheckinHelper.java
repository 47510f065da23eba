package com.melvovio.app.modules.checkin.helper;

import android.app.Activity;
import android.widget.LinearLayout;

import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.app.views.Cell;

public class CheckinHelper {

    /**
     * One cell per check-in of the current registrant in the event, and in the session when one is
     * given.
     */
    public static void addCheckinCells(LinearLayout container, String eventId, String sessionId, Activity activity,
            boolean... flags) {
        for (ParamMap row : DatabaseHelper.findAll("checkin", "registrantid", UserSession.getRegistrantId(activity))) {
            if (row.get("eventid", "").equals(eventId) && (sessionId == null || sessionId.equals(row.get("sessionid")))) {
                container.addView(new Cell(activity, row.get("name", ""), false));
            }
        }
    }
}
