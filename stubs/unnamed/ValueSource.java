package unnamed;

/**
 * Stand-in for the ad SDK's source of one value (the ad SDK can't be had here).
 */
public interface ValueSource<T> {
}
