package com.EvlaZa.FloatingVideoPlayer.FLOATVP_openFromOutsideApp;

import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.click;
import static com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.PopupPlayersTest.shownName;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerFromApp;
import com.EvlaZa.FloatingVideoPlayer.FakeMediaStore;
import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenFromOutsideTest {

    static void openInPopup(Uri video, String expectedName) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4");
        Robolectric.buildActivity(FLOATVP_OpenFromOutsideClass.class, view).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FLOATVP_VideoPlayerFromApp.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FLOATVP_VideoPlayerFromApp.class, started).create().startCommand(0, 1);
        assertEquals(expectedName, shownName());
        click(R.id.cross);
    }

    @Test
    public void aFileOrMediaStoreVideoFromAnotherAppPlaysInThePopup() throws Exception {
        String path = FakeMediaStore.install().addVideo("Download", "shared.mp4", 5, 1000);
        openInPopup(Uri.fromFile(new File(path)), "shared.mp4");
        openInPopup(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), "shared.mp4");
    }
}
