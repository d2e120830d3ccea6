package unnamed;

/**
 * Stand-in for the ad SDK's start-up (ad services are not rebuilt here): there is nothing to start.
 */
public class AppInitializer {
    public static void initialize() {
    }
}
