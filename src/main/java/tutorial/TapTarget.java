/*
 * Describes one tutorial step, filled in through a Builder that writes straight into a single
 * TapTarget; TapTargetSequence reads the package-private fields directly.
 */
package tutorial;

import android.view.View;

import shape.CircleTarget;

/**
 * One tutorial step: the view to spotlight (may be null), the spotlight's shape and the view
 * explaining it.
 */
public class TapTarget {
    View anchor;
    CircleTarget shape;
    View overlay;

    public static class Builder {
        private final TapTarget target = new TapTarget();

        public Builder setAnchor(View anchor) {
            target.anchor = anchor;
            return this;
        }

        public Builder setShape(CircleTarget shape) {
            target.shape = shape;
            return this;
        }

        public Builder setOverlay(View overlay) {
            target.overlay = overlay;
            return this;
        }

        /**
         * Returns the same instance each time, so setters called after build still change that
         * target.
         */
        public TapTarget build() {
            return target;
        }
    }
}
