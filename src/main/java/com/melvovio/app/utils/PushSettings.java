/*
 * Stores a push flag for each event in the push preferences file, under the key push_ followed by
 * the event id; an event never set reads as false. It also posts a notification whose title and
 * text come from the intent's title and body extras.
 */
package com.melvovio.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;

/**
 * Whether push is on for an event, and the notification a push shows.
 */
public class PushSettings {

    private static SharedPreferences prefs() {
        return TCApplication.getInstance().getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    public static boolean isPushEnabled(String eventId) {
        return prefs().getBoolean("push_" + eventId, false);
    }

    public static void setPushEnabled(String eventId, boolean enabled) {
        prefs().edit().putBoolean("push_" + eventId, enabled).commit();
    }

    public static void showNotification(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call; creating a channel whose id already exists does
        // not add a second one, and channels need API 26 or later.
        manager.createNotificationChannel(new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT));
        // The current time in milliseconds, cast to int, becomes the notification id, so
        // notifications posted in different milliseconds get separate ids rather than replacing
        // each other.
        manager.notify((int) System.currentTimeMillis(), new Notification.Builder(context, "chat")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setAutoCancel(true)
                .build());
    }
}
