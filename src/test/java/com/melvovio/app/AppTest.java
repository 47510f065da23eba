/*
 * Base class for Robolectric tests of the app. Before each test it starts RestStub and PubNubStub,
 * points AppConfig.apiUrl and pubnubOrigin at their ports, and clears the open conversation. After
 * each test it destroys the app's PubNub client and stops both. Its helpers create registrants
 * through the login API, store rows, click views found by their text, fill dialogs, launch
 * BaseLauncher, and drive the main looper either at once with idle or by polling with waitFor.
 */
package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.modules.chat.ModuleNavigator;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DatabaseWriter;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.session.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.PubNubStub;
import stubs.RestStub;

/**
 * Starts the stand-ins for each test and points the app at them; helpers to log in, launch and wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected RestStub rest;
    protected PubNubStub pubnub;
    protected TCApplication app;

    @Before
    public void startStandIns() throws Exception {
        // Port 0 is passed, and the port actually used is read back through port().
        rest = RestStub.start(0);
        pubnub = PubNubStub.start(0);
        AppConfig.apiUrl = "http://127.0.0.1:" + rest.port() + "/";
        AppConfig.pubnubOrigin = "127.0.0.1:" + pubnub.port();
        app = (TCApplication) RuntimeEnvironment.getApplication();
        // Cleared so that no conversation counts as open when a test starts; an open conversation
        // decides whether incoming messages are notified.
        ModuleNavigator.currentConversationId = null;
    }

    @After
    public void stopStandIns() {
        if (TCApplication.getPubNub() != null) TCApplication.getPubNub().destroy();
        rest.stop();
        pubnub.stop();
    }

    /** Creates the registrant in the stand-in with these fields, then stores it as the login dialog does. */
    protected JSONObject login(String email, String... fields) throws Exception {
        JSONObject registrant = registrant(email, fields);
        // The registrant row is stored locally before its userid is saved, so UserSession can then
        // find it through that user.
        DatabaseWriter.insert("registrant", registrant);
        UserSession.setUserId(app, registrant.getString("userid"));
        return registrant;
    }

    protected JSONObject registrant(String email, String... fields) throws Exception {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("eventid", "100"));
        pairs.add(new BasicNameValuePair("email", email));
        // Posts a login for event 100 with this email and reads the registrant id from the data
        // object of the response.
        String id = new JSONObject(ApiClient.post("login", pairs, app)).getJSONObject("data").getString("id");
        // fields come as name and value pairs, such as firstname, Ann, name, Lee, and are applied
        // to the server's record for that id; an odd count throws.
        for (int i = 0; i < fields.length; i += 2) {
            rest.registrants.get(id).put(fields[i], fields[i + 1]);
        }
        return new JSONObject(rest.registrants.get(id));
    }

    /** Stores a row: table, then column and value pairs. */
    protected static void row(String table, String... values) {
        ContentValues row = new ContentValues();
        // An odd count of values throws on the missing last value.
        for (int i = 0; i < values.length; i += 2) {
            row.put(values[i], values[i + 1]);
        }
        // insert replaces a row with a clashing key, so storing the same id twice keeps the latest
        // values.
        DatabaseHelper.insert(table, row);
    }

    protected void sql(String statement) {
        // Opens the same app.db file directly for statements outside DatabaseHelper; the try
        // closes this handle.
        try (SQLiteDatabase db = app.openOrCreateDatabase("app.db", 0, null)) {
            db.execSQL(statement);
        }
    }

    /** Clicks the view that shows this text, or its nearest clickable parent. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        // Climbs to the first clickable ancestor; text that is not shown leaves view null, and the
        // call fails here.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // contentEquals accepts any CharSequence, so styled text matches its plain content; the
        // search is depth first, and the first match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the fields of the latest dialog, then presses its positive button. */
    protected static void answerDialog(String... inputs) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // Fields are gathered in view tree order and inputs[i] goes to the i-th field; a null
        // entry leaves that field unchanged.
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i] != null) fields.get(i).setText(inputs[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    protected BaseLauncher launch(String... extras) {
        Intent intent = new Intent(app, BaseLauncher.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup takes the activity through creation to a resumed, visible state before the looper
        // is idled.
        ActivityController<BaseLauncher> controller = Robolectric.buildActivity(BaseLauncher.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about 5 seconds, idling the looper each time so
        // callbacks posted from background threads get run.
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
        // A view that is not visible contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Empty text views are skipped, and a parent comes before its children, so a screen
        // showing Hello above Hey gives Hello, a newline, Hey and a newline.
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
