/*
 * Keeps one shared AdConfig in the public static instance, made on the first getInstance call; the
 * context argument is unused, and since the field is public any code can replace or clear it.
 * showInterstitial calls onAdClosed at once on the caller's thread, so the caller's after-ad code
 * runs before the call returns; the load and banner methods ignore their arguments, and
 * getAppItems returns the live list, not a copy.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service (ad services are not rebuilt here). No ad is loaded or shown: an
 * interstitial reports itself closed at once. Each id array has one entry, so the screens' random
 * banner index (drawn from one array, used on another) stays in range. The "more apps" list starts
 * empty and holds what a caller puts in it.
 */
public class AdConfig {
    public interface AdClosedListener {
        void onAdClosed();
    }

    public static String[] primaryBannerIds = {""};
    public static String[] primaryBannerKeys = {""};
    public static String[] primaryNativeIds = {""};
    public static String[] primaryNativeKeys = {""};
    public static String[] primaryInterstitialIds = {""};
    public static String[] primaryInterstitialKeys = {""};
    public static String[] primaryRewardIds = {""};
    public static String[] primaryRefreshIds = {""};
    public static String[] secondaryBannerIds = {""};
    public static String[] secondaryBannerKeys = {""};
    public static String[] secondaryNativeIds = {""};
    public static String[] secondaryNativeKeys = {""};
    public static String[] secondaryRefreshIds = {""};
    public static String[] refreshIds = {""};
    public static String[] bannerIds = {""};
    public static String[] bannerKeys = {""};
    public static String[] nativeIds = {""};
    public static String[] nativeKeys = {""};
    public static String[] interstitialIds = {""};
    public static String[] interstitialKeys = {""};
    public static String[] rewardIds = {""};
    public static String[] bannerNetworks = {""};
    public static String[] bannerUnitIds = {""};
    public static String[] bannerSizes = {""};
    public static String[] bannerPositions = {""};
    public static String[] backupNetworks = {""};
    public static String[] backupUnitIds = {""};
    public static String[] houseAdImages = {""};
    public static String[] houseAdLinks = {""};
    public static String[] houseAdTitles = {""};
    public static String[] houseAdIcons = {""};
    public static String[] houseAdDescriptions = {""};
    public static String[] houseAdPackages = {""};
    public static String[] rotatingNetworks = {""};
    public static String[] rotatingUnitIds = {""};
    public static String[] bannerAppNames = {""};
    public static String[] bannerTitles = {""};
    public static String[] bannerDescriptions = {""};
    public static String[] bannerIconUrls = {""};
    public static String[] bannerImageUrls = {""};
    public static String[] bannerPackageNames = {""};
    public static String[] bannerButtonTexts = {""};
    public static String[] bannerRatings = {""};
    public static String[] bannerInstallCounts = {""};
    public static String[] bannerPrices = {""};
    public static String[] bannerCategories = {""};
    public static String[] bannerLinks = {""};
    public static String[] bannerAdUnitIds = {""};
    public static String[] bannerVariants = {""};

    public static String placement = "";
    public static String secondaryFlag = "";
    public static String enabledFlag = "";
    public static String defaultFlag = "";
    public static String bannerMode = "";
    public static String backupMode = "";
    public static String houseAdMode = "";
    public static String bannerBackgroundColor = "";
    public static String bannerTextColor = "";
    public static String bannerButtonColor = "";

    public static AdConfig instance;
    public final List<AppItem> appItems = new ArrayList<>();

    public static AdConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    public List<AppItem> getAppItems() {
        return appItems;
    }

    public void loadInterstitial(Activity activity, ViewGroup container, String tag) {
    }

    public void showInterstitial(Activity activity, ViewGroup container, AdClosedListener listener, String tag, String flag) {
        listener.onAdClosed();
    }

    public void loadBanner(ViewGroup container, String... ids) {
    }

    public void loadBannerWithRotation(ViewGroup container, String... ids) {
    }

    public void showBanner(ViewGroup container, String... fields) {
    }
}
