/*
 * Starts FLOATVP_VideoPlayer1 without showing a screen: only when its playerState is 100, it sets
 * 200 and starts the service, then always finishes.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer1;

public class FLOATVP_OpenVideoPlayer1
 extends Activity
{


  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    if (FLOATVP_VideoPlayer1.playerState == 100) {
      FLOATVP_VideoPlayer1.playerState = 200;
      // From API 26 a background-capable start needs startForegroundService; older versions use
      // startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(new Intent(this, FLOATVP_VideoPlayer1.class));
      } else {
        startService(new Intent(this, FLOATVP_VideoPlayer1.class));
      }
    }
    finish();
  }
}
