/*
 * Starts the FLOATVP_VideoPlayerMain service and closes at once. The start happens only while the
 * static sessionState is 1000, and it is set to 2000 beforehand, so repeat launches start nothing
 * until sessionState returns to 1000.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerMain;

public class FLOATVP_OpenVideoPlayerMain extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("StartServiceDefault","StartServiceDefault");
        if (FLOATVP_VideoPlayerMain.sessionState == 1000) {
            FLOATVP_VideoPlayerMain.sessionState = 2000;

            Log.e("StartServiceDefault","OpenVideoPlayer1 Defaultstart_service6=="+FLOATVP_VideoPlayerMain.sessionState);

            // From Android O on, startForegroundService is used here, and the platform then
            // expects the service to call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent pip = new Intent(this, FLOATVP_VideoPlayerMain.class);

                startForegroundService(pip);
            } else {
                Intent pip = new Intent(this, FLOATVP_VideoPlayerMain.class);

                startService(pip);

            }
        }
        finish();
    }
}
