package com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer1;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer2;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer3;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayerMain;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_ItemEntryNew;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_VideoModel;
import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import unnamed.PlayerDefaults;

/**
 * Each popup player as the adapters start it: play, next, minimize to its notification, re-open
 * through the notification's activity, close.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PopupPlayersTest {
    final Class<? extends Service> player;
    final Class<? extends Activity> reopener;

    public PopupPlayersTest(Class<? extends Service> player, Class<? extends Activity> reopener) {
        this.player = player;
        this.reopener = reopener;
    }

    @ParameterizedRobolectricTestRunner.Parameters
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][]{
                {FLOATVP_VideoPlayerMain.class, FLOATVP_OpenVideoPlayerMain.class},
                {FLOATVP_VideoPlayer1.class, FLOATVP_OpenVideoPlayer1.class},
                {FLOATVP_VideoPlayer2.class, FLOATVP_OpenVideoPlayer2.class},
                {FLOATVP_VideoPlayer3.class, FLOATVP_OpenVideoPlayer3.class},
        });
    }

    /**
     * Empty files a.mp4, b.mp4, ... under the app's files, as the list the adapters hand on.
     */
    public static ArrayList<FLOATVP_ItemEntryNew> videoFiles(String... names) throws IOException {
        ArrayList<FLOATVP_ItemEntryNew> list = new ArrayList<>();
        for (String name : names) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            new FileOutputStream(file).close();
            list.add(new FLOATVP_ItemEntryNew(new FLOATVP_VideoModel(file.getPath(), "1000", name, "0", ""), false));
        }
        return list;
    }

    public static List<View> popups() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.videoname) != null) {
                popups.add(view);
            }
        }
        return popups;
    }

    public static String shownName() {
        List<View> popups = popups();
        return ((TextView) popups.get(popups.size() - 1).findViewById(R.id.videoname)).getText().toString();
    }

    public static void click(int id) {
        List<View> popups = popups();
        popups.get(popups.size() - 1).findViewById(id).performClick();
    }

    @Test
    public void playsNextMinimizesReopensAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerDefaults.videoList = videoFiles("a.mp4", "b.mp4", "c.mp4");
        PlayerDefaults.selectedIndex = 1;
        PlayerDefaults.popupCount = 1;
        Intent start = new Intent(app, player).putExtra("mode", "popup");
        Service service = Robolectric.buildService(player, start).create().startCommand(0, 1).get();
        assertEquals(1, popups().size());
        assertEquals("b.mp4", shownName());

        click(R.id.forword_btn);
        assertEquals("c.mp4", shownName());

        click(R.id.minimize);
        assertEquals(0, popups().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = null;
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notification.contentIntent != null) {
                tapped = shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        assertEquals(reopener.getName(), tapped.getComponent().getClassName());

        Robolectric.buildActivity(reopener, tapped).setup();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(player.getName(), again.getComponent().getClassName());
        Robolectric.buildService(player, again).create().startCommand(0, 2);
        assertEquals("c.mp4", shownName());

        click(R.id.cross);
        assertEquals(0, popups().size());
        assertEquals(0, PlayerDefaults.popupCount);
    }
}
