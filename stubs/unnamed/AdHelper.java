package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's checks (ad services are not rebuilt here): no ads are shown, and
 * the fallback banners leave their container empty.
 */
public class AdHelper {
    public static boolean isAdEnabled(Context context) {
        return false;
    }

    public static boolean canShowAds(Context context) {
        return false;
    }

    public static boolean isCustomBannerEnabled(Context context) {
        return false;
    }

    public static void showLocalBanner(Activity activity, ViewGroup container) {
    }

    public static void showBackupBanner(Activity activity, ViewGroup container) {
    }

    public static void showFallbackBanner(Activity activity, ViewGroup container) {
    }

    public static void showDefaultBanner(Activity activity, ViewGroup container) {
    }
}
