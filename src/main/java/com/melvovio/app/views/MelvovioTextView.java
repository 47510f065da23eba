/*
 * setText wraps the text in a spannable and runs the four patterns over it in array order. Each
 * match that no earlier span overlaps gets a clickable span. A click on that span passes the
 * listener the mode of its pattern, the matched text, and the id and type given to setText. The
 * link movement method lets the spans receive taps.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text whose hashtags, e-mail addresses, links and in-app links are clickable.
 */
public class MelvovioTextView extends TextView {

    public interface ModeClickListener {
        void onModeClick(Context context, int mode, String tag, int id, int type);
    }

    /**
     * Modes: 0 = hashtag, 2 = e-mail, 4 = link, 5 = action. An earlier pattern wins an overlap.
     */
    private static final Pattern[] PATTERNS = {
            Pattern.compile("path:launcherId:\\d+/detailId:\\d+"),
            Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"),
            Pattern.compile("https?://\\S+"),
            Pattern.compile("#\\w+")};
    /**
     * Parallel to PATTERNS: MODES[i] is reported for a match of PATTERNS[i].
     */
    private static final int[] MODES = {5, 2, 4, 0};

    public MelvovioTextView(Context context) {
        super(context);
    }

    public void setText(String text, final int id, final int type, final ModeClickListener listener) {
        SpannableString spannable = new SpannableString(text);
        for (int i = 0; i < PATTERNS.length; i++) {
            final int mode = MODES[i];
            Matcher matcher = PATTERNS[i].matcher(text);
            while (matcher.find()) {
                if (spannable.getSpans(matcher.start(), matcher.end(), ClickableSpan.class).length > 0) {
                    continue;
                }
                final String tag = matcher.group();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        listener.onModeClick(getContext(), mode, tag, id, type);
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        // Without this movement method the spans would not react to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
