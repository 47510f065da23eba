/*
 * Base activity that applies the current event's language to the resources before the framework's
 * onCreate runs, so later lookups use it.
 */
package com.melvovio.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melvovio.app.utils.EventContext;

public class TCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TCApplication.updateLocale(this, EventContext.getInstance().getEventId());
        super.onCreate(savedInstanceState);
    }
}
