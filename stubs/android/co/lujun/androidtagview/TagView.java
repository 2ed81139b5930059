// Stand-in for the AndroidTagView library (not served): one tag, its text and a cross to remove it.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TagView extends LinearLayout {
    final TextView text;
    final TextView cross;

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagCrossClick(int position);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);
    }

    /**
     * Every tag gets one fixed background, padding and cross here; the library draws tags with
     * colours and sizes set on the container.
     */
    public TagView(Context context, String tag) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad / 2, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(pad * 2);
        setBackground(background);

        text = new TextView(context);
        text.setText(tag);
        addView(text);
        cross = new TextView(context);
        cross.setText("\u00d7");
        cross.setPadding(pad, 0, pad / 2, 0);
        addView(cross);
    }

    public String getText() {
        return text.getText().toString();
    }
}
