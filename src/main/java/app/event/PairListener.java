package app.event;

public interface PairListener {
    /**
     * Both arguments are typed as Object, so implementations must cast them before use.
     */
    void onPair(Object o1, Object o2);
}
