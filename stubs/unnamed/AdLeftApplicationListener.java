package unnamed;

/**
 * Stand-in for an ad SDK type that the decompiled ad classes name (the ad SDK can't be had here).
 */
public interface AdLeftApplicationListener {
}
