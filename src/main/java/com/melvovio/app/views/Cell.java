/*
 * Lays out one clickable horizontal row with 12 dp padding: an optional icon, a title that takes
 * the remaining width and, in the arrow form, a trailing chevron.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.UiUtils;

/**
 * One row of a list: an icon or an arrow beside its title.
 */
public class Cell extends LinearLayout {

    public TextView title;

    public Cell(Context context, String text, boolean arrow) {
        // The cast selects the Drawable constructor, so an arrow cell never has an icon; the
        // chevron is added after the title and so sits at the right end.
        this(context, text, (Drawable) null);
        if (arrow) {
            TextView chevron = new TextView(context);
            chevron.setText("\u203A");
            addView(chevron);
        }
    }

    public Cell(Context context, String text, Drawable icon) {
        super(context);
        int padding = UiUtils.dpToPx(12, context);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            image.setPadding(0, 0, padding, 0);
            addView(image);
        }
        title = new TextView(context);
        title.setText(text);
        // Width 0 with weight 1 gives the title all the space the icon and chevron leave.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
