/*
 * Receives PubNub's answer to removing push from a channel; an error status is logged with its
 * error data, and a success needs no action.
 */
package com.melvovio.app.modules.profile.update;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

class UnsubscribeCallback implements PNCallback<PNPushRemoveChannelResult> {

	@Override
	public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
		if (status.isError()) {
			// String.valueOf keeps null error data from reaching the logger as null; it is logged
			// as "null".
			AppConfig.Dev.logError("UnsubscribeCallback", String.valueOf(status.getErrorData()));
		}
	}
}
