package com.melvovio.app.utils;

import android.view.View;

import androidx.fragment.app.Fragment;

public class FragmentHelper {

    /**
     * The fragment's root view takes the clicks, so none reaches the screen below it.
     */
    public static void setListener(Fragment fragment, View.OnClickListener listener) {
        if (fragment.getView() != null) {
            fragment.getView().setOnClickListener(listener);
        }
    }
}
