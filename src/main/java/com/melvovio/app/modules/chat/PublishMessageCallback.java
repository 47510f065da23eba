/*
 * Holds the body, conversation id and sender id of a published chat message so a failed publish
 * can be logged with them; a successful publish does nothing.
 */
package com.melvovio.app.modules.chat;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

class PublishMessageCallback implements PNCallback<PNPublishResult> {

    final String body;
    final String conversationId;
    final String senderId;

    PublishMessageCallback(String body, String conversationId, String senderId) {
        this.body = body;
        this.conversationId = conversationId;
        this.senderId = senderId;
    }

    @Override
    public void onResponse(PNPublishResult result, PNStatus status) {
        if (status.isError()) {
            // The log line names the sender and conversation with the PubNub error data, but
            // leaves out the body.
            AppConfig.Dev.logError("PublishMessageCallback", "Message of " + senderId + " to conversation "
                    + conversationId + " not sent: " + status.getErrorData());
        }
    }
}
