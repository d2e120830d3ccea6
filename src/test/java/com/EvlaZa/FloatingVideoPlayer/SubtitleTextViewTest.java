/*
 * Writes an SRT file beside a video, starts the popup player service on that video and steps a
 * Robolectric MediaPlayer through positions to check which cue text the subtitle box shows. The
 * popup follows the player handed to its video view's prepared listener, and its views are read
 * through PopupPlayersTest.popups(), where the second popup started is index 1.
 */
package com.EvlaZa.FloatingVideoPlayer;

import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.popups;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.videoFiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileWriter;
import java.time.Duration;

import unnamed.PlayerDefaults;
import unnamed.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTextViewTest {

    /**
     * Seeks, then advances the main looper clock by 200 ms so delayed work on the main thread,
     * such as the box update, can run before the text is read.
     */
    static String shownAt(MediaPlayer player, TextView box, int position) {
        player.seekTo(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return box.getText().toString();
    }

    static FLOATVP_VideoPlayerMain startPopup(MediaPlayer player) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FLOATVP_VideoPlayerMain.class).putExtra("mode", "popup");
        FLOATVP_VideoPlayerMain popup = Robolectric.buildService(FLOATVP_VideoPlayerMain.class, start).create().startCommand(0, 1).get();
        // Firing the prepared listener with the test's own player ties the popup to that player,
        // whose position the box then follows.
        shadowOf(popup.videoView).getOnPreparedListener().onPrepared(player);
        return popup;
    }

    @Test
    public void theBoxShowsTheCueOfThePlayersPositionFromTheSrtBesideTheVideo() throws Exception {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setExternalSubtitleEnabled(true);
        PlayerDefaults.videoList = videoFiles("movie.mp4", "nosubs.mp4");
        PlayerDefaults.selectedIndex = 0;
        String video = PlayerDefaults.videoList.get(0).getVideo().getPath();
        // The SRT path is the video path with .mp4 replaced by .srt, so it lies in the same folder
        // with the same base name; cues use CRLF line endings.
        try (FileWriter srt = new FileWriter(video.replace(".mp4", ".srt"))) {
            srt.write("1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\n\r\n"
                    + "2\r\n00:00:03,000 --> 00:00:04,500\r\nTwo\r\nlines\r\n\r\n"
                    + "3\r\n00:01:00,000 --> 00:01:01,000\r\nLast\r\n");
        }
        // Registers a 70000 ms duration with no prepare delay, so every seek used below, up to
        // 60500, is within the media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(70000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video);
        player.prepare();

        startPopup(player);
        TextView box = popups().get(0).findViewById(R.id.subs_box);
        assertEquals(View.VISIBLE, box.getVisibility());
        // 1500 lies in cue 1 (1000 to 2000); 2500 falls between cues and gives empty text; 3000 is
        // exactly the start of cue 2, so a cue's start is included, and its two lines come back
        // joined by a newline; 60500 lies in cue 3 (60000 to 61000).
        assertEquals("Hello", shownAt(player, box, 1500));
        assertEquals("", shownAt(player, box, 2500));
        assertEquals("Two\nlines", shownAt(player, box, 3000));
        assertEquals("Last", shownAt(player, box, 60500));

        PlayerDefaults.selectedIndex = 1;
        // The second video has no SRT beside it, so its popup hides the box entirely (GONE)
        // instead of leaving it empty.
        startPopup(player);
        assertEquals(View.GONE, popups().get(1).findViewById(R.id.subs_box).getVisibility());
    }
}
