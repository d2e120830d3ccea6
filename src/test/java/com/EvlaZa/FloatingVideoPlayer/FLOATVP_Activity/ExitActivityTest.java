/*
 * Robolectric test of the exit screen. It replaces the shared app list with two entries and checks
 * the grid shows them in order. It then taps the second entry and expects a store-page intent for
 * its package. Finally it checks that the back button starts the main screen and the exit button
 * finishes the activity.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import unnamed.AdConfig;
import unnamed.AppItem;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    /**
     * Sends a down and an up at the child's centre, 50 ms apart, so the grid's own touch handling
     * sees a real tap rather than a performClick on the cell. The child's left and top are already
     * in the list's coordinates.
     */
    static void tap(RecyclerView list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void gridShowsTheAppsATapOpensTheStorePageAndBackGoesHome() {
        // The list is edited in place before the activity is built, so the screen reads these two
        // entries.
        List<AppItem> apps = AdConfig.getInstance(RuntimeEnvironment.getApplication()).getAppItems();
        apps.clear();
        apps.add(new AppItem("Music Player", "com.example.music"));
        apps.add(new AppItem("Photo Editor", "com.example.photo"));
        FLOATVP_Exit_Activity exit = Robolectric.setupActivity(FLOATVP_Exit_Activity.class);
        RecyclerView grid = exit.findViewById(R.id.recyclerview);
        assertEquals(2, grid.getChildCount());
        assertEquals("Music Player", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Photo Editor", ((TextView) grid.getChildAt(1)).getText().toString());

        tap(grid, grid.getChildAt(1));
        // The started intent's data is the store URL with the tapped entry's package as its id.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photo",
                shadowOf(exit).getNextStartedActivity().getDataString());

        exit.findViewById(R.id.exit_back).performClick();
        assertEquals(FLOATVP_MainActivity.class.getName(), shadowOf(exit).getNextStartedActivity().getComponent().getClassName());
        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
    }
}
