package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DatabaseWriter;
import com.melvovio.app.utils.session.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PubNubStub;
import stubs.RestStub;

/**
 * Starts the stand-ins once and points the app at them; helpers to log in, launch and wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static RestStub rest;
    protected static PubNubStub pubnub;
    protected TCApplication app;

    @Before
    public void pointAtStandIns() throws Exception {
        if (rest == null) {
            rest = RestStub.start(0);
            pubnub = PubNubStub.start(0);
        }
        AppConfig.apiUrl = "http://127.0.0.1:" + rest.port() + "/";
        AppConfig.pubnubOrigin = "127.0.0.1:" + pubnub.port();
        app = (TCApplication) RuntimeEnvironment.getApplication();
    }

    /** Creates or finds the registrant through the stand-in's login, as the login dialog stores it. */
    protected JSONObject login(String email, String... nameFunctionCompany) throws Exception {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("eventid", "100"));
        pairs.add(new BasicNameValuePair("email", email));
        String[] keys = {"firstname", "name", "function", "company"};
        for (int i = 0; i < nameFunctionCompany.length; i++) {
            pairs.add(new BasicNameValuePair(keys[i], nameFunctionCompany[i]));
        }
        JSONObject registrant = new JSONObject(ApiClient.post("login", pairs, app)).getJSONObject("data");
        DatabaseWriter.insert("registrant", registrant);
        UserSession.setUserId(app, registrant.getString("userid"));
        return registrant;
    }

    protected BaseLauncher launch(String... extras) {
        Intent intent = new Intent(app, BaseLauncher.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<BaseLauncher> controller = Robolectric.buildActivity(BaseLauncher.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Every text the view shows, one per line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
