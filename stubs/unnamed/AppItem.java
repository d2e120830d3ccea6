package unnamed;

/**
 * Stand-in for the ad service's "more apps" entry (ad services are not rebuilt here).
 */
public class AppItem {
    public final String title;
    public final String appId;

    public AppItem(String title, String appId) {
        this.title = title;
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public String getAppId() {
        return appId;
    }
}
