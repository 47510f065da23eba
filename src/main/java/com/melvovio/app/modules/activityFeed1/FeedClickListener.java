/*
 * Routes taps on marked spans in a feed text view to the feed controller. An empty tag shows a
 * short localized error toast; otherwise the mode picks hashtag filtering, e-mail handling, link
 * opening or item opening.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.widget.Toast;

import com.melvovio.app.utils.ActivityLinks;
import com.melvovio.app.utils.LocalizedStrings;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.views.MelvovioTextView;

class FeedClickListener implements MelvovioTextView.ModeClickListener {

    final FeedController controller;

    FeedClickListener(FeedController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onModeClick(Context context, int mode, String tag, int id, int type) {
        if (StringUtils.isEmpty(tag)) {
            // The toast is shown on the passed context, but the message is looked up through the
            // controller's context.
            Toast.makeText(context, LocalizedStrings.LocaleStrings.getString(controller.getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Modes: 0 = hashtag, 2 = e-mail, 4 = link, 5 = action
        switch (mode) {
            case 0:
                // Drops the first character of the trimmed tag, so "#news" filters on "news"; a
                // one-character tag gives an empty filter.
                controller.openHashtagFilter(tag.trim().substring(1));
                break;
            case 2:
                // Unlike the other modes, the tag is passed untrimmed.
                controller.onEmailViewClick(tag);
                break;
            case 4:
                ActivityLinks.openLink(controller.getInfoboothActivity(), tag.trim());
                break;
            case 5:
                controller.openItem(tag.trim(), id);
                break;
            // Any other mode is ignored without feedback.
            default:
                break;
        }
    }

}
