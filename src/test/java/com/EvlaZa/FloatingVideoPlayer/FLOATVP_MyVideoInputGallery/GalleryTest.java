/*
 * Robolectric tests for the video gallery screens, run against a fake media store. They cover the
 * folder list, a folder's video list, search, the storage permission, and how taps hand videos to
 * the popup players. Before each test the store holds two Movies videos, one Clips video and a row
 * whose path points to no file. Static state in PlayerDefaults and in the player classes outlives
 * each test, so tests that depend on it set it first or compare against its starting value.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer1;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer2;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer3;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerMain;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest;
import com.EvlaZa.FloatingVideoPlayer.FakeMediaStore;
import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.PlayerDefaults;
import unnamed.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class GalleryTest {
    FakeMediaStore store;
    String newestMovie;

    @Before
    public void addVideos() throws Exception {
        // Granted before the store is installed so each activity can query at start; the
        // permission test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        store = FakeMediaStore.install();
        // The last argument is a duration in milliseconds: first.mp4's 65000 shows as 1:05 and
        // second.mp4's 3723000 as 1:02:03.
        store.addVideo("Movies", "first.mp4", 10, 65000);
        store.addVideo("Clips", "clip.mp4", 20, 5000);
        newestMovie = store.addVideo("Movies", "second.mp4", 30, 3723000);
        // Inserted directly with a path to no file. The folder list shows no Gone row, yet search
        // counts this row among its four.
        store.db.execSQL("INSERT INTO video (_data, _display_name, bucket_display_name, date_added)"
                + " VALUES ('/nowhere/gone.mp4', 'gone.mp4', 'Gone', 40)");
    }

    /**
     * Reads both kinds of row: folder rows by name, and video rows as name and duration joined by
     * a space, for example "first.mp4 1:05".
     */
    static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_bucket_name);
            if (name == null) {
                name = list.getChildAt(i).findViewById(R.id.txt_video_name);
                TextView duration = list.getChildAt(i).findViewById(R.id.txt_video_duration);
                texts.add(name.getText() + " " + duration.getText());
            } else {
                texts.add(name.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void folderListShowsOneRowPerFolderNewestFirstAndOpensTheFolder() {
        FLOATVP_BucketActivity buckets = Robolectric.setupActivity(FLOATVP_BucketActivity.class);
        RecyclerView list = buckets.findViewById(R.id.rv_bucket);
        // Movies, whose newest video is second.mp4, comes before Clips, and the Gone folder does
        // not appear.
        assertEquals(List.of("Movies", "Clips"), rowTexts(list));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(buckets).getNextStartedActivity();
        assertEquals(FLOATVP_VideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Movies", open.getStringExtra("bucketName"));
        // The activity was given no fullscreenmode extra, so the flag passed on is false; reading
        // it with a default of true shows the extra was actually set.
        assertFalse(open.getBooleanExtra("fullscreenmode", true));
    }

    @Test
    public void theFolderListLoadsOnceStorageAccessIsGranted() throws Exception {
        String[] read = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read);
        FLOATVP_BucketActivity buckets = Robolectric.setupActivity(FLOATVP_BucketActivity.class);
        RecyclerView list = buckets.findViewById(R.id.rv_bucket);
        // Without the permission the list stays empty rather than failing.
        assertEquals(0, list.getChildCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read);
        // Calls the result handler directly with code 1 and a grant. The rows then appear only
        // after queued work runs, so awaitRows polls for two of them.
        buckets.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("Movies", "Clips"), awaitRows(list, 2));
    }

    @Test
    public void folderVideosAreNewestFirstAndATapPlaysThatRowInThePopup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FLOATVP_VideoActivity.class).putExtra("bucketName", "Movies");
        FLOATVP_VideoActivity videos = Robolectric.buildActivity(FLOATVP_VideoActivity.class, intent).setup().get();
        RecyclerView list = videos.findViewById(R.id.rv_video);
        // Rows are newest first, so tapping index 1 plays first.mp4 and the list passed on starts
        // with second.mp4.
        assertEquals(List.of("second.mp4 1:02:03", "first.mp4 1:05"), rowTexts(list));

        list.getChildAt(1).performClick();
        // With the multiple-players flag unset, the main player is the service started.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FLOATVP_VideoPlayerMain.class.getName(), play.getComponent().getClassName());
        assertEquals("popup", play.getStringExtra("mode"));
        assertEquals(1, PlayerDefaults.selectedIndex);
        assertEquals(newestMovie, PlayerDefaults.videoList.get(0).getVideo().getPath());
    }

    /**
     * Polls up to 200 times, 10 ms apart, running queued main-thread work each time, until the
     * list has count children. It then returns whatever rows exist, so a timeout shows up as a
     * failed comparison.
     */
    static List<String> awaitRows(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 200 && list.getChildCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rowTexts(list);
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndAnEmptyQueryShowsAll() throws Exception {
        FLOATVP_SearchVideoActivity search = Robolectric.setupActivity(FLOATVP_SearchVideoActivity.class);
        RecyclerView list = search.findViewById(R.id.rv_video);
        EditText box = search.findViewById(R.id.edt_search);
        // All four rows, gone.mp4 included, show for the empty starting query.
        assertEquals(4, rowTexts(list).size());

        // An upper-case query matches the lower-case file name.
        box.setText("SECOND");
        assertEquals(List.of("second.mp4 1:02:03"), awaitRows(list, 1));
        list.getChildAt(0).performClick();
        // After filtering, the list handed to the player holds only the match, so selectedIndex
        // points at it.
        assertEquals(newestMovie, PlayerDefaults.videoList.get(PlayerDefaults.selectedIndex).getVideo().getPath());
        assertEquals(1, PlayerDefaults.videoList.size());

        box.setText("");
        assertEquals(4, awaitRows(list, 4).size());
    }

    @Test
    public void withMultiplePlayersEachTapTakesTheNextFreePlayerUpToThree() {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setMultiplePlayersEnabled(true);
        // These path fields are static and survive between tests, so they are cleared to make all
        // three players free.
        FLOATVP_VideoPlayer1.videoPath = FLOATVP_VideoPlayer2.currentVideoPath = FLOATVP_VideoPlayer3.currentPath = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FLOATVP_VideoActivity.class).putExtra("bucketName", "Movies");
        RecyclerView list = Robolectric.buildActivity(FLOATVP_VideoActivity.class, intent).setup().get().findViewById(R.id.rv_video);
        // popupCount is static too, so the test checks the change rather than an absolute value.
        int before = PlayerDefaults.popupCount;
        List<Class<?>> players = List.of(FLOATVP_VideoPlayer1.class, FLOATVP_VideoPlayer2.class, FLOATVP_VideoPlayer3.class);
        for (Class<?> player : players) {
            list.getChildAt(0).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(player.getName(), started.getComponent().getClassName());
            // Starting each service is expected to mark that player busy, so the next tap must
            // pick the next player.
            Robolectric.buildService((Class<? extends Service>) player, started).create().startCommand(0, 1);
        }
        assertEquals(before + 3, PlayerDefaults.popupCount);

        // With all three players busy, the tap starts no service and only shows the toast.
        list.getChildAt(0).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("At most 3 video players can play at once", ShadowToast.getTextOfLatestToast());

        // Closing each popup with its cross button must bring popupCount back to its starting
        // value.
        for (View popup : PopupPlayersTest.popups()) {
            popup.findViewById(R.id.cross).performClick();
        }
        assertEquals(before, PlayerDefaults.popupCount);
    }
}
