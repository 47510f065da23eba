package com.melvovio.app.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import com.melvovio.app.AppTest;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.profile.ProfileFragment;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.session.UserSession;
import com.melvovio.esx20198052.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsFragmentTest extends AppTest {

    private BaseLauncher launcher;

    private View openSettings() {
        launcher = launch();
        click(launcher.findViewById(android.R.id.content), "Settings");
        return launcher.findViewById(android.R.id.content);
    }

    /** Clicks the view as accessibility does, then the menu item with this title. */
    private String choose(int view, String title) {
        launcher.findViewById(view).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            items.append(list.getItemAtPosition(i)).append('\n');
            if (title.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        idle();
        return items.toString();
    }

    @Test
    public void showsTheSettingsOfTheEventAndUser() throws Exception {
        login("ann@example.com");
        row("app", "id", "1", "loginmode", "loginenabled", "privacyurl", "http://privacy");
        assertEquals("Language\nEnglish\nDistance unit\nKilometres\nAllow push notifications\nPrivacy policy\n"
                + "Log out\nVersion 1.0\n", texts(openSettings()));

        UserSession.clear(app);
        sql("DELETE FROM events");
        assertEquals("Language\nEnglish\nDistance unit\nKilometres\nPrivacy policy\nVersion 1.0\n", texts(openSettings()));
    }

    @Test
    public void changesTheLanguageToASupportedOne() throws Exception {
        row("eventlanguages", "id", "3", "eventid", "100", "language", "xx");
        row("eventlanguages", "id", "4", "eventid", "100");
        openSettings();
        assertEquals("English\nDutch\n", choose(R.id.language, "Dutch"));
        assertEquals("nl", DeviceUtils.getLanguage(app, "100"));
        assertEquals(415, shadowOf(launcher).getResultCode());
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ProfileFragment);
        assertTrue(texts(launcher.findViewById(android.R.id.content)).contains("Instellingen"));
    }

    @Test
    public void comesBackFromAScreenOpenedOverIt() throws Exception {
        String shown = texts(openSettings());
        Navigation.navigate(launcher, new Intent(), Navigation.FEED, "Feed");
        idle();
        launcher.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(shown, texts(launcher.findViewById(android.R.id.content)));
    }

    @Test
    public void changesTheDistanceUnit() throws Exception {
        openSettings();
        assertEquals("Kilometres\nMiles\n", choose(R.id.metric, "Miles"));
        assertEquals(DistanceUnit.MILES, DeviceUtils.getDistanceUnit(app));
        assertTrue(texts(launcher.findViewById(R.id.metric)).contains("Miles"));
    }

    @Test
    public void pushSwitchRegistersAndRemovesPush() throws Exception {
        login("ann@example.com");
        row("pushtoken", "id", "7", "eventid", "100");
        openSettings();
        TCApplication.getPubNub().subscribe().channels(Collections.singletonList("chat-1")).execute();
        String device = DeviceUtils.getDeviceId(app);

        launcher.findViewById(R.id.switchview).performClick();
        waitFor(() -> rest.pushEnabled.contains("100/" + device) && pubnub.pushChannels(device).contains("chat-1"));
        launcher.findViewById(R.id.switchview).performClick();
        waitFor(() -> rest.pushEnabled.isEmpty() && pubnub.pushChannels(device).isEmpty());
    }

    @Test
    public void logoutInLoginModeRelaunches() throws Exception {
        login("ann@example.com");
        openSettings();
        launcher.findViewById(R.id.logout).performClick();
        assertFalse(UserSession.isLoggedIn(app));
        assertEquals(BaseLauncher.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutOfflineAsksFirstThenClosesTheSettings() throws Exception {
        login("ann@example.com");
        row("app", "id", "1", "loginmode", "private");
        openSettings();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launcher.findViewById(R.id.logout).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        idle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
        answerDialog();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ProfileFragment);
        assertTrue(UserSession.isLoggedIn(app));
    }

    @Test
    public void privacyCellOpensThePolicy() throws Exception {
        row("app", "id", "1", "loginmode", "loginenabled", "privacyurl", "http://privacy");
        click(openSettings().findViewById(R.id.privacy_container), "Privacy policy");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://privacy", intent.getDataString());
    }
}
