/*
 * Holds a spotlight radius in dp, which TapTargetSequence converts to pixels.
 */
package shape;

/**
 * A round spotlight of the given radius in dp, centred on a tutorial target.
 */
public class CircleTarget {
    private final int radius;

    public CircleTarget(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }
}
