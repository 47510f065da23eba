/*
 * Keeps the app's chat conversations in step with PubNub channels and a local SQLite store.
 * GetChannelsTask and the background path both run subscribeToChannels. That method fetches the
 * registrant's conversations from the API and syncs them. It unsubscribes channels of
 * conversations the server no longer lists, then subscribes, with optional GCM push, to the rest
 * plus the registrant's personal channel. A successful foreground load then starts
 * getChannelsHistoryTask to request history since each conversation's last message date. Outgoing
 * text, image and linked-item messages all go through sendMessageInternal, while saveMessage
 * stores incoming ones, deduplicated by timestamp, sender and conversation, and
 * updateConversationSummary recomputes a conversation's preview, author and unread count from
 * stored rows.
 */
package com.melvovio.app.modules.chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.callbacks.ResultCallback;
import com.melvovio.app.callbacks.StatusCallback;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.ContentSync;
import com.melvovio.app.utils.DateUtils;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.ModuleTypes;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.LocalizedStrings.LocaleStrings;
import com.melvovio.app.utils.notification.NotificationHandler;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.esx20198052.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BackgroundTaskUtil.IBackgroundTask so that loadChannelsInBackground can pass this
 * instance to BackgroundTaskUtil.execute under the Get_Channel_Task tag; executeTask does the work
 * while the start, complete and error hooks stay empty.
 */
public class ModuleNavigator implements BackgroundTaskUtil.IBackgroundTask {
    /**
     * Id of the conversation currently in view, or null; saveMessage compares it with an incoming
     * message's conversation id to store that message as already read.
     */
    public static String currentConversationId;
    /**
     * Number of history requests counted so far in the current getChannelsHistoryTask run; reset
     * to 0 before the loop and, in this class, only advanced when issuing a request throws.
     */
    protected static int historyCounter;
    /**
     * Number of history requests one run issues: every stored conversation plus the registrant's
     * personal channel, so it is at least 1.
     */
    protected static int historyTotal;
    /**
     * Guard against overlapping getChannelsHistoryTask runs; set in its onPreExecute, cleared in
     * its onPostExecute, and checked by GetChannelsTask before it starts one.
     */
    protected static boolean historyRunning;

    /**
     * Quotes a value for the raw SQL strings built here, doubling single quotes, so O'Brien
     * becomes 'O''Brien'. String.valueOf first turns null into the text "null", so a null value
     * matches the literal string 'null' rather than SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * The action is the package name, a dot and broadcastName, so with package p the name
     * TC.PUBNUB.loading_channels_started becomes p.TC.PUBNUB.loading_channels_started; only
     * receivers registered through registerReceiver with the same name get it. A null context
     * sends nothing.
     */
    public static void sendBroadcast(Context c, String broadcastName) {
        if (c != null) {
            String packageName = c.getPackageName();
            Intent i = new Intent(packageName + "." + broadcastName);
            i.putExtra("package", packageName);
            LocalBroadcastManager.getInstance(c).sendBroadcast(i);
        }
    }

    /**
     * Publishes only a payload, with no text body or image; receivers store it as messagepayload,
     * which updateConversationSummary parses with LinkedMessageObject.
     */
    public static void sendPayload(TCActivity tcActivity, String conversationId, String payload) {
        sendMessageInternal(tcActivity, null, null, payload, conversationId);
    }

    /**
     * Recomputes the summary columns of one conversation row from its messages. Ordering by
     * timestamp +0 makes SQLite compare the stored timestamps as numbers, so 10 sorts above 9; the
     * newest non-deleted message gives lastmessage and lastmessagedate, and its sender may give
     * lastmessageauthor.
     */
    public static void updateConversationSummary(Context context, String conversationId) {
        ParamMap latestMessage = DatabaseHelper.queryFirst("conversationmessage","isdeleted = '0' AND conversationid", conversationId, "timestamp +0 DESC");
        ParamMap sender = null;
        if (latestMessage != null && latestMessage.hasKey("senderid")) {
            String senderId = latestMessage.get("senderid");
            sender = DatabaseHelper.findOne("registrant", "id", senderId);
        }

        ContentValues updateValues = new ContentValues();
        // With no message holding a timestamp the preview fields are blanked rather than left at
        // their old values.
        if (latestMessage.hasKey("timestamp")) {
            String lastMessage = latestMessage.get("messagebody");
            // A message with no text but a linked-item payload is previewed by that item's title;
            // for payload types that set no title this stays null.
            if (lastMessage == null || lastMessage.equals("")){
                if(latestMessage.hasKey("messagepayload")){
                    LinkedMessageObject mo = new LinkedMessageObject(context,lastMessage,latestMessage.get("messagepayload"));
                    lastMessage = mo.title;
                }
            }
            // Messages carrying an image key get a fixed prefix character, alone when there is no
            // text, otherwise followed by a space and the text.
            if(latestMessage.hasKey("imageurl")) {
                if (lastMessage == null) lastMessage = "\uD83D\uDCF7";
                else lastMessage = "\uD83D\uDCF7 " + lastMessage;
            }

            updateValues.put("lastmessage", lastMessage);
            updateValues.put("lastmessagedate", latestMessage.get("timestamp", ""));
        } else {
            updateValues.put("lastmessage", "");
            updateValues.put("lastmessagedate", "");
        }

        // The author is written only when the sender row has a first name and the conversation is
        // counted with fromorganizer matched against "0"; otherwise lastmessageauthor keeps its
        // previous value.
        if (sender != null && sender.hasKey("firstname")) {
            int count = DatabaseHelper.count("conversation","id == "+sqlLiteral(conversationId)+" AND fromorganizer","0");
            if (count > 0){
                updateValues.put("lastmessageauthor", StringUtils.fullName(sender.get("firstname"), sender.get("name")));
            }
        }

        // saveMessage stores the user's own new messages with read = '1', so they do not add to
        // this count.
        updateValues.put("unreadcount", DatabaseHelper.count("conversationmessage","isdeleted = '0' AND read = '0' AND conversationid", conversationId));
        DatabaseHelper.update("conversation", updateValues, "id = "+sqlLiteral(conversationId));
    }

    /**
     * Parsed view of a linked-item payload: the constructor resolves the referenced launcher and
     * detail row and fills display fields. When the payload cannot be split, or its module type
     * matches no branch, the text fields stay null, iconResId stays 0 and isEmpty stays false.
     */
    public static class LinkedMessageObject {
        public String preview;
        public String title;
        public String subtitle;
        public String imageUrl;
        public int iconResId;
        public String moduleTypeId;
        public boolean isEmpty = false;

        public LinkedMessageObject(Context ctx, String message, String linkedItem) {
            // Stripping both prefixes turns path:launcherId:5/detailId:9 into 5/9, which splits
            // into launcher id 5 and detail id 9; any payload that does not yield exactly two
            // parts leaves every field unset.
            linkedItem = linkedItem.replace("path:launcherId:", "");
            linkedItem = linkedItem.replace("detailId:", "");
            String launcherId = null;
            String detailId = null;
            String[] strArray = linkedItem.split("/");
            if (strArray.length != 2) {
                return;
            } else {
                launcherId = strArray[0];
                detailId = strArray[1];
            }

            ParamMap map = DatabaseHelper.findOne("launchers", "id", launcherId);
            // A launcher row without moduletypeid falls back to type "70", which takes the
            // no-permission branch below.
            moduleTypeId = map.get("moduletypeid", "70");
            if(moduleTypeId == null) return;

            ParamMap item = null;
            // Only the "70" branch clears isVisible, so that branch gets no preview even though it
            // sets a title.
            boolean isVisible = true;

            // Each known module type reads its own table by detail id and maps that row's columns
            // to title, subtitle, image and a share icon; sponsors and places set no subtitle.
            if (moduleTypeId.equals(ModuleTypes.typeIds.get(ModuleTypes.EXHIBITOR))) {
                item = DatabaseHelper.findOne(ModuleTypes.EXHIBITOR, "id", detailId);
                title = item.get("name");
                subtitle = item.get("booth");
                imageUrl = item.get("imageurl");
                iconResId = R.drawable.icon_share_exhibitor;
            } else if(moduleTypeId.equals(ModuleTypes.typeIds.get(ModuleTypes.SESSION))) {
                item = DatabaseHelper.findOne(ModuleTypes.SESSION, "id", detailId);
                title = item.get("name");
                subtitle = DateUtils.formatDate(ctx, item.get("date"),"dd/MM/yyyy") + " " + item.get("starttime") + " - " + item.get("endtime");
                imageUrl = item.get("imageurl");
                iconResId = R.drawable.icon_share_session;
            } else if(moduleTypeId.equals(ModuleTypes.typeIds.get(ModuleTypes.SPEAKER))) {
                item = DatabaseHelper.findOne(ModuleTypes.SPEAKER, "id", detailId);
                title = StringUtils.fullName(item.get("firstname"), item.get("name"));
                subtitle = item.get("company");
                imageUrl = item.get("imageurl");
                iconResId = R.drawable.icon_share_speaker;
            } else if(moduleTypeId.equals(ModuleTypes.typeIds.get(ModuleTypes.SPONSOR))) {
                item = DatabaseHelper.findOne(ModuleTypes.SPONSOR, "id", detailId);
                title = item.get("name");
                imageUrl = item.get("imageurl");
                iconResId = R.drawable.icon_share_sponsor;
            } else if(moduleTypeId.equals(ModuleTypes.typeIds.get(ModuleTypes.CONTACT))) {
                item = DatabaseHelper.findOne(ModuleTypes.CONTACT, "id", detailId);
                title = item.get("firstname") + " " + item.get("name");
                subtitle = item.get("company");
                imageUrl = item.get("imageurl");
                iconResId = R.drawable.icon_share_contact;
            } else if(moduleTypeId.equals(ModuleTypes.typeIds.get(ModuleTypes.PLACES))) {
                item = DatabaseHelper.findOne(ModuleTypes.PLACES, "id", detailId);
                title = item.get("title");
                imageUrl = item.get("imageurl");
                iconResId = R.drawable.icon_share_places;
            } else if(moduleTypeId.equals("102")){
                iconResId = R.drawable.icon_acces_denied;
                subtitle = message;
            } else if(moduleTypeId.equals("70")){
                isVisible = false;
                title = LocaleStrings.getString(ctx,"inbox_error_no_permission");
                iconResId = R.drawable.icon_acces_denied;
                subtitle = message;
            }
            // preview needs both a visible item and a non-empty title.
            if(isVisible && !StringUtils.isEmpty(title))
                preview = StringUtils.abbreviate(title);
            // isEmpty is set only when a detail row was looked up and holds no values; the "102"
            // branch never sets it.
            if(!moduleTypeId.equals("102") && item != null && item.values != null && item.values.size() == 0) isEmpty = true;
        }
    }

    /**
     * The triple of timestamp, sender and conversation is the message identity saveMessage relies
     * on, so the timestamp text must be normalised the same way on every save for a match.
     */
    public static boolean messageExists(String timestamp, String senderId, String conversationId) {
        List<ParamMap> list = DatabaseHelper.rawQuery("SELECT * FROM conversationmessage WHERE timestamp = "+sqlLiteral(timestamp)+" AND senderid = "+sqlLiteral(senderId)+" AND conversationid = "+sqlLiteral(conversationId));
        return list.size()>0;
    }

    /**
     * Counterpart of sendBroadcast: registers the receiver for the same package-prefixed action on
     * the local broadcast manager; a null context registers nothing.
     */
    public static void registerReceiver(Context context, String broadcastName, BroadcastReceiver broadcastReceiver) {
        if (context != null) {
            String packageName = context.getPackageName();
            IntentFilter inf = new IntentFilter(packageName + "." + broadcastName);
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
            bm.registerReceiver(broadcastReceiver, inf);
        }
    }

    /**
     * Refreshes the subscriptions of the event's own PubNub client, which also switches the event
     * context to eventId, and shows the notification only when that refresh succeeds; with no
     * client for the event nothing is shown.
     */
    public void handlePushMessage(Context context, String eventId, Intent intent) {
        if (TCApplication.getPubNubForEvent(eventId) != null && subscribeToChannels(context, TCApplication.getPubNubForEvent(eventId), eventId)) {
            PushSettings.showNotification(TCApplication.getInstance().getApplicationContext(), intent);
        }
    }

    /**
     * Creates a two-person conversation on the server and subscribes to its channel. The callback
     * gets onStart first, then onSuccess with the new conversation id or onError; the string
     * returned by doInBackground does not decide between them.
     */
    public static class CreateNewOneOnOneChatTask extends AsyncTask<Void, String, String> {
        ResultCallback callback;
        String registrantId;
        TCActivity activity;
        String conversationId = null;

        public CreateNewOneOnOneChatTask(TCActivity activity, String registrantId, ResultCallback callback) {
            this.activity = activity;
            this.registrantId = registrantId;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.callback != null) {
                this.callback.onStart();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            if (this.activity != null) {
                ParamMap currentUser = UserSession.getCurrentRegistrant(this.activity);
                // The id is wrapped as a one-element JSON-style array, so 42 is sent as [42].
                String registrantsParamValue = "[" + this.registrantId + "]";

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("eventid", EventContext.getInstance().getEventId()));
                // The client proposes a fresh random UUID as channel id; the channel actually
                // subscribed to is the pubnubchannelid the server returns.
                nameValuePairs.add(new BasicNameValuePair("pubnubchannelid", UUID.randomUUID().toString()));
                nameValuePairs.add(new BasicNameValuePair("registrants", registrantsParamValue));
                String response = ApiClient.post("conversation/add", nameValuePairs, this.activity);
                try {
                    JSONObject json = new JSONObject(response);
                    // Only status "200" counts as created; any other status leaves conversationId
                    // null, which onPostExecute reports as an error.
                    if (json.has("status") && json.getString("status").equals("200")) {
                        JSONObject data = json.getJSONObject("data");
                        // The returned conversation is synced into the local store before
                        // subscribing, so its row exists by the time the callback runs.
                        ContentSync.sync(data, UserSession.getRegistrantId(activity));
                        if (data.has("id")) {
                            conversationId = "" + data.getInt("id");
                        }

                        String chanId = null;

                        if (data.has("pubnubchannelid")) {
                            chanId = data.getString("pubnubchannelid");
                        }

                        // A missing pubnubchannelid leaves chanId null, which subscribeChannel
                        // ignores.
                        subscribeChannel(this.activity, chanId);
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON ends the work here; conversationId may
                    // still be null, in which case onPostExecute reports an error.
                    return "Something went wrong";
                }

                if (this.conversationId == null) {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            super.onPostExecute(errorMessage);
            if (this.callback != null) {
                // Success depends only on conversationId: with no activity, a non-200 status or an
                // early parse failure it is null and onError is called.
                if (conversationId != null) {
                    this.callback.onSuccess(conversationId);
                } else {
                    this.callback.onError("Something went wrong, this should not happen");
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Requests, for each stored conversation and for the personal channel, the PubNub history
     * published after that conversation's lastmessagedate. Requests are asynchronous; each gets
     * its own HistoryCallback with this task and the conversation map.
     */
    static class getChannelsHistoryTask extends AsyncTask<Void, String, Boolean> {
        Context context;

        public getChannelsHistoryTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If a run is already in flight this one cancels itself; AsyncTask then calls
            // onCancelled instead of onPostExecute, so the running task's flag stays set.
            if (historyRunning) {
                cancel(true);
            } else {
                historyRunning = true;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Cleared once doInBackground returns, which is as soon as all asynchronous requests
            // are issued, possibly before their callbacks have run.
            historyRunning = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (context != null && TCApplication.getPubNub() != null) {
                List<ParamMap> tcConversations = DatabaseHelper.findAll("conversation");
                // The personal channel has no conversation row, so a map holding its channel id
                // and the registrant's last personal-channel message date is appended to the list.
                ParamMap personalConversation = new ParamMap();
                ParamMap currentRegistrant = UserSession.getCurrentRegistrant(context);

                personalConversation.values.put("name", "personal channel");
                personalConversation.values.put("lastmessagedate", currentRegistrant.get("pubnubchannellastmessagedate"));
                personalConversation.values.put("pubnubchannelid", currentRegistrant.get("pubnubchannelid"));
                tcConversations.add(personalConversation);

                Log.v("FRD_REF", "history counter = 0");
                historyTotal = tcConversations.size();
                historyCounter = 0;

                for (final ParamMap tcConversation : tcConversations) {
                    try {
                        String lastmessagedate = tcConversation.get("lastmessagedate");
                        // lastmessagedate is in seconds, possibly fractional, and PubNub
                        // timetokens count units of 100 ns, so it is multiplied by 10,000,000:
                        // 12.5 becomes 125000000, and starting at 125000001 skips the message
                        // already stored. A missing date starts at 0, the oldest history, oldest
                        // first as reverse(true) asks; an unparsable date such as an empty string
                        // throws into the catch below.
                        long lastTimeTokenLong = lastmessagedate == null ? 0 : (long) (Double.parseDouble(lastmessagedate) * 10000000d);

                        TCApplication.getPubNub().history()
                                .channel(tcConversation.get("pubnubchannelid"))
                                .start(lastTimeTokenLong + 1) // not inclusive, get after lastmessagedate
                                .reverse(true)
                                .async(new HistoryCallback(this,tcConversation));

                    } catch (Exception e) {
                        // A failed request still counts toward historyTotal and refreshes the
                        // conversation's summary from stored rows, so the completion broadcast is
                        // still sent when the last conversation fails.
                        Log.v("FRD_PUB_LIFE", "Async loop iteration: " + historyCounter + " / " + historyTotal + " THREW ERROR");
                        e.printStackTrace();
                        updateConversationSummary(this.context, tcConversation.get("id"));

                        historyCounter++;
                        //alert done when loop is done
                        if (historyCounter >= historyTotal) {
                            sendBroadcast(this.context, "TC.PUBNUB.loading_channels_completed");
                            Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - history with error");
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Publishes one message to the conversation's channel. The JSON holds the fields saveMessage
     * reads on receipt plus pn_apns and pn_gcm blocks, which PubNub turns into push notifications
     * for iOS and Android devices registered on that channel. Nothing is written to the local
     * database here.
     */
    private static void sendMessageInternal(TCActivity tcActivity, String body, String imageUrl, String payload, String conversationId) {
        final ParamMap cMap = DatabaseHelper.findOne("conversation", "id", conversationId);
        ParamMap firstRegistrant = UserSession.getCurrentRegistrant(tcActivity);
        String idFirstRegistrant = firstRegistrant.get("id");
        // Whole seconds as text: 1234567 ms gives "1234".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        final String title;

        // The push title is the sender's full name, with " @ " and the conversation name added for
        // named groups; a one-on-one conversation uses the plain name even if it also has a name.
        if (cMap.hasKey("one_on_one_registrant_id")) {
            title = firstRegistrant.get("firstname", "") + " " + firstRegistrant.get("name", ""); // bericht van 2 mensen
        } else if (cMap.hasKey("name")) { // groep met naam
            title = firstRegistrant.get("firstname", "") + " " + firstRegistrant.get("name", "") + " @ " + cMap.get("name", "");
        } else { // groep zonder naam
            title = firstRegistrant.get("firstname", "") + " " + firstRegistrant.get("name", "");
        }
        String notificationBody;
        // With an image the notification body is the prefix character followed directly by the
        // text, with no space, unlike the summary preview.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            notificationBody = "\uD83D\uDCF7" + (body == null ? "" : body);
        } else {
            // Bericht alleen tekst
            notificationBody = body;
        }

        // Bouw het bericht JSON op
        JSONObject payloadObj = new JSONObject();
        // If building any part fails, the exception is only printed and whatever fields were
        // already put are still published.
        try {
            payloadObj.put("messageBody", body);
            payloadObj.put("messageImageUrl", imageUrl);
            payloadObj.put("messagePayload", payload);
            payloadObj.put("messageSenderId", idFirstRegistrant);
            payloadObj.put("messageTimestamp", timestamp);
            payloadObj.put("messageConversationId", conversationId);

            JSONObject msgObj = new JSONObject();
            JSONObject apnsObj = new JSONObject();
            JSONObject apnsIosAlert = new JSONObject();
            apnsIosAlert.put("title", title);
            apnsIosAlert.put("body", notificationBody);
            apnsIosAlert.put("eventid", EventContext.getInstance().getEventId());
            apnsObj.put("alert", apnsIosAlert);

            JSONObject apnsPayload = new JSONObject();
            apnsPayload.put("conversationid", conversationId);
            apnsPayload.put("eventid", EventContext.getInstance().getEventId());

            apnsObj.put("payload", apnsPayload);
            msgObj.put("aps", apnsObj);
            payloadObj.put("pn_apns", msgObj);

            JSONObject gcm = new JSONObject();
            JSONObject gcmAlert = new JSONObject();
            gcmAlert.put("title", title);
            gcmAlert.put("body", notificationBody);
            gcmAlert.put("conversationid", conversationId);
            gcmAlert.put("messageSenderId", idFirstRegistrant);
            gcmAlert.put("eventid", EventContext.getInstance().getEventId());

            JSONObject gcmData = new JSONObject();
            gcmData.put("alert", gcmAlert);
            gcmData.put("payload", payload);
            gcm.put("data", gcmData);
            payloadObj.put("pn_gcm", gcm);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Creeer het uiteindelijke message om te versturen.
        JsonElement message = new JsonParser().parse(payloadObj.toString());
        // Without a PubNub client the message is dropped; PublishMessageCallback gets the publish
        // result together with the body, conversation and sender id.
        if (TCApplication.getPubNub() != null) {
            TCApplication.getPubNub()
                    .publish()
                    .channel(cMap.get("pubnubchannelid"))
                    .message(message)
                    .async(new PublishMessageCallback(body,conversationId,idFirstRegistrant));
        }
    }

    public static void sendText(TCActivity tcActivity, String conversationId, String message) {
        sendMessageInternal(tcActivity, message, null, null, conversationId);
    }

    public static void sendMessageWithImage(TCActivity tcActivity, String conversationId, String imageUrl, String message) {
        sendMessageInternal(tcActivity, message, imageUrl, null, conversationId);
    }

    /**
     * Cancels a background load running under the same tag, then runs GetChannelsTask through
     * AsyncTask.execute rather than BackgroundTaskUtil.
     */
    public static void loadChannels(TCActivity tcActivity) {
        if (tcActivity != null && TCApplication.getPubNub() != null && tcActivity.getApplicationContext() != null) {
            if (BackgroundTaskUtil.isTaskRunning(Get_Channel_Task)) {
                BackgroundTaskUtil.cancelTask(Get_Channel_Task);
            }
            new GetChannelsTask(tcActivity, null).execute();
        }
    }

    /**
     * object is passed on to executeTask, which casts it to PNMessageResult, so it must be that
     * type or null.
     */
    public void loadChannelsInBackground(Context context, Object object) {
        if (context != null && TCApplication.getPubNub() != null) {
            BackgroundTaskUtil.execute(this, Get_Channel_Task, object);
        }
    }

    /**
     * Subscribes the shared client to one channel and, when push is enabled for the current event,
     * registers this device for GCM push on it; a null channel or client does nothing.
     */
    public static void subscribeChannel(TCActivity tcActivity, String channel) {
        if (channel != null && TCApplication.getPubNub() != null) {
            List<String> channels = new ArrayList<String>();
            channels.add(channel);
            TCApplication.getPubNub()
                    .subscribe()
                    .channels(channels)
                    .execute();

            String deviceId = DeviceUtils.getDeviceId(tcActivity);
            if (PushSettings.isPushEnabled(EventContext.getInstance().getEventId())) {
                TCApplication.getPubNub()
                        .addPushNotificationsOnChannels()
                        .channels(channels)
                        .pushType(PNPushType.GCM)
                        .deviceId(deviceId)
                        .async(new ChannelPushCallback());
            }
        }
    }

    /**
     * Registers push for every channel the client is subscribed to.
     */
    public static void subscribePush(TCActivity tcActivity) {
        PubNub pubNub = TCApplication.getPubNub();
        // Only channels already subscribed are registered, so this belongs after a subscribe; an
        // empty subscription list sends nothing.
        if (pubNub != null && !pubNub.getSubscribedChannels().isEmpty()) {
            pubNub.addPushNotificationsOnChannels()
                    .channels(pubNub.getSubscribedChannels())
                    .pushType(PNPushType.GCM)
                    .deviceId(DeviceUtils.getDeviceId(tcActivity))
                    .async(new ChannelPushCallback());
        }
    }

    /**
     * Tag shared by loadChannels to cancel, loadChannelsInBackground to start and the switch in
     * executeTask to dispatch.
     */
    private final static String Get_Channel_Task = "Get_Channel_Task";

    /**
     * Foreground channel refresh: broadcasts loading_channels_started, runs subscribeToChannels
     * for the current event on a worker thread, then broadcasts loading_channels_completed or
     * loading_channels_error and reports to the optional callback.
     */
    public static class GetChannelsTask extends AsyncTask<Void, String, Boolean> {
        Context context;
        StatusCallback callback;

        public GetChannelsTask(Context context, StatusCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.context != null) {
                sendBroadcast(context, "TC.PUBNUB.loading_channels_started");
                Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_STARTED");

                if (this.callback != null) {
                    this.callback.onStart();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // No context or PubNub client returns false, which onPostExecute reports as an error.
            if (this.context == null) return false;
            if (TCApplication.getPubNub() == null) return false;
            return subscribeToChannels(context, TCApplication.getPubNub(), EventContext.getInstance().getEventId());
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);

            if (b) {
                if (this.context != null) {
                    sendBroadcast(context, "TC.PUBNUB.loading_channels_completed");
                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_COMPLETED - getChannels");
                    // History is fetched only after a successful subscribe and only if no history
                    // run is active.
                    if (!historyRunning) {
                        new getChannelsHistoryTask(this.context).execute();
                    }

                    if (this.callback != null) {
                        this.callback.onSuccess();
                    }
                }
            } else {
                if (this.context != null) {
                    sendBroadcast(context, "TC.PUBNUB.loading_channels_error");
                    Log.v("FRD_PUB", "Broadcast: LOADING_CHANNELS_ERROR");

                    if (this.callback != null) {
                        this.callback.onError("Something went wrong");
                    }
                }
            }
        }
    }

    /**
     * Makes the client's subscriptions match the registrant's conversations for eventId and
     * returns whether that worked. It returns false for an empty eventId or a JSONException, true
     * otherwise; the event context is changed in every case.
     */
    private static boolean subscribeToChannels(Context context, PubNub pubnub, String eventId) {
        // The event context is switched first because the registrant lookup below reads it.
        EventContext.getInstance().setEventId(context, eventId);
        EventContext eventContext = EventContext.getInstance();
        final ParamMap currentRegistrant = UserSession.getRegistrantFor(context,eventContext);
        final String currentRegistrantId = currentRegistrant.get("id");

        if(StringUtils.isEmpty(eventId)) return false;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("eventid", eventId));
        nameValuePairs.add(new BasicNameValuePair("registrantid", currentRegistrantId));
        String response = ApiClient.get("conversation/get", nameValuePairs, context, true);

        try {
            //Unsubscribe/remove push for inactive channels
            List<ParamMap> chats = DatabaseHelper.findAll("conversation", "eventid", eventId);
            List<String> activeChatIds = new ArrayList<>();

            //New active channel ids
            JSONObject json = new JSONObject(response);
            // With any status other than "200", activeChatIds stays empty and every stored
            // conversation with a channel is treated as inactive below.
            if (json.has("status") && json.getString("status").equals("200")) {
                JSONArray conversationParticipants = json.getJSONArray("data");
                for (int i = 0; i < conversationParticipants.length(); i++) {
                    JSONObject conversationParticipant = conversationParticipants.getJSONObject(i);
                    activeChatIds.add(conversationParticipant.getString("id"));
                    //Sync data
                    ContentSync.sync(conversationParticipant, UserSession.getSessionKey(context,eventContext));
                }
            }

            List<String> itemsToRemove = new ArrayList<>();
            for (ParamMap chat : chats) {
                // A conversation is stale when it has an id and a channel and the server did not
                // list its id; rows without a channel are never unsubscribed here.
                if (chat.hasKey("id") && chat.hasKey("pubnubchannelid") && !activeChatIds.contains(chat.get("id"))) {
                    itemsToRemove.add(chat.get("pubnubchannelid"));
                }
            }

            String deviceId = DeviceUtils.getDeviceId(context);
            pubnub.removePushNotificationsFromChannels()
                    .deviceId(deviceId)
                    .channels(itemsToRemove)
                    .pushType(PNPushType.GCM)
                    .async(new RemoveStalePushCallback());

            pubnub.unsubscribe().channels(itemsToRemove).execute();

            //Subscribe/add push for active channels
            List<ParamMap> conversations = DatabaseHelper.findAll("conversation", "eventid", eventId);
            List<String> chatChannelIds = new ArrayList<>();

            for (ParamMap conversation : conversations) {
                if (!itemsToRemove.contains(conversation.get("pubnubchannelid"))) {
                    chatChannelIds.add(conversation.get("pubnubchannelid"));
                }
            }
            // The personal channel has no conversation row, so it is added whenever the registrant
            // has one.
            if (currentRegistrant.hasKey("pubnubchannelid")) {
                chatChannelIds.add(currentRegistrant.get("pubnubchannelid"));
            }
            pubnub.subscribe().channels(chatChannelIds).execute();
            // Push follows the per-event setting: when disabled it is actively removed from all
            // active channels, not just left unadded.
            if (PushSettings.isPushEnabled(EventContext.getInstance().getEventId())) {
                pubnub.addPushNotificationsOnChannels()
                        .channels(chatChannelIds)
                        .pushType(PNPushType.GCM)
                        .deviceId(deviceId)
                        .async(new AddPushCallback());
            } else {
                pubnub.removePushNotificationsFromChannels()
                        .deviceId(deviceId)
                        .channels(chatChannelIds)
                        .pushType(PNPushType.GCM)
                        .async(new RemovePushCallback());
            }
        } catch (JSONException e) {
            // Any JSON failure, including a response that is not JSON, is logged and reported as
            // false.
            AppConfig.Dev.logError("Pubnub", "Error while getting channels : " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Opens the existing one-on-one chat with registrantId, or creates one on the server when none
     * is stored. An existing chat is an unnamed conversation in which that registrant, not the
     * current user, has joined status; creation runs only for a TCActivity and passes the progress
     * dialog, fragment and activity to OpenChatCallback.
     */
    public static void openOneOnOneChat(FragmentActivity activity, final String registrantId, final ProgressDialog progressDialog, final Fragment fragment) {
        //Check if chat with this person already exists
        List<ParamMap> list = DatabaseHelper.rawQuery("SELECT Conversation.* FROM Conversation " +
                "INNER JOIN ConversationParticipant ON Conversation.id = ConversationParticipant.conversationid " +
                "INNER JOIN Registrant ON Registrant.id = ConversationParticipant.registrantid " +
                "WHERE Registrant.id != " + sqlLiteral(UserSession.getRegistrantId(activity.getApplicationContext())) + " " +
                "AND (Conversation.name IS NULL OR Conversation.name = '') " +
                "AND ConversationParticipant.status = 'joined' " +
                "AND ConversationParticipant.registrantid = " + sqlLiteral(registrantId) + " LIMIT 1");
        String conversationId = null;
        // LIMIT 1 gives at most one row, used only if it has an id and no name key.
        for (ParamMap chat : list) {
            String id = chat.get("id");
            if (chat.hasKey("id") && !chat.hasKey("name")) {
                conversationId = id;
            }
        }

        if (activity != null) {
            if (conversationId == null) {
                if (activity instanceof TCActivity) {
                    new CreateNewOneOnOneChatTask((TCActivity) activity, registrantId, new OpenChatCallback(progressDialog, fragment, activity)).execute();
                }
            } else {
                openChat(activity, fragment, conversationId, registrantId);
            }
        }
    }

    /**
     * Shows the chat screen of the conversation in place of the fragment, when one is given.
     */
    static void openChat(FragmentActivity activity, Fragment fragment, String conversationId, String registrantId) {
        ParamMap registrantMap = DatabaseHelper.findOne("registrant", "id", registrantId);
        // Missing name parts become empty strings, so a registrant with only a first name gets
        // that name and a trailing space.
        String title = registrantMap.get("firstname", "") + " " + registrantMap.get("name", "");
        Intent intent = new Intent();
        intent.putExtra("id", conversationId);
        if(fragment!=null)
            Navigation.closeFragment(fragment);
        Navigation.navigate(activity, intent, Navigation.CHAT_DETAIL, title);
    }

    @Override
    public void onTaskStart(String tag) {

    }

    /**
     * Background half of loadChannelsInBackground. The event id is read from
     * pn_apns.aps.payload.eventid, the block sendMessageInternal writes, with the current event as
     * fallback; that event's PubNub client is refreshed, and only on success is the message passed
     * to NotificationHandler. Always returns null.
     */
    @Override
    public Object executeTask(String tag, Object params) {
        String channelUUID = "";
        switch (tag) {
            case Get_Channel_Task:
                PNMessageResult pnMessageResult = (PNMessageResult) params;
                if (pnMessageResult != null && pnMessageResult.getMessage() != null) {
                    try {
                        JSONObject json = new JSONObject(pnMessageResult.getMessage().toString());
                        if(json.has("pn_apns")) {
                            JSONObject apns = json.getJSONObject("pn_apns");
                            if(apns.has("aps")){
                                JSONObject aps = apns.getJSONObject("aps");
                                // A missing payload throws JSONException here, which is caught and
                                // leaves channelUUID empty so the current event is used.
                                if(aps.has("alert")){
                                    JSONObject payload = aps.getJSONObject("payload");
                                    if(payload.has("eventid") && !payload.isNull("eventid")){
                                        channelUUID = payload.getString("eventid");
                                    }
                                }
                            }
                        }
                    }  catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(StringUtils.isEmpty(channelUUID)) channelUUID = EventContext.getInstance().getEventId();
                final PubNub pubNub = TCApplication.getPubNubForEvent(channelUUID);
                if (subscribeToChannels(getContext(), pubNub, channelUUID)) {
                    NotificationHandler.handle(getContext(), pnMessageResult);
                }
                break;
        }
        return null;
    }

    @Override
    public void onTaskComplete(String tag, Object result) {

    }

    @Override
    public void onTaskError(String tag, Object error) {

    }

    /**
     * The application context keeps the task free of any activity reference.
     */
    @Override
    public Context getContext() {
        return TCApplication.getInstance().getApplicationContext();
    }

    /**
     * Stores one received message, inserting it or updating the stored copy with the same
     * timestamp, sender and conversation. Synchronizing on the class keeps the exists check and
     * the insert from interleaving between threads and creating a duplicate. Non-object messages
     * are ignored; a missing messageConversationId or messageTimestamp throws JSONException before
     * any write, so nothing is saved.
     */
    public static synchronized void saveMessage(Context ctx, JsonElement msg) {

        try {
            if (msg.isJsonObject()) {
                JSONObject json = new JSONObject(msg.toString());

                String conversationId = json.getString("messageConversationId");

                String messageSenderId = null;
                if (json.has("messageSenderId")) {
                    messageSenderId = json.getString("messageSenderId");
                }

                String messageBody = null;
                if (json.has("messageBody")) {
                    messageBody = json.getString("messageBody");
                }

                String messagePayload = null;
                if (json.has("messagePayload")) {
                    messagePayload = json.getString("messagePayload");
                }

                String messageIsDeleted = "0";
                if (json.has("messageIsDeleted")) {
                    messageIsDeleted = json.getString("messageIsDeleted");
                }

                ContentValues messageValues = new ContentValues();
                messageValues.put("messagebody", messageBody);
                messageValues.put("messagepayload", messagePayload);
                messageValues.put("senderid", messageSenderId);
                messageValues.put("isdeleted", messageIsDeleted);
                // A missing image URL is stored as an empty string, so an update also clears an
                // image the stored copy had.
                if (json.has("messageImageUrl")) {
                    messageValues.put("imageurl", json.getString("messageImageUrl"));
                } else {
                    messageValues.put("imageurl", "");
                }

                ParamMap conversation = DatabaseHelper.findOne("conversation", "id", conversationId);
                // The message takes its eventid from the stored conversation; without one the
                // column is left unset.
                if (conversation.hasKey("eventid")) {
                    messageValues.put("eventid", conversation.get("eventid"));
                }

                ParamMap currentRegistrant = UserSession.getCurrentRegistrant(ctx);
                Double d = json.getDouble("messageTimestamp");
                // Normalises the timestamp so every sender's format gives the same text: 1234 and
                // 1234.0 both become 1234, 1.5E9 becomes 1500000000, and 12.50 becomes 12.5.
                // messageExists and the update filter depend on this exact text.
                String timestamp = new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
                messageValues.put("timestamp", timestamp);

                messageValues.put("conversationid", conversationId);

                if (!messageExists(timestamp, messageSenderId, conversationId)) {
                    // A new message is stored as read when the current user sent it or its
                    // conversation is the one in view; any other new message counts toward
                    // unreadcount.
                    boolean itsMe = currentRegistrant.get("id", "").equals(messageSenderId);
                    boolean viewingChat = ModuleNavigator.currentConversationId != null && ModuleNavigator.currentConversationId.equals(conversationId);
                    if (itsMe || viewingChat) {
                        messageValues.put("read", "1");
                    } else {
                        messageValues.put("read", "0");
                    }

                    DatabaseHelper.insert("conversationmessage", messageValues);
                } else {
                    // The update carries no read column, so a message already read stays read
                    // while body, payload, image and deleted flag take the incoming values.
                    DatabaseHelper.update("conversationmessage", messageValues, "timestamp = " + sqlLiteral(timestamp) + " AND senderid = " + sqlLiteral(messageSenderId) + " AND conversationid = " + sqlLiteral(conversationId));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
