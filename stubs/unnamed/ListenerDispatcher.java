package unnamed;

/**
 * Stand-in for the ad SDK's listener dispatcher (the ad SDK can't be had here): it keeps the
 * builder whose listener sets it serves.
 */
public class ListenerDispatcher {
    public final ListenerSetBuilder builder;

    public ListenerDispatcher(ListenerSetBuilder builder, Object unused) {
        this.builder = builder;
    }
}
