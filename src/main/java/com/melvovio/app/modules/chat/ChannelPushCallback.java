/*
 * Completion handler for a PubNub push channel add that logs the error data under the
 * ChannelPushCallback tag on failure and otherwise does nothing.
 */
package com.melvovio.app.modules.chat;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;

class ChannelPushCallback implements PNCallback<PNPushAddChannelResult> {

    @Override
    public void onResponse(PNPushAddChannelResult result, PNStatus status) {
        if (status.isError()) {
            AppConfig.Dev.logError("ChannelPushCallback", String.valueOf(status.getErrorData()));
        }
    }
}
