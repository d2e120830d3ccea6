/*
 * Tests the activity that probes for timed-text support. On start it copies a sample video to
 * .vedpop/tempvideo1.mkv in external storage and points its video view at the copy. When the
 * player reports a timed-text track, it records that in PreferenceStore and opens the settings
 * screen. The track helper is shared with the popup tests to build MediaPlayer.TrackInfo objects
 * of a chosen type.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import unnamed.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SubtitleProbeTest {

    /**
     * TrackInfo has no public constructor, so it is built by reflection from a track type and an
     * empty MediaFormat. With no language key set, its language reads as "und".
     */
    public static MediaPlayer.TrackInfo track(int type) {
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, new MediaFormat()));
    }

    @Test
    public void copiesTheSampleRecordsItsTimedTextTrackAndOpensSettingsOnce() {
        FLOATVP_textVideoSubtitileActivity probe = Robolectric.setupActivity(FLOATVP_textVideoSubtitileActivity.class);
        File copy = new File(Environment.getExternalStorageDirectory(), ".vedpop/tempvideo1.mkv");
        // A non-empty copy shows the sample was written out before the video view was given its
        // path.
        assertTrue(copy.length() > 0);
        assertEquals(copy.getPath(), shadowOf(probe.videoView).getVideoPath());

        MediaPlayer player = new MediaPlayer() {
            @Override
            public TrackInfo[] getTrackInfo() {
                return new TrackInfo[]{track(TrackInfo.MEDIA_TRACK_TYPE_VIDEO), track(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)};
            }
        };
        // The metadata update is delivered twice to check that the settings screen opens once, not
        // once per update.
        probe.onInfo(player, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        probe.onInfo(player, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        assertTrue(PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).isTimedTextAvailable());
        assertEquals(FLOATVP_SettingActivity.class.getName(), shadowOf(probe).getNextStartedActivity().getComponent().getClassName());
        // No second started activity shows the repeated update was ignored.
        assertNull(shadowOf(probe).getNextStartedActivity());
    }
}
