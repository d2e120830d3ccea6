/*
 * Wraps one private SharedPreferences file of boolean flags, each defaulting to false until set. A
 * process-wide instance is rebuilt whenever it is requested with a different application context.
 * Setters write asynchronously with apply, but the in-memory value is visible to the next getter
 * at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences so that a value set is read back after a restart.
 */
public class PreferenceStore {
    public static PreferenceStore instance;

    public final Context context;
    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // Keeps the application context so the store outlives any activity that created it, and so
        // getInstance can compare contexts by identity.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("floatvp_settings", Context.MODE_PRIVATE);
    }

    public static PreferenceStore init(Context context) {
        instance = new PreferenceStore(context);
        return instance;
    }

    public static PreferenceStore getInstance(Context context) {
        // The comparison is by identity, so a different application context object yields a new
        // store reading the same file name.
        if (instance == null || instance.context != context.getApplicationContext()) {
            return init(context);
        }
        return instance;
    }

    /**
     * Read by VideoAdapter.playInPopup to choose between the single main player and up to three
     * players.
     */
    public boolean isMultiplePlayersEnabled() {
        return preferences.getBoolean("multiple_players", false);
    }

    public void setMultiplePlayersEnabled(boolean enabled) {
        preferences.edit().putBoolean("multiple_players", enabled).apply();
    }

    public boolean isPlayInBackgroundEnabled() {
        return preferences.getBoolean("play_in_background", false);
    }

    public void setPlayInBackgroundEnabled(boolean enabled) {
        preferences.edit().putBoolean("play_in_background", enabled).apply();
    }

    public boolean isExternalSubtitleEnabled() {
        return preferences.getBoolean("external_subtitle", false);
    }

    public void setExternalSubtitleEnabled(boolean enabled) {
        preferences.edit().putBoolean("external_subtitle", enabled).apply();
    }

    public boolean isPopupInsideScreenEnabled() {
        return preferences.getBoolean("popup_inside_screen", false);
    }

    public void setPopupInsideScreenEnabled(boolean enabled) {
        preferences.edit().putBoolean("popup_inside_screen", enabled).apply();
    }

    public boolean isEmbeddedSubtitleEnabled() {
        return preferences.getBoolean("embedded_subtitle", false);
    }

    public void setEmbeddedSubtitleEnabled(boolean enabled) {
        preferences.edit().putBoolean("embedded_subtitle", enabled).apply();
    }

    public boolean isTimedTextAvailable() {
        return preferences.getBoolean("timed_text_available", false);
    }

    public void setTimedTextAvailable(boolean available) {
        preferences.edit().putBoolean("timed_text_available", available).apply();
    }

    public void setNeverSkipVideo(boolean neverSkip) {
        preferences.edit().putBoolean("never_skip_video", neverSkip).apply();
    }
}
