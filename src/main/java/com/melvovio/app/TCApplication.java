/*
 * Process-wide application object that loads configuration and opens the database helper on start,
 * and keeps one PubNub client per event id, built on first request and reused after that. Each
 * client gets a listener that hands incoming messages to ModuleNavigator, which loads channels in
 * the background. updateLocale applies the language chosen for an event to both an activity's and
 * the application's resources. The static accessors read the instance set in onCreate, so they
 * depend on onCreate having run first.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.melvovio.app.modules.chat.ModuleNavigator;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventContext;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.session.UserSession;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TCApplication extends Application {

    /**
     * Set in onCreate; the static methods dereference it, so calling them before the application
     * starts throws NullPointerException.
     */
    private static TCApplication instance;
    /**
     * Keyed by event id and touched only inside the synchronized getPubNubForEvent, which keeps
     * this plain HashMap consistent across threads.
     */
    private final Map<String, PubNub> pubNubs = new HashMap<>();
    private DatabaseHelper database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must come before any client is built, because getPubNubForEvent reads the keys and
        // origin from AppConfig.
        AppConfig.load(this);
        database = new DatabaseHelper(this);
    }

    @Override
    public void onTerminate() {
        // Releases the helper opened in onCreate.
        database.close();
        super.onTerminate();
    }

    public static TCApplication getInstance() {
        return instance;
    }

    /**
     * One client per event. Each hands the messages it receives to the chat module.
     */
    public static synchronized PubNub getPubNubForEvent(String eventId) {
        // When StringUtils reports the id as empty, no client is made and null comes back, so
        // callers such as getPubNub must handle null.
        if (StringUtils.isEmpty(eventId)) {
            return null;
        }
        // Lookup and insert run under the class lock, so two threads asking for the same new event
        // still share one client.
        PubNub pubNub = instance.pubNubs.get(eventId);
        if (pubNub == null) {
            PNConfiguration configuration = new PNConfiguration();
            configuration.setPublishKey(AppConfig.pubnubPublishKey);
            configuration.setSubscribeKey(AppConfig.pubnubSubscribeKey);
            configuration.setOrigin(AppConfig.pubnubOrigin);
            configuration.setSecure(false);
            // The uuid is the registrant id when the session has one, else the device id; it is
            // fixed at creation, so a later login does not change it for an event already cached.
            String registrantId = UserSession.getRegistrantId(instance);
            configuration.setUuid(StringUtils.isEmpty(registrantId) ? DeviceUtils.getDeviceId(instance) : registrantId);
            pubNub = new PubNub(configuration);
            // Each new client gets its own MessageListener.
            pubNub.addListener(new MessageListener());
            instance.pubNubs.put(eventId, pubNub);
        }
        return pubNub;
    }

    public static PubNub getPubNub() {
        // Uses whichever event EventContext holds at call time, so the client returned follows the
        // current event.
        return getPubNubForEvent(EventContext.getInstance().getEventId());
    }

    public static void updateLocale(Activity activity, String eventId) {
        // DeviceUtils gives the language tag for this activity and event, and
        // Locale.forLanguageTag turns it into a Locale.
        Locale locale = Locale.forLanguageTag(DeviceUtils.getLanguage(activity, eventId));
        // Both resource sets are updated, so strings looked up through the activity or the
        // application use the same language.
        for (Resources resources : new Resources[]{activity.getResources(), instance.getResources()}) {
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * Only incoming messages are acted on; status, presence and the other callbacks do nothing.
     */
    private static class MessageListener extends SubscribeCallback {
        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            // A new navigator per message, given the application as context, so the work does not
            // hold any activity.
            new ModuleNavigator().loadChannelsInBackground(instance, message);
        }

        @Override
        public void status(PubNub pubnub, PNStatus status) {
        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        }

        @Override
        public void signal(PubNub pubnub, PNSignalResult signal) {
        }

        @Override
        public void user(PubNub pubnub, PNUserResult user) {
        }

        @Override
        public void space(PubNub pubnub, PNSpaceResult space) {
        }

        @Override
        public void membership(PubNub pubnub, PNMembershipResult membership) {
        }

        @Override
        public void messageAction(PubNub pubnub, PNMessageActionResult messageAction) {
        }
    }
}
