/*
 * Tests popup player rules that don't depend on a player's pairing with its notification activity.
 * They cover time formatting and seek bar mapping, how the popup applies stored settings, repeat
 * and skipping of flagged entries, background audio after minimizing, the home key, the app button
 * and drag limits. startPopup sets the static PlayerDefaults.selectedIndex and starts the given
 * service with mode "popup". Each test sets PlayerDefaults.videoList before calling it. Popups are
 * found and clicked through PopupPlayersTest's window manager helpers, and each test that leaves a
 * popup open closes it with the cross.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows;

import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.click;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.popups;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.shownName;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.videoFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;
import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import unnamed.PlayerDefaults;
import unnamed.PreferenceStore;
import unnamed.TimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * Generic so PopupPlayersTest can start each of its player classes the same way; callers must
     * set PlayerDefaults.videoList first.
     */
    static <T extends android.app.Service> ServiceController<T> startPopup(Class<T> player, int index) {
        PlayerDefaults.selectedIndex = index;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), player).putExtra("mode", "popup");
        return Robolectric.buildService(player, start).create().startCommand(0, 1);
    }

    @Test
    public void timeFormatAndProgressMapping() {
        // Worked numbers: 65000 ms formats as 1:05 and 3723000 ms as 1:02:03, so hours appear only
        // when nonzero. 65000 of 130000 is 50 percent, and a zero duration gives 0 rather than
        // dividing by zero. 50 percent of 130000 maps back to 65000.
        TimeFormatter formatter = new TimeFormatter();
        assertEquals("0:00", formatter.formatTime(0));
        assertEquals("1:05", formatter.formatTime(65000));
        assertEquals("1:02:03", formatter.formatTime(3723000));
        assertEquals(50, formatter.getProgressPercent(65000, 130000));
        assertEquals(0, formatter.getProgressPercent(5000, 0));
        assertEquals(65000, formatter.progressToPosition(50, 130000));
    }

    @Test
    public void popupReadsTheSettingsAndItsLabelsFollowThePosition() throws Exception {
        PreferenceStore settings = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setExternalSubtitleEnabled(true);
        settings.setPopupInsideScreenEnabled(true);
        settings.setPlayInBackgroundEnabled(true);
        settings.setEmbeddedSubtitleEnabled(true);
        PlayerDefaults.videoList = videoFiles("a.mp4", "b.mp4");
        FLOATVP_VideoPlayerMain player = startPopup(FLOATVP_VideoPlayerMain.class, 0).get();
        View popup = popups().get(0);
        // The four asserts follow the four settings in order: external subtitles, inside-screen,
        // play in background, embedded subtitles.
        assertTrue(player.subtitlesOn);
        // Inside-screen mode shows as FLAG_LAYOUT_IN_SCREEN on the popup window's layout params.
        assertTrue((player.windowParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
        assertTrue(player.keepPopup);
        assertTrue(player.hasSubtitleTracks);

        ShadowVideoView video = shadowOf(player.videoView);
        video.setDuration(130000);
        player.videoView.seekTo(65000);
        // Advancing the main looper by 200 ms lets the popup's periodic progress update run and
        // refresh the labels and seek bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("1:05", ((TextView) popup.findViewById(R.id.mplayer_curpos)).getText().toString());
        assertEquals("2:10", ((TextView) popup.findViewById(R.id.mplayer_maxpos)).getText().toString());
        // 65000 of 130000 ms is half the video, so the seek bar reads 50.
        assertEquals(50, ((SeekBar) popup.findViewById(R.id.mplayer_seekbar)).getProgress());
        click(R.id.cross);
    }

    @Test
    public void repeatAllWrapsAtTheEndAndNextAndPreviousSkipAFlaggedEntry() throws Exception {
        PlayerDefaults.videoList = videoFiles("a.mp4", "b.mp4", "c.mp4");
        // Flags the middle entry b.mp4, so next and previous must step over it.
        PlayerDefaults.videoList.get(1).selected = true;
        FLOATVP_VideoPlayerMain player = startPopup(FLOATVP_VideoPlayerMain.class, 0).get();
        // The repeat mode is static and outlives a test, so it is reset; two taps then take it
        // from 0 to 2, the repeat-all mode here.
        FLOATVP_VideoPlayerMain.repeatMode = 0;
        click(R.id.repeat_btn);
        click(R.id.repeat_btn);
        assertEquals(2, FLOATVP_VideoPlayerMain.repeatMode);

        // Next from a.mp4 skips the flagged b.mp4 and lands on c.mp4.
        click(R.id.forword_btn);
        assertEquals("c.mp4", shownName());
        // Completion on the last entry wraps to the first under repeat-all.
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals("a.mp4", shownName());
        // Previous from a.mp4 wraps to c.mp4, and previous from c.mp4 steps over b.mp4 to a.mp4.
        click(R.id.backword_btn);
        assertEquals("c.mp4", shownName());
        click(R.id.backword_btn);
        assertEquals("a.mp4", shownName());
        click(R.id.cross);
    }

    @Test
    public void backgroundAudioOfPlayer1SkipsAFlaggedNextEntryWhenATrackEnds() throws Exception {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setPlayInBackgroundEnabled(true);
        PlayerDefaults.videoList = videoFiles("a.mp4", "b.mp4", "c.mp4");
        PlayerDefaults.videoList.get(1).selected = true;
        for (int i = 0; i < 3; i++) {
            // The shadow MediaPlayer can only prepare paths it has media info for, so each path
            // gets a 1000 ms entry.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlayerDefaults.videoList.get(i).getVideo().getPath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        FLOATVP_VideoPlayer1 player = startPopup(FLOATVP_VideoPlayer1.class, 0).get();
        // Static repeat mode 2 is set after the start. Minimizing with background play on removes
        // the popup while player.mediaPlayer keeps playing.
        FLOATVP_VideoPlayer1.repeat = 2;
        player.videoView.start();
        click(R.id.minimize);
        assertEquals(0, popups().size());
        assertTrue(player.mediaPlayer.isPlaying());

        // Completing a.mp4 must skip the flagged index 1 and move to index 2, also updating the
        // static videoPath.
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        assertEquals(2, player.currentIndex);
        assertEquals(PlayerDefaults.videoList.get(2).getVideo().getPath(), FLOATVP_VideoPlayer1.videoPath);
    }

    @Test
    public void homeKeyLeavesFullscreenAndTheAppButtonOpensTheAppFromTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerDefaults.videoList = videoFiles("a.mp4");
        // Static session state is reset because it persists between tests.
        FLOATVP_VideoPlayerMain.sessionState = 0;
        FLOATVP_VideoPlayerMain player = startPopup(FLOATVP_VideoPlayerMain.class, 0).get();
        click(R.id.fullscreenplayer);
        assertTrue(player.fullScreen);
        // A home press arrives as ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey"; the broadcast
        // is delivered only once the main looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.fullScreen);

        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With an empty process list the app looks not running, so the app button must start
        // FLOATVP_MainActivity.
        shadowOf(activityManager).setProcesses(new ArrayList<>());
        click(R.id.app);
        assertEquals(FLOATVP_MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(R.id.cross);
    }

    @Test
    public void draggingMovesThePopupButKeepsItWithinHalfTheScreenFromTheCentre() throws Exception {
        PlayerDefaults.videoList = videoFiles("a.mp4");
        FLOATVP_VideoPlayerMain player = startPopup(FLOATVP_VideoPlayerMain.class, 0).get();
        View popup = popups().get(0);
        // Down at (100,100) then a move to (130,90) shifts the window by the deltas, giving x 30
        // and y -10 from a start at 0,0.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 90, 0));
        assertEquals(30, player.windowParams.x);
        assertEquals(-10, player.windowParams.y);
        // A move of 99900 pixels is clamped to half the long side, because x is measured from the
        // screen centre.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100000, 100, 0));
        assertEquals(player.longSide / 2, player.windowParams.x);
        click(R.id.cross);
    }
}
