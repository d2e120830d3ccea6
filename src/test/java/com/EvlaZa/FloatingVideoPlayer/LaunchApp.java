/*
 * Runs the launcher screen's full create, start and resume setup, then walks the whole window's
 * view tree depth-first and prints the title line first, then one line per visible labelled view
 * in layout order.
 */
package com.EvlaZa.FloatingVideoPlayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher activity in Robolectric and prints what its screen shows. Not part of the
 * test run: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() {
        FLOATVP_MainActivity activity = Robolectric.setupActivity(FLOATVP_MainActivity.class);
        System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible ends the walk for its whole subtree, because the loop over
        // children below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is always printed as text, even when clickable; only other views
        // that are clickable and carry a content description are printed as buttons.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so every printed line sits at the same depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
