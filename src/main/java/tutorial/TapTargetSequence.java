/*
 * Runs a tutorial overlay on an activity. The Builder fills in colour, timing, targets and
 * listener. start() then adds a full-screen Spotlight layer to the activity's content frame and
 * fades it in. Each next() call advances the index and has Spotlight swap in the next target's
 * view and move the hole. Past the last target, next() fades the layer out, removes it and
 * notifies the listener. Targets and listener must be set before start(), and start() must run
 * before any next().
 */
package tutorial;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Shows its targets one after another over the activity: the screen is dimmed except for a clear
 * circle around the current anchor, and the target's own view is shown below (or above) it.
 */
public class TapTargetSequence {
    private final Activity activity;
    private int backgroundColor;
    private long duration;
    private TimeInterpolator interpolator;
    private List<TapTarget> targets;
    private TapTargetSequenceListener listener;
    private ViewGroup content;
    private Spotlight spotlight;
    /**
     * Index of the shown target: -1 between start() resetting it and the first next().
     */
    private int current;

    private TapTargetSequence(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        spotlight = new Spotlight(activity);
        content.addView(spotlight, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Begins fully transparent so the animation on the next line fades it from 0 to 1 over
        // duration.
        spotlight.setAlpha(0f);
        spotlight.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator);
        listener.onStarted();
        // Set to -1 so the next() below increments it to 0 and shows the first target; with an
        // empty list next() goes straight to fading out and onEnded.
        current = -1;
        next();
    }

    public void next() {
        current++;
        // Once current reaches targets.size(), control falls through to dismissing the layer.
        if (current < targets.size()) {
            spotlight.show(targets.get(current));
            return;
        }
        // Captured locally so the end action removes this exact layer even if the spotlight field
        // is later replaced.
        final View view = spotlight;
        view.animate().alpha(0f).setDuration(duration).setInterpolator(interpolator).withEndAction(new Runnable() {
            @Override
            public void run() {
                content.removeView(view);
                // onEnded fires only after the fade-out has finished and the layer is detached.
                listener.onEnded();
            }
        });
    }

    // The dimmed layer: draws the background with a hole and holds the current target's view.
    private class Spotlight extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private float centerX, centerY, radius;
        private boolean hasCircle;

        Spotlight(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; without this the dim background and its hole
            // would never be painted.
            setWillNotDraw(false);
            // Taps outside the target's view go nowhere.
            setClickable(true);
            // The colour is read once here, so changing backgroundColor after start() does not
            // affect the current layer.
            paint.setColor(backgroundColor);
            // With even-odd filling, the circle inside the full-screen rectangle counts as outside
            // the fill, which leaves a clear hole.
            path.setFillType(Path.FillType.EVEN_ODD);
        }

        void show(TapTarget target) {
            // Drops the previous step's view, so only one explanation is attached at a time.
            removeAllViews();
            hasCircle = target.anchor != null;
            // Without an anchor these centred params stay as they are, and onDraw draws no hole.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            if (hasCircle) {
                // The anchor's centre, relative to the content frame this layer fills.
                int[] anchorPos = new int[2], contentPos = new int[2];
                target.anchor.getLocationInWindow(anchorPos);
                content.getLocationInWindow(contentPos);
                // Example: an anchor at window x 300 with width 100, in content at x 0, gives
                // centerX 350.
                centerX = anchorPos[0] - contentPos[0] + target.anchor.getWidth() / 2f;
                centerY = anchorPos[1] - contentPos[1] + target.anchor.getHeight() / 2f;
                // Converts dp to pixels: a radius of 40 at density 3 becomes 120 px.
                radius = target.shape.getRadius() * getResources().getDisplayMetrics().density;
                // The explanation goes below a target in the upper half, above one in the lower.
                if (centerY < content.getHeight() / 2f) {
                    params.gravity = Gravity.TOP;
                    params.topMargin = (int) (centerY + radius);
                } else {
                    params.gravity = Gravity.BOTTOM;
                    params.bottomMargin = (int) (content.getHeight() - centerY + radius);
                }
            }
            // The overlay must be non-null and have no other parent, or addView throws.
            addView(target.overlay, params);
            target.overlay.setAlpha(0f);
            target.overlay.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator);
            // Requests a redraw so onDraw moves the hole to the new anchor.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Rebuilt on every draw so the path follows the current size and circle.
            path.reset();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (hasCircle)
                path.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
    }

    public static class Builder {
        private final TapTargetSequence sequence;

        public Builder(Activity activity) {
            sequence = new TapTargetSequence(activity);
        }

        public Builder setBackgroundColor(int colorRes) {
            // Expects a colour resource id and resolves it now against the activity, so the stored
            // value is an ARGB int.
            sequence.backgroundColor = ContextCompat.getColor(sequence.activity, colorRes);
            return this;
        }

        public Builder setDuration(long duration) {
            sequence.duration = duration;
            return this;
        }

        public Builder setAnimation(TimeInterpolator interpolator) {
            sequence.interpolator = interpolator;
            return this;
        }

        public Builder setTargets(List<TapTarget> targets) {
            sequence.targets = targets;
            return this;
        }

        public Builder setListener(TapTargetSequenceListener listener) {
            sequence.listener = listener;
            return this;
        }

        /**
         * Returns the object the setters wrote into; nothing is checked here.
         */
        public TapTargetSequence build() {
            return sequence;
        }
    }
}
