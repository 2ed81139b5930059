/*
 * Collects pattern, colour and listener entries through chained addMentionPattern calls. applyTo
 * then scans the view's current text once per pattern, in the order added, and attaches a
 * ClickableSpan to each match. Tapping a span calls that entry's listener with the matched text.
 */
package app.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns every match of the added patterns in a TextView's text into a coloured, tappable span.
 */
public class LinkifyHelper {

    public interface OnMentionClickListener {
        void onMentionClick(String match);
    }

    private static class Mention {
        Pattern pattern;
        int color;
        OnMentionClickListener listener;
    }

    private final List<Mention> mentions = new ArrayList<>();

    /**
     * Returns this so calls can be chained; entries are kept in the order added.
     */
    public LinkifyHelper addMentionPattern(Pattern pattern, int color, OnMentionClickListener listener) {
        Mention mention = new Mention();
        mention.pattern = pattern;
        mention.color = color;
        mention.listener = listener;
        mentions.add(mention);
        return this;
    }

    public void applyTo(TextView textView) {
        // Reads the text already in the view, so setText must come before applyTo, and text set
        // later carries no spans.
        SpannableString text = new SpannableString(textView.getText());
        for (final Mention mention : mentions) {
            Matcher matcher = mention.pattern.matcher(text);
            // Each pattern runs over the whole text, so where matches of two patterns overlap,
            // both spans are set on that range.
            while (matcher.find()) {
                // The listener gets the whole match, as written (group 0).
                final String match = matcher.group();
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        mention.listener.onMentionClick(match);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        // Only the colour is set; without super.updateDrawState the default link
                        // underline is not drawn.
                        paint.setColor(mention.color);
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
        // LinkMovementMethod routes taps to the spans' onClick; without it the spans don't
        // respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
