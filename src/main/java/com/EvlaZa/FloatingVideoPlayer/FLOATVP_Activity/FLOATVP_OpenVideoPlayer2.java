/*
 * Starts FLOATVP_VideoPlayer2 without showing a screen: only when its playerMode is 300, it sets
 * 400 and starts the service, then always finishes.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer2;

public class FLOATVP_OpenVideoPlayer2 extends Activity
{

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    if (FLOATVP_VideoPlayer2.playerMode == 300) {
      FLOATVP_VideoPlayer2.playerMode = 400;
      // From API 26 a background-capable start needs startForegroundService; older versions use
      // startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(new Intent(this, FLOATVP_VideoPlayer2.class));
      } else {
        startService(new Intent(this, FLOATVP_VideoPlayer2.class));
      }
    }
    finish();
  }
}
