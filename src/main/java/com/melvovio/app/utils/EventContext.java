/*
 * Holds the current event id in a process-wide singleton and also writes it to the "event"
 * preferences.
 */
package com.melvovio.app.utils;

import android.content.Context;

/**
 * The event the app currently shows.
 */
public class EventContext {

    private static final EventContext instance = new EventContext();
    private String eventId;

    public static EventContext getInstance() {
        return instance;
    }

    public String getEventId() {
        // Null until setEventId runs in this process; the stored preference is not read back here.
        return eventId;
    }

    public void setEventId(Context context, String eventId) {
        this.eventId = eventId;
        // apply writes the preference in the background without blocking the caller.
        context.getSharedPreferences("event", Context.MODE_PRIVATE).edit().putString("eventid", eventId).apply();
    }
}
