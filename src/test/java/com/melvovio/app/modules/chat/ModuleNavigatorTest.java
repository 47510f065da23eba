/*
 * Exercises the chat side of ModuleNavigator against the servers AppTest starts. loadChannels
 * builds the shared setup and waits until channel loading has sent two completion broadcasts. The
 * tests then check subscriptions and push channels, the summary columns of the conversation row,
 * sending and receiving messages, notifications, opening and creating one-on-one chats, push
 * handling, linked item descriptions, and saving the same message twice.
 */
package com.melvovio.app.modules.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.AppTest;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.esx20198052.R;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.enums.PNPushType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ModuleNavigatorTest extends AppTest {

    private BaseLauncher launcher;
    /**
     * Registrant ids of Ann and Bob and the id of their conversation, all set by loadChannels.
     */
    private String ann, bob, conversation;
    /**
     * Actions of the completion broadcasts received so far, counted by loadChannels.
     */
    private final List<String> completed = new ArrayList<>();

    /** Ann is logged in; Bob started a conversation with her (channel chat-1) and said "Hello" in it. */
    private void loadChannels() throws Exception {
        ann = registrant("ann@example.com", "firstname", "Ann", "name", "Lee").getString("id");
        JSONObject b = registrant("bob@example.com", "firstname", "Bob", "name", "Stone");
        bob = b.getString("id");
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("eventid", "100"));
        pairs.add(new BasicNameValuePair("pubnubchannelid", "chat-1"));
        // Bob's user creates the conversation and lists Ann's id in a JSON array, making Ann its
        // other member.
        pairs.add(new BasicNameValuePair("registrants", "[" + ann + "]"));
        pairs.add(new BasicNameValuePair("userid", b.getString("userid")));
        conversation = new JSONObject(ApiClient.post("conversation/add", pairs, app)).getJSONObject("data").getString("id");
        login("ann@example.com");
        // Bob's row is stored locally so his name is known on this side, as the summary author Bob
        // Stone in the first test shows.
        row("registrant", "id", bob, "eventid", "100", "firstname", "Bob", "name", "Stone");
        // Published before loadChannels runs, so Hello is already in the channel when channels
        // load.
        publishAsBob("Hello", 1700000000);
        launcher = launch();
        // Registered before loading starts, so no completion broadcast can be missed.
        ModuleNavigator.registerReceiver(app, "TC.PUBNUB.loading_channels_completed", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent.getAction());
            }
        });
        ModuleNavigator.loadChannels(launcher);
        // Polls, idling the looper, until two broadcasts have arrived.
        waitFor(() -> completed.size() == 2);
    }

    private void publishAsBob(String body, long timestamp) {
        // A separate client with Bob's id as uuid, the app's keys and the origin AppTest set;
        // secure is off, so it connects to that origin without TLS.
        PNConfiguration c = new PNConfiguration();
        c.setPublishKey(AppConfig.pubnubPublishKey);
        c.setSubscribeKey(AppConfig.pubnubSubscribeKey);
        c.setOrigin(AppConfig.pubnubOrigin);
        c.setSecure(false);
        c.setUuid(bob);
        PubNub client = new PubNub(c);
        try {
            // The message is built as text, so body must hold no quote or backslash; the pn_gcm
            // alert gives Bob as the notification title and the body as its text.
            client.publish().channel("chat-1").message(JsonParser.parseString("{\"messageBody\":\"" + body
                    + "\",\"messageSenderId\":\"" + bob + "\",\"messageTimestamp\":" + timestamp
                    + ",\"messageConversationId\":\"" + conversation
                    + "\",\"pn_gcm\":{\"data\":{\"alert\":{\"title\":\"Bob\",\"body\":\"" + body + "\"}}}}")).sync();
        } catch (Exception e) {
            // A failed publish fails the test.
            throw new AssertionError(e);
        }
        client.destroy();
    }

    private ParamMap chat() {
        // Read fresh on every call, so waitFor conditions see later writes.
        return DatabaseHelper.findOne("conversation", "id", conversation);
    }

    private List<Notification> notifications() {
        // Every notification posted so far, taken from the shadow of the notification manager.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void loadsChannelsSubscribesPushesAndFetchesHistory() throws Exception {
        String device = DeviceUtils.getDeviceId(app);
        // Push is enabled for event 100 before loading, and the stale conversation 99 gets a push
        // registration below.
        PushSettings.setPushEnabled("100", true);
        row("conversation", "id", "99", "eventid", "100", "pubnubchannelid", "stale");
        // Launched first so that the app has a PubNub client to register the stale channel with.
        launch();
        TCApplication.getPubNub().addPushNotificationsOnChannels().channels(Arrays.asList("stale"))
                .pushType(PNPushType.GCM).deviceId(device).sync();
        loadChannels();

        // Bob, as the other member of the one-on-one chat, is recorded on its row.
        assertEquals(bob, chat().get("one_on_one_registrant_id"));
        List<String> channels = TCApplication.getPubNub().getSubscribedChannels();
        assertTrue(channels.containsAll(Arrays.asList("chat-1", "personal-" + ann)));
        assertFalse(channels.contains("stale"));
        // The sets must be exactly equal, so the stale registration must be gone, leaving only
        // chat-1 and Ann's personal channel.
        waitFor(() -> pubnub.pushChannels(device).equals(new java.util.HashSet<>(Arrays.asList("chat-1", "personal-" + ann))));
        assertEquals("Hello", chat().get("lastmessage"));
        assertEquals("1700000000", chat().get("lastmessagedate"));
        assertEquals("Bob Stone", chat().get("lastmessageauthor"));
        // Hello came from Bob, so it counts as one unread message.
        assertEquals("1", chat().get("unreadcount"));
    }

    @Test
    public void sentMessagesComeBackAndSummarizeTheConversation() throws Exception {
        loadChannels();
        // Launcher 5 of module type 2 and exhibitor 9 let the payload path below resolve to Booth
        // Co.
        row("launchers", "id", "5", "moduletypeid", "2");
        row("exhibitors", "id", "9", "name", "Booth Co");
        ModuleNavigator.sendText(launcher, conversation, "Hi");
        waitFor(() -> "Hi".equals(chat().get("lastmessage")));
        // Ann's own message is stored as read.
        assertEquals("1", DatabaseHelper.findOne("conversationmessage", "messagebody", "Hi").get("read"));
        assertEquals("Ann Lee", chat().get("lastmessageauthor"));
        // Each send starts at least a second after the previous one was summarized.
        Thread.sleep(1000);
        ModuleNavigator.sendMessageWithImage(launcher, conversation, "http://img/1.png", "Look");
        waitFor(() -> "\uD83D\uDCF7 Look".equals(chat().get("lastmessage")));
        Thread.sleep(1000);
        ModuleNavigator.sendPayload(launcher, conversation, "path:launcherId:5/detailId:9");
        // A linked item path is summarized by the item's name.
        waitFor(() -> "Booth Co".equals(chat().get("lastmessage")));

        // The latest entry on chat-1 is the payload message; its push parts carry event id 100 and
        // Ann's full name as the alert title.
        JsonObject sent = TCApplication.getPubNub().history().channel("chat-1").count(1).sync()
                .getMessages().get(0).getEntry().getAsJsonObject();
        assertEquals("100", sent.getAsJsonObject("pn_apns").getAsJsonObject("aps").getAsJsonObject("payload").get("eventid").getAsString());
        assertEquals("Ann Lee", sent.getAsJsonObject("pn_gcm").getAsJsonObject("data").getAsJsonObject("alert").get("title").getAsString());
    }

    @Test
    public void receivedMessagesAreStoredAndNotifiedUnlessTheChatIsOpen() throws Exception {
        loadChannels();
        publishAsBob("Yo", 1700000001);
        // Yo from Bob, with the conversation not open, gives one notification and a second unread
        // message.
        waitFor(() -> notifications().size() == 1);
        assertEquals("Yo", chat().get("lastmessage"));
        assertEquals("2", chat().get("unreadcount"));

        // With the conversation marked open, its next message is stored but is neither counted as
        // unread nor notified.
        ModuleNavigator.currentConversationId = conversation;
        publishAsBob("Again", 1700000002);
        waitFor(() -> "Again".equals(chat().get("lastmessage")));
        // A short pause gives any late unread count or notification time to appear before the test
        // checks that none did.
        Thread.sleep(200);
        assertEquals("2", chat().get("unreadcount"));
        assertEquals(1, notifications().size());
        ModuleNavigator.currentConversationId = null;
    }

    @Test
    public void opensTheExistingOneOnOneChatAndSendsFromIt() throws Exception {
        loadChannels();
        // Bob already shares a conversation with Ann, so that one opens, shows his name as the
        // title and is marked open.
        ModuleNavigator.openOneOnOneChat(launcher, bob, null, null);
        idle();
        assertEquals("Bob Stone", launcher.getTitle());
        assertEquals(conversation, ModuleNavigator.currentConversationId);
        assertTrue(texts(launcher.findViewById(android.R.id.content)).startsWith("Hello\n"));
        // The chat screen is a LinearLayout whose second child is the message field.
        LinearLayout screen = (LinearLayout) launcher.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        ((EditText) screen.getChildAt(1)).setText("Hey");
        click(screen, "Send");
        waitFor(() -> texts(screen).startsWith("Hello\nHey\n"));
    }

    @Test
    public void createsANewOneOnOneChatThenOpensIt() throws Exception {
        loadChannels();
        // Carol has no conversation with Ann yet, so one must be created first.
        String carol = registrant("carol@example.com", "firstname", "Carol").getString("id");
        ModuleNavigator.openOneOnOneChat(launcher, carol, new ProgressDialog(launcher), null);
        waitFor(() -> launcher.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChatDetailFragment);
        String id = ModuleNavigator.currentConversationId;
        ParamMap created = DatabaseHelper.findOne("conversation", "id", id);
        assertEquals(carol, created.get("one_on_one_registrant_id"));
        // The app is subscribed to the channel recorded for the new conversation.
        assertTrue(TCApplication.getPubNub().getSubscribedChannels().contains(created.get("pubnubchannelid")));

        // An unknown registrant id ends in the error toast.
        ModuleNavigator.openOneOnOneChat(launcher, "404", new ProgressDialog(launcher), null);
        waitFor(() -> "Something went wrong, this should not happen".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushMessageResubscribesThenNotifies() throws Exception {
        login("ann@example.com");
        launch();
        Intent push = new Intent().putExtra("title", "Bob").putExtra("body", "Hi");
        // A push for event 100 shows Bob as the title and subscribes the app to Ann's personal
        // channel.
        new ModuleNavigator().handlePushMessage(app, "100", push);
        assertEquals("Bob", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(TCApplication.getPubNub().getSubscribedChannels().contains("personal-" + UserSession.getRegistrantId(app)));
    }

    @Test
    public void linkedMessagesDescribeTheirItem() {
        // Each entry holds a table, a module type id, a name column and a value; launcher i gets
        // that type, and item 7 of the table gets the value.
        String[][] rows = {{"exhibitors", "2", "name", "E"}, {"sessions", "10", "name", "S"}, {"speakers", "40", "firstname", "P"},
                {"sponsors", "19", "name", "O"}, {"contacts", "14", "firstname", "C"}, {"places", "45", "title", "L"}};
        for (int i = 0; i < rows.length; i++) {
            row("launchers", "id", "" + i, "moduletypeid", rows[i][1]);
            row(rows[i][0], "id", "7", rows[i][2], rows[i][3]);
            ModuleNavigator.LinkedMessageObject item = new ModuleNavigator.LinkedMessageObject(app, "m", "path:launcherId:" + i + "/detailId:7");
            assertTrue(item.title, item.title.startsWith(rows[i][3]));
            assertFalse(item.isEmpty);
            // Detail id 8 has no row, so the item is empty.
            assertTrue(new ModuleNavigator.LinkedMessageObject(app, "m", "path:launcherId:" + i + "/detailId:8").isEmpty);
        }
        // Module type 102 yields the access denied icon and keeps the message text as the
        // subtitle.
        row("launchers", "id", "6", "moduletypeid", "102");
        ModuleNavigator.LinkedMessageObject denied = new ModuleNavigator.LinkedMessageObject(app, "m", "path:launcherId:6/detailId:1");
        assertEquals(R.drawable.icon_acces_denied, denied.iconResId);
        assertEquals("m", denied.subtitle);
        // Launcher 77 has no row, which gives the no-access title and no preview.
        ModuleNavigator.LinkedMessageObject missing = new ModuleNavigator.LinkedMessageObject(app, "m", "path:launcherId:77/detailId:1");
        assertEquals("You have no access to this item", missing.title);
        assertNull(missing.preview);
        // A path with no detail id leaves moduleTypeId null.
        assertNull(new ModuleNavigator.LinkedMessageObject(app, "m", "path:launcherId:6").moduleTypeId);
    }

    @Test
    public void savingAMessageAgainUpdatesItAndKeepsTheReadFlag() {
        JsonElement message = JsonParser.parseString("{\"messageBody\":\"A\",\"messageSenderId\":\"5\","
                + "\"messageTimestamp\":1700000000,\"messageConversationId\":\"3\"}");
        ModuleNavigator.saveMessage(app, message);
        // Marks the stored message read directly in the database.
        sql("UPDATE conversationmessage SET read = '1'");
        message.getAsJsonObject().addProperty("messageBody", "B");
        // Only the body changed, so the second save must find the same row through the message's
        // other fields.
        ModuleNavigator.saveMessage(app, message);
        List<ParamMap> rows = DatabaseHelper.findAll("conversationmessage");
        assertEquals(1, rows.size());
        assertEquals("B", rows.get(0).get("messagebody"));
        assertEquals("1", rows.get(0).get("read"));
    }
}
