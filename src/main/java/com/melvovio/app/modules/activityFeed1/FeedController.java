/*
 * Fragment that lists the event's activity feed posts from the local database as rows in a
 * vertical scroll view, rebuilding the whole list whenever the hashtag filter changes.
 * openHashtagFilter sets the filter and redraws. The remaining public methods open a mail
 * composer, expose the host activity and navigate to a linked item.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ParamMap;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.MelvovioTextView;

import java.util.regex.Pattern;

/**
 * The event's activity feed, optionally filtered on one hashtag.
 */
public class FeedController extends BaseFragment {

    private LinearLayout posts;
    private TextView filterView;
    /**
     * Null shows every post; a tag shows only posts containing "#tag" followed by a word boundary.
     */
    private String filter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        ScrollView scroll = new ScrollView(c);
        posts = new LinearLayout(c);
        posts.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(posts);
        // Created once and re-added as a header on each filtered redraw.
        filterView = new TextView(c);
        // Runs after the fields above are set, since showPosts uses both posts and filterView.
        showPosts();
        return scroll;
    }

    private void showPosts() {
        // Clears old rows so repeated redraws do not stack duplicates.
        posts.removeAllViews();
        if (filter != null) {
            filterView.setText("#" + filter);
            posts.addView(filterView);
        }
        // Reads posts by the "eventid" fragment argument; without arguments getArguments() is null
        // and this throws.
        for (ParamMap post : DatabaseHelper.findAll("activityfeed", "eventid", getArguments().getString("eventid"))) {
            String message = post.get("message", "");
            // Pattern.quote makes the tag literal and \b needs a boundary after it: with filter
            // "java", "#java rocks" matches but "#javascript" does not.
            if (filter == null || Pattern.compile("#" + Pattern.quote(filter) + "\\b").matcher(message).find()) {
                MelvovioTextView text = new MelvovioTextView(getContext());
                // The post id must parse as an integer, or NumberFormatException stops the redraw.
                text.setText(message, Integer.parseInt(post.get("id")), 0, new FeedClickListener(this));
                posts.addView(text);
            }
        }
    }

    public void openHashtagFilter(String tag) {
        filter = tag;
        showPosts();
    }

    /**
     * Builds a mailto: URI from the address and asks the system for an app that can send to it.
     */
    public void onEmailViewClick(String address) {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    public Activity getInfoboothActivity() {
        return getActivity();
    }

    /**
     * Opens the launcher's module of a "path:launcherId:<L>/detailId:<D>" link on item D.
     */
    public void openItem(String link, int id) {
        // Stripping both prefixes and splitting on "/" turns "path:launcherId:12/detailId:34" into
        // ["12", "34"]; a link without "/" leaves one part and parts[1] throws.
        String[] parts = link.replace("path:launcherId:", "").replace("detailId:", "").split("/");
        // The launcher row supplies the module type id and title used for navigation.
        ParamMap launcher = DatabaseHelper.findOne("launchers", "id", parts[0]);
        Intent intent = new Intent();
        intent.putExtra("eventid", getArguments().getString("eventid"));
        intent.putExtra("launcherid", parts[0]);
        intent.putExtra("detailid", parts[1]);
        Navigation.navigate(getActivity(), intent, launcher.get("moduletypeid"), launcher.get("title", ""));
    }
}
