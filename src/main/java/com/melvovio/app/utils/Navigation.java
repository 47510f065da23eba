/*
 * Maps a screen type string to a new fragment and shows it in place of whatever fills the
 * activity's content view, setting the activity title. Unknown types change nothing. The intent
 * serves only to carry the fragment's arguments, and each screen shown while the content already
 * holds a fragment goes on the back stack under its type.
 */
package com.melvovio.app.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvovio.app.modules.activityFeed1.FeedController;
import com.melvovio.app.modules.chat.ChatDetailFragment;
import com.melvovio.app.modules.profile.ProfileFragment;
import com.melvovio.app.modules.settings.SettingsFragment;

/**
 * Opens the screens by their module type id, in the activity's content.
 */
public class Navigation {

    public static final String PROFILE = "41";
    public static final String FEED = "43";
    public static final String SETTINGS = "settings";
    public static final String CHAT_DETAIL = "chat_detail";

    public static void navigate(FragmentActivity activity, Intent intent, String type, String title) {
        Fragment fragment;
        if (PROFILE.equals(type)) {
            fragment = new ProfileFragment();
        } else if (FEED.equals(type)) {
            fragment = new FeedController();
        } else if (SETTINGS.equals(type)) {
            fragment = new SettingsFragment();
        } else if (CHAT_DETAIL.equals(type)) {
            fragment = new ChatDetailFragment();
        } else {
            // Unknown type: nothing changes, not even the title.
            return;
        }
        Bundle arguments = intent.getExtras();
        // An empty bundle stands in for missing extras, so getArguments() is not null in the new
        // fragment.
        fragment.setArguments(arguments == null ? new Bundle() : arguments);
        activity.setTitle(title);
        FragmentManager manager = activity.getSupportFragmentManager();
        // replace removes the current content fragment; Back brings it back only because of the
        // back stack entry below.
        FragmentTransaction transaction = manager.beginTransaction().replace(android.R.id.content, fragment);
        // The first screen is the launcher's own, not one to go back from.
        if (manager.findFragmentById(android.R.id.content) != null) {
            // The entry is named by the type, e.g. "settings".
            transaction.addToBackStack(type);
        }
        // commit runs the change later on the main thread and throws if the activity has already
        // saved its state.
        transaction.commit();
    }

    public static void closeFragment(Fragment fragment) {
        // Removed without a back stack entry, so Back does not restore it.
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
