/*
 * Runs a floating video player as a foreground Service whose popup window is added straight to the
 * WindowManager over other apps. onCreate builds the notification, measures the screen and window
 * params, inflates and attaches the popup (setupPopupView), then starts the Home-key and
 * call-state watchers. onStartCommand either resumes from static saved state (playerState 600) or,
 * in "popup" mode, loads the chosen PlayerDefaults playlist item and installs a prepared listener
 * that sizes the window to the video's aspect ratio. Static fields (playerState, savedPosition,
 * savedIndex, currentPath, repeatMode, the saved subtitle flags) carry playback across minimize,
 * where an audio-only MediaPlayer can take over, and the next start. Every control funnels through
 * onClick, and progressUpdater redraws the seek bars on mainHandler.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.EvlaZa.FloatingVideoPlayer.R;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer3;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_ItemEntryNew;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_SubtitleTextView;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_playerScreen.FLOATVP_VodView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppState;
import unnamed.HelperTask;
import unnamed.HelperCallback;
import unnamed.ScreenHelper;
import unnamed.PlayerDefaults;
import unnamed.TimeFormatter;
import unnamed.PreferenceStore;

/**
 * The service is itself the seek-bar, info and click listener, so the same instance is registered
 * on both the landscape and the portrait control sets.
 */
@SuppressLint({ "WrongConstant" })
public class FLOATVP_VideoPlayer3 extends Service
		implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, View.OnClickListener {
	// Static and assigned in onCreate before setupPopupView reads the background-playback and
	// subtitle switches from it.
	public static PreferenceStore settings;
	// Both Handlers are created while the service is being constructed on the main thread, so the
	// runnables they post can touch the popup's views.
	public Handler mainHandler = new Handler();
	public Handler hideHandler = new Handler();
	public WindowManager windowManager;
	public View popupView;
	// One params object is shared: toggleFullscreen, exitFullscreen, the pinch listener, the drag
	// listener and onPrepared all change it in place and then push it with updateViewLayout.
	public WindowManager.LayoutParams layoutParams;
	// Two parallel control sets exist, one in bottomLayout and one in bottomLayoutPortrait; every
	// icon change is applied to both, so whichever bar is visible shows the current state.
	public Button repeatButton, playButton, fullscreenButton, forwardButton, rewindButton, minimizeButton,
			closeButton, FLOATVP_repeatButtonPortrait, FLOATVP_playButtonPortrait,
			FLOATVP_forwardButtonPortrait, FLOATVP_fullscreenButtonPortrait, FLOATVP_rewindButtonPortrait,
			appButton, soundButton, FLOATVP_soundButtonPortrait, subtitleButton;
	public FLOATVP_VodView videoView;
	public SeekBar seekBar, FLOATVP_seekBarPortrait;
	public TextView subtitleTextView;
	public TextView positionText, durationText, titleText;
	public RelativeLayout videoFrame, bottomLayout, topLayout, bottomLayoutPortrait;
	// audioPlayer exists only after startBackgroundAudio builds it for minimized playback;
	// mediaPlayer is the player last seen by onInfo, which the subtitle dialog later uses to
	// select tracks.
	public MediaPlayer audioPlayer, mediaPlayer;
	public HelperTask homeKeyWatcher;
	public static Context context;
	public ArrayList<FLOATVP_ItemEntryNew> playlist;
	public boolean muted, isFullscreen = false;
	// The one channel id is shared by all three notification builders. mode comes from the start
	// intent, and only the value "popup" makes onStartCommand load a playlist item.
	public String channelId = "my_channel_03", mode = ""; // Default Channel
	// 600 and 500 mark the player state when switching between popup and background
	public static int playerState;
	// Position in playlist of the item now playing, advanced by playVideoAt, playAudioAt and the
	// error listener.
	public int currentIndex = 0;
	public TimeFormatter timeFormatter;
	public boolean soundPressed = false;
	// Entries shown by the subtitle dialog; onInfo rebuilds it with "Disable" at position 0.
	public ArrayList<String> subtitleLabels = new ArrayList<String>();
	public FLOATVP_SubtitleTextView subtitleView;
	// popupWidth and popupHeight are the working size during a pinch, seeded in onScaleBegin and
	// also read by toggleControls; selectedSubtitle holds a raw track index, and
	// nonSubtitleTrackCount converts between that index and a dialog position.
	public int screenWidth, screenHeight, popupWidth, popupHeight, videoHeight, videoWidth,
			selectedSubtitle = 0, nonSubtitleTrackCount = 0;
	// Set when minimized audio fails to start; the next resume (playerState 600) re-reads
	// backgroundPlayback from settings and clears it. It is a boxed Boolean, which is why the
	// readers check it for null.
	public static Boolean audioOnlyFallback = false;
	// Set to 2 once a playback error skipped to the next video, and back to 1 by playVideoAt
	public int retryMode = 1;
	// Set when a call pauses playback, so that only such a pause is resumed when the call ends
	public boolean pausedByCall = false;
	// Registered in listenPhoneState and unregistered with LISTEN_NONE in onDestroy.
	public PhoneStateListener phoneStateListener;
	public boolean backgroundPlayback = false, timedTextEnabled = false, subtitlesEnabled = false;
	public static boolean savedTimedText, savedSubtitles;
	// For Going Back and Forth between the App and the Background
	public static int savedPosition, repeatMode = 1, savedIndex; // Default is "Repeat current Video"
	// To know the Video Path
	public static String currentPath;
	public String currentUri = "";
	public Notification notification;
	public NotificationManager notificationManager;
	public int notificationId = 3;
	// Video width over height, set in onPrepared; a 1920x1080 video gives about 1.778 and a
	// 1080x1920 one about 0.5625.
	public float aspectRatio;

	// For Single Tap and Pinch Gesture
	public GestureDetector gestureDetector;
	// Fed every touch on the popup by the touch listener in setupPopupView, together with
	// gestureDetector.
	public ScaleGestureDetector scaleDetector;

	public Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// This reposts itself every 100 ms until removed. closeService, seek-bar drags and
			// onDestroy remove it.
			long duration = videoView.getDuration();
			long currentPosition = videoView.getCurrentPosition();

			durationText.setText(timeFormatter.formatTime(duration));
			positionText.setText(timeFormatter.formatTime(currentPosition));
			// The seek bars use a 0 to 100 range (setMax(100)), so the position is mapped to a
			// percentage of the duration before both bars are set.
			int position = timeFormatter.getProgressPercent(currentPosition, duration);
			seekBar.setProgress(position);
			FLOATVP_seekBarPortrait.setProgress(position);

			// update again

			mainHandler.postDelayed(this, 100L);

		}
	};

	// Create a Notification
	public Notification startForegroundNotification(int notifyId) {
		// Tapping the notification opens FLOATVP_OpenVideoPlayer3; callers pass 33 as notifyId,
		// under which the service is made foreground.
		Intent notificationIntent = new Intent(this, FLOATVP_OpenVideoPlayer3.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 5, notificationIntent, 0);

		// Current path, shown in the notification bar
		File file = new File(currentPath);

		// Notification channels exist from Android O, so the channel is registered and the builder
		// bound to it there; older versions use the channel-less builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// Create Channel for PopupVideo Background Audio
			NotificationChannel notificationChannel = new NotificationChannel(channelId,
					"Video Popup PLayer(1)",
					NotificationManager.IMPORTANCE_HIGH);

			notificationManager.createNotificationChannel(notificationChannel);

			notificationChannel.setSound(null, new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM)
					.build());

			notification = new Notification.Builder(this,
					channelId)
					.setContentTitle("Video Popup PLayer(3)")
					.setContentText(file.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification)
					.setChannelId(channelId).build();

		} else {
			notification = new Notification.Builder(this)
					.setContentTitle("Video Popup PLayer(3)")
					.setContentText(file.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification)
					.build();
		}

		// Promotes the service to the foreground with this notification, keeping it alive while
		// the popup window is gone and only audio plays.
		startForeground(notifyId, notification);
		return notification;

	}

	// Posts a notification through notify without making the service foreground; both minimize
	// paths that end in stopSelf call it, so the user can tap back into FLOATVP_OpenVideoPlayer3
	// after the service stops.
	public Notification showMinimizedNotification(int notifyId) {

		// FLAG_UPDATE_CURRENT makes a later call with the same request code refresh the existing
		// PendingIntent instead of creating a second one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
				new Intent(this, FLOATVP_OpenVideoPlayer3.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Current path, shown in the notification bar
		File file = new File(currentPath);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = new NotificationChannel(channelId,
					"Video Popup PLayer(1)",
					NotificationManager.IMPORTANCE_HIGH);

			notificationChannel.setSound(null, new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM)
					.build());

			notificationManager.createNotificationChannel(notificationChannel);
			notification = new Notification.Builder(this, channelId)
					.setContentTitle("Video Popup PLayer(3)")
					.setContentText(file.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification)
					.setChannelId(channelId)
					.build();

		} else {

			notification = new Notification.Builder(this)
					.setContentTitle("Video Popup PLayer(3)")
					.setContentText(file.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification).build();
		}

		// ONGOING keeps the entry from being swiped away, and AUTO_CANCEL removes it once the user
		// taps it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mNotificationManager.notify(notificationId, notification);

		return notification;

	}

	// Entering fullscreen fills the short screen side and derives the width from the aspect ratio,
	// shrinking to fit the long side when needed. With screenHeight 1080 and screenWidth 2340, a
	// 16:9 video gets 1920x1080; a 2.4 ratio would need 2592, so the width is clamped to 2340 and
	// the height becomes 975. A second call goes to exitFullscreen.
	public final void toggleFullscreen() {

		if (!isFullscreen) {
			isFullscreen = true;
			videoFrame.setBackgroundResource(R.color.popup_background_transparent);

			// params is the shared layoutParams object, so these writes also change what the drag
			// listener and onPrepared see.
			WindowManager.LayoutParams params = layoutParams;
			params.x = 0;
			params.y = 0;
			params.gravity = Gravity.CENTER;
			params.height = screenHeight;

			params.width = (int) (params.height * aspectRatio);
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			if (params.width > screenWidth) {
				params.width = screenWidth;
				params.height = (int) (params.width / aspectRatio);
			}

			fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup); // Change Full
																									// Screen Image
			FLOATVP_fullscreenButtonPortrait.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);

			// The window is resized first and the video surface matched to the same size, so the
			// picture fills the new window.
			windowManager.updateViewLayout(popupView, layoutParams);
			videoView.setSurfaceSize(params.width, params.height);

			// Entering fullscreen makes every control clickable and fully opaque, so none stays
			// disabled from an earlier state.
			fullscreenButton.setClickable(true);
			appButton.setClickable(true);
			minimizeButton.setClickable(true);
			rewindButton.setClickable(true);
			forwardButton.setClickable(true);
			playButton.setClickable(true);
			repeatButton.setClickable(true);
			soundButton.setClickable(true);
			closeButton.setClickable(true);

			fullscreenButton.setAlpha(1f);
			appButton.setAlpha(1f);
			minimizeButton.setAlpha(1f);
			rewindButton.setAlpha(1f);
			forwardButton.setAlpha(1f);
			playButton.setAlpha(1f);
			repeatButton.setAlpha(1f);
			soundButton.setAlpha(1f);
			closeButton.setAlpha(1f);

			FLOATVP_fullscreenButtonPortrait.setClickable(true);
			FLOATVP_rewindButtonPortrait.setClickable(true);
			FLOATVP_forwardButtonPortrait.setClickable(true);
			FLOATVP_playButtonPortrait.setClickable(true);
			FLOATVP_repeatButtonPortrait.setClickable(true);
			FLOATVP_soundButtonPortrait.setClickable(true);

			FLOATVP_fullscreenButtonPortrait.setAlpha(1f);
			FLOATVP_rewindButtonPortrait.setAlpha(1f);
			FLOATVP_forwardButtonPortrait.setAlpha(1f);
			FLOATVP_playButtonPortrait.setAlpha(1f);
			FLOATVP_repeatButtonPortrait.setAlpha(1f);

		} else {
			exitFullscreen();
		}

	}

	// If the subtitle file has the same filename as the video but ending in .srt,
	// automatically use this subtitle file for display
	public String subtitlePathFor(String path) {

		int len;

		// A null, empty or dot-less path returns "".
		if (path == null || 1 > (len = path.length()) || !path.contains("."))
			return "";

		return path.substring(0, path.lastIndexOf(".")) + ".srt";

	}

	// Each scale event multiplies the running size by that event's factor, so 600 px with a factor
	// of 1.1 becomes 660 (the int compound assignment truncates). The window is only resized while
	// the new size stays in range: wider than the portrait or landscape minimum width for the
	// video's shape, and shorter than screenWidth. popupWidth and popupHeight keep the scaled
	// values even when the window is not resized.
	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			popupWidth *= detector.getScaleFactor();
			popupHeight *= detector.getScaleFactor();

			// Controls are hidden during a pinch so the bars do not sit over a window that is
			// changing size.
			bottomLayout.setVisibility(View.GONE);
			bottomLayoutPortrait.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);

			// Portrait videos (taller than wide) use portraitWidthDp as their lower bound, and
			// landscape videos use landscapeWidthDp.
			if (videoHeight > videoWidth) {
				if (popupWidth > dpToPx(AppState.portraitWidthDp) && popupHeight < screenWidth) {

					layoutParams.width = popupWidth;
					layoutParams.height = popupHeight;
					videoView.setSurfaceSize(layoutParams.width, layoutParams.height);
					videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
					videoFrame.requestLayout();
					videoFrame.invalidate();

					windowManager.updateViewLayout(popupView, layoutParams);
				}
			} else {
				if (popupHeight < screenWidth && popupWidth > dpToPx(AppState.landscapeWidthDp)) {
					layoutParams.width = popupWidth;
					layoutParams.height = popupHeight;
					videoView.setSurfaceSize(layoutParams.width, layoutParams.height);
					videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
					videoFrame.requestLayout();
					videoFrame.invalidate();
					windowManager.updateViewLayout(popupView, layoutParams);
				}
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			videoFrame.setBackgroundResource(R.color.popup_background_transparent);
			bottomLayout.setVisibility(View.GONE);
			bottomLayoutPortrait.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			// Starting from the view's current size makes the pinch scale what is on screen rather
			// than a leftover value from an earlier gesture.
			popupWidth = videoView.getWidth();
			popupHeight = videoView.getHeight();

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	}

	// Only a single tap that is not part of a double tap toggles the controls; each one also
	// restarts the 5 s auto-hide timer.
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {

			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Removing the pending task before posting again leaves at most one hide queued, so
			// the 5 s always counts from the latest tap.
			hideHandler.removeCallbacks(hideControlsTask);
			hideHandler.postDelayed(hideControlsTask, 5000);
			toggleControls();
			return true;
		}

	}

	// Only ever hides: it does nothing unless the top bar and one of the bottom bars are shown, so
	// a timer firing while the controls are hidden cannot bring them back.
	public Runnable hideControlsTask = new Runnable() {

		@Override
		public void run() {

			if (!topLayout.isShown())
				return;
			if (bottomLayout.isShown() || bottomLayoutPortrait.isShown()) {

				toggleControls();

			}

		}
	};

	// Returning null means the service can only be started, never bound.
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// The order matters: timeFormatter and settings must exist before setupPopupView, which
	// formats times and reads preferences, and the foreground notification is posted before the
	// slower window setup.
	@Override
	public void onCreate() {
		super.onCreate();

		timeFormatter = new TimeFormatter();
		settings = PreferenceStore.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		startForegroundCompat();

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Whatever the current orientation, screenWidth ends up as the long side and screenHeight
		// as the short side; a portrait 1080x2340 display gives screenWidth 2340 and screenHeight
		// 1080.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = wm.getDefaultDisplay().getWidth();
			screenHeight = wm.getDefaultDisplay().getHeight();
		} else {
			screenHeight = wm.getDefaultDisplay().getWidth();
			screenWidth = wm.getDefaultDisplay().getHeight();
		}

		@SuppressWarnings("unused")
		ScreenHelper helper = new ScreenHelper(this);
		gestureDetector = new GestureDetector(this, new GestureListener());

		int layoutType;
		// From Android O apps may only add overlay windows as TYPE_APPLICATION_OVERLAY; earlier
		// versions use TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutType = WindowManager.LayoutParams.TYPE_PHONE;
		}

		// FLAG_NOT_FOCUSABLE lets key input go to the app underneath. The preference chooses
		// LAYOUT_IN_SCREEN, which keeps the popup within the screen, or LAYOUT_NO_LIMITS, which
		// lets it be dragged partly off the edges.
		if (settings.isPopupInsideScreenEnabled()) {
			layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, layoutType,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);

		} else {
			layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					layoutType,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);

		}

		// With CENTER gravity, x and y are offsets from the screen centre, which is why the drag
		// listener clamps them to plus or minus half a screen side.
		layoutParams.gravity = Gravity.CENTER;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		setupPopupView();

		startHomeKeyWatcher();
		listenPhoneState();

	}

	// On Home, unless the player is minimized (playerState 500), fullscreen is left; when not
	// fullscreen, exitFullscreen only re-enables the controls.
	public final void startHomeKeyWatcher() {

		homeKeyWatcher = new HelperTask(this);
		homeKeyWatcher.setCallback(new HelperCallback() {

			@Override
			public void onHomePressed() {

				if (playerState != 500)
					exitFullscreen();

			}

			@Override
			public void onHomeLongPressed() {

			}
		});

		homeKeyWatcher.startWatch();

	}

	// Stops the Home watcher, the progress loop and the call listener; the popup window itself is
	// removed earlier, by closeService, minimize or the error listener.
	@Override
	public void onDestroy() {

		if (homeKeyWatcher != null)
			homeKeyWatcher.stopWatch();

		mainHandler.removeCallbacks(progressUpdater);
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		super.onDestroy();

	}

	// Reads the "mode" extra from intent, so the start intent must be non-null; START_NOT_STICKY
	// keeps the system from restarting the service with a null intent. Unless resuming
	// (playerState 600), mode must also be non-null, because mode.equals is called on it.
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// Detaches the subtitle view from any previous player before a new video is loaded.
		if (subtitleView != null) {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			subtitleView.setPlayer(null);
		}

		mode = intent.getStringExtra("mode");
		playlist = PlayerDefaults.videoList;

		// Start the Handler for hiding Controls
		try {
			hideHandler.postDelayed(hideControlsTask, 5000);
		} catch (Exception e) {
		}

		// playerState 600 means the player is coming back from minimize; when background audio was
		// running, the window that minimize removed is added back, the audio player's position is
		// taken over and that player is released.
		if (playerState == 600) {

			if (backgroundPlayback) {
				try {
					windowManager.addView(popupView, layoutParams);
				} catch (WindowManager.BadTokenException e) {
				}

				savedPosition = audioPlayer.getCurrentPosition();
				audioPlayer.stop();
				audioPlayer.release();
				// Mute is reset on resume, so the video comes back with sound and the mute icons
				// show it.
				if (muted) {
					soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
					FLOATVP_soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
					muted = false;

				}

				if (isFullscreen) {
					exitFullscreen();

				}

			}

			videoView.setVideoURI(Uri.parse(currentPath));
			videoView.seekTo(savedPosition);
			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
			videoView.start();

			updateTitle();
			scheduleProgressUpdate();

		} else {

			// A fresh start in "popup" mode plays the playlist item at
			// PlayerDefaults.selectedIndex.
			if (mode.equals("popup")) {

				currentPath = playlist.get(PlayerDefaults.selectedIndex).getVideo().getPath();
				videoView.setVideoURI(Uri.parse(currentPath));

			}

		}

		try {

			// Setting playerState to 3 after a resume makes later starts take the normal path;
			// after a failed audio hand-off, backgroundPlayback is read from settings again.
			if (playerState == 600) {
				if (audioOnlyFallback != null && audioOnlyFallback) {
					backgroundPlayback = settings.isPlayInBackgroundEnabled();
					audioOnlyFallback = false;
				}

				playerState = 3;

			} else {
				// A new popup starts at once and resets both seek bars to 0 of 100 before the
				// progress loop is started.
				if (mode.equals("popup")) {
					videoView.start();
					seekBar.setProgress(0);
					seekBar.setMax(100);
					FLOATVP_seekBarPortrait.setProgress(0);
					FLOATVP_seekBarPortrait.setMax(100);
					updateTitle();
					scheduleProgressUpdate();

				}

			}

		} catch (Exception ignored) {
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			videoView.setOnInfoListener(this);

		}

		// Runs every time a new URI finishes preparing (first start, resume, next or previous
		// item, sound toggle): it attaches subtitles, measures the video and resizes the window to
		// match.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {

				if (timedTextEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					setupTimedText(mediaPlayer);

				}

				// When an .srt file with the same base name exists, the subtitle view plays it
				// against this player; otherwise the view is cleared, hidden and given a null
				// source.
				if (subtitlesEnabled && currentPath != null)
					if (AppState.fileExists(subtitlePathFor(currentPath))) {
						subtitleView.setVisibility(View.VISIBLE);
						subtitleView.setPlayer(mediaPlayer);
						subtitleView.setSubtitleSource(subtitlePathFor(currentPath), "application/x-subrip");
					} else {
						subtitleView.setText("");
						subtitleView.setVisibility(View.GONE);
						subtitleView.setPlayer(mediaPlayer);
						subtitleView.setSubtitleSource(null, "application/x-subrip");
					}

				videoHeight = mediaPlayer.getVideoHeight();
				videoWidth = mediaPlayer.getVideoWidth();
				aspectRatio = (float) videoWidth / videoHeight;

				// A video loaded while in fullscreen keeps fullscreen sizing, worked out with the
				// same fit-to-screen rule as toggleFullscreen.
				if (isFullscreen) {

					layoutParams.x = 0;
					layoutParams.y = 0;
					layoutParams.gravity = Gravity.CENTER;
					layoutParams.height = screenHeight;

					layoutParams.width = (int) (layoutParams.height * aspectRatio);

					if (layoutParams.width > screenWidth) {
						layoutParams.width = screenWidth;
						layoutParams.height = (int) (layoutParams.width / aspectRatio);
					}

					videoView.setSurfaceSize(layoutParams.width, layoutParams.height);
					fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup); // Change
																											// Full
																											// Screen
																											// Image
					FLOATVP_fullscreenButtonPortrait
							.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);

					windowManager.updateViewLayout(popupView, layoutParams);

				} else {
					// Outside fullscreen the width is a fixed dp value and the height follows the
					// aspect ratio; a 1280x720 video at a 600 px landscape width gets 600x337, and
					// the control bar matching the video's shape is shown.
					if (videoHeight > videoWidth) {
						layoutParams.width = dpToPx(AppState.portraitWidthDp);
						layoutParams.height = (int) (layoutParams.width / aspectRatio);
						videoView.setSurfaceSize(layoutParams.width, layoutParams.height);
						windowManager.updateViewLayout(popupView, layoutParams);
						bottomLayout.setVisibility(View.GONE);
						bottomLayoutPortrait.setVisibility(View.VISIBLE);

					} else {
						layoutParams.width = dpToPx(AppState.landscapeWidthDp);
						layoutParams.height = (int) (layoutParams.width / aspectRatio);
						videoView.setSurfaceSize(layoutParams.width, layoutParams.height);
						windowManager.updateViewLayout(popupView, layoutParams);
						bottomLayoutPortrait.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.VISIBLE);
					}

				}

				// Volume is set on each newly prepared player, so the mute state, or a pending
				// toggle from the sound button, carries over to the new MediaPlayer.
				applyMute(mediaPlayer);

				topLayout.setVisibility(View.VISIBLE);
			}
		});

		// repeatMode is static, so the icons are refreshed to show a mode that may have been
		// chosen in an earlier instance.
		updateRepeatIcons();

		return START_NOT_STICKY;
	}

	// Returns to a centred popup whose width is the fixed portrait or landscape dp size and whose
	// height comes from the aspect ratio; a 0.5625 portrait video at 400 px wide becomes 400x711.
	// When not fullscreen, it only re-enables every control.
	public void exitFullscreen() {

		if (isFullscreen) {
			isFullscreen = false;
			videoFrame.setBackgroundResource(R.color.popup_background_transparent);
			fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);

			FLOATVP_fullscreenButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);

			if (videoHeight > videoWidth) {

				layoutParams.x = 0;
				layoutParams.y = 0;
				layoutParams.gravity = Gravity.CENTER;

				layoutParams.width = dpToPx(AppState.portraitWidthDp);
				layoutParams.height = (int) (layoutParams.width / aspectRatio);
				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				videoView.setSurfaceSize(layoutParams.width, layoutParams.height);

				// updateViewLayout throws IllegalArgumentException when the view is not attached
				// to the window manager, as after minimize has removed it.
				try {
					windowManager.updateViewLayout(popupView, layoutParams);
				} catch (IllegalArgumentException ignored) {
				}

			} else {

				layoutParams.x = 0;
				layoutParams.y = 0;
				layoutParams.gravity = Gravity.CENTER;

				layoutParams.width = dpToPx(AppState.landscapeWidthDp);

				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

				layoutParams.height = (int) (layoutParams.width / aspectRatio);
				videoView.setSurfaceSize(layoutParams.width, layoutParams.height);
				windowManager.updateViewLayout(popupView, layoutParams);

			}

		}

		else {

			// This branch only re-enables the controls at full opacity; size and position stay as
			// they are.
			fullscreenButton.setClickable(true);
			appButton.setClickable(true);
			minimizeButton.setClickable(true);
			rewindButton.setClickable(true);
			forwardButton.setClickable(true);
			playButton.setClickable(true);
			repeatButton.setClickable(true);
			soundButton.setClickable(true);
			closeButton.setClickable(true);

			fullscreenButton.setAlpha(1f);
			appButton.setAlpha(1f);
			minimizeButton.setAlpha(1f);
			rewindButton.setAlpha(1f);
			forwardButton.setAlpha(1f);
			playButton.setAlpha(1f);
			repeatButton.setAlpha(1f);
			soundButton.setAlpha(1f);
			closeButton.setAlpha(1f);

			FLOATVP_fullscreenButtonPortrait.setClickable(true);
			FLOATVP_rewindButtonPortrait.setClickable(true);
			FLOATVP_forwardButtonPortrait.setClickable(true);
			FLOATVP_playButtonPortrait.setClickable(true);
			FLOATVP_repeatButtonPortrait.setClickable(true);
			FLOATVP_soundButtonPortrait.setClickable(true);

			FLOATVP_fullscreenButtonPortrait.setAlpha(1f);
			FLOATVP_rewindButtonPortrait.setAlpha(1f);
			FLOATVP_forwardButtonPortrait.setAlpha(1f);
			FLOATVP_playButtonPortrait.setAlpha(1f);
			FLOATVP_repeatButtonPortrait.setAlpha(1f);
		}

	}

	// soundPressed, set by reloadVideoWithAudio, turns this call into a toggle and is consumed
	// here; otherwise the current muted state is just applied again to the new player. For
	// example, with muted false and soundPressed true, the volume becomes 0 and muted becomes
	// true.
	public final void applyMute(MediaPlayer mediaPlayer) {

		if (soundPressed) {
			soundPressed = false;
			if (!muted) {

				mediaPlayer.setVolume(0, 0);
				soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
				FLOATVP_soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
				muted = true;

			} else {
				soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
				FLOATVP_soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
				mediaPlayer.setVolume(100, 100);
				muted = false;

			}
		} else if (muted) {
			mediaPlayer.setVolume(0, 0);

			soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);

			FLOATVP_soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_mute_blue_60);

		} else {
			soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
			FLOATVP_soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);

			mediaPlayer.setVolume(100, 100);

		}

	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// The label list is built on the first info event of each player, and the first timed-text
		// track selected; later events keep the user's choice.
		if (timedTextEnabled && mp != mediaPlayer) {
			mediaPlayer = mp;
			MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
			if (!subtitleLabels.isEmpty())
				subtitleLabels.clear();
			selectedSubtitle = 0;
			subtitleLabels.add(0, "Disable");

			// Counts audio and other non-text tracks in index order, so at each timed-text track
			// the count says how many non-subtitle tracks came before it.
			nonSubtitleTrackCount = 0;
			boolean firstTrack = true;
			for (int idx = 0; idx < trackInfo.length; idx++) {

				if (trackInfo[idx].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					nonSubtitleTrackCount += 1;
				}

				if (trackInfo[idx].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					// Labels sit at the track index minus (other tracks counted so far − 1). With
					// tracks video, audio, timed text, the text track at index 2 goes to position
					// 2 − (2 − 1) = 1, right after "Disable" at 0.
					subtitleLabels.add(idx - (nonSubtitleTrackCount - 1),
							"Track " + (idx - (nonSubtitleTrackCount - 1)) + " - [" +
									trackInfo[idx].getLanguage() + "]");
					// The first timed-text track is selected automatically, so embedded subtitles
					// show without opening the dialog.
					if (firstTrack) {
						mp.selectTrack(idx);
						selectedSubtitle = idx;
						firstTrack = false;
					}

				}

				if (trackInfo[idx].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
						&& trackInfo[idx].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					nonSubtitleTrackCount += 1;
				}

			}
			// The subtitle controls appear only when a timed-text track was selected; with none,
			// selectedSubtitle stays 0 and they are hidden.
			if (selectedSubtitle != 0) {
				subtitleTextView.setVisibility(View.VISIBLE);
				subtitleButton.setVisibility(View.VISIBLE);
			} else {
				subtitleTextView.setVisibility(View.GONE);
				subtitleButton.setVisibility(View.GONE);
			}
		}
		return true;
	}

	// Mirrors each timed-text sample into subtitleTextView; onPrepared installs it on each new
	// player only when embedded subtitles are turned on.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setupTimedText(MediaPlayer mp) {
		mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			@Override
			public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {

				// A null sample ends the cue, so the line is cleared.
				if (timedText == null) {

					subtitleTextView.setText("");
					return;
				}

				if (timedText.getText() != null) {

					subtitleTextView.setText(timedText.getText());
				} else {

					subtitleTextView.setText("");

				}

			}
		});

	}

	// Posts a minimal ongoing notification under id 600 and makes the service foreground; onCreate
	// calls this first, before any window work.
	public final void startForegroundCompat() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(channelId, "Video Popup PLayer(3)",
						NotificationManager.IMPORTANCE_HIGH);
				channel.setSound(null, new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_ALARM)
						.build());

				notificationManager.createNotificationChannel(channel);
				Notification notification = new Notification.Builder(getApplicationContext(), channelId)
						.setSmallIcon(R.drawable.floatvp_notification)
						.setContentTitle("Video Popup PLayer(3)")
						.setChannelId(channelId).build();
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				startForeground(600, notification);

			} else {
				Notification notification = new Notification.Builder(getApplicationContext())
						.setSmallIcon(R.drawable.floatvp_notification)
						.setContentTitle("Video Popup PLayer(3)").build();
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				startForeground(600, notification);

			}
		}
	}

	// Advances to the next item but skips one whose isSelected() is true, wrapping to 0. With five
	// items: from index 4 it goes to 0; from 1 it goes to 2 if item 2 is not selected, otherwise
	// to 3; from 3 with item 4 selected it goes to 0. Controls stay hidden until onPrepared shows
	// the top bar again.
	public final void playNext() {

		bottomLayout.setVisibility(View.GONE);
		bottomLayoutPortrait.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);

		if (subtitleView != null) {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			subtitleView.setPlayer(null);
		}

		if (currentIndex >= playlist.size() - 1) {

			playVideoAt(0);

		} else if (!playlist.get(currentIndex + 1).isSelected()) {
			playVideoAt(currentIndex + 1);
		} else {

			if (currentIndex < (playlist.size() - 2)) {
				playVideoAt(currentIndex + 2);
			} else {
				playVideoAt(0);
			}

		}

	}

	// Mirror image of playNext: it steps back, skips an item whose isSelected() is true and wraps
	// to the end. From index 3 with item 2 selected it goes to 1; from index 1 with item 0
	// selected it goes to the last item.
	public final void playPrevious() {

		bottomLayout.setVisibility(View.GONE);
		bottomLayoutPortrait.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);

		if (subtitleView != null) {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			subtitleView.setPlayer(null);
		}

		// retryMode 2 means the error listener has already moved currentIndex forward past a
		// failed item, so one step is undone first.
		if (retryMode == 2) {
			currentIndex -= 1;
		}

		if (currentIndex <= 0) {
			if (!playlist.get(playlist.size() - 1).isSelected()) {
				playVideoAt(playlist.size() - 1);

			} else {
				playVideoAt(playlist.size() - 2);

			}
		} else if (!playlist.get(currentIndex - 1).isSelected()) {
			playVideoAt(currentIndex - 1);

		} else {

			if (currentIndex > 1) {
				playVideoAt(currentIndex - 2);

			} else {
				playVideoAt(playlist.size() - 1);
			}

		}

	}

	// Muting works by reloading the same path at the same position with soundPressed set; the new
	// player's onPrepared then calls applyMute, which flips the state. The subtitle view is
	// detached first, because its old player is being replaced.
	public final void reloadVideoWithAudio() {
		soundPressed = true;
		try {
			final int currentPosition;
			Uri video;
			currentPosition = videoView.getCurrentPosition();
			video = Uri.parse(currentPath);
			if (subtitleView != null) {
				subtitleView.setPlayer(null);
			}
			videoView.setVideoURI(video);
			videoView.seekTo(currentPosition);
			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
			videoView.start();

		} catch (Exception ignored) {
		}
	}

	// When the top bar and a bottom bar are both shown, everything is hidden; otherwise the
	// controls are shown. A portrait video gets the landscape bar only after a pinch has made
	// popupWidth wider than the landscape width; before any pinch popupWidth is 0, so the portrait
	// bar is used.
	public void toggleControls() {

		if (topLayout.isShown() && (bottomLayout.isShown() || bottomLayoutPortrait.isShown())) {

			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			bottomLayoutPortrait.setVisibility(View.GONE);

		} else {
			if (videoHeight > videoWidth) {
				if (popupWidth > dpToPx(AppState.landscapeWidthDp)) {
					bottomLayout.setVisibility(View.VISIBLE);
					bottomLayoutPortrait.setVisibility(View.GONE);
				} else {
					bottomLayout.setVisibility(View.GONE);
					bottomLayoutPortrait.setVisibility(View.VISIBLE);
				}

			} else {
				bottomLayout.setVisibility(View.VISIBLE);
				bottomLayout.invalidate();
			}

			topLayout.setVisibility(View.VISIBLE);
			topLayout.invalidate();

		}

	}

	// Pauses on ringing or off-hook and records pausedByCall; on idle, playback resumes only if
	// the call caused the pause. While minimized (playerState 500) it acts on audioPlayer, and
	// only when the audio hand-off did not fail and the player exists.
	public final void listenPhoneState() {

		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:

						if (playerState == 500) {
							if (audioOnlyFallback != null && !audioOnlyFallback && audioPlayer != null) {
								try {
									if (audioPlayer.isPlaying()) {

										pausedByCall = true;
										audioPlayer.pause();
									}

								} catch (Exception ignored) {
								}
							}
						} else if (videoView != null && videoView.isPlaying()) {

							pausedByCall = true;
							videoView.pause();
							playButton.setBackgroundResource(R.drawable.floatvp_play_1);
							FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);

						}
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						if (!pausedByCall) {
							break;
						}
						pausedByCall = false;
						if (playerState != 500) {
							videoView.start();
							playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
							FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);

						} else if (audioOnlyFallback != null && !audioOnlyFallback && audioPlayer != null) {
							audioPlayer.start();
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						if (playerState == 500) {
							if (audioOnlyFallback != null && !audioOnlyFallback && audioPlayer != null
									&& audioPlayer.isPlaying()) {
								pausedByCall = true;
								audioPlayer.pause();
							}
						} else if (videoView != null && videoView.isPlaying()) {
							pausedByCall = true;
							playButton.setBackgroundResource(R.drawable.floatvp_play_1);
							FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
							videoView.pause();

						}
						break;
				}
				// Passes the event on to the base PhoneStateListener after handling it.
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	// Each landscape button and its portrait twin share a case, so the two control bars behave the
	// same.
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.app:

				openMainActivity();

				break;
			case R.id.fullscreenplayer_portrait:
			case R.id.fullscreenplayer:

				toggleFullscreen();
				break;

			case R.id.cross:

				closeService();
				break;

			case R.id.minimize:
				minimize();
				break;
			case R.id.backword_btn_portrait:
			case R.id.backword_btn:

				playPrevious();

				break;

			case R.id.forword_btn_portrait:
			case R.id.forword_btn:

				playNext();

				break;

			case R.id.repeat_btn_portrait:
			case R.id.repeat_btn:

				// The mode is cycled before the icons are redrawn, so both bars show the new mode.
				cycleRepeatMode();
				updateRepeatIcons();

				break;

			case R.id.play_btn_portrait:

			case R.id.play_btn:
				togglePlayPause();
				break;

			case R.id.sound_btn_portrait:

			case R.id.sound_btn:

				reloadVideoWithAudio();

				break;

			case R.id.subtitle_btn:
				showSubtitleDialog();

		}

	}

	// Converts between raw track indexes and dialog positions by subtracting or adding
	// nonSubtitleTrackCount - 1. With video, audio and a text track at index 2, the count is 2, so
	// track 2 is checked at position 1, and picking position 1 selects track 1 + 1 = 2. Position 0
	// ("Disable") only hides the text view. mediaPlayer must already have been set by onInfo.
	public void showSubtitleDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		alert.setTitle("Subtitle track");
		String[] dialogItem = new String[subtitleLabels.size()];
		subtitleLabels.toArray(dialogItem);
		alert.setSingleChoiceItems(dialogItem, selectedSubtitle - (nonSubtitleTrackCount - 1),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedSubtitle = nonSubtitleTrackCount - 1 + which;
						if (which == 0) {
							subtitleTextView.setVisibility(View.GONE);
						} else {
							subtitleTextView.setVisibility(View.VISIBLE);
							mediaPlayer.selectTrack(which + (nonSubtitleTrackCount - 1));
						}
						dialog.dismiss();
					}
				});
		AlertDialog dialog = alert.create();
		// The dialog is opened from a Service, which has no activity window, so it is given a
		// system window type; from Android O apps may only use the overlay type.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// Only runs when AppState.canOpenApp allows it; FLAG_ACTIVITY_NEW_TASK is needed to start an
	// activity from a Service context, and ACTION_MAIN with CATEGORY_LAUNCHER opens it as a
	// launcher entry.
	public final void openMainActivity() {

		if (AppState.canOpenApp(getApplicationContext())) {
			try {
				Intent intent = new Intent(this, FLOATVP_MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(intent);

			} catch (Exception ignored) {
			}

		}

	}

	// Saves position, index and subtitle flags in statics and sets playerState 500. With
	// background playback, the window is removed and audio continues in this service; otherwise a
	// notification is posted, the window removed and the service stopped. The pending hide task is
	// cancelled first so it cannot touch views after they leave the screen.
	public final void minimize() {

		hideHandler.removeCallbacks(hideControlsTask);

		try {
			savedPosition = videoView.getCurrentPosition();
			playerState = 500;
			savedIndex = currentIndex;
			savedSubtitles = subtitlesEnabled;
			savedTimedText = timedTextEnabled;
			if (subtitleView != null)
				subtitleView.setPlayer(null);

			if (backgroundPlayback) {
				windowManager.removeView(popupView);
				startBackgroundAudio();
				return;
			}

			Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();

			showMinimizedNotification(1);
			windowManager.removeView(popupView);
			stopSelf();

		} catch (Exception ignored) {
		}
	}

	// Builds a separate MediaPlayer on currentPath, prepares it synchronously, seeks to
	// savedPosition and starts it. If it is still not playing after start, the format is treated
	// as unsupported: the fallback flag is set, the player released, a notification posted and the
	// service stopped.
	public void startBackgroundAudio() {

		audioPlayer = new MediaPlayer();

		try {
			audioPlayer.setDataSource(currentPath);
			audioPlayer.prepare();

		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		audioPlayer.seekTo(savedPosition);
		audioPlayer.start();

		if (!audioPlayer.isPlaying()) {

			// Audio format not supported
			audioOnlyFallback = true;
			audioPlayer.release();
			showMinimizedNotification(1);
			Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio, Toast.LENGTH_LONG).show();
			stopSelf();
			return;

		}

		try {

			if (muted) {
				audioPlayer.setVolume(0, 0);
			}

			// If the video was paused when minimized, the audio is paused too, so minimizing does
			// not start playback.
			if (!videoView.isPlaying()) {
				audioPlayer.pause();

			}

		} catch (Exception ignored) {
		}

		// Makes this service foreground with the file-name notification under id 33, because the
		// window is gone and only the audio continues.
		startForegroundNotification(33);

		Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();

		// When an audio item finishes, the next one is chosen with the same skip-and-wrap rule as
		// playNext in repeat-all mode, or the same item is replayed in mode 1; mode 0 simply
		// stops.
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				if (repeatMode == 2) {
					if (currentIndex >= playlist.size() - 1) {
						playAudioAt(0);

					} else if (!playlist.get(currentIndex + 1).isSelected()) {
						playAudioAt(currentIndex + 1);
					} else {

						if (currentIndex < (playlist.size() - 2)) {
							playAudioAt(currentIndex + 2);
						} else {
							playAudioAt(0);
						}

					}

				} else if (repeatMode == 1) {
					playAudioAt(currentIndex);
				}

			}
		});

	}

	public final void cycleRepeatMode() {

		// The modes cycle 0, 1, 2 and back to 0.
		if (repeatMode == 0) {
			repeatMode = 1;

			Toast.makeText(this, "Repeat current Video", Toast.LENGTH_SHORT).show();

		} else if (repeatMode == 1) {
			repeatMode = 2;

			Toast.makeText(this, "Repeat All", Toast.LENGTH_SHORT).show();

		} else if (repeatMode == 2) {
			repeatMode = 0;

			Toast.makeText(this, "Repeat", Toast.LENGTH_SHORT).show();

		}

	}

	// Shows the icon for repeatMode on both repeat buttons; a value other than 0, 1 or 2 would
	// leave the icons unchanged.
	public final void updateRepeatIcons() {

		if (repeatMode == 0) {
			repeatButton.setBackgroundResource(R.drawable.floatvp_popup_pause_one);
			FLOATVP_repeatButtonPortrait.setBackgroundResource(R.drawable.floatvp_popup_pause_one);
		} else if (repeatMode == 1) {
			repeatButton.setBackgroundResource(R.drawable.floatvp_popup_reapeat_one);
			FLOATVP_repeatButtonPortrait.setBackgroundResource(R.drawable.floatvp_popup_reapeat_one);

		} else if (repeatMode == 2) {
			repeatButton.setBackgroundResource(R.drawable.floatvp_popup_reapeat_list);
			FLOATVP_repeatButtonPortrait.setBackgroundResource(R.drawable.floatvp_popup_reapeat_list);

		}
	}

	// Inflates the popup, binds every view, picks restored or preference-based state, wires the
	// listeners and adds the window. It reads timeFormatter and settings, so onCreate must create
	// those first.
	@SuppressLint("ClickableViewAccessibility")
	public void setupPopupView() {

		popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.floatvp_pop_xml,
				null);

		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		// Initialize the layout of Popup

		videoView = popupView.findViewById(R.id.videoView);

		seekBar = popupView.findViewById(R.id.mplayer_seekbar);
		positionText = popupView.findViewById(R.id.mplayer_curpos);
		durationText = popupView.findViewById(R.id.mplayer_maxpos);
		titleText = popupView.findViewById(R.id.videoname);
		titleText.setSelected(true);
		repeatButton = popupView.findViewById(R.id.repeat_btn);
		soundButton = popupView.findViewById(R.id.sound_btn);
		playButton = popupView.findViewById(R.id.play_btn);
		bottomLayout = popupView.findViewById(R.id.bottom_layout);
		topLayout = popupView.findViewById(R.id.up_layout);
		forwardButton = popupView.findViewById(R.id.forword_btn);
		rewindButton = popupView.findViewById(R.id.backword_btn);
		videoFrame = popupView.findViewById(R.id.video_frame);
		fullscreenButton = popupView.findViewById(R.id.fullscreenplayer);
		subtitleView = popupView.findViewById(R.id.subs_box);
		subtitleTextView = popupView.findViewById(R.id.SubtitleTextView);
		subtitleButton = popupView.findViewById(R.id.subtitle_btn);
		minimizeButton = popupView.findViewById(R.id.minimize);
		closeButton = popupView.findViewById(R.id.cross);
		bottomLayoutPortrait = popupView.findViewById(R.id.bottom_layout_portrait);
		FLOATVP_playButtonPortrait = popupView.findViewById(R.id.play_btn_portrait);
		FLOATVP_rewindButtonPortrait = popupView.findViewById(R.id.backword_btn_portrait);
		FLOATVP_forwardButtonPortrait = popupView.findViewById(R.id.forword_btn_portrait);
		FLOATVP_fullscreenButtonPortrait = popupView.findViewById(R.id.fullscreenplayer_portrait);
		FLOATVP_repeatButtonPortrait = popupView.findViewById(R.id.repeat_btn_portrait);
		FLOATVP_soundButtonPortrait = popupView.findViewById(R.id.sound_btn_portrait);

		FLOATVP_seekBarPortrait = popupView.findViewById(R.id.mplayer_seekbar_portrait);

		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(0);
		seekBar.setMax(100);

		FLOATVP_seekBarPortrait.setOnSeekBarChangeListener(this);
		FLOATVP_seekBarPortrait.setProgress(0);
		FLOATVP_seekBarPortrait.setMax(100);

		appButton = popupView.findViewById(R.id.app);

		// Fills the time labels once before any progress update has run.
		long totalDuration = videoView.getDuration();
		long currentPosition = videoView.getCurrentPosition();
		positionText.setText(timeFormatter.formatTime(currentPosition));
		durationText.setText(timeFormatter.formatTime(totalDuration));

		// When resuming (playerState 600), the index and subtitle flags come from the statics
		// saved by minimize instead of from preferences.
		if (playerState == 600) {

			currentIndex = savedIndex;

			subtitlesEnabled = savedSubtitles;
			timedTextEnabled = savedTimedText;

		} else {

			backgroundPlayback = settings.isPlayInBackgroundEnabled();
			subtitlesEnabled = settings.isExternalSubtitleEnabled();
			currentIndex = PlayerDefaults.selectedIndex;
			timedTextEnabled = settings.isEmbeddedSubtitleEnabled();

		}

		if (subtitlesEnabled) {

			subtitleView.setVisibility(View.VISIBLE);

		}

		fullscreenButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		rewindButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		subtitleButton.setOnClickListener(this);
		appButton.setOnClickListener(this);
		soundButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		minimizeButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// The bar's id matches no case in onClick, so a click on the bar itself does nothing.
		bottomLayoutPortrait.setOnClickListener(this);
		FLOATVP_fullscreenButtonPortrait.setOnClickListener(this);
		FLOATVP_playButtonPortrait.setOnClickListener(this);
		FLOATVP_rewindButtonPortrait.setOnClickListener(this);
		FLOATVP_forwardButtonPortrait.setOnClickListener(this);
		FLOATVP_repeatButtonPortrait.setOnClickListener(this);
		FLOATVP_soundButtonPortrait.setOnClickListener(this);

		// On a playback error, retryMode is set to 2 and the next item is played directly, without
		// the isSelected() skip; at the last item the path is cleared, the service stopped and the
		// window removed. Returning true marks the error as handled, so the completion listener is
		// not called.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

				retryMode = 2;

				if (currentIndex < playlist.size() - 1) {

					try {

						currentUri = playlist.get(currentIndex + 1).getVideo().getPath();
						currentIndex++;

						Uri video = Uri.parse(currentUri);
						currentPath = currentUri;
						videoView.setVideoURI(video);

						seekBar.setProgress(0);
						seekBar.setMax(100);
						FLOATVP_seekBarPortrait.setProgress(0);
						FLOATVP_seekBarPortrait.setMax(100);

						videoView.start();
						updateTitle();
						scheduleProgressUpdate();

					} catch (Exception ignored) {
					}
				} else {
					currentPath = null;

					stopSelf();
					context = null;

					windowManager.removeView(popupView);

				}

				return true;
			}
		});

		// When a video ends, repeat-all (2) applies the same skip-and-wrap rule as playNext, mode
		// 1 replays the same index, and mode 0 only shows the play icon.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				if (repeatMode == 2) {
					if (currentIndex >= playlist.size() - 1) {
						playVideoAt(0);

					} else if (!playlist.get(currentIndex + 1).isSelected()) {
						playVideoAt(currentIndex + 1);

					} else {

						if (currentIndex < (playlist.size() - 2)) {
							playVideoAt(currentIndex + 2);
						} else {
							playVideoAt(0);
						}

					}

				} else if (repeatMode == 1) {
					playVideoAt(currentIndex);
				} else {

					playButton.setBackgroundResource(R.drawable.floatvp_play_1);
					FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);

				}

			}
		});

		// Every event goes to both gesture detectors first, then drives dragging: the new position
		// is the position at touch-down plus the raw finger movement, clamped to half a screen
		// side in each direction.
		popupView.setOnTouchListener(new View.OnTouchListener() {

			// This field points at the shared layoutParams object, so drag offsets are kept when
			// other methods resize the window.
			WindowManager.LayoutParams params = layoutParams;
			double startParamX, startParamY, touchDownRawX, touchDownRawY;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View popupVideoPlayer, MotionEvent event) {

				scaleDetector.onTouchEvent(event);

				gestureDetector.onTouchEvent(event);

				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:

						startParamX = this.params.x;
						startParamY = this.params.y;
						touchDownRawX = event.getRawX();
						touchDownRawY = event.getRawY();

						break;

					case MotionEvent.ACTION_MOVE:

						this.params.x = (int) (startParamX + (event.getRawX() - touchDownRawX));
						this.params.y = (int) (startParamY + (event.getRawY() - touchDownRawY));

						// Fullscreen clamps x by screenWidth and y by screenHeight; the popup uses
						// the axes the other way round. With screenWidth 2340 and screenHeight
						// 1080, a popup dragged to x 900 is pulled back to 540.
						if (isFullscreen) {

							//noinspection SuspiciousNameCombination
							if (this.params.y > screenHeight / 2) {

								this.params.y = screenHeight / 2;

							}

							//noinspection SuspiciousNameCombination
							if (this.params.y < -screenHeight / 2) {

								this.params.y = -screenHeight / 2;

							}

							if (this.params.x > screenWidth / 2) {

								this.params.x = screenWidth / 2;

							}

							if (this.params.x < -screenWidth / 2) {

								this.params.x = -screenWidth / 2;

							}

						} else {

							if (this.params.y > screenWidth / 2) {

								this.params.y = screenWidth / 2;

							}

							if (this.params.y < -screenWidth / 2) {

								this.params.y = -screenWidth / 2;

							}

							if (this.params.x > screenHeight / 2) {
								this.params.x = screenHeight / 2;

							}

							if (this.params.x < -screenHeight / 2) {
								this.params.x = -screenHeight / 2;

							}

						}

						windowManager.updateViewLayout(popupView, this.params);

						break;

					default:

						break;

				}
				return false;

			}

		});

		// A failure to add the window is swallowed, leaving the service running without a visible
		// popup.
		try {
			windowManager.addView(popupView, layoutParams);
		} catch (Exception ignored) {
		}

		// Clears the PlayerDefaults flags for this new popup; closeService sets popupClosed back
		// to true.
		PlayerDefaults.volumeChanged = false;

		PlayerDefaults.orientationChanged = false;

		PlayerDefaults.popupClosed = false;

	}

	// Starts the 100 ms redraw loop; progressUpdater then keeps reposting itself.
	public void scheduleProgressUpdate() {

		mainHandler.postDelayed(progressUpdater, 100);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	// The loop is stopped while the user drags, so the periodic updates do not move the thumb
	// under the finger.
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		mainHandler.removeCallbacks(progressUpdater);

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		mainHandler.removeCallbacks(progressUpdater);

		// Converts the 0 to 100 progress back into a position against the duration, seeks there
		// and then restarts the loop.
		videoView.seekTo(timeFormatter.progressToPosition(seekBar.getProgress(), videoView.getDuration()));
		scheduleProgressUpdate();

	}

	// The icon shows the action the next press will take: play while paused, pause while playing.
	public final void togglePlayPause() {

		if (videoView.isPlaying()) {
			playButton.setBackgroundResource(R.drawable.floatvp_play_1);
			FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
			videoView.pause();
		} else {

			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
			videoView.start();

		}

	}

	// Resets retryMode to 1 because a deliberate jump ends the error-skip state. An index outside
	// the playlist throws inside the try and is swallowed, leaving the current video as it is;
	// only the landscape seek bar is reset here.
	public final void playVideoAt(int index) {
		try {

			currentUri = playlist.get(index).getVideo().getPath();
			currentIndex = index;
			currentPath = currentUri;
			retryMode = 1;

			Uri video = Uri.parse(currentUri);
			videoView.setVideoURI(video);

			seekBar.setProgress(0);
			seekBar.setMax(100);
			videoView.start();
			updateTitle();

			scheduleProgressUpdate();

			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			FLOATVP_playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);

		} catch (Exception ignored) {
		}

	}

	// Shows only the file name, not the full path, and keeps the old title when there is no
	// current path.
	public void updateTitle() {

		if (currentPath != null) {
			File file = new File(currentPath);
			titleText.setText(file.getName());
		}

	}

	// Reuses audioPlayer through reset instead of creating a new one, then applies the same
	// unsupported-format fallback as startBackgroundAudio. Re-posting the foreground notification
	// refreshes the file name it shows.
	public final void playAudioAt(int index) {
		try {
			currentUri = playlist.get(index).getVideo().getPath();
			currentIndex = index;
			currentPath = currentUri;

			try {
				audioPlayer.reset();
				audioPlayer.setDataSource(currentPath);
				audioPlayer.prepare();

			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (SecurityException e) {

				e.printStackTrace();
			} catch (IllegalStateException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			audioPlayer.start();

			if (!audioPlayer.isPlaying()) {
				// Audio format not supported
				audioOnlyFallback = true;
				audioPlayer.release();

				showMinimizedNotification(1);

				Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.",
						Toast.LENGTH_LONG).show();
				stopSelf();
				return;

			}

			try {

				if (muted) {
					audioPlayer.setVolume(0, 0);
				}

			} catch (Exception ignored) {
			}

			startForegroundNotification(33);

		} catch (Exception ignored) {
		}

	}

	// Adding 0.5 before the int cast rounds to the nearest pixel: 150 dp at density 2.625 is
	// 393.75, which gives 394.
	public int dpToPx(int dp) {

		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);

	}

	// Stops both runnables before anything that might throw, so no callback touches the popup
	// after removal. It then detaches the subtitle player, marks the popup closed in
	// PlayerDefaults, decrements popupCount, removes the window and stops the service.
	public final void closeService() {

		mainHandler.removeCallbacks(progressUpdater);
		hideHandler.removeCallbacks(hideControlsTask);

		try {

			if (subtitleView != null) {
				subtitleView.setPlayer(null);
			}

			PlayerDefaults.popupClosed = true;
			currentPath = null;
			PlayerDefaults.activeIndex = 0;
			PlayerDefaults.popupCount--;
			windowManager.removeView(popupView);
			stopSelf();

		} catch (Exception ignored) {
		}

	}

}
