package unnamed;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's factory of JSON sources (the ad SDK can't be had here): one shared INSTANCE.
 */
public final class JsonSourceFactory implements SourceFactory<ValueSource<JSONObject>> {
    public static final JsonSourceFactory INSTANCE = new JsonSourceFactory();
}
