/*
 * Plays a sample video bundled as a raw resource to find out whether the media player reports a
 * timed text track, records the answer in PreferenceStore and opens the settings screen. onCreate
 * copies the resource to external storage once, points the video view at that copy and starts it.
 * The player's info events then drive onInfo, which does the track check. Tapping the layout
 * closes the activity.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_playerScreen.FLOATVP_VodView;
import com.EvlaZa.FloatingVideoPlayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.PreferenceStore;

public class FLOATVP_textVideoSubtitileActivity extends Activity 
implements MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, View.OnClickListener{
	public FLOATVP_VodView videoView;
	public LinearLayout mainLayout;
	public PreferenceStore settings;
	/**
	 * Set in onCreate so only the first info event opens the settings screen; later events update
	 * the stored flags only.
	 */
	public boolean isFirstStart;
	public String videoPath;

	/**
	 * Copies the raw resource in 1 KB chunks. Both streams are closed in finally even if opening
	 * the file, a read or a write throws, and a partial copy is deleted so the next start copies
	 * it again.
	 */
	public final void copyRawToFile(final int rawResId, final String newPath) throws IOException {
		InputStream is = getResources().openRawResource(rawResId);
		FileOutputStream fop = null;
		try {
			fop = new FileOutputStream(newPath);
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				fop.write(buf, 0, len);
			}
		} catch (IOException e) {
			new File(newPath).delete();
			throw e;
		} finally {
			is.close();
			if (fop != null) {
				fop.close();
			}
		}
	}
	
	public final void extractTempVideo() {
		int rawResIds[] = { R.raw.tempvideo1};
		for (int i = 0; i < rawResIds.length; ++i) {
	        try {
	        	// mkdirs returns false when the folder already exists, so isDirectory also lets an
	        	// existing folder through. The copy is skipped when the file is already there, so
	        	// it is made once and reused.
	        	String storageDir = Environment.getExternalStorageDirectory()+"/.vedpop";
	            File dir = new File(storageDir);
				boolean created=dir.mkdirs();
				if (created || dir.isDirectory()) {
					File f = new File(storageDir+"/tempvideo1.mkv");
					if (!f.exists()) {
						copyRawToFile(rawResIds[i], storageDir + File.separator + "tempvideo1.mkv");
					}
				}
	        }
	        catch (IOException e) {
				// A failed copy is logged and the screen carries on; an IOException during the
				// copy has already removed the partial file.
				e.printStackTrace();
	        }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.floatvp_activity_textvideosubtitles);

		settings = PreferenceStore.getInstance(this);

		isFirstStart = true;
		extractTempVideo();
		// Same path that extractTempVideo writes to.
		videoPath = Environment.getExternalStorageDirectory()+"/.vedpop/tempvideo1.mkv";
		videoView = findViewById(R.id.videoview);
		mainLayout = findViewById(R.id.mainLayout);
		videoView.setVideoPath(videoPath);
		videoView.setOnPreparedListener(this);
		videoView.setOnInfoListener(this);
		
		mainLayout.setOnClickListener(this);
		// The track check runs from onInfo, not here, because track info is read from the player
		// when it reports an event.
		videoView.start();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
	}

	@Override
	@SuppressLint("WrongConstant")
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		MediaPlayer.TrackInfo[] trackInfo = new MediaPlayer.TrackInfo[0];
		try {
			// getTrackInfo throws IllegalStateException when the player is not in a state to
			// report tracks; the array then stays empty and the flag is stored as unavailable.
			trackInfo = mp.getTrackInfo();
		} catch (IllegalStateException e) {
		}
		// index of the last timed text track; 0 is treated as none
		int timedTextIndex = 0;
		// Only timed text tracks are recorded. For tracks video, audio and timed text at indices
		// 0, 1 and 2, timedTextIndex ends at 2 and the flag is stored as available.
		for (int i = 0; i < trackInfo.length; i++) {
			if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN) {
			} else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
			} else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
			} else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				timedTextIndex = i;
			} else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
			} else {
			}
		}
		
		Intent settingIntent = new Intent(this,
				FLOATVP_SettingActivity.class);
		// Both branches store neverSkipVideo as false; only the timed text flag depends on the
		// scan.
		if(timedTextIndex==0) {
			settings.setTimedTextAvailable(false);
			settings.setNeverSkipVideo(false);
		} else {
			settings.setTimedTextAvailable(true);
			settings.setNeverSkipVideo(false);
		}
		if(isFirstStart) {
			startActivity(settingIntent);
			isFirstStart = false;
		}
		// Returning true marks the info event as handled.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only a tap on the main layout closes this screen.
		if(v.getId() == R.id.mainLayout) {
			finish();
		}	
	}
}
