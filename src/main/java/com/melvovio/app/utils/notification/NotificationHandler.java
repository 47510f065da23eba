/*
 * Processes one PubNub message result. A message that is not a JSON object with
 * messageConversationId is dropped. Any other message is stored, summarized into its conversation
 * and announced by the message_received broadcast. A local notification follows only when the
 * sender is not the current registrant, the conversation is not the one held in
 * ModuleNavigator.currentConversationId, and the message carries pn_gcm data.
 */
package com.melvovio.app.utils.notification;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.melvovio.app.modules.chat.ModuleNavigator;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.session.UserSession;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

/**
 * Handles a chat message that arrived over PubNub.
 */
public class NotificationHandler {

    public static void handle(Context context, PNMessageResult result) {
        if (!result.getMessage().isJsonObject()
                || !result.getMessage().getAsJsonObject().has("messageConversationId")) {
            return;
        }
        JsonObject message = result.getMessage().getAsJsonObject();
        String conversationId = message.get("messageConversationId").getAsString();
        ModuleNavigator.saveMessage(context, message);
        ModuleNavigator.updateConversationSummary(context, conversationId);
        ModuleNavigator.sendBroadcast(context, "TC.PUBNUB.message_received");

        String senderId = message.has("messageSenderId") ? message.get("messageSenderId").getAsString() : null;
        // With no sender field, senderId is null and never equals a string, so the message counts
        // as someone else's; with no registrant, the id compared is empty text.
        boolean mine = UserSession.getCurrentRegistrant(context).get("id", "").equals(senderId);
        if (!mine && !conversationId.equals(ModuleNavigator.currentConversationId) && message.has("pn_gcm")) {
            JsonObject alert = message.getAsJsonObject("pn_gcm").getAsJsonObject("data").getAsJsonObject("alert");
            Intent intent = new Intent();
            intent.putExtra("title", alert.get("title").getAsString());
            // The alert must have a title; a missing body becomes empty text.
            intent.putExtra("body", alert.has("body") ? alert.get("body").getAsString() : "");
            PushSettings.showNotification(context, intent);
        }
    }
}
