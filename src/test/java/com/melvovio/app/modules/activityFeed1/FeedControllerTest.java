/*
 * Seeds four feed posts for event 100 and a profile launcher with id 3, opens the feed through
 * BaseLauncher, then clicks the spans MelvovioTextView builds in the posts. The tests check four
 * things: a hashtag filters the feed, mail and web spans start their intents, an in-app path opens
 * the profile fragment on its detail id, and an empty tag only shows an error toast.
 */
package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.AppTest;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.profile.ProfileFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.views.MelvovioTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedControllerTest extends AppTest {

    private BaseLauncher launcher;

    @Before
    public void openFeed() {
        row("activityfeed", "id", "1", "eventid", "100", "message", "Talk on #tech today");
        row("activityfeed", "id", "2", "eventid", "100", "message", "Mail info@example.org or see https://example.org");
        // Post 3 holds both an in-app path and #tech, so it serves the path test and also appears
        // among the #tech results.
        row("activityfeed", "id", "3", "eventid", "100", "message", "Open path:launcherId:3/detailId:4 #tech");
        // #technical is a different tag, so the #tech results must leave this post out.
        row("activityfeed", "id", "4", "eventid", "100", "message", "Nothing #technical");
        row("launchers", "id", "3", "moduletypeid", Navigation.PROFILE, "title", "Profile");
        launcher = launch("module", Navigation.FEED);
    }

    /** Clicks the span showing this text in the first post that has it. */
    private void clickSpan(String text) {
        // Posts are searched for among the children of the first child of the content view's first
        // child.
        ViewGroup posts = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        posts = (ViewGroup) posts.getChildAt(0);
        for (int i = 0; i < posts.getChildCount(); i++) {
            View post = posts.getChildAt(i);
            if (post instanceof MelvovioTextView) {
                Spanned spanned = (Spanned) ((MelvovioTextView) post).getText();
                for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                        // onClick is called directly rather than through a touch, and the looper
                        // is then idled so the work the click posts gets run.
                        span.onClick(post);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void hashtagShowsOnlyItsPosts() {
        clickSpan("#tech");
        // The tag heads the filtered screen, followed only by posts 1 and 3.
        assertEquals("#tech\nTalk on #tech today\nOpen path:launcherId:3/detailId:4 #tech\n",
                texts(launcher.findViewById(android.R.id.content)));
    }

    @Test
    public void emailAndWebLinksStartTheirIntents() {
        clickSpan("info@example.org");
        Intent mail = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());
        clickSpan("https://example.org");
        Intent web = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org", web.getDataString());
    }

    @Test
    public void inAppLinkOpensItsModuleOnTheItem() {
        clickSpan("path:launcherId:3/detailId:4");
        ProfileFragment opened = (ProfileFragment) launcher.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detail id 4 from the path reaches the fragment as its detailid argument, and the title
        // comes from launcher row 3.
        assertEquals("4", opened.getArguments().getString("detailid"));
        assertEquals("Profile", launcher.getTitle());
    }

    @Test
    public void emptyTagOnlyShowsAnError() {
        FeedController feed = (FeedController) launcher.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Mode 0 is the hashtag mode, called here with an empty tag, post id 1 and type 0; the
        // feed must stay shown afterwards.
        new FeedClickListener(feed).onModeClick(launcher, 0, "", 1, 0);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(feed.isVisible());
    }
}
