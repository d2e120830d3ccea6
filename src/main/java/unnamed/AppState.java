package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

/**
 * State and checks shared by the screens and the popup players.
 */
public class AppState {
    /**
     * Starting popup widths: a portrait video opens portraitWidthDp wide, a landscape one
     * landscapeWidthDp wide.
     */
    public static int portraitWidthDp = 180;
    public static int landscapeWidthDp = 300;
    public static boolean isSearchOpened;

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * True when no foreground process lists this package, so the app can be brought up. The
     * system gives null rather than an empty list when it has no processes to report.
     */
    public static boolean canOpenApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String packageName : processInfo.pkgList) {
                        if (packageName.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
