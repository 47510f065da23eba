package com.melvovio.app.modules.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melvovio.app.AppTest;
import com.melvovio.esx20198052.R;

import org.junit.Test;

public class BaseLauncherTest extends AppTest {

    /** Also the start command: prints what the screen shows. */
    @Test
    public void startsOnTheProfileOfTheLoggedInRegistrant() throws Exception {
        login("ann@example.com", "firstname", "Ann", "name", "Lee", "function", "Speaker", "company", "Acme");
        BaseLauncher launcher = launch();
        View screen = launcher.findViewById(android.R.id.content);
        String shown = texts(screen);
        System.out.println("Screen of " + launcher.getTitle() + ":\n" + shown);
        assertTrue(shown, shown.contains("Ann Lee\nSpeaker\nAcme\n"));
        assertEquals("AL", texts(launcher.findViewById(R.id.initial)).trim());
        assertEquals(View.GONE, launcher.findViewById(R.id.image).getVisibility());
    }
}
