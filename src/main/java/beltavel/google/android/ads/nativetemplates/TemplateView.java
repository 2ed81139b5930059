/*
 * Builds its child views in code rather than from a layout: a padded vertical column holding a
 * bold headline, the body text and a button. setNativeAd copies the ad's three text fields into
 * them.
 */
package beltavel.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Shows a native ad's headline, body and call to action.
 */
public class TemplateView extends FrameLayout {
    private TextView headline;
    private TextView body;
    private Button callToAction;

    /**
     * Only the two-argument constructor is defined, the one used when the view is inflated from
     * XML.
     */
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Converts 8dp to pixels: density 2.0 gives 16 px of padding on each side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);

        headline = new TextView(context);
        headline.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(headline);
        body = new TextView(context);
        column.addView(body);
        callToAction = new Button(context);
        column.addView(callToAction);

        addView(column);
    }

    /**
     * setText accepts null, so any field the ad lacks leaves its view empty.
     */
    public void setNativeAd(NativeAd nativeAd) {
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
    }
}
