/*
 * Small view helpers: setting a content description, tinting a drawable, and filling a layout with
 * info cells built from database rows.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.InfoCell;
import com.melvovio.esx20198052.R;

public class IconFactory {

    public static void describeView(View view, String description) {
        view.setContentDescription(description);
    }

    public static Drawable tintedIcon(Context context, int resId, int color) {
        // mutate() gives this drawable its own state, so the filter does not tint other uses of
        // the same resource.
        Drawable icon = context.getDrawable(resId).mutate();
        // SRC_IN keeps the icon's shape and paints every visible pixel in the given color.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return icon;
    }

    /**
     * One cell per row of the table whose column holds the id: its name, and its value as the hint.
     */
    public static void addMetaValueCells(Fragment fragment, String table, String column, String id,
            LinearLayout container, boolean clickable) {
        for (ParamMap row : DatabaseHelper.findAll(table, column, id)) {
            InfoCell cell = new InfoCell(fragment.getContext(), R.layout.cell_info_data_hint);
            // A row without a name or value shows empty text, through the "" default.
            cell.setText(R.id.text, row.get("name", ""));
            cell.setText(R.id.hint, row.get("value", ""));
            // The clickable flag is set on every cell, but no click listener is added here.
            cell.setClickable(clickable);
            container.addView(cell);
        }
    }
}
