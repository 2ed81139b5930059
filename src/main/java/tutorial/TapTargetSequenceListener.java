package tutorial;

/**
 * Told when a sequence starts and after its layer is removed.
 */
public interface TapTargetSequenceListener {
    void onStarted();

    void onEnded();
}
