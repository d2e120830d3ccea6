package unnamed;

import android.content.Context;

/**
 * The players only construct it.
 */
public class ScreenHelper {
    public ScreenHelper(Context context) {
    }
}
