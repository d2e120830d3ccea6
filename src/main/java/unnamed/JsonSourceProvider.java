/*
 * Returns the factory held in JsonSourceFactory.INSTANCE as the source of JSON values.
 */
package unnamed;

import org.json.JSONObject;

public final class JsonSourceProvider {
    public static SourceFactory<? extends ValueSource<JSONObject>> getJsonSource() {
        return JsonSourceFactory.INSTANCE;
    }
}
