/*
 * Tests how a video handed in by another app reaches the popup. open sends an ACTION_VIEW intent
 * through FLOATVP_OpenFromOutsideClass and checks that the activity started
 * FLOATVP_VideoPlayerFromApp. It then creates and starts that service with the intent it received.
 * openInPopup also checks the shown name and closes the popup with the cross, so one test can open
 * several videos in turn. Subtitle settings stored in PreferenceStore beforehand steer how the
 * opened player handles tracks, and PopupPlayersTest's helpers find and click the popup in the
 * window manager.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_openFromOutsideApp;

import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.click;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.preparesADotlessFileAndAnEndedCueClearsTheLine;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.videoFiles;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.shownName;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.shownVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.VideoView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting.SubtitleProbeTest;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerFromApp;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest;
import com.EvlaZa.FloatingVideoPlayer.FakeMediaStore;
import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import unnamed.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class OpenFromOutsideTest {

    /**
     * Returns the controller so callers can reach the running service through get or destroy it
     * later; startCommand(0, 1) passes flags 0 and start id 1. If the activity started no service,
     * or a different one, the test fails here.
     */
    static ServiceController<FLOATVP_VideoPlayerFromApp> open(Uri video) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4");
        Robolectric.buildActivity(FLOATVP_OpenFromOutsideClass.class, view).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FLOATVP_VideoPlayerFromApp.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FLOATVP_VideoPlayerFromApp.class, started).create().startCommand(0, 1);
    }

    /**
     * Closing with the cross after each check leaves no popup behind, so the next open's popup is
     * the one the name lookup reads.
     */
    static void openInPopup(Uri video, String expectedName) {
        open(video);
        assertEquals(expectedName, shownName());
        click(R.id.cross);
    }

    @Test
    public void aFileOrMediaStoreVideoFromAnotherAppPlaysInThePopup() throws Exception {
        // install registers the media provider before any content URI is opened. The new table
        // gives this first row _id 1, which the second open relies on.
        String path = FakeMediaStore.install().addVideo("Download", "shared.mp4", 5, 1000);
        openInPopup(Uri.fromFile(new File(path)), "shared.mp4");
        // The same video reached through its MediaStore id must show the same display name as the
        // file URI did.
        openInPopup(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), "shared.mp4");
    }

    @Test
    public void aDotlessFileWithSubtitlesOnPreparesAndItsTrackPickerIsAnOverlay() throws Exception {
        PreferenceStore settings = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        settings.setExternalSubtitleEnabled(true);
        settings.setEmbeddedSubtitleEnabled(true);
        // The path has no extension, which is the case under test; the service object is taken
        // from the controller so onInfo can be called on it directly.
        FLOATVP_VideoPlayerFromApp player = open(Uri.parse("file:///movies/clip")).get();
        // Stub whose only track is timed text, so the metadata update reports a subtitle track and
        // the picker has an entry to list.
        MediaPlayer tracks = new MediaPlayer() {
            @Override
            public TrackInfo[] getTrackInfo() {
                return new TrackInfo[]{SubtitleProbeTest.track(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)};
            }
        };
        player.onInfo(tracks, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        click(R.id.subtitle_btn);
        // The picker is opened from a service, which has no activity window to host a dialog, so
        // it must use the overlay window type.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
        // Runs the shared prepare-and-cue check on the popup still open; that check also closes
        // it.
        preparesADotlessFileAndAnEndedCueClearsTheLine();
    }

    @Test
    public void aCallResumesOnlyWhatItPausedAndAStoppedPlayerNeitherUpdatesNorListens() throws Exception {
        // videoFiles creates shared.mp4 under the app's files, and that file's path is opened as a
        // file URI.
        ServiceController<FLOATVP_VideoPlayerFromApp> player = open(Uri.fromFile(new File(videoFiles("shared.mp4").get(0).getVideo().getPath())));
        VideoView video = shownVideo();
        TelephonyManager phone = (TelephonyManager) player.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The user pauses here, so the idle call state that follows, with no call before it, must
        // leave the video paused.
        click(R.id.play_btn);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(video.isPlaying());
        // Playing again: a ringing call now pauses playback, and going back to idle resumes it
        // because the call made the pause.
        click(R.id.play_btn);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(video.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(video.isPlaying());
        // Ends with the shared check that after the only video fails and the service is destroyed,
        // neither progress updates nor call state changes reach the views.
        PopupPlayersTest.aStoppedPlayerNeitherUpdatesNorListens(player);
    }
}
