/*
 * Runs a floating video player as a foreground Service that shows an overlay window playing items
 * from the shared playlist in PlayerDefaults.videoList through a VodView. onCreate measures the
 * screen, builds the overlay parameters and view, and registers a home-key watcher and a
 * call-state listener; onStartCommand then loads the chosen or saved video and installs the
 * prepared listener that sizes the window and wires subtitles. Next, previous and completion go
 * through playVideoFrom, with the repeat mode choosing the index, while a playback error skips
 * ahead inside the error listener. Minimizing stores position, index and subtitle flags in static
 * fields and either hands the audio to a plain MediaPlayer or stops the service; a later start
 * with playerState 200 reads them back. Static fields such as videoPath, playerState and
 * savedPosition outlive any one service instance.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows;

import android.annotation.SuppressLint;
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
import android.util.Log;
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

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer1;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_ItemEntryNew;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_SubtitleTextView;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_playerScreen.FLOATVP_VodView;
import com.EvlaZa.FloatingVideoPlayer.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppState;
import unnamed.HelperCallback;
import unnamed.HelperTask;
import unnamed.PlayerDefaults;
import unnamed.PreferenceStore;
import unnamed.ScreenHelper;
import unnamed.TimeFormatter;

/**
 * The service is its own click, seek-bar and media-info listener, so one instance handles every
 * button id, drags on both the landscape and portrait seek bars, and track discovery for the
 * current player.
 */
@SuppressLint("WrongConstant")
public class FLOATVP_VideoPlayer1 extends Service implements SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnInfoListener, View.OnClickListener {

	public FLOATVP_SubtitleTextView subtitleView;
	public GestureDetector gestureDetector;
	/**
	 * bottomLayout carries the controls for wide video and bottomLayoutPortrait those for tall
	 * video; onPrepared and toggleControls show one of them, and topLayout is shown alongside
	 * whichever one is visible.
	 */
	public RelativeLayout bottomLayout, topLayout, bottomLayoutPortrait;
	/**
	 * When true, onPrepared looks for a .srt file beside the video; it comes from settings on a
	 * fresh start or from savedHasSubtitles on restore.
	 */
	public boolean hasSubtitles = false;
	/**
	 * A single params object is edited in place by the drag listener, the pinch listener,
	 * onPrepared and the fullscreen methods; each edit only reaches the screen through
	 * windowManager.updateViewLayout.
	 */
	public WindowManager.LayoutParams layoutParams;
	public ScaleGestureDetector scaleDetector;
	public View popupView;
	public FLOATVP_VodView videoView;
	public SeekBar seekBar, seekBarPortrait;
	public TextView subtitleText, currentTimeText, durationText, titleText;
	public Button subtitleButton;
	public WindowManager windowManager;
	/**
	 * mediaPlayer plays audio while the popup is minimized; trackPlayer is the player whose tracks
	 * onInfo last listed, and the track dialog calls selectTrack on it.
	 */
	public MediaPlayer mediaPlayer, trackPlayer;
	/**
	 * Flipped only by applyAudioMute when reloadPending is set; startAudioFrom and
	 * startBackgroundAudio read it to silence the background player.
	 */
	public boolean muted;
	public boolean audioInBackground = false;
	/**
	 * Set by reloadCurrentVideo so the next onPrepared, through applyAudioMute, toggles mute
	 * instead of just reapplying it.
	 */
	public boolean reloadPending = false;
	public static PreferenceStore settings;
	// 0 = stop after the current video, 1 = repeat the current video, 2 = repeat the whole list
	public static int repeat = 1;
	// playerState: 100 = minimized, 200 = restoring from the minimized state
	public static int savedPosition, savedIndex, playerState, videoWidth,
			videoHeight;
	/**
	 * A Boolean object rather than a primitive, so the call listener checks it for null before
	 * unboxing; true means background audio could not start and mediaPlayer was released.
	 */
	public static Boolean audioFallback = false;
	/**
	 * Copies of hasSubtitles and hasTracks taken by minimize and read back by setupPopupView when
	 * playerState is 200.
	 */
	public static boolean savedHasSubtitles, savedHasTracks;
	public int currentIndex = 0;
	/**
	 * The "mode" extra from the start intent; only the value "popup" loads the selected playlist
	 * entry.
	 */
	public String mode = "";
	/**
	 * Posted on controlHandler 5000 ms after start and after each confirmed tap; it hides the
	 * controls only if they are showing.
	 */
	public Runnable hideControlsTask;
	public static Context context;
	public RelativeLayout videoFrame;
	public Button repeatButton;
	public Button soundButton;
	public Button playButton, forwardButton, rewindButton,
			fullscreenButton;
	public Button appButton, minimizeButton, closeButton;
	public NotificationManager notificationManager;
	public Notification notification;
	/**
	 * showNotification posts under this value and uses it as its PendingIntent request code,
	 * rather than using its own parameter.
	 */
	public int notificationId = 1;
	/**
	 * Path of the video now playing, shared statically; closePlayer and the end-of-list error path
	 * set it to null, and updateTitle then leaves the title as it was.
	 */
	public static String videoPath;
	public String currentUri = "";
	/**
	 * Rows of the subtitle dialog; after onInfo builds it, row 0 is the "Disable" entry and later
	 * rows are timed-text tracks.
	 */
	public ArrayList<String> trackList = new ArrayList<String>();
	/**
	 * trackOffset counts the tracks other than timed text seen so far, used to map player track
	 * indices to list rows.
	 */
	public int trackOffset = 0;
	/**
	 * Player track index of the chosen timed-text track, or 0 when none was picked; the dialog
	 * converts between this and row numbers using trackOffset.
	 */
	public int selectedTrack = 0;
	/**
	 * Assigned from PlayerDefaults.videoList on each onStartCommand; entries whose isSelected is
	 * true are stepped over by next, previous and list repeat.
	 */
	public ArrayList<FLOATVP_ItemEntryNew> playList;
	public String CHANNEL_ID = "my_channel_01";
	/**
	 * Width over height of the last prepared video; 1920x1080 gives about 1.78, and a tall
	 * 1080x1920 video about 0.56.
	 */
	public float aspectRatio;
	/**
	 * Working size during a pinch: seeded from the VideoView at scale start and multiplied by each
	 * scale factor; toggleControls also reads scaledWidth.
	 */
	public int scaledWidth, scaledHeight;

	public HelperTask homeKeyWatcher;


	public Button playButtonPortrait, rewindButtonPortrait, forwardButtonPortrait,
			fullscreenButtonPortrait, repeatButtonPortrait,
			soundButtonPortrait;
	public boolean isFullscreen = false, hasTracks = false;
	/**
	 * errorMode is 2 after the error listener skipped ahead and 1 after playVideoFrom;
	 * playPrevious steps back one extra place when it is 2.
	 */
	public int screenWidth, screenHeight, errorMode = 1;
	// Set when a call pauses playback, so that only such a pause is resumed when the call ends.
	public boolean pausedByCall = false;
	public PhoneStateListener phoneListener;
	public TimeFormatter timeFormatter;

	/**
	 * Both handlers are built while the service is constructed on the main thread, so the progress
	 * ticks and the auto-hide task run there and may touch views.
	 */
	public Handler mHandler = new Handler();
	public Handler controlHandler = new Handler();

	/**
	 * Reads duration and position from the VideoView, writes both time labels, and puts the same
	 * percentage on both seek bars, whose max is 100.
	 */
	public Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			long totalDuration = videoView.getDuration();
			long currentPosition = videoView.getCurrentPosition();

			durationText.setText(timeFormatter.formatTime(totalDuration));

			currentTimeText.setText(timeFormatter.formatTime(currentPosition));

			int progress = timeFormatter.getProgressPercent(currentPosition, totalDuration);
			seekBar.setProgress(progress);
			seekBarPortrait.setProgress(progress);
			// Reposts itself every 100 ms until removed with removeCallbacks, which happens on
			// seek-bar touch, on close and at destroy.
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Returning null means the service can only be started, never bound.
	 */
	@Override

	public IBinder onBind(Intent intent) {

		return null;

	}

	/**
	 * The order here matters: timeFormatter must exist before setupPopupView formats the time
	 * labels, notificationManager before startForegroundCompat creates its channel, and both the
	 * windowManager field and layoutParams before setupPopupView adds the view.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		timeFormatter = new TimeFormatter();
		settings = PreferenceStore.getInstance(this);
		notificationManager = (NotificationManager) this.
				getSystemService(NOTIFICATION_SERVICE);
		startForegroundCompat();
		// This local window manager only measures the display; the windowManager field is assigned
		// further down.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// The swap in the else branch keeps screenWidth as the longer side and screenHeight as the
		// shorter side in either orientation.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = windowManager.getDefaultDisplay().getWidth();
			screenHeight = windowManager.getDefaultDisplay().getHeight();
		} else {
			screenHeight = windowManager.getDefaultDisplay().getWidth();
			screenWidth = windowManager.getDefaultDisplay().getHeight();
		}
		new ScreenHelper(this);
		gestureDetector = new GestureDetector(this,
				new GestureListener());

		// From API 26 an app overlay must use TYPE_APPLICATION_OVERLAY; older releases use
		// TYPE_PHONE.
		int layoutType;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutType = WindowManager.LayoutParams.TYPE_PHONE;
		}

		// FLAG_LAYOUT_IN_SCREEN keeps the popup within the screen while FLAG_LAYOUT_NO_LIMITS lets
		// it be dragged past the edges; both variants add FLAG_NOT_FOCUSABLE so key input goes to
		// the app underneath.
		if (settings.isPopupInsideScreenEnabled()) {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					layoutType,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		} else {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					layoutType,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}

		// With centre gravity, x and y are offsets from the screen centre, which is why the drag
		// limits are plus or minus half a screen side.
		layoutParams.gravity = Gravity.CENTER;

		this.windowManager = (WindowManager) this
				.getSystemService(Service.WINDOW_SERVICE);

		setupPopupView();

		startHomeKeyWatcher();
		registerPhoneListener();
	}

	/**
	 * Promotes the service to the foreground with a notification naming the current file; a tap
	 * opens FLOATVP_OpenVideoPlayer1 in a new task. videoPath must be non-null here, since a File
	 * cannot be built from null. Background audio calls it with id 11.
	 */
	public Notification startForegroundNotification(int notificationId) {
		Intent notificationIntent = new Intent(this,
				FLOATVP_OpenVideoPlayer1.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 5,
				notificationIntent, 0);
		File file = new File(videoPath);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			// Creating a channel whose id already exists does not add a second channel, so each
			// method here re-registers CHANNEL_ID without piling up channels.
			NotificationChannel notificationChannel = new NotificationChannel(
					CHANNEL_ID, "Video Popup PLayer(1)",
					NotificationManager.IMPORTANCE_HIGH);
			// A null sound keeps the high-importance channel silent.
			notificationChannel.setSound(null, new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM).build());

			notificationManager.createNotificationChannel(notificationChannel);

			notification = new Notification.Builder(this,
					CHANNEL_ID)
					.setContentTitle("Video Popup PLayer(1)")
					.setContentText(file.getName())
					.setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
					.setOngoing(true).setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification)
					.setChannelId(CHANNEL_ID).build();

		} else {

			notification = new Notification.Builder(this)
					.setContentTitle("Video Popup PLayer(1)")
					.setContentText(file.getName())
					.setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
					.setOngoing(true).setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification).build();
		}

		startForeground(notificationId, notification);
		return notification;
	}

	/**
	 * Posts a plain ongoing notification, not a foreground one, so it stays after stopSelf;
	 * minimize and the background-audio failure paths call it just before stopping.
	 * FLAG_UPDATE_CURRENT replaces any earlier pending intent that shares the request code.
	 */
	public Notification showNotification(int notificationId) {
		Intent intent = new Intent(FLOATVP_VideoPlayer1.this,
				FLOATVP_OpenVideoPlayer1.class);

		PendingIntent pIntent = PendingIntent.getActivity(
				FLOATVP_VideoPlayer1.this, this.notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		File file = new File(videoPath);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = new NotificationChannel(
					CHANNEL_ID, "Video Popup PLayer(1)",
					NotificationManager.IMPORTANCE_HIGH);

			notificationChannel.setSound(null, new
					AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM).build());
			notificationManager.createNotificationChannel(notificationChannel);

			notification = new Notification.Builder(this,
					CHANNEL_ID)
					.setContentTitle("Video Popup PLayer(1)")
					.setContentText(file.getName()).setTicker("Notification!")
					.setWhen(System.currentTimeMillis()).setContentIntent(pIntent)
					.setOngoing(true).setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification)
					.setChannelId(CHANNEL_ID).build();

		} else {

			notification = new Notification.Builder(this)
					.setContentTitle("Video Popup PLayer(1)")
					.setContentText(file.getName()).setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pIntent).setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.floatvp_notification).build();
		}

		// FLAG_AUTO_CANCEL is added on top of the builder settings, so a tap dismisses the
		// notification while it is still marked ongoing.
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(this.notificationId, notification);
		return notification;
	}

	/**
	 * Registers a callback on a HelperTask and starts it; a home press leaves fullscreen unless
	 * the popup is minimized, and a long press does nothing. onDestroy stops the watch.
	 */
	public final void startHomeKeyWatcher() {
		homeKeyWatcher = new HelperTask(this);
		homeKeyWatcher.setCallback(new HelperCallback() {
			@Override
			public void onHomeLongPressed() {
			}

			// exitFullscreen also re-enables and restores the alpha of the buttons when the popup
			// is not fullscreen.
			@Override
			public void onHomePressed() {
				if (playerState != 100) {
					exitFullscreen();
				}
			}
		});

		homeKeyWatcher.startWatch();

	}

	/**
	 * Pauses playback when a call rings or goes off-hook and resumes it on idle. While minimized
	 * (playerState 100) the background mediaPlayer is the target, unless audioFallback shows it
	 * was released; otherwise the VideoView is paused and both play icons change. Off-hook is
	 * handled as well as ringing because an outgoing call never rings.
	 */
	public final void registerPhoneListener() {
		phoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state,
										   String incomingNumber) {

				if (state == TelephonyManager.CALL_STATE_RINGING) {
					if (playerState == 100) {
						if (audioFallback != null && !audioFallback) {
							if (mediaPlayer != null) {
								try {
									// isPlaying throws IllegalStateException on a released player,
									// so the call is wrapped.
									if (mediaPlayer.isPlaying()) {
										pausedByCall = true;
										mediaPlayer.pause();
									}

								} catch (Exception e) {
								}
							}
						}
					} else if (videoView != null && videoView.isPlaying()) {
						pausedByCall = true;
						videoView.pause();
						playButton
								.setBackgroundResource(R.drawable.floatvp_play_1);
						playButtonPortrait
								.setBackgroundResource(R.drawable.floatvp_play_1);
					}
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					if (playerState == 100) {
						if (audioFallback != null && !audioFallback) {
							if (mediaPlayer != null) {
								try {
									if (mediaPlayer.isPlaying()) {
										pausedByCall = true;
										mediaPlayer.pause();
									}
								} catch (IllegalStateException e) {

									e.printStackTrace();
								}
							}
						}
					} else if (videoView != null && videoView.isPlaying()) {
						pausedByCall = true;
						playButton
								.setBackgroundResource(R.drawable.floatvp_play_1);
						playButtonPortrait
								.setBackgroundResource(R.drawable.floatvp_play_1);
						videoView.pause();
					}
				} else if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
					pausedByCall = false;
					if (playerState != 100) {
						videoView.start();
						playButton
								.setBackgroundResource(R.drawable.floatvp_pause_1);
						playButtonPortrait
								.setBackgroundResource(R.drawable.floatvp_pause_1);
					} else {
						if (audioFallback != null && !audioFallback) {
							if (mediaPlayer != null) {
								try {
									mediaPlayer.start();
								} catch (IllegalStateException e) {

									e.printStackTrace();
								}
							}
						}

					}
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		TelephonyManager mgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSystemService can return null on devices without telephony, so the listener is only
		// registered when a manager exists.
		if (mgr != null) {
			mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Inflates the popup, looks up every view, sets both seek bars to a 0-100 range, picks
	 * subtitle and track flags from the saved state or from settings, installs the error,
	 * completion and touch listeners, and adds the view as an overlay. layoutParams and
	 * windowManager must already be set.
	 */
	public void setupPopupView() {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(
				R.layout.floatvp_pop_xml, null);

		scaleDetector = new ScaleGestureDetector(this,
				new ScaleListener());

		videoView = popupView
				.findViewById(R.id.videoView);

		seekBar = popupView.findViewById(R.id.mplayer_seekbar);
		currentTimeText = popupView
				.findViewById(R.id.mplayer_curpos);
		durationText = popupView
				.findViewById(R.id.mplayer_maxpos);
		titleText = popupView.findViewById(R.id.videoname);
		// Selecting the title is what lets a TextView with marquee ellipsizing scroll.
		titleText.setSelected(true);

		repeatButton = popupView.findViewById(R.id.repeat_btn);
		soundButton = popupView
				.findViewById(R.id.sound_btn);
		playButton = popupView.findViewById(R.id.play_btn);
		bottomLayout = popupView
				.findViewById(R.id.bottom_layout);
		topLayout = popupView
				.findViewById(R.id.up_layout);
		forwardButton = popupView
				.findViewById(R.id.forword_btn);
		rewindButton = popupView
				.findViewById(R.id.backword_btn);
		videoFrame = popupView
				.findViewById(R.id.video_frame);
		fullscreenButton = popupView
				.findViewById(R.id.fullscreenplayer);

		subtitleView = popupView
				.findViewById(R.id.subs_box);
		subtitleText = popupView
				.findViewById(R.id.SubtitleTextView);
		subtitleButton = popupView
				.findViewById(R.id.subtitle_btn);
		minimizeButton = popupView.findViewById(R.id.minimize);
		closeButton = popupView.findViewById(R.id.cross);
		appButton = popupView.findViewById(R.id.app);
		bottomLayoutPortrait = popupView
				.findViewById(R.id.bottom_layout_portrait);
		playButtonPortrait = popupView
				.findViewById(R.id.play_btn_portrait);
		rewindButtonPortrait = popupView
				.findViewById(R.id.backword_btn_portrait);
		forwardButtonPortrait = popupView
				.findViewById(R.id.forword_btn_portrait);
		fullscreenButtonPortrait = popupView
				.findViewById(R.id.fullscreenplayer_portrait);
		repeatButtonPortrait = popupView
				.findViewById(R.id.repeat_btn_portrait);
		soundButtonPortrait = popupView
				.findViewById(R.id.sound_btn_portrait);
		seekBarPortrait = popupView
				.findViewById(R.id.mplayer_seekbar_portrait);

		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(0);
		seekBar.setMax(100);
		seekBarPortrait.setOnSeekBarChangeListener(this);
		seekBarPortrait.setProgress(0);
		seekBarPortrait.setMax(100);
		// No URI is set yet, so the labels start from what the VideoView reports with no media
		// loaded.
		long totalDuration = videoView.getDuration();
		long currentPosition = videoView.getCurrentPosition();
		currentTimeText.setText(timeFormatter.formatTime(currentPosition));
		durationText.setText(timeFormatter.formatTime(totalDuration));
		// Hides the controls only when the top bar and one of the bottom bars are visible, in
		// which case toggleControls hides all three; if they are already hidden it leaves them
		// hidden instead of showing them.
		hideControlsTask = new Runnable() {
			@Override
			public void run() {
				if (!topLayout.isShown()) {
					return;
				}
				if (bottomLayout.isShown() || bottomLayoutPortrait.isShown()) {
					toggleControls();
				}
			}
		};

		// Restore path: index and subtitle flags come from the statics written by minimize, and
		// audioInBackground keeps its value.
		if (playerState == 200) {
			currentIndex = savedIndex;
			hasSubtitles = savedHasSubtitles;
			hasTracks = savedHasTracks;
		} else {
			audioInBackground = settings.isPlayInBackgroundEnabled();
			hasSubtitles = settings.isExternalSubtitleEnabled();
			currentIndex = PlayerDefaults.selectedIndex;
			hasTracks = settings.isEmbeddedSubtitleEnabled();
		}

		if (hasSubtitles) {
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
		bottomLayoutPortrait.setOnClickListener(this);
		fullscreenButtonPortrait.setOnClickListener(this);
		playButtonPortrait.setOnClickListener(this);
		rewindButtonPortrait.setOnClickListener(this);
		forwardButtonPortrait.setOnClickListener(this);
		repeatButtonPortrait.setOnClickListener(this);
		soundButtonPortrait.setOnClickListener(this);
		// On a playback error this skips to the next entry and sets errorMode to 2, which
		// playPrevious reads; at the last entry it clears videoPath, stops the service and removes
		// the popup. With 3 entries and currentIndex 1, index 2 is loaded; at index 2 the popup
		// closes.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				errorMode = 2;
				if (currentIndex < playList.size() - 1) {
					try {

						currentIndex++;
						currentUri = playList.get(currentIndex).getVideo().getPath();
						Uri uri = Uri.parse(currentUri);
						videoPath = currentUri;
						videoView.setVideoURI(uri);
						seekBar.setProgress(0);
						seekBar.setMax(100);
						seekBarPortrait.setProgress(0);
						seekBarPortrait.setMax(100);
						videoView.start();
						updateTitle();
						startProgressUpdates();
					} catch (Exception e) {
					}

				} else {
					videoPath = null;
					stopSelf();
					context = null;
					windowManager.removeView(popupView);
				}

				// Returning true tells the player that the error was handled.
				return true;
			}
		});
		// Chooses what follows a finished video from repeat. In list mode it wraps and steps over
		// one next entry flagged isSelected: with 5 entries, currentIndex 2 and entry 3 flagged,
		// it plays 4; from 3 with entry 4 flagged, 3 is not below 3, so it plays 0.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (repeat == 2) {
					if (currentIndex >= playList.size() - 1) {
						playVideoFrom(0);
					} else if (playList.get(currentIndex + 1).isSelected()) {
						if (currentIndex < playList.size() - 2) {
							playVideoFrom(currentIndex + 2);
						} else {
							playVideoFrom(0);
						}
					} else {
						playVideoFrom(currentIndex + 1);
					}
				} else if (repeat == 1) {
					// Repeat-one reloads the same entry through playVideoFrom, so the seek bars
					// and the title are reset as well.
					playVideoFrom(currentIndex);
				} else {

					// Stop mode only switches both icons to play and loads nothing.
					playButton.setBackgroundResource(R.drawable.floatvp_play_1);
					playButtonPortrait
							.setBackgroundResource(R.drawable.floatvp_play_1);
				}
			}
		});

		// Every touch first goes to the pinch and tap detectors, then drives dragging; returning
		// false lets the view go on handling the event.
		popupView.setOnTouchListener(new View.OnTouchListener() {

			double startX;
			double startY;
			double startRawX;
			double startRawY;
			// This is the same object as layoutParams, so a drag moves the window that pinch and
			// fullscreen also edit.
			WindowManager.LayoutParams params = layoutParams;

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);

				switch (event.getAction()) {
					// Remembers the window offset and the raw finger position at touch-down, so
					// each move is measured from the start of the gesture.
					case MotionEvent.ACTION_DOWN: {
						startX = params.x;
						startY = params.y;
						startRawX = event.getRawX();
						startRawY = event.getRawY();
						break;
					}
					// New offset is the start offset plus the finger's raw travel: starting at x 0
					// and moving 120 px right gives x 120.
					case MotionEvent.ACTION_MOVE:
						params.x = (int) (startX + (event.getRawX() - startRawX));
						params.y = (int) (startY + (event.getRawY() - startRawY));
						// Fullscreen limits y to half of screenHeight and x to half of
						// screenWidth; windowed mode swaps the axes. With screenWidth 2400 and
						// screenHeight 1080, a windowed popup may move y within ±1200 and x within
						// ±540.
						if (isFullscreen) {
							if (params.y > screenHeight / 2) {
								params.y = screenHeight / 2;
							}
							if (params.y < -(screenHeight / 2)) {
								params.y = -(screenHeight / 2);
							}
							if (params.x > screenWidth / 2) {
								params.x = screenWidth / 2;
							}
							if (params.x < -(screenWidth / 2)) {
								params.x = -(screenWidth / 2);
							}
						} else {
							if (params.y > screenWidth / 2) {
								params.y = screenWidth / 2;
							}
							if (params.y < -(screenWidth / 2)) {
								params.y = -(screenWidth / 2);
							}
							if (params.x > screenHeight / 2) {
								params.x = screenHeight / 2;
							}
							if (params.x < -(screenHeight / 2)) {
								params.x = -(screenHeight / 2);
							}
						}
						windowManager.updateViewLayout(popupView,
								params);
						break;
				}
				return false;
			}
		});
		// A BadTokenException from addView is swallowed, and the PlayerDefaults flags below are
		// set either way.
		try {
			windowManager.addView(popupView, layoutParams);
		} catch (WindowManager.BadTokenException ex) {
		}

		// These shared flags report that the popup is open and visible.
		PlayerDefaults.popupClosed = false;

		PlayerDefaults.popupShown = true;

		PlayerDefaults.popupHidden = false;
	}

	/**
	 * Stops the home-key watch, the progress ticks and the call listener so none of them fire
	 * after the service ends; callers remove popupView before they call stopSelf.
	 */
	@Override
	public void onDestroy() {

		if (homeKeyWatcher != null) {
			homeKeyWatcher.stopWatch();
		}
		mHandler.removeCallbacks(mUpdateTimeTask);
		TelephonyManager mgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	/**
	 * Turns a confirmed single tap, one that is not part of a double tap, into a toggle of the
	 * controls.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		public GestureListener() {
			super();
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {

			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Removing before posting leaves a single pending auto-hide, restarting the 5000 ms
			// countdown on each tap.
			controlHandler.removeCallbacks(hideControlsTask);
			controlHandler.postDelayed(hideControlsTask, 5000);
			toggleControls();
			return true;
		}

	}

	/**
	 * Resizes the popup with a pinch, keeping the controls hidden while the gesture lasts.
	 */
	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			videoFrame.setBackgroundResource(R.color.popup_background_transparent);
			bottomLayout.setVisibility(View.GONE);
			bottomLayoutPortrait.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			// Seeding from the view's current size makes each pinch continue from the size the
			// window already has.
			scaledWidth = videoView.getWidth();
			scaledHeight = videoView.getHeight();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Compound multiplication on an int truncates at each step: 400 times 1.05 becomes
			// 420, and 401 times 1.05 becomes 421.
			scaledWidth *= detector.getScaleFactor();
			scaledHeight *= detector.getScaleFactor();
			bottomLayout.setVisibility(View.GONE);
			bottomLayoutPortrait.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);

			// A new size is applied only if the width stays above the default width for the
			// video's shape and the height stays below screenWidth, the long side; otherwise the
			// window keeps its last accepted size.
			if (videoHeight > videoWidth) {
				if (scaledWidth > dpToPx(AppState.portraitWidthDp)) {
					if (scaledHeight < screenWidth) {
						layoutParams.width = scaledWidth;
						layoutParams.height = scaledHeight;
						// The surface, the frame and the overlay window all get the same size so
						// the picture fills the resized popup.
						videoView.setSurfaceSize(layoutParams.width,
								layoutParams.height);
						videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(
								layoutParams.width,
								layoutParams.height));
						videoFrame.requestLayout();
						videoFrame.invalidate();
						windowManager.updateViewLayout(popupView,
								layoutParams);
					}
				}

			} else {
				if (scaledWidth > dpToPx(AppState.landscapeWidthDp)) {
					if (scaledHeight < screenWidth) {
						layoutParams.width = scaledWidth;
						layoutParams.height = scaledHeight;
						videoView.setSurfaceSize(layoutParams.width,
								layoutParams.height);
						videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(
								layoutParams.width,
								layoutParams.height));
						videoFrame.requestLayout();
						videoFrame.invalidate();
						windowManager.updateViewLayout(popupView,
								layoutParams);
					}
				}

			}

			return true;
		}

		/**
		 * Nothing happens at the end of a pinch, so the controls stay hidden until the next tap.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}

	}

	/**
	 * Called from onPrepared. With reloadPending set it flips muted and the icons, which is how
	 * the sound buttons toggle mute; otherwise it reapplies the current state to the freshly
	 * prepared player.
	 */
	public final void applyAudioMute(MediaPlayer mp) {
		if (reloadPending) {
			reloadPending = false;

			if (!muted) {
				mp.setVolume(0, 0);
				soundButton
						.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
				soundButtonPortrait
						.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
				muted = true;
			} else {
				soundButton
						.setBackgroundResource(R.drawable.floatvp_volume_icon);
				soundButtonPortrait
						.setBackgroundResource(R.drawable.floatvp_volume_icon);
				mp.setVolume(100, 100);

				muted = false;
			}
		} else {
			if (muted) {
				mp.setVolume(0, 0);
				soundButton
						.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
				soundButtonPortrait
						.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
			} else {
				soundButton
						.setBackgroundResource(R.drawable.floatvp_volume_icon);
				soundButtonPortrait
						.setBackgroundResource(R.drawable.floatvp_volume_icon);
				mp.setVolume(100, 100);
			}
		}
	}

	/**
	 * Callers must supply a "mode" extra unless playerState is 200, because mode.equals runs
	 * outside any try block. Each call also re-posts the auto-hide task and replaces the prepared
	 * listener.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Clears subtitles left over from the previous video before another video is loaded.
		if (subtitleView != null) {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			subtitleView.setPlayer(null);
		}
		mode = intent.getStringExtra("mode");
		this.playList = PlayerDefaults.videoList;

		try {
			controlHandler.postDelayed(hideControlsTask, 5000);
		} catch (Exception e) {
		}
		// Restore path. With background audio, minimize removed the popup and left mediaPlayer
		// running, so the view is added back and the position is taken from the audio player
		// before it is released; otherwise the position saved by minimize is used.
		if (playerState == 200) {
			if (audioInBackground) {
				try {
					windowManager.addView(popupView, layoutParams);
				} catch (WindowManager.BadTokenException ex) {
				}

				savedPosition = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();
				mediaPlayer.release();

				// Restoring from background audio always comes back unmuted, with the icons
				// matching.
				if (muted) {
					soundButton
							.setBackgroundResource(R.drawable.floatvp_volume_icon);
					soundButtonPortrait
							.setBackgroundResource(R.drawable.floatvp_volume_icon);
					muted = false;
				}

				if (isFullscreen) {
					exitFullscreen();
				}
			}
			// The VideoView resumes at the saved position, and savedPosition is then cleared so it
			// cannot be used again.
			videoView.setVideoURI(Uri.parse(videoPath));
			videoView.seekTo(savedPosition);

			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			playButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_pause_1);

			videoView.start();
			savedPosition = 0;
			updateTitle();
			startProgressUpdates();
		} else if (mode.equals("popup")) {
			// An index beyond the list is only logged, leaving the VideoView without a new URI.
			if (PlayerDefaults.selectedIndex < playList.size()) {
				videoPath = playList.get(PlayerDefaults.selectedIndex)
						.getVideo().getPath();
				videoView.setVideoURI(Uri.parse(videoPath));
			} else {
				Log.e("Player","This index not found in this video list");
			}

		}
		try {

			// Leaving playerState at a value other than 100 or 200 ends restore mode; if
			// background audio had failed, the background preference is read again and the failure
			// flag cleared.
			if (playerState == 200) {
				if (audioFallback != null && audioFallback == true) {
					audioInBackground = settings.isPlayInBackgroundEnabled();
					audioFallback = false;
				}
				playerState = 3;
			} else if (mode.equals("popup")) {
				videoView.start();
				seekBar.setProgress(0);
				seekBar.setMax(100);
				seekBarPortrait.setProgress(0);
				seekBarPortrait.setMax(100);
				updateTitle();
				startProgressUpdates();

			}

		} catch (Exception e) {
		}

		// The info listener, which builds the subtitle track list, is only installed from API 17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			videoView.setOnInfoListener(this);
		// Runs after each prepare, so every setVideoURI in this class comes back here to set
		// subtitles, size the window, reapply mute and show the top bar.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Embedded timed-text tracks need API 16 for the timed-text listener.
				if (hasTracks) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						setupSubtitleListener(mp);
					}
				}
				if (hasSubtitles) {
					if (videoPath!=null) {
						String name = videoPath;
						// The external subtitle must sit beside the video with the same base name,
						// so /videos/clip.mp4 looks for /videos/clip.srt; if none is found, the
						// subtitle view is hidden and given a null source.
						if (AppState.fileExists(getSubtitlePath(name))) {
							subtitleView.setVisibility(View.VISIBLE);
							subtitleView.setPlayer(mp);
							subtitleView.setSubtitleSource(getSubtitlePath(videoPath),
									"application/x-subrip");
						} else {
							subtitleView.setText("");
							subtitleView.setVisibility(View.GONE);
							subtitleView.setPlayer(mp);
							subtitleView.setSubtitleSource(null,
									"application/x-subrip");
						}
					}

				}
				videoHeight = mp.getVideoHeight();
				videoWidth = mp.getVideoWidth();
				// A video height of 0 makes the ratio Infinity or NaN, and the sizes derived from
				// it follow.
				aspectRatio = ((float) videoWidth) / videoHeight;
				// Fullscreen fills the short side, then shrinks if too wide. With a 2400x1080
				// screen, 16:9 video gives 1080 high by 1920 wide; a ratio of 2.33 gives 2520,
				// which is over 2400, so the width becomes 2400 and the height 1028.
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
					videoView.setSurfaceSize(layoutParams.width,
							layoutParams.height);
					fullscreenButton
							.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
					fullscreenButtonPortrait
							.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
					windowManager.updateViewLayout(popupView,
							layoutParams);
				} else if (videoHeight > videoWidth) {
					layoutParams.width = dpToPx(AppState.portraitWidthDp);
					layoutParams.height = (int) (layoutParams.width / aspectRatio);
					videoView.setSurfaceSize(layoutParams.width,
							layoutParams.height);
					windowManager.updateViewLayout(popupView,
							layoutParams);
					bottomLayout.setVisibility(View.GONE);
					bottomLayoutPortrait.setVisibility(View.VISIBLE);
				} else {
					layoutParams.width = dpToPx(AppState.landscapeWidthDp);
					layoutParams.height = (int) (layoutParams.width / aspectRatio);
					videoView.setSurfaceSize(layoutParams.width,
							layoutParams.height);
					windowManager.updateViewLayout(popupView,
							layoutParams);
					bottomLayoutPortrait.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
				}

				applyAudioMute(mp);
				topLayout.setVisibility(View.VISIBLE);
			}
		});
		updateRepeatIcon();
		return Service.START_NOT_STICKY;
	}

	/**
	 * Keeps both repeat buttons in step with the static repeat mode.
	 */
	public final void updateRepeatIcon() {
		if (repeat == 0) {
			repeatButton.setBackgroundResource(R.drawable.floatvp_popup_pause_one);
			repeatButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_popup_pause_one);
		} else if (repeat == 1) {
			repeatButton.setBackgroundResource(R.drawable.floatvp_popup_reapeat_one);
			repeatButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_popup_reapeat_one);
		} else if (repeat == 2) {
			repeatButton.setBackgroundResource(R.drawable.floatvp_popup_reapeat_list);
			repeatButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_popup_reapeat_list);
		}
	}

	/**
	 * Puts the service in the foreground under id 400 with a bare notification before any video is
	 * known; from API 26 a service started in the foreground must call startForeground soon after
	 * it starts. Below API 14 nothing is posted.
	 */
	public final void startForegroundCompat() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(
						CHANNEL_ID, "Video Popup PLayer(1)",
						NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setSound(null, new
						AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_ALARM).build());
				notificationManager.createNotificationChannel(notificationChannel);

				Notification.Builder builder1 = new Notification.Builder(
						getApplicationContext(), CHANNEL_ID)
						.setSmallIcon(R.drawable.floatvp_notification)
						.setContentTitle("Video Popup PLayer(1)")
						.setChannelId(CHANNEL_ID);
				Notification notification = builder1.build();
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				startForeground(400, notification);
			} else {
				Notification.Builder builder = new Notification.Builder(

						getApplicationContext())
						.setSmallIcon(R.drawable.floatvp_notification)
						.setContentTitle("Video Popup PLayer(1)");
				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				startForeground(400, notification);
			}
		}
	}

	/**
	 * Rounds to the nearest pixel: 101 dp at density 1.5 is 151.5, and adding 0.5 before
	 * truncating gives 152.
	 */
	public int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Stops the ticks while the thumb is dragged so they do not pull it back to the playing
	 * position.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * Converts the released bar's percentage back to milliseconds, seeks, and restarts the ticks;
	 * pending ticks are removed first so one chain keeps running.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = videoView.getDuration();
		int currentPosition = timeFormatter.progressToPosition(seekBar.getProgress(),
				totalDuration);
		videoView.seekTo(currentPosition);
		startProgressUpdates();
	}

	/**
	 * Saves position, index and subtitle flags in statics and sets playerState to 100. With
	 * background audio, the popup is removed and a MediaPlayer continues from savedPosition;
	 * otherwise a notification is left and the service stops, so a later start with playerState
	 * 200 rebuilds from those statics. Any exception is swallowed.
	 */
	public final void minimize() {
		controlHandler.removeCallbacks(hideControlsTask);
		try {

			savedPosition = videoView.getCurrentPosition();
			playerState = 100;
			savedIndex = currentIndex;
			savedHasSubtitles = hasSubtitles;
			savedHasTracks = hasTracks;
			if (subtitleView != null) {

				subtitleView.setPlayer(null);

			}
			if (audioInBackground) {
				windowManager.removeView(popupView);
				startBackgroundAudio();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.minimize, Toast.LENGTH_LONG).show();

				showNotification(1);
				windowManager.removeView(popupView);
				stopSelf();
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * When fullscreen, returns to the centred default width for the video's shape, with height
	 * from aspectRatio, and asks for portrait orientation; when not fullscreen, only re-enables
	 * and restores the alpha of every button.
	 */
	public void exitFullscreen() {
		if (isFullscreen) {
			isFullscreen = false;
			videoFrame.setBackgroundResource(R.color.popup_background_transparent);

			fullscreenButton
					.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
			fullscreenButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
			if (videoHeight > videoWidth) {
				layoutParams.x = 0;
				layoutParams.y = 0;
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.width = dpToPx(AppState.portraitWidthDp);
				// screenOrientation on an overlay's params requests that orientation while the
				// window is shown.
				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				layoutParams.height = (int) (layoutParams.width / aspectRatio);
				videoView.setSurfaceSize(layoutParams.width,
						layoutParams.height);
				try {
					windowManager.updateViewLayout(popupView,
							layoutParams);
				} catch (IllegalArgumentException e) {
				}
			} else {
				layoutParams.x = 0;
				layoutParams.y = 0;
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.width = dpToPx(AppState.landscapeWidthDp);
				layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				layoutParams.height = (int) (layoutParams.width / aspectRatio);
				videoView.setSurfaceSize(layoutParams.width,
						layoutParams.height);
				windowManager.updateViewLayout(popupView,
						layoutParams);
			}

		} else {
			fullscreenButton.setClickable(true);
			appButton.setClickable(true);
			minimizeButton.setClickable(true);
			rewindButton.setClickable(true);
			forwardButton.setClickable(true);
			playButton.setClickable(true);
			repeatButton.setClickable(true);
			soundButton.setClickable(true);
			closeButton.setClickable(true);

			fullscreenButton.setAlpha(1.0f);
			appButton.setAlpha(1.0f);
			minimizeButton.setAlpha(1.0f);
			rewindButton.setAlpha(1.0f);
			forwardButton.setAlpha(1.0f);
			playButton.setAlpha(1.0f);
			repeatButton.setAlpha(1.0f);
			soundButton.setAlpha(1.0f);
			closeButton.setAlpha(1.0f);
			fullscreenButtonPortrait.setClickable(true);
			rewindButtonPortrait.setClickable(true);
			forwardButtonPortrait.setClickable(true);
			playButtonPortrait.setClickable(true);
			repeatButtonPortrait.setClickable(true);
			soundButtonPortrait.setClickable(true);

			fullscreenButtonPortrait.setAlpha(1.0f);
			rewindButtonPortrait.setAlpha(1.0f);
			forwardButtonPortrait.setAlpha(1.0f);
			playButtonPortrait.setAlpha(1.0f);
			repeatButtonPortrait.setAlpha(1.0f);
			soundButtonPortrait.setAlpha(1.0f);
		}

	}

	/**
	 * Stops the ticks and the auto-hide before the view goes away, marks the popup closed in
	 * PlayerDefaults, lowers popupCount by one, and stops the service.
	 */
	public final void closePlayer() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		controlHandler.removeCallbacks(hideControlsTask);
		try {
			if (subtitleView != null) {
				subtitleView.setPlayer(null);
			}
			PlayerDefaults.popupClosed = true;

			videoPath = null;
			PlayerDefaults.closeState = 2;
			PlayerDefaults.popupCount = PlayerDefaults.popupCount - 1;
			windowManager.removeView(popupView);
			stopSelf();
		} catch (Exception ex) {

		}
	}

	/**
	 * Each icon shows the action the next press will take, so pausing shows play and starting
	 * shows pause.
	 */
	public final void playPause() {

		if (videoView.isPlaying()) {
			playButton.setBackgroundResource(R.drawable.floatvp_play_1);
			playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
			videoView.pause();
		} else {
			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			playButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_pause_1);
			videoView.start();
		}
	}

	/**
	 * Hides the controls, clears subtitles and advances like list repeat: it wraps to 0 at the end
	 * and steps over one next entry flagged isSelected.
	 */
	public final void playNext() {
		bottomLayout.setVisibility(View.GONE);
		bottomLayoutPortrait.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
		if (subtitleView != null) {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			subtitleView.setPlayer(null);
		}
		if (currentIndex >= playList.size() - 1) {
			playVideoFrom(0);
		} else if (playList.get(currentIndex + 1).isSelected()) {
			if (currentIndex < playList.size() - 2) {
				playVideoFrom(currentIndex + 2);
			} else {
				playVideoFrom(0);
			}
		} else {
			playVideoFrom(currentIndex + 1);
		}
	}

	/**
	 * After an error skip, currentIndex is first moved back one so "previous" is counted from the
	 * video that failed. From currentIndex 3 with entry 2 flagged, it plays 1; from 1 with entry 0
	 * flagged, it plays the last entry; from 0 it plays the last entry, or the one before it if
	 * the last is flagged.
	 */
	public final void playPrevious() {
		bottomLayout.setVisibility(View.GONE);
		bottomLayoutPortrait.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
		if (subtitleView != null) {
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			subtitleView.setPlayer(null);
		}
		if (errorMode == 2) {
			currentIndex = currentIndex - 1;
		}
		if (currentIndex > 0) {
			try {
				if (playList.get(currentIndex - 1).isSelected()) {
					if (currentIndex > 1) {
						playVideoFrom(currentIndex - 2);
					} else {
						playVideoFrom(playList.size() - 1);
					}
				} else {
					playVideoFrom(currentIndex - 1);
				}
			} catch (Exception e) {

			}
		} else {
			if (playList.get(playList.size() - 1).isSelected()) {
				playVideoFrom(playList.size() - 2);
			} else {
				playVideoFrom(playList.size() - 1);
			}
		}
	}

	/**
	 * Cycles the mode 0 to 1 to 2 and back, showing a toast; the caller then updates the icons.
	 */
	public final void toggleRepeat() {
		if (repeat == 0) {
			repeat = 1;
			Toast.makeText(this, "Repeat current Video", Toast.LENGTH_SHORT)
					.show();
		} else if (repeat == 1) {
			repeat = 2;
			Toast.makeText(this, "Repeat All", Toast.LENGTH_SHORT).show();
		} else if (repeat == 2) {
			// From 2 the cycle returns to 0, stopping after the current video.
			repeat = 0;
			Toast.makeText(this, "Repeat", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handler for the sound buttons: reloads the same URI at the current position with
	 * reloadPending set, so the onPrepared that follows toggles mute through applyAudioMute on the
	 * new player.
	 */
	public final void reloadCurrentVideo() {
		reloadPending = true;
		try {
			int currentPosition = videoView.getCurrentPosition();
			Uri uri = Uri.parse(videoPath);
			if (subtitleView != null) {

				subtitleView.setPlayer(null);

			}
			videoView.setVideoURI(uri);
			videoView.seekTo(currentPosition);
			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			playButtonPortrait
					.setBackgroundResource(R.drawable.floatvp_pause_1);

			videoView.start();

		} catch (Exception ex) {

		}
	}

	/**
	 * Opens the main activity only when AppState.canOpenApp allows it; FLAG_ACTIVITY_NEW_TASK is
	 * required because a service has no task to start the activity in.
	 */
	public final void openMainActivity() {
		if (AppState.canOpenApp(getApplicationContext())) {
			try {

				Intent intent = new Intent(this, FLOATVP_MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(intent);

			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Posts the first tick 100 ms out; mUpdateTimeTask keeps reposting itself after that.
	 */
	public void startProgressUpdates() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Landscape and portrait twins share a case, so both button sets behave the same; the sound
	 * buttons reload the video to flip mute.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.minimize:
				minimize();
				break;
			case R.id.cross:
				closePlayer();
				break;
			case R.id.app:
				openMainActivity();
				break;
			case R.id.fullscreenplayer:
			case R.id.fullscreenplayer_portrait:
				enterFullscreen();
				break;
			case R.id.play_btn:
			case R.id.play_btn_portrait:
				playPause();
				break;
			case R.id.forword_btn:
			case R.id.forword_btn_portrait:
				playNext();
				break;
			case R.id.backword_btn:
			case R.id.backword_btn_portrait:
				playPrevious();
				break;
			case R.id.repeat_btn_portrait:
			case R.id.repeat_btn:
				toggleRepeat();
				updateRepeatIcon();
				break;
			case R.id.sound_btn:
			case R.id.sound_btn_portrait:
				reloadCurrentVideo();
				break;
			case R.id.subtitle_btn:
				showSubtitleTrackDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Toggles fullscreen. On entry it fits the video to the screen the same way onPrepared does,
	 * asks for landscape, resizes the window before the surface, and enables and restores the
	 * alpha of every button.
	 */
	public final void enterFullscreen() {

		if (isFullscreen) {
			exitFullscreen();
			return;
		}
		isFullscreen = true;

		videoFrame
				.setBackgroundResource(R.color.popup_background_transparent);

		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.height = screenHeight;
		layoutParams.width = (int) (layoutParams.height * aspectRatio);
		if (layoutParams.width > screenWidth) {
			layoutParams.width = screenWidth;
			layoutParams.height = (int) (layoutParams.width / aspectRatio);
		}
		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		fullscreenButton
				.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
		fullscreenButtonPortrait
				.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
		windowManager.updateViewLayout(popupView, layoutParams);
		videoView.setSurfaceSize(layoutParams.width, layoutParams.height);

		fullscreenButton.setClickable(true);
		appButton.setClickable(true);
		minimizeButton.setClickable(true);
		rewindButton.setClickable(true);
		forwardButton.setClickable(true);
		playButton.setClickable(true);
		repeatButton.setClickable(true);
		soundButton.setClickable(true);
		closeButton.setClickable(true);

		fullscreenButton.setAlpha(1.0f);
		appButton.setAlpha(1.0f);
		minimizeButton.setAlpha(1.0f);
		rewindButton.setAlpha(1.0f);
		forwardButton.setAlpha(1.0f);
		playButton.setAlpha(1.0f);
		repeatButton.setAlpha(1.0f);
		soundButton.setAlpha(1.0f);
		closeButton.setAlpha(1.0f);
		fullscreenButtonPortrait.setClickable(true);
		rewindButtonPortrait.setClickable(true);
		forwardButtonPortrait.setClickable(true);
		playButtonPortrait.setClickable(true);
		repeatButtonPortrait.setClickable(true);
		soundButtonPortrait.setClickable(true);

		fullscreenButtonPortrait.setAlpha(1.0f);
		rewindButtonPortrait.setAlpha(1.0f);
		forwardButtonPortrait.setAlpha(1.0f);
		playButtonPortrait.setAlpha(1.0f);
		repeatButtonPortrait.setAlpha(1.0f);
		soundButtonPortrait.setAlpha(1.0f);

	}

	/** Trigger play of video at given index */

	public final void playVideoFrom(int index) {
		// playList.get runs first, so an out-of-range index throws before any field changes, and
		// the exception is swallowed.
		try {
			String path = playList.get(index).getVideo().getPath();
			currentUri = path;
			currentIndex = index;
			videoPath = path;
			// Resets the error marker, so playPrevious counts from this index normally.
			errorMode = 1;

			Uri uri = Uri.parse(path);

			videoView.setVideoURI(uri);
			seekBar.setProgress(0);
			seekBar.setMax(100);
			seekBarPortrait.setProgress(0);
			seekBarPortrait.setMax(100);
			videoView.start();
			updateTitle();
			startProgressUpdates();
			playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
			playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);

		} catch (Exception ed) {
		}
	}

	/**
	 * Shows only the file name, so /videos/clip.mp4 becomes clip.mp4.
	 */
	public void updateTitle() {
		if (videoPath!=null) {
			File myFile = new File(videoPath);
			String name = myFile.getName();
			titleText.setText(name);
		}
	}

	/**
	 * Background-audio counterpart of playVideoFrom, used by the audio completion listener. It
	 * reuses mediaPlayer and treats a player that is not playing after start as an unsupported
	 * format: it sets audioFallback, releases the player, leaves a notification and stops the
	 * service.
	 */
	public final void startAudioFrom(int startIndex) {
		try {
			String path = playList.get(startIndex).getVideo().getPath();
			currentUri = path;
			currentIndex = startIndex;
			videoPath = path;

			// reset returns the player to the idle state, the only state in which setDataSource
			// may be called again.
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(videoPath);
				mediaPlayer.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.start();

			if (mediaPlayer.isPlaying() == false) {
				audioFallback = true;
				mediaPlayer.release();
				showNotification(1);
				Toast.makeText(getApplicationContext(),
						"Audio Format Not Supported in background for this video.",
						Toast.LENGTH_LONG).show();
				stopSelf();
				return;
			}
			try {
				if (muted)
					mediaPlayer.setVolume(0, 0);
			} catch (Exception e) {

			}
			startForegroundNotification(11);

		} catch (Exception ed) {
		}
	}

	/**
	 * Creates the minimized-mode player from videoPath at savedPosition. If it does not start
	 * playing, it falls back the same way startAudioFrom does; otherwise it applies mute, matches
	 * the video's paused state, goes foreground and installs a completion listener that follows
	 * the repeat mode.
	 */
	public void startBackgroundAudio() {

		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.seekTo(savedPosition);
		mediaPlayer.start();

		// isPlaying right after start is the only check that the format can be played as audio
		// alone.
		if (mediaPlayer.isPlaying() == false) {
			audioFallback = true;
			mediaPlayer.release();
			showNotification(1);
			Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio,
					Toast.LENGTH_LONG).show();
			stopSelf();
			return;
		}
		try {
			if (muted)
				mediaPlayer.setVolume(0, 0);
			// If the video was paused at the moment of minimizing, the audio starts paused too.
			if (videoView.isPlaying() == false)
				mediaPlayer.pause();
		} catch (Exception e) {

		}
		startForegroundNotification(11);
		Toast.makeText(getApplicationContext(), R.string.minimize,
				Toast.LENGTH_LONG).show();

		mediaPlayer
				.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {

						// Same index choice as the video completion listener; in stop mode nothing
						// is loaded.
						if (repeat == 2) {
							if (currentIndex >= playList.size() - 1) {
								startAudioFrom(0);
							} else if (playList.get(currentIndex + 1).isSelected()) {
								if (currentIndex < playList.size() - 2) {
									startAudioFrom(currentIndex + 2);
								} else {
									startAudioFrom(0);
								}
							} else {
								startAudioFrom(currentIndex + 1);
							}
						} else if (repeat == 1) {
							startAudioFrom(currentIndex);
						}
					}
				});

	}

	/**
	 * Left empty because seeking happens once, when the drag ends in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
								  boolean fromUser) {
	}

	/**
	 * Swaps the text after the last dot for "srt", so /videos/a.b.mp4 gives /videos/a.b.srt; a
	 * null, empty or dot-free name gives "".
	 */
	public String getSubtitlePath(String name) {
		if (name == null || name.length() < 1) {
			return "";
		} else {

			if (name.contains(".") == true) {
				String sub = name.substring(0, name.lastIndexOf("."));
				String newstr = sub + ".srt";

				return newstr;
			} else {
				return "";
			}

		}
	}

	// The Subtitle dialog

	public void showSubtitleTrackDialog() {

		// Wrapping the service in a themed context lets the dialog take the AlertDialogCustom
		// style.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						R.style.AlertDialogCustom));

		builder.setTitle("Subtitle track");

		String trackArray[] = new String[trackList.size()];
		for (int i = 0; i < trackArray.length; i++)
			trackArray[i] = trackList.get(i);

		// Rows and player indices differ by trackOffset - 1. For tracks video, audio, timed text,
		// onInfo leaves trackOffset at 2 and selectedTrack at 2, so row 2 - 1 = 1 is checked.
		builder.setSingleChoiceItems(trackArray, (selectedTrack - (trackOffset - 1)),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same offset in reverse: row 1 with trackOffset 2 gives track 2. Row
						// 0 only hides the subtitle text view and makes no selectTrack call.
						selectedTrack = (trackOffset - 1) + which;

						if (which == 0) {
							subtitleText.setVisibility(View.GONE);
						} else {
							subtitleText.setVisibility(View.VISIBLE);
							trackPlayer.selectTrack(which + (trackOffset - 1));
						}

						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();

		// The dialog is shown from a service, which has no activity window, so it needs a system
		// window type; from API 26 apps may only use the overlay type.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Builds the subtitle track list the first time a given player reports info, auto-selects the
	 * first timed-text track and shows the subtitle button only if one was found. It returns true
	 * for every info event.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// The list is built once per player, so later info events keep the user's choice.
		if (hasTracks && mp != trackPlayer) {
			trackPlayer = mp;

			MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
			if (!trackList.isEmpty()) {
				trackList.clear();
			}

			boolean firstTime = true;
			selectedTrack = 0;
			// Row 0 is always "Disable", so track rows start at 1.
			trackList.add(0, "Disable");
			trackOffset = 0;
			for (int i = 0; i < trackInfo.length; i++) {
				// the other tracks shift the index of the text tracks in the list
				if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
					trackOffset++;

				trackInfo[i].getTrackType();
				trackInfo[i].getTrackType();

				// Each timed-text track goes to row i - (trackOffset - 1), counting only the
				// tracks seen before it. With video, audio, timed text, the text track at i = 2
				// follows two counted tracks and becomes row 1, "Track 1".
				if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					trackList.add(i - (trackOffset - 1), "Track " + (i - (trackOffset - 1)) + " - [" + trackInfo[i].getLanguage() + "]");

					if (firstTime) {
						// Only the first timed-text track is selected on the player, so it shows
						// without opening the dialog.
						selectedTrack = i;
						mp.selectTrack(selectedTrack);
						firstTime = false;
					}
				}

				trackInfo[i].getTrackType();

				// Tracks that are neither audio nor timed text are counted after the text check,
				// so they move only later rows.
				if (trackInfo[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
						&& trackInfo[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
					trackOffset++;
			}


			// selectedTrack stays 0 when no timed-text track was found, and then the subtitle
			// button is hidden.
			if (selectedTrack != 0) {
				subtitleText.setVisibility(View.VISIBLE);
				subtitleButton.setVisibility(View.VISIBLE);

			} else {
				subtitleText.setVisibility(View.GONE);
				subtitleButton.setVisibility(View.GONE);
			}
		}
		return true;
	}

	/**
	 * Called from onPrepared when embedded tracks are enabled; it sends each timed-text sample of
	 * the selected track to subtitleText.
	 */
	public void setupSubtitleListener(MediaPlayer mp) {

		mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			@Override
			public void onTimedText(MediaPlayer mp, TimedText text) {

				// A null sample ends the cue and a sample with no text clears the line too.
				if (text == null) {
					subtitleText.setText("");
					return;
				} else if (text.getText() != null)
					subtitleText.setText(text.getText());
				else
					subtitleText.setText("");
			}
		});

	}

	/**
	 * If the top bar and a bottom bar are showing, hides all three and returns; otherwise shows
	 * the top bar and the bottom bar for the video's shape.
	 */
	public void toggleControls() {
		if (topLayout.isShown()) {
			{
				if (bottomLayout.isShown() || bottomLayoutPortrait.isShown()) {
					topLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					bottomLayoutPortrait.setVisibility(View.GONE);
					return;
				}

			}
		}

		if (videoHeight > videoWidth) {
			// scaledWidth changes only through a pinch, so a tall video that was never pinched, or
			// pinched no wider than the landscape default, gets the portrait bar; one pinched
			// wider gets the landscape bar.
			if (scaledWidth > dpToPx(AppState.landscapeWidthDp)) {
				bottomLayout.setVisibility(View.VISIBLE);
				bottomLayoutPortrait.setVisibility(View.GONE);
			} else {
				bottomLayout.setVisibility(View.GONE);
				bottomLayoutPortrait.setVisibility(View.VISIBLE);
			}

		} else {
			// For wide video only bottomLayout is shown; bottomLayoutPortrait keeps its current
			// visibility.
			bottomLayout.setVisibility(View.VISIBLE);
			bottomLayout.invalidate();
		}

		topLayout.setVisibility(View.VISIBLE);
		topLayout.invalidate();
	}
}
