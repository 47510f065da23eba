/*
 * Completion handler for removing a push channel that logs its error data under the
 * RemoveStalePushCallback tag when the request fails and otherwise does nothing.
 */
package com.melvovio.app.modules.chat;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

class RemoveStalePushCallback implements PNCallback<PNPushRemoveChannelResult> {

    @Override
    public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
        if (status.isError()) {
            AppConfig.Dev.logError("RemoveStalePushCallback", String.valueOf(status.getErrorData()));
        }
    }
}
