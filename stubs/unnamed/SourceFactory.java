package unnamed;

/**
 * Stand-in for the ad SDK's factory of value sources (the ad SDK can't be had here).
 */
public interface SourceFactory<S> {
}
