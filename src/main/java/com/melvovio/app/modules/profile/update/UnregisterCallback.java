/*
 * Receives PubNub's answer to removing all push channels for a device; an error status is logged
 * with its error data, and a success needs no action.
 */
package com.melvovio.app.modules.profile.update;

import com.melvovio.app.utils.AppConfig;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveAllChannelsResult;

class UnregisterCallback implements PNCallback<PNPushRemoveAllChannelsResult> {

	@Override
	public void onResponse(PNPushRemoveAllChannelsResult result, PNStatus status) {
		if (status.isError()) {
			// String.valueOf turns null error data into the text "null" rather than passing null
			// to the logger.
			AppConfig.Dev.logError("UnregisterCallback", String.valueOf(status.getErrorData()));
		}
	}
}
