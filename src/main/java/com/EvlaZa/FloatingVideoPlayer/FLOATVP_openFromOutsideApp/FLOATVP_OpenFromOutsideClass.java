/*
 * Resolves the video URI this activity was opened with into a file path, leaves it in the public
 * static path field, and starts the floating player service only when a path was found. onCreate
 * runs the whole flow, and the activity then finishes without showing anything.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_openFromOutsideApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerFromApp;

public class FLOATVP_OpenFromOutsideClass extends Activity{
	public static String path;

	/**
	 * Reads the MediaStore DATA column of the first row. Any exception, such as a null cursor or a
	 * missing column, closes the cursor and yields null.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		try { 
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			Log.e("", "getRealPathFromURI: "+cursor.getString(columnIndex));
			String realPathFromUri = cursor.getString(columnIndex);
			cursor.close();
			return realPathFromUri;
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		catch (Throwable th) {
			if (cursor != null) {
				cursor.close();
			}
			th.printStackTrace();
		}
		return null;
	}

	public void openVideoFromIntent() {
		// Any exception below is swallowed, so path keeps whatever was last assigned to it, and
		// only a non-null path starts the service.
		try {
			Intent i = getIntent();
			Uri videoUri=i.getData();
			path=getRealPathFromUri(getApplicationContext(), videoUri);
			Log.e("", "showPopup: "+path);
			if(path==null) {
				path= videoUri.getPath();
			}
			if(path.startsWith("/root_path")) {
				// Strips the 10-character "/root_path" prefix, so "/root_path/sdcard/a.mp4"
				// becomes "/sdcard/a.mp4".
				path=path.substring(10, path.length());
			}
		} catch (Exception e) {
		}

		if (path!=null) {
			// From Android O a foreground service is started with startForegroundService, which
			// obliges the service to call startForeground soon after.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(this,FLOATVP_VideoPlayerFromApp.class));
			} else {
				startService(new Intent(this,FLOATVP_VideoPlayerFromApp.class));
			}
		}
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openVideoFromIntent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
