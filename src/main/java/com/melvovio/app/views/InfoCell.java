/*
 * Inflates the given layout straight into this frame, then lets callers fill its text views by id
 * and set one click listener for the whole cell.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A cell from a layout, whose text views are set by id.
 */
public class InfoCell extends FrameLayout {

    public InfoCell(Context context, int layout) {
        super(context);
        LayoutInflater.from(context).inflate(layout, this, true);
    }

    /**
     * id must name a TextView in the inflated layout.
     */
    public void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public void setListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
