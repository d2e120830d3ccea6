/*
 * Starts the FLOATVP_VideoPlayerFromApp service and closes at once. The start happens only while
 * the static launchMode is 9000, and it is switched to 10000 first, so later launches start
 * nothing until something sets it back to 9000.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerFromApp;

public class FLOATVP_OpenVideoPlayerFromApp extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (FLOATVP_VideoPlayerFromApp.launchMode == 9000) {
            FLOATVP_VideoPlayerFromApp.launchMode=10000;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent pip = new Intent(this, FLOATVP_VideoPlayerFromApp.class);
                startForegroundService(pip);
            } else {
                Intent pip = new Intent(this, FLOATVP_VideoPlayerFromApp.class);
                startService(pip);

            }

        }
        // Runs whether or not the service was started.
        finish();
    }
}
