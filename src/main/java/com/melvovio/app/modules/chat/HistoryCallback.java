/*
 * Handles one channel's history answer inside a getChannelsHistoryTask: each returned entry is
 * saved through ModuleNavigator and the conversation's summary is refreshed. Every answer, failed
 * or not, bumps the shared historyCounter under the ModuleNavigator class lock; the answer that
 * brings it to historyTotal sends the completion broadcast.
 */
package com.melvovio.app.modules.chat;

import com.melvovio.app.utils.ParamMap;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

/**
 * Stores one channel's history; the last channel to answer broadcasts that loading is complete.
 */
class HistoryCallback implements PNCallback<PNHistoryResult> {

    final ModuleNavigator.getChannelsHistoryTask task;
    final ParamMap conversation;

    HistoryCallback(ModuleNavigator.getChannelsHistoryTask task, ParamMap conversation) {
        this.task = task;
        this.conversation = conversation;
    }

    @Override
    public void onResponse(PNHistoryResult result, PNStatus status) {
        if (!status.isError()) {
            for (PNHistoryItemResult item : result.getMessages()) {
                ModuleNavigator.saveMessage(task.context, item.getEntry());
            }
        }
        // Runs even on error, so a failed channel still gets its summary updated.
        ModuleNavigator.updateConversationSummary(task.context, conversation.get("id"));
        // Counting failures too keeps completion from waiting on them; with historyTotal 3, the
        // third answer to arrive broadcasts.
        synchronized (ModuleNavigator.class) {
            ModuleNavigator.historyCounter++;
            if (ModuleNavigator.historyCounter == ModuleNavigator.historyTotal) {
                ModuleNavigator.sendBroadcast(task.context, "TC.PUBNUB.loading_channels_completed");
            }
        }
    }
}
