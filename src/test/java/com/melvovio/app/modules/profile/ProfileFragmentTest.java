package com.melvovio.app.modules.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import com.melvovio.app.AppTest;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.profile.update.ProfileManager;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.PushSettings;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.esx20198052.R;
import com.pubnub.api.enums.PNPushType;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileFragmentTest extends AppTest {

    private BaseLauncher launcher;

    private String screen() {
        return texts(launcher.findViewById(android.R.id.content));
    }

    private ProfileFragment fragment() {
        return (ProfileFragment) launcher.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsHeaderAndCellsFromTheRows() throws Exception {
        String id = login("ann@example.com", "firstname", "Ann", "name", "Lee", "company", "Acme",
                "imageurl", "http://127.0.0.1:1/ann.png", "scancode", "A-123").getString("id");
        row("registrantmetavalue", "id", "1", "registrantid", id, "name", "Diet", "value", "Vegan");
        row("interests", "id", "1", "registrantid", id, "name", "Music", "isdeleted", "0");
        row("interests", "id", "2", "registrantid", id, "name", "Golf", "isdeleted", "0");
        row("interests", "id", "3", "registrantid", id, "name", "Gone", "isdeleted", "1");
        row("mood", "id", "1", "registrantid", id, "name", "Happy", "isdeleted", "0");
        row("checkin", "id", "1", "eventid", "100", "registrantid", id, "name", "Hall A");
        row("app", "id", "1", "loginmode", "loginenabled", "privacyurl", "http://privacy");
        launcher = launch();

        assertTrue(screen(), screen().contains("Ann Lee\nAcme\nPersonal info\n›\nA-123\nDiet\nVegan\nInterests\nMusic, Golf\n"
                + "Status\nHappy\nHall A\nTravel details\nSettings\nAllow push notifications\nPrivacy policy\nLog out\n"));
        assertEquals("Ann Lee Acme", launcher.findViewById(R.id.header_container).getContentDescription());
        assertEquals(View.GONE, launcher.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.initial).getVisibility());
        assertTrue(((ImageView) launcher.findViewById(R.id.barcode)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void travelDetailsAndPrivacyCellsOpenTheirContent() throws Exception {
        String id = login("ann@example.com").getString("id");
        row("traveldetails", "id", "1", "registrantid", id, "title", "Flight", "description", "KL123");
        row("app", "id", "1", "loginmode", "loginenabled", "privacyurl", "http://privacy");
        launcher = launch();
        click(launcher.findViewById(R.id.container_2), "Travel details");
        assertEquals("Flight KL123", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0));
        click(launcher.findViewById(R.id.container_5), "Privacy policy");
        assertEquals("http://privacy", shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void addsInterestsAndShowsAnErrorOnceEveryFiveSeconds() throws Exception {
        login("ann@example.com", "firstname", "Ann");
        launcher = launch();
        for (String interest : new String[]{"Chess", "Golf"}) {
            click(launcher.findViewById(R.id.container_1), "Interests");
            answerDialog(interest);
            waitFor(() -> screen().contains("Interests\nChess" + (interest.equals("Golf") ? ", Golf\n" : "\n")));
        }

        click(launcher.findViewById(R.id.container_1), "Interests");
        answerDialog(" ");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("interest must not be empty", ShadowToast.getTextOfLatestToast());
        click(launcher.findViewById(R.id.container_1), "Interests");
        answerDialog("");
        Thread.sleep(1000);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(launcher.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertFalse(fragment().messageShown);
    }

    @Test
    public void updatesPersonalInfoLocallyAndOnTheServer() throws Exception {
        String id = login("ann@example.com", "firstname", "Ann", "name", "Lee").getString("id");
        launcher = launch();
        click(launcher.findViewById(R.id.container_1), "Personal info");
        answerDialog("Anna", null, "Acme");
        waitFor(() -> "Acme".equals(rest.registrants.get(id).get("company")));
        waitFor(() -> screen().contains("Anna Lee\nAcme\n"));
        assertEquals("Anna", UserSession.getCurrentRegistrant(app).get("firstname"));

        rest.registrants.remove(id);
        click(launcher.findViewById(R.id.container_1), "Personal info");
        answerDialog("Annie");
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Annie", UserSession.getCurrentRegistrant(app).get("firstname"));
    }

    @Test
    public void setsTheStatus() throws Exception {
        login("ann@example.com", "firstname", "Ann");
        launcher = launch();
        click(launcher.findViewById(R.id.container_1), "Status");
        answerDialog("Busy");
        waitFor(() -> screen().contains("Status\nBusy\n"));
    }

    @Test
    public void pushSwitchEnablesAndDisablesPush() throws Exception {
        login("ann@example.com", "firstname", "Ann");
        row("pushtoken", "id", "7", "eventid", "100");
        launcher = launch();
        String device = DeviceUtils.getDeviceId(app);
        TCApplication.getPubNub().addPushNotificationsOnChannels().channels(Collections.singletonList("news"))
                .pushType(PNPushType.GCM).deviceId(device).sync();

        launcher.findViewById(R.id.container_4).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        waitFor(() -> rest.pushEnabled.contains("100/" + device));
        assertTrue(PushSettings.isPushEnabled("100"));

        launcher.findViewById(R.id.switchview).performClick();
        waitFor(() -> rest.pushEnabled.isEmpty() && pubnub.pushChannels(device).isEmpty());
        assertFalse(PushSettings.isPushEnabled("100"));
    }

    @Test
    public void logoutInLoginModeClearsTheSessionAndAsksForTheLogin() throws Exception {
        login("ann@example.com", "firstname", "Ann");
        launcher = launch();
        waitFor(() -> fragment().synced);
        click(launcher.findViewById(R.id.container_6), "Log out");
        assertFalse(UserSession.isLoggedIn(app));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutWhenNotSyncedAndOfflineAsksFirst() throws Exception {
        String id = login("ann@example.com", "firstname", "Ann").getString("id");
        rest.registrants.remove(id);
        row("app", "id", "1", "loginmode", "private");
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        launcher = launch();
        Thread.sleep(300);
        idle();
        assertFalse(fragment().synced);
        click(launcher.findViewById(R.id.container_6), "Log out");
        assertTrue(UserSession.isLoggedIn(app));
        answerDialog();
        assertFalse(UserSession.isLoggedIn(app));
        Intent relaunch = shadowOf(launcher).getNextStartedActivity();
        assertEquals("100", relaunch.getStringExtra("eventid"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void logsInWithTheEmailTyped() throws Exception {
        registrant("bob@example.com", "firstname", "Bob", "name", "Stone");
        launcher = launch();
        click(launcher.findViewById(R.id.container_6), "Log in");
        answerDialog("");
        waitFor(() -> "email is required".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserSession.isLoggedIn(app));

        click(launcher.findViewById(R.id.container_6), "Log in");
        answerDialog("bob@example.com");
        waitFor(() -> launcher.isFinishing());
        launcher = Robolectric.buildActivity(BaseLauncher.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(screen(), screen().startsWith("BS\nBob Stone\n"));
    }

    @Test
    public void refreshStoresTheServersRegistrant() throws Exception {
        String id = login("ann@example.com", "firstname", "Ann").getString("id");
        rest.registrants.get(id).put("company", "NewCo");
        launcher = launch();
        waitFor(() -> screen().contains("NewCo"));
        assertTrue(fragment().synced);
    }

    @Test
    public void postsMetavalues() throws Exception {
        login("ann@example.com");
        ProfileManager.updateMetavalues(app, new JSONArray().put(new JSONObject().put("name", "Diet")));
        waitFor(() -> rest.metavalues.contains("[{\"name\":\"Diet\"}]"));
    }
}
