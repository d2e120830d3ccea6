/*
 * Runs the same scenarios against each of the four popup player services, each paired with the
 * activity its notification reopens through. It also provides helpers that the other test classes
 * import. popups keeps the window manager's views that hold a video name. shownName, shownVideo
 * and click act on the last of these, the popup added most recently. Tests set
 * PlayerDefaults.videoList and a start index before starting the service, and click the cross at
 * the end so no popup is left for later lookups. The two static scenarios act on whatever popup is
 * shown, so OpenFromOutsideTest reuses them for the player opened from another app.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer1;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer2;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer3;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayerMain;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_ItemEntryNew;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_VideoModel;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting.SubtitleProbeTest;
import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import unnamed.PlayerDefaults;
import unnamed.PreferenceStore;

/**
 * Each popup player as the adapters start it: play, next, minimize to its notification, re-open
 * through the notification's activity, close.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PopupPlayersTest {
    /**
     * The service under test; reopener is the activity the minimized notification's intent must
     * target.
     */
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
            // Opening and closing a stream creates the file empty, or truncates it if an earlier
            // call made it.
            new FileOutputStream(file).close();
            list.add(new FLOATVP_ItemEntryNew(new FLOATVP_VideoModel(file.getPath(), "1000", name, "0", ""), false));
        }
        return list;
    }

    public static List<View> popups() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Only popups contain the video name view, so other windows such as dialogs are left
            // out.
            if (view.findViewById(R.id.videoname) != null) {
                popups.add(view);
            }
        }
        return popups;
    }

    public static String shownName() {
        List<View> popups = popups();
        // Throws when no popup is shown, since index -1 is out of range.
        return ((TextView) popups.get(popups.size() - 1).findViewById(R.id.videoname)).getText().toString();
    }

    public static void click(int id) {
        List<View> popups = popups();
        popups.get(popups.size() - 1).findViewById(id).performClick();
    }

    /**
     * Instance form that starts the parameterized player class.
     */
    ServiceController<? extends Service> startPopup(ArrayList<FLOATVP_ItemEntryNew> list, int index) {
        PlayerDefaults.videoList = list;
        return PlayerRulesTest.startPopup(player, index);
    }

    public static VideoView shownVideo() {
        List<View> popups = popups();
        return popups.get(popups.size() - 1).findViewById(R.id.videoView);
    }

    @Test
    public void aFailedEntryGivesWayToTheNextAndOnlyTheFirstPreviousStepsOverIt() throws Exception {
        startPopup(videoFiles("a.mp4", "b.mp4", "c.mp4"), 0);
        // An error on a.mp4 moves straight to b.mp4, and the video view is given b's path.
        shadowOf(shownVideo()).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("b.mp4", shownName());
        assertEquals(PlayerDefaults.videoList.get(1).getVideo().getPath(), shadowOf(shownVideo()).getVideoURIString());
        // Previous from b.mp4 passes over the failed a.mp4 and wraps to c.mp4; from c.mp4 it
        // reaches b.mp4 as usual.
        click(R.id.backword_btn);
        assertEquals("c.mp4", shownName());
        click(R.id.backword_btn);
        assertEquals("b.mp4", shownName());
        click(R.id.cross);
    }

    /**
     * With subtitle files and embedded subtitles on, the shown popup prepares a file whose name has
     * no dot, and a cue that ends without text clears the line.
     */
    public static void preparesADotlessFileAndAnEndedCueClearsTheLine() {
        List<MediaPlayer.OnTimedTextListener> cues = new ArrayList<>();
        // Stub that keeps the timed-text listener the popup registers when prepared, so the test
        // can fire a cue itself.
        MediaPlayer prepared = new MediaPlayer() {
            @Override
            public void setOnTimedTextListener(OnTimedTextListener listener) {
                cues.add(listener);
            }
        };
        // Fires the prepared callback with the stub; the dotless name must not stop preparation,
        // and cues.get(0) below fails if no listener was registered.
        shadowOf(shownVideo()).getOnPreparedListener().onPrepared(prepared);
        // Index 0 assumes this popup is the only one shown.
        TextView line = popups().get(0).findViewById(R.id.SubtitleTextView);
        line.setText("Hello");
        // A null TimedText stands for a cue that ended with no text.
        cues.get(0).onTimedText(prepared, null);
        assertEquals("", line.getText().toString());
        click(R.id.cross);
    }

    @Test
    public void aDotlessFileWithSubtitlesOnPreparesAndAnEndedCueClearsTheLine() throws Exception {
        PreferenceStore settings = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setExternalSubtitleEnabled(true);
        settings.setEmbeddedSubtitleEnabled(true);
        ArrayList<FLOATVP_ItemEntryNew> list = new ArrayList<>();
        // The path /movies/clip has no extension and no file behind it.
        list.add(new FLOATVP_ItemEntryNew(new FLOATVP_VideoModel("/movies/clip", "1000", "clip", "0", ""), false));
        startPopup(list, 0);
        preparesADotlessFileAndAnEndedCueClearsTheLine();
    }

    @Test
    public void tracksAfterAMetadataTrackAreListedInAnOverlayPickerAndTheChosenOneIsSelected() throws Exception {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setEmbeddedSubtitleEnabled(true);
        Service service = startPopup(videoFiles("a.mkv"), 0).get();
        List<Integer> selected = new ArrayList<>();
        MediaPlayer tracks = new MediaPlayer() {
            @Override
            public TrackInfo[] getTrackInfo() {
                // Of the five tracks at indexes 0 to 4, the two timed-text tracks sit at 3 and 4,
                // after the metadata track at 2.
                return new TrackInfo[]{SubtitleProbeTest.track(TrackInfo.MEDIA_TRACK_TYPE_VIDEO),
                        SubtitleProbeTest.track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO),
                        SubtitleProbeTest.track(TrackInfo.MEDIA_TRACK_TYPE_METADATA),
                        SubtitleProbeTest.track(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT),
                        SubtitleProbeTest.track(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)};
            }

            @Override
            public void selectTrack(int index) {
                selected.add(index);
            }
        };
        ((MediaPlayer.OnInfoListener) service).onInfo(tracks, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        // The subtitle button turns visible once timed-text tracks are reported.
        assertEquals(View.VISIBLE, popups().get(0).findViewById(R.id.subtitle_btn).getVisibility());

        click(R.id.subtitle_btn);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, picker.getWindow().getAttributes().type);
        // Item 0 disables subtitles; each timed-text track gets a numbered label with its
        // language, "und" because the test formats carry none.
        assertArrayEquals(new CharSequence[]{"Disable", "Track 1 - [und]", "Track 2 - [und]"}, shadowOf(picker).getItems());
        // Choosing item 2, the second listed track, leads to selectTrack calls for indexes 3 and
        // then 4, as the stub records.
        shadowOf(picker).clickOnItem(2);
        assertEquals(List.of(3, 4), selected);
        click(R.id.cross);
    }

    /**
     * Once the popup's only video fails and the service is destroyed, neither the progress updates
     * nor calls reach its views.
     */
    public static void aStoppedPlayerNeitherUpdatesNorListens(ServiceController<? extends Service> controller) {
        // Views are captured before the error, because the popup leaves the window manager right
        // after it.
        View popup = popups().get(0);
        VideoView video = shownVideo();
        TelephonyManager phone = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        // With a single entry there is no next video, so the error closes the popup.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(0, popups().size());
        controller.destroy();
        // The duration is set after destroy; if progress updates still ran, the max label would
        // leave "0:00" within the 200 ms.
        shadowOf(video).setDuration(65000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0:00", ((TextView) popup.findViewById(R.id.mplayer_maxpos)).getText().toString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Still playing, so the ringing call reached no listener once the service was destroyed.
        assertTrue(video.isPlaying());
    }

    @Test
    public void aStoppedPlayerNeitherUpdatesNorListens() throws Exception {
        aStoppedPlayerNeitherUpdatesNorListens(startPopup(videoFiles("a.mp4"), 0));
    }

    @Test
    public void playsNextMinimizesReopensAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The count stands for this popup; closing it must bring the count to 0.
        PlayerDefaults.popupCount = 1;
        Service service = startPopup(videoFiles("a.mp4", "b.mp4", "c.mp4"), 1).get();
        assertEquals(1, popups().size());
        assertEquals("b.mp4", shownName());

        click(R.id.forword_btn);
        assertEquals("c.mp4", shownName());

        click(R.id.minimize);
        assertEquals(0, popups().size());
        // Minimizing removes the window and stops the service itself, leaving a notification to
        // reopen it.
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = null;
        // Keeps the saved intent of the last notification with a content intent; if none has one,
        // tapped stays null and the next line throws.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notification.contentIntent != null) {
                tapped = shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        assertEquals(reopener.getName(), tapped.getComponent().getClassName());

        // Running the reopener must start the same player service again.
        Robolectric.buildActivity(reopener, tapped).setup();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(player.getName(), again.getComponent().getClassName());
        // Start id 2, since this is the service's second start in the test.
        Robolectric.buildService(player, again).create().startCommand(0, 2);
        // The reopened popup shows c.mp4, the entry that was showing at minimize.
        assertEquals("c.mp4", shownName());

        click(R.id.cross);
        assertEquals(0, popups().size());
        assertEquals(0, PlayerDefaults.popupCount);
    }
}
