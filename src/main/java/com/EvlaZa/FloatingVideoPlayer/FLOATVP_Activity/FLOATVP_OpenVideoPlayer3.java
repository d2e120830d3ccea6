/*
 * Starts FLOATVP_VideoPlayer3 without showing a screen: it logs every launch, and only when
 * playerState is 500 it logs again, sets 600 and starts the service. It always finishes.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer3;

public class FLOATVP_OpenVideoPlayer3 extends Activity
{
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    Log.e("OpenVideoPlayer3", "OpenVideoPlayer3");
    if (FLOATVP_VideoPlayer3.playerState == 500)
    {
      Log.e("OpenVideoPlayer3", "OpenVideoPlayer3 flag");
      FLOATVP_VideoPlayer3.playerState = 600;
      // From API 26 a background-capable start needs startForegroundService; older versions use
      // startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(new Intent(this, FLOATVP_VideoPlayer3.class));
      } else {
        startService(new Intent(this, FLOATVP_VideoPlayer3.class));
      }
    }
    finish();
  }
}
