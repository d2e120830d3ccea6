/*
 * Runs a floating video player as a foreground service that inflates a popup layout, adds it as an
 * overlay window and plays the file at the static videoPath inside it. onCreate measures the
 * screen, builds the window parameters and calls initViews, which wires the controls, gestures and
 * player listeners. onStartCommand then either starts a new video or, when launchMode is 10000,
 * brings back one minimized earlier, and the prepared listener sizes the window from the video's
 * aspect ratio. Minimizing removes the popup and either keeps the sound going in a separate
 * MediaPlayer under a foreground notification, or posts a tap notification and stops; the static
 * saved fields carry position and settings to the restore. A call state listener, a home key
 * watcher and a 100 ms progress loop run alongside and are stopped in onDestroy.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_SubtitleTextView;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_openFromOutsideApp.FLOATVP_OpenFromOutsideClass;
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
 * One instance owns one popup window and serves as the listener for both seek bars, the video
 * view's info events and every control button.
 */
@SuppressLint("WrongConstant")
public class FLOATVP_VideoPlayerFromApp extends Service implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, View.OnClickListener {

    public Button backwardButton;
    public Button backwardPortraitButton;
    /**
     * Names shown in the subtitle track dialog. After each rebuild in onInfo, position 0 holds
     * "Disable" and the other positions map to player track indices through trackOffset.
     */
    public ArrayList<String> subtitleTrackNames = new ArrayList<String>();
    /**
     * Top control bar; its visibility, together with either bottom bar, decides whether a tap
     * hides or shows the controls.
     */
    public RelativeLayout upLayout;
    public Button appButton;
    public Button crossButton;
    public Button fullscreenButton;
    public Button forwardButton;
    public Button forwardPortraitButton;
    public Button minimizeButton;
    public Button playPauseButton;
    public Button playPausePortraitButton;
    public Button repeatButton;
    public Button repeatPortraitButton;
    public Button soundButton;
    public Button soundPortraitButton;
    public Button subtitleButton;
    public Button fullscreenPortraitButton;
    public TextView curPositionText;
    public TextView maxPositionText;
    public TextView videoNameText;
    /**
     * Shows embedded timed text from the player, while subtitleView renders an external .srt file.
     */
    public TextView subtitleTextView;
    public FLOATVP_SubtitleTextView subtitleView;
    public SeekBar seekBar;
    public SeekBar seekBarPortrait;

    /**
     * Second player used only while minimized into background audio; playAudioOnly creates it and
     * onStartCommand stops and releases it on restore.
     */
    public MediaPlayer audioPlayer;
    /**
     * Player last seen by onInfo, which the track dialog uses to select a subtitle track; it stays
     * null until the first info event.
     */
    public MediaPlayer mediaPlayer;

    public RelativeLayout bottomLayout;
    public RelativeLayout bottomLayoutPortrait;
    public RelativeLayout videoFrame;

    public Notification notification;
    /**
     * Path of the current file, shared as a static; closePopup and the error listener set it to
     * null, and the notification builders need it non-null.
     */
    public static String videoPath;
    public FLOATVP_VodView videoView;
    public static Context appContext;
    /**
     * Offset between player track indices and dialog positions: a track at index i is listed at i
     * - (trackOffset - 1).
     */
    public int trackOffset = 0;
    /**
     * Player track index of the chosen subtitle track, not a dialog position; 0 means none.
     */
    public int selectedSubtitleTrack = 0;
    /**
     * Loaded from the embedded-subtitle preference, or restored from savedTrackSelectionEnabled;
     * it enables the track list built in onInfo.
     */
    public boolean trackSelectionEnabled = false;
    /**
     * Loaded from the external-subtitle preference, or restored from savedSubtitlesEnabled; it
     * enables the .srt lookup in onPrepared.
     */
    public boolean subtitlesEnabled = false;
    /**
     * Set by reloadVideo and cleared by toggleMute, so that only the prepare following a sound
     * button press flips the mute state.
     */
    public boolean reloading = false;
    // 9000: minimized to background audio, 10000: restoring the popup, 3: popup shown
    public static int launchMode;
    /**
     * Static copies written by minimizePopup and read by initViews when launchMode is 10000, so
     * they survive the service being stopped and created again.
     */
    public static int savedMode;
    public static boolean savedSubtitlesEnabled;
    public static boolean savedTrackSelectionEnabled;

    public NotificationManager notificationManager;
    public String channelId = "my_channel_04";
    /**
     * Playback position in milliseconds passed between the video view and the audio player across
     * minimize and restore; it is reset to 0 once the restore has used it.
     */
    public static int savedPosition;

    public static PreferenceStore prefs;
    /**
     * Set to true when background audio could not start; the call listener skips audioPlayer while
     * it is set, and a restore clears it.
     */
    public static Boolean audioOnly = false;

    public TimeFormatter timeFormatter;
    public HelperTask homeKeyWatcher;

    /**
     * Width divided by height of the last prepared video; every resize derives one side of the
     * window from the other with it.
     */
    public float aspectRatio;
    /**
     * Set once in onCreate and not updated on rotation.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Static, so the values from the last prepared video stay readable after the service instance
     * is gone.
     */
    public static int videoWidth;
    public static int videoHeight;
    /**
     * Working size for the pinch gesture: onScaleBegin seeds it and onScale scales it. Before any
     * pinch it stays 0.
     */
    public int popupHeight;
    public int popupWidth;

    /**
     * Holds the play-in-background preference; minimizePopup uses it to choose between background
     * audio and stopping.
     */
    public boolean canDrawOverlay = false;
    /**
     * Copied from PlayerDefaults or restored from savedMode, and saved again on minimize.
     */
    public int playbackMode = 0;
    public boolean isFullscreen = false;
    // Set when a call pauses playback, so that only such a pause is resumed when the call ends.
    public boolean wasPlaying = false;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance with LISTEN_NONE.
     */
    public PhoneStateListener phoneStateListener;
    public boolean isMuted = false;
    /**
     * Used as both the notify id and the PendingIntent request code in showNotification.
     */
    public int notificationId = 5;
    /**
     * Both handlers are created on the thread that constructs the service and run their runnables
     * there; uiHandler drives the progress loop and delayHandler drives the auto-hide of the
     * controls.
     */
    public Handler uiHandler = new Handler();
    public Handler delayHandler = new Handler();
    /**
     * One LayoutParams object shared by the drag listener, the pinch handler, fullscreen and the
     * prepare callback; each change takes effect only when it is passed to updateViewLayout.
     */
    public WindowManager.LayoutParams popupParams;
    public WindowManager windowManager;
    public View popupView;
    /**
     * Refreshes both time labels and both seek bars, then posts itself again after 100 ms, so it
     * repeats until removeCallbacks is called on uiHandler.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            long duration = videoView.getDuration();
            long position = videoView.getCurrentPosition();
            maxPositionText.setText(timeFormatter.formatTime(duration));
            curPositionText.setText(timeFormatter.formatTime(position));
            // Both seek bars use a maximum of 100, set in initViews and onStartCommand, so the
            // progress is on that scale.
            int progress = timeFormatter.getProgressPercent(position, duration);
            seekBar.setProgress(progress);
            seekBarPortrait.setProgress(progress);
            uiHandler.postDelayed(this, 100);

        }
    };
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /**
     * Created in initViews; onStartCommand posts it 5 s after each start request, and a single tap
     * reschedules it.
     */
    public Runnable hideControlsRunnable;

    /**
     * Order matters here: timeFormatter and prefs are created before initViews, which reads both;
     * popupParams must exist before initViews because the drag listener keeps a reference to that
     * same object; the detectors exist before any touch arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        timeFormatter = new TimeFormatter();
        prefs = PreferenceStore.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startForegroundCompat();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Example: a 1080 x 2340 portrait display gives screenWidth 2340 and screenHeight 1080,
        // the same values a landscape start would give, so screenWidth holds the longer side
        // either way.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.screenWidth = wm.getDefaultDisplay().getWidth();
            this.screenHeight = wm.getDefaultDisplay().getHeight();
        } else {
            this.screenHeight = wm.getDefaultDisplay().getWidth();
            this.screenWidth = wm.getDefaultDisplay().getHeight();
        }
        new ScreenHelper(this);
        gestureDetector = new GestureDetector(this, new GestureListener());
        final int layoutType;
        // From Android O, apps can add overlay windows only with TYPE_APPLICATION_OVERLAY; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Both flag sets include FLAG_NOT_FOCUSABLE, so key input stays with the app below.
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
        if (prefs.isPopupInsideScreenEnabled()) {
            this.popupParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        } else {
            this.popupParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        }

        // With Gravity.CENTER, popupParams.x and y are offsets from the screen centre. The
        // drag clamps to plus or minus half a screen side depend on this.
        this.popupParams.gravity = Gravity.CENTER;
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        initViews();

        // Both are started after initViews because their callbacks change views that initViews
        // looks up.
        startHomeKeyWatcher();
        registerPhoneStateListener();
    }

    /**
     * Pauses the active player while a call rings or is off hook and resumes it on idle. In mode
     * 9000 the active player is audioPlayer; otherwise it is the popup's videoView, and both play
     * buttons are switched to the matching icon.
     */
    public final void registerPhoneStateListener() {
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: pause playback
                    if (FLOATVP_VideoPlayerFromApp.launchMode == 9000) {
                        // audioOnly true means playAudioOnly failed and released audioPlayer, so
                        // the player is left alone.
                        if (audioOnly != null
                                && audioOnly == false
                                && FLOATVP_VideoPlayerFromApp.this.audioPlayer != null
                                && FLOATVP_VideoPlayerFromApp.this.audioPlayer.isPlaying()) {
                            wasPlaying = true;
                            FLOATVP_VideoPlayerFromApp.this.audioPlayer.pause();
                        }
                    } else {
                        if (FLOATVP_VideoPlayerFromApp.this.videoView != null
                                && FLOATVP_VideoPlayerFromApp.this.videoView.isPlaying()) {
                            wasPlaying = true;
                            FLOATVP_VideoPlayerFromApp.this.videoView.pause();
                            FLOATVP_VideoPlayerFromApp.this.playPauseButton.setBackgroundResource(R.drawable.floatvp_play_1);
                            FLOATVP_VideoPlayerFromApp.this.playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_play_1);
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && wasPlaying) {
                    //Not in call: resume playback that the call paused
                    wasPlaying = false;
                    // In popup mode, resuming restarts videoView and sets both play buttons back
                    // to the pause icon.
                    if (FLOATVP_VideoPlayerFromApp.launchMode != 9000) {
                        FLOATVP_VideoPlayerFromApp.this.videoView.start();
                        FLOATVP_VideoPlayerFromApp.this.playPauseButton.setBackgroundResource(R.drawable.floatvp_pause_1);
                        FLOATVP_VideoPlayerFromApp.this.playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_pause_1);
                    } else {
                        // The same audioOnly and null checks as on pause keep start from being
                        // called on a player that failed or no longer exists.
                        if (audioOnly != null
                                && audioOnly == false
                                && FLOATVP_VideoPlayerFromApp.this.audioPlayer != null) {
                            FLOATVP_VideoPlayerFromApp.this.audioPlayer.start();
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if (FLOATVP_VideoPlayerFromApp.launchMode == 9000) {
                        if (audioOnly != null
                                && audioOnly == false
                                && FLOATVP_VideoPlayerFromApp.this.audioPlayer != null
                                && FLOATVP_VideoPlayerFromApp.this.audioPlayer.isPlaying()) {
                            wasPlaying = true;
                            FLOATVP_VideoPlayerFromApp.this.audioPlayer.pause();
                        }
                    } else {
                        if (FLOATVP_VideoPlayerFromApp.this.videoView != null
                                && FLOATVP_VideoPlayerFromApp.this.videoView.isPlaying()) {
                            wasPlaying = true;
                            FLOATVP_VideoPlayerFromApp.this.playPauseButton.setBackgroundResource(R.drawable.floatvp_play_1);
                            FLOATVP_VideoPlayerFromApp.this.playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_play_1);
                            FLOATVP_VideoPlayerFromApp.this.videoView.pause();
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getSystemService may return null on devices without telephony, and then call handling is
        // skipped.
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Called from onPrepared for each newly prepared player when embedded tracks are enabled; each
     * timed text event replaces the shown line, and a null event or one without text clears it.
     */
    public void setupSubtitleListener(final MediaPlayer mplayer) {
        mplayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (text == null) {
                    FLOATVP_VideoPlayerFromApp.this.subtitleTextView.setText("");
                    return;
                }
                if (text.getText() != null) {
                    FLOATVP_VideoPlayerFromApp.this.subtitleTextView.setText(text.getText());
                } else {
                    FLOATVP_VideoPlayerFromApp.this.subtitleTextView.setText("");
                }

            }
        });
    }

    /**
     * Stops the home key watcher, ends the progress loop and unregisters the call listener before
     * the service goes away.
     */
    @Override
    public void onDestroy() {
        if (FLOATVP_VideoPlayerFromApp.this.homeKeyWatcher != null) {
            FLOATVP_VideoPlayerFromApp.this.homeKeyWatcher.stopWatch();
        }
        uiHandler.removeCallbacks(progressRunnable);
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /**
     * Runs for each start request, both for a first video and for a restore. It returns
     * START_NOT_STICKY, so the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // hideControlsRunnable is created in initViews during onCreate; any exception while
            // posting is ignored.
            this.delayHandler.postDelayed(this.hideControlsRunnable, 5000);
        } catch (Exception e) {
        }
        // The info listener is attached only from API 17; onInfo builds the embedded subtitle
        // track list from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);
        }
        try {
            playbackMode = PlayerDefaults.playbackMode;
        } catch (Exception e) {
        }
        // Resumes playback that a call paused before this start request arrived; in a new instance
        // wasPlaying is false.
        if (wasPlaying) {
            videoView.start();
            playPauseButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_pause_1);
        }
        // canDrawOverlay is true here only when this same instance minimized into background
        // audio, so the popup is added again and the position comes from audioPlayer. A new
        // instance created for the restore has already added the popup in initViews and never sets
        // canDrawOverlay in that branch, so it skips this block.
        if (FLOATVP_VideoPlayerFromApp.launchMode == 10000) {
            if (canDrawOverlay) {
                try {
                    windowManager.addView(popupView, popupParams);
                } catch (WindowManager.BadTokenException ignored) {
                }
                // The position is read before stop and release; after release, this player object
                // cannot be used again.
                savedPosition = audioPlayer.getCurrentPosition();
                audioPlayer.stop();
                audioPlayer.release();

                // The restored popup always starts unmuted, so a mute set before minimizing is
                // cleared on both sound buttons.
                if(isMuted) {
                    this.soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                    this.soundPortraitButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                    isMuted = false;
                }
                if(isFullscreen) {
                    // With isFullscreen true, restoreLayout leaves fullscreen and recentres the
                    // window at the default popup width.
                    restoreLayout();
                }
            }
            // The restored video seeks to the saved position before it starts; savedPosition is
            // then cleared because it has been used.
            videoView.setVideoURI(Uri.parse(FLOATVP_VideoPlayerFromApp.videoPath));
            videoView.seekTo(savedPosition);
            playPauseButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            videoView.start();
            savedPosition=0;
            updateTitle();
            startProgressUpdates();
        } else {
            // A new video takes its path from FLOATVP_OpenFromOutsideClass.path.
            FLOATVP_VideoPlayerFromApp.videoPath = FLOATVP_OpenFromOutsideClass.path;
            videoView.setVideoURI(Uri.parse(videoPath));
        }
        if (FLOATVP_VideoPlayerFromApp.launchMode == 10000) {
            // A failed background audio attempt stopped the previous service; this reloads
            // canDrawOverlay from preferences and clears the flag so later calls and minimizes
            // behave normally.
            if (audioOnly != null && audioOnly == true) {
                canDrawOverlay = prefs.isPlayInBackgroundEnabled();
                audioOnly = false;
            }
            // Once the restore is done, launchMode 3 makes the next start request load a new video
            // and not restore again.
            launchMode = 3;
        } else {
            // A new video starts with both seek bars reset to 0 out of 100 and the title and
            // progress loop started.
            videoView.start();
            seekBar.setProgress(0);
            seekBar.setMax(100);
            seekBarPortrait.setProgress(0);
            seekBarPortrait.setMax(100);
            updateTitle();
            startProgressUpdates();
        }
        // Runs after every prepare of videoView, including the one started by reloadVideo, where
        // toggleMute consumes the reloading flag.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                if (trackSelectionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setupSubtitleListener(mp);
                }

                // The subtitle file is the video path with its extension replaced by .srt; when it
                // does not exist, subtitleView is hidden and given a null source.
                if (subtitlesEnabled) {
                    if (videoPath != null) {
                        if (AppState.fileExists(subtitlePathFor(videoPath))) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setPlayer(mp);
                            subtitleView.setSubtitleSource(subtitlePathFor(videoPath), "application/x-subrip");
                        } else {
                            subtitleView.setText("");
                            subtitleView.setVisibility(View.GONE);
                            subtitleView.setPlayer(mp);
                            subtitleView.setSubtitleSource(null, "application/x-subrip");
                        }
                    }
                }

                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();
                aspectRatio = (float) videoWidth / videoHeight;
                // Fullscreen example: screenHeight 1080, screenWidth 1920 and a 2.4 ratio give a
                // width of 2592, which is more than 1920, so the width becomes 1920 and the height
                // 800.
                if (isFullscreen) {
                    popupParams.x = 0;
                    popupParams.y = 0;
                    popupParams.gravity = Gravity.CENTER;
                    popupParams.height = screenHeight;
                    popupParams.width = (int) (popupParams.height * aspectRatio);
                    if (popupParams.width > screenWidth) {
                        popupParams.width = screenWidth;
                        popupParams.height = (int) (popupParams.width / aspectRatio);
                    }
                    videoView.setSurfaceSize(popupParams.width, popupParams.height);
                    fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
                    fullscreenPortraitButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
                    windowManager.updateViewLayout(popupView, popupParams);
                } else {
                    // Windowed size: portrait videos take AppState.portraitWidthDp as width and
                    // landscape ones take AppState.landscapeWidthDp. Example: a width of 600 px
                    // for a 1920 x 1080 video gives a height of about 337 px. Each orientation
                    // shows its own bottom bar.
                    if (videoHeight > videoWidth) {
                        popupParams.width = FLOATVP_VideoPlayerFromApp.this.dpToPx(AppState.portraitWidthDp);
                        popupParams.height = (int) (popupParams.width / FLOATVP_VideoPlayerFromApp.this.aspectRatio);
                        videoView.setSurfaceSize(popupParams.width, popupParams.height);
                        windowManager.updateViewLayout(popupView, popupParams);
                        FLOATVP_VideoPlayerFromApp.this.bottomLayout.setVisibility(View.GONE);
                        FLOATVP_VideoPlayerFromApp.this.bottomLayoutPortrait.setVisibility(View.VISIBLE);
                    } else {
                        popupParams.width = FLOATVP_VideoPlayerFromApp.this.dpToPx(AppState.landscapeWidthDp);
                        popupParams.height = (int) (popupParams.width / FLOATVP_VideoPlayerFromApp.this.aspectRatio);
                        videoView.setSurfaceSize(popupParams.width, popupParams.height);
                        windowManager.updateViewLayout(popupView, popupParams);
                        FLOATVP_VideoPlayerFromApp.this.bottomLayoutPortrait.setVisibility(View.GONE);
                        FLOATVP_VideoPlayerFromApp.this.bottomLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Applies the current mute state to the new player, or flips it after a sound
                // button reload, then shows the top bar.
                FLOATVP_VideoPlayerFromApp.this.toggleMute(mp);
                FLOATVP_VideoPlayerFromApp.this.upLayout.setVisibility(View.VISIBLE);
            }
        });
        return START_NOT_STICKY;
    }
    /**
     * Inflates the popup, looks up all views, loads the settings from preferences or from the
     * saved statics, and attaches the listeners. The popup is added to the window manager at the
     * end, after the touch listener has captured popupParams.
     */
    public void initViews() {
        // The inflate parent is null because the view becomes the root of its own overlay window.
        FLOATVP_VideoPlayerFromApp.this.popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.floatvp_pop_xml, null);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        videoView = popupView.findViewById(R.id.videoView);
        seekBar = popupView.findViewById(R.id.mplayer_seekbar);

        curPositionText = popupView.findViewById(R.id.mplayer_curpos);
        maxPositionText = popupView.findViewById(R.id.mplayer_maxpos);
        videoNameText = popupView.findViewById(R.id.videoname);
        videoNameText.setSelected(true);

        repeatButton = popupView.findViewById(R.id.repeat_btn);
        soundButton = popupView.findViewById(R.id.sound_btn);
        playPauseButton = popupView.findViewById(R.id.play_btn);
        bottomLayout = popupView.findViewById(R.id.bottom_layout);
        upLayout = popupView.findViewById(R.id.up_layout);
        forwardButton = popupView.findViewById(R.id.forword_btn);
        backwardButton = popupView.findViewById(R.id.backword_btn);
        videoFrame = popupView.findViewById(R.id.video_frame);
        subtitleView = popupView.findViewById(R.id.subs_box);
        subtitleTextView = popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = popupView.findViewById(R.id.subtitle_btn);
        fullscreenButton = popupView.findViewById(R.id.fullscreenplayer);
        appButton = popupView.findViewById(R.id.app);
        minimizeButton = popupView.findViewById(R.id.minimize);
        crossButton = popupView.findViewById(R.id.cross);

        bottomLayoutPortrait = popupView.findViewById(R.id.bottom_layout_portrait);
        playPausePortraitButton = popupView.findViewById(R.id.play_btn_portrait);
        backwardPortraitButton = popupView.findViewById(R.id.backword_btn_portrait);
        forwardPortraitButton = popupView.findViewById(R.id.forword_btn_portrait);
        fullscreenPortraitButton = popupView.findViewById(R.id.fullscreenplayer_portrait);
        repeatPortraitButton = popupView.findViewById(R.id.repeat_btn_portrait);
        soundPortraitButton = popupView.findViewById(R.id.sound_btn_portrait);
        seekBarPortrait = popupView.findViewById(R.id.mplayer_seekbar_portrait);

        // The skip buttons on both bars start hidden.
        forwardButton.setVisibility(View.GONE);
        backwardButton.setVisibility(View.GONE);
        forwardPortraitButton.setVisibility(View.GONE);
        backwardPortraitButton.setVisibility(View.GONE);

        // Both bars report to this service and run from 0 to 100, matching progressRunnable.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);
        seekBar.setMax(100);

        seekBarPortrait.setOnSeekBarChangeListener(this);
        seekBarPortrait.setProgress(0);
        seekBarPortrait.setMax(100);

        // Fills the time labels before any video has been set.
        long duration = videoView.getDuration();
        long position = videoView.getCurrentPosition();
        curPositionText.setText(timeFormatter.formatTime(position));
        maxPositionText.setText(timeFormatter.formatTime(duration));

        // Acts only when the top bar and one of the bottom bars are shown, so
        // toggleControlsVisibility can only hide here; controls that are already hidden stay
        // hidden.
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                if (!FLOATVP_VideoPlayerFromApp.this.upLayout.isShown()) {
                    return;
                }

                if (FLOATVP_VideoPlayerFromApp.this.bottomLayout.isShown() || FLOATVP_VideoPlayerFromApp.this.bottomLayoutPortrait.isShown()) {
                    FLOATVP_VideoPlayerFromApp.this.toggleControlsVisibility();
                }
            }
        };



        // A restore takes its settings from the statics saved by minimizePopup and leaves
        // canDrawOverlay false; a fresh start reads them from preferences.
        if (launchMode == 10000) {
            playbackMode = savedMode;
            subtitlesEnabled = savedSubtitlesEnabled;
            trackSelectionEnabled = savedTrackSelectionEnabled;
        } else {
            canDrawOverlay = prefs.isPlayInBackgroundEnabled();
            subtitlesEnabled = prefs.isExternalSubtitleEnabled();
            playbackMode = PlayerDefaults.playbackMode;
            trackSelectionEnabled = prefs.isEmbeddedSubtitleEnabled();
        }
        // subtitleView is shown up front; onPrepared hides it again when no matching .srt file
        // exists.
        if (subtitlesEnabled) {
            subtitleView.setVisibility(View.VISIBLE);
        }

        fullscreenButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        crossButton.setOnClickListener(this);

        // Clicks on the portrait bar, and on the repeat and skip buttons, match no case in onClick
        // and do nothing.
        bottomLayoutPortrait.setOnClickListener(this);
        fullscreenPortraitButton.setOnClickListener(this);
        playPausePortraitButton.setOnClickListener(this);
        backwardPortraitButton.setOnClickListener(this);
        forwardPortraitButton.setOnClickListener(this);
        repeatPortraitButton.setOnClickListener(this);
        soundPortraitButton.setOnClickListener(this);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener; the service clears the path, stops itself and removes the popup.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(FLOATVP_VideoPlayerFromApp.this.getApplicationContext(), "Video Format Not Supported. Playing Next Video", Toast.LENGTH_SHORT).show();
                FLOATVP_VideoPlayerFromApp.videoPath = null;
                FLOATVP_VideoPlayerFromApp.appContext = null;
                FLOATVP_VideoPlayerFromApp.this.stopSelf();
                windowManager.removeView(popupView);
                return true;
            }
        });

        // At the end of playback only the play buttons change; position and window stay as they
        // are.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setBackgroundResource(R.drawable.floatvp_play_1);
                playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_play_1);
            }
        });


        // layoutParams is the popupParams object itself, not a copy, so a drag moves the same
        // parameters that the fullscreen, restore and pinch code change.
        FLOATVP_VideoPlayerFromApp.this.popupView.setOnTouchListener(new View.OnTouchListener() {
            WindowManager.LayoutParams layoutParams = popupParams;
            double startLayoutX;
            double startLayoutY;
            double startRawX;
            double startRawY;


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Both detectors see each event before the drag code, so taps and pinches are
                // recognised while the window follows the finger.
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                // Raw screen coordinates are used because the window moves under the finger, so
                // view-relative coordinates would shift with every update. Example: the window is at x=0, the finger goes down at rawX=300
                // and moves to 420, so x becomes 120.
                switch (event.getAction()) {
                    // The start position of the window and of the finger are recorded together;
                    // each move is applied relative to both.
                    case MotionEvent.ACTION_DOWN:
                        this.startLayoutX = this.layoutParams.x;
                        this.startLayoutY = this.layoutParams.y;
                        this.startRawX = event.getRawX();
                        this.startRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        this.layoutParams.x = (int) (this.startLayoutX + (event.getRawX() - this.startRawX));
                        this.layoutParams.y = (int) (this.startLayoutY + (event.getRawY() - this.startRawY));
                        // In fullscreen the centre offset is kept within half a screen side.
                        // Example: screenWidth 1920 keeps x between -960 and 960.
                        if (FLOATVP_VideoPlayerFromApp.this.isFullscreen) {
                            if (this.layoutParams.y > FLOATVP_VideoPlayerFromApp.this.screenHeight / 2) {
                                this.layoutParams.y = FLOATVP_VideoPlayerFromApp.this.screenHeight / 2;
                            }
                            if (this.layoutParams.y < (-FLOATVP_VideoPlayerFromApp.this.screenHeight) / 2) {
                                this.layoutParams.y = (-FLOATVP_VideoPlayerFromApp.this.screenHeight) / 2;
                            }
                            if (this.layoutParams.x > FLOATVP_VideoPlayerFromApp.this.screenWidth / 2) {
                                this.layoutParams.x = FLOATVP_VideoPlayerFromApp.this.screenWidth / 2;
                            }
                            if (this.layoutParams.x < (-FLOATVP_VideoPlayerFromApp.this.screenWidth) / 2) {
                                this.layoutParams.x = (-FLOATVP_VideoPlayerFromApp.this.screenWidth) / 2;
                            }
                        } else {
                            // In windowed mode y is limited by half of screenWidth and x by half
                            // of screenHeight.
                            if (this.layoutParams.y > FLOATVP_VideoPlayerFromApp.this.screenWidth / 2) {
                                this.layoutParams.y = FLOATVP_VideoPlayerFromApp.this.screenWidth / 2;
                            }
                            if (this.layoutParams.y < (-FLOATVP_VideoPlayerFromApp.this.screenWidth) / 2) {
                                this.layoutParams.y = (-FLOATVP_VideoPlayerFromApp.this.screenWidth) / 2;
                            }
                            if (this.layoutParams.x > FLOATVP_VideoPlayerFromApp.this.screenHeight / 2) {
                                this.layoutParams.x = FLOATVP_VideoPlayerFromApp.this.screenHeight / 2;
                            }
                            if (this.layoutParams.x < (-FLOATVP_VideoPlayerFromApp.this.screenHeight) / 2) {
                                this.layoutParams.x = (-FLOATVP_VideoPlayerFromApp.this.screenHeight) / 2;
                            }
                        }
                        windowManager.updateViewLayout(popupView, layoutParams);

                        break;
                }
                // Returning false leaves the event to the view's own handling.
                return false;
            }
        });
        // addView throws when the window cannot be added, for example without overlay permission;
        // the exception is swallowed.
        try {
            windowManager.addView(popupView, popupParams);
        } catch (Exception ignored) {
        }


    }

    /**
     * Reports whether no foreground process lists this app's package; openMainActivity opens the
     * main activity only in that case.
     */
    public final boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 getRunningTasks is limited to the caller's own tasks. Newer releases
            // therefore look for a foreground-importance process that lists this package, and the
            // method returns true when none does.
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] packages = processInfo.pkgList;
                    for (String packageName : packages) {
                        if (packageName.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
            return isInBackground;
        }
        // Before API 21, the package of the top activity in the most recent task decides the
        // result.
        return !am.getRunningTasks(1).get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    /**
     * A home key press leaves fullscreen through restoreLayout, except while minimized in mode
     * 9000; long presses are ignored.
     */
    public final void startHomeKeyWatcher() {
        this.homeKeyWatcher = new HelperTask(this);
        this.homeKeyWatcher.setCallback(new HelperCallback() {
            @Override
            public void onHomeLongPressed() {
            }

            @Override
            public void onHomePressed() {
                if (FLOATVP_VideoPlayerFromApp.launchMode != 9000) {
                    FLOATVP_VideoPlayerFromApp.this.restoreLayout();
                }
            }
        });
        this.homeKeyWatcher.startWatch();
    }

    /**
     * Rounds to the nearest pixel: density 1.5 and 45 dp give 67.5 plus 0.5, which is 68.
     */
    public int dpToPx(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Makes the service foreground under id 800 with a title-only notification as soon as it is
     * created. From Android O the notification needs the channel, which is created first.
     */
    public final void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel mChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
                // A null sound URI makes the channel silent even though its importance is high.
                mChannel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM).build());
                notificationManager.createNotificationChannel(mChannel);
                Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.floatvp_notification).setContentTitle("Video Popup PLayer(1)")
                        .setChannelId(channelId).build();
                // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                startForeground(800, notification);
            }
            else {
                Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.floatvp_notification).setContentTitle("Video Popup PLayer(1)").build();
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(800, notification);
            }
        }
    }

    /**
     * Replaces the foreground notification with one that names the playing file and opens
     * FLOATVP_OpenVideoPlayerFromApp when tapped; playAudioOnly calls it with id 55.
     */
    public Notification startForegroundNotification(int notificationId) {
        Intent notificationIntent = new Intent(this, com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayerFromApp.class);
        // The intent starts an activity from a service context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5, notificationIntent, 0);
        // videoPath must not be null here, because a File cannot be built from a null path.
        File mediafile = new File(FLOATVP_VideoPlayerFromApp.videoPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle("Video Popup PLayer(1)")
                    .setContentText(mediafile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification).setChannelId(channelId)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Video Popup PLayer(1)")
                    .setContentText(mediafile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification).build();
        }
        startForeground(notificationId, notification);
        return notification;
    }

    /**
     * Posts the tap notification used when the service is about to stop, with the file name as
     * text and the same channel as the foreground notifications.
     */
    public Notification showNotification(int state) {
        // FLAG_UPDATE_CURRENT lets a later call reuse this request code and replace the intent's
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, this.notificationId, new Intent(this, com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayerFromApp.class), PendingIntent.FLAG_UPDATE_CURRENT);
        File mediafile = new File(FLOATVP_VideoPlayerFromApp.videoPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle("Video Popup PLayer(1)")
                    .setContentText(mediafile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification).setChannelId(channelId)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Video Popup PLayer(1)")
                    .setContentText(mediafile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification).build();
        }
        // FLAG_ONGOING_EVENT and FLAG_AUTO_CANCEL keep the notification until it is tapped. It is
        // posted with notify under notificationId rather than as the foreground notification, so
        // it remains after the callers stop the service.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(this.notificationId, notification);
        return notification;
    }


    /**
     * Used by both sound buttons: reloads the same file at the current position, and the prepare
     * that follows flips the mute state through toggleMute.
     */
    public final void reloadVideo() {
        // the mute state is toggled once the reloaded video is prepared
        reloading = true;
        try {
            int position = this.videoView.getCurrentPosition();
            Uri uri = Uri.parse(FLOATVP_VideoPlayerFromApp.videoPath);
            // subtitleView is detached from the old player before the new URI replaces it.
            if (subtitleView != null) {
                subtitleView.setPlayer(null);
            }
            this.videoView.setVideoURI(uri);
            this.videoView.seekTo(position);
            playPauseButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            this.videoView.start();
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Continues the video's sound in a separate looping MediaPlayer after the popup has been
     * removed. Whether audioPlayer is playing right after start decides between foreground audio
     * and giving up.
     */
    public void playAudioOnly() {
        audioPlayer = new MediaPlayer();

        try {
            // Any setup exception is printed and execution continues; a player that did not
            // prepare fails the isPlaying check below.
            audioPlayer.setDataSource(FLOATVP_VideoPlayerFromApp.videoPath);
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

        audioPlayer.setLooping(true);
        audioPlayer.seekTo(savedPosition);
        audioPlayer.start();

        // On failure, audioOnly is set so the call listener and the next restore skip this player;
        // the player is released, the tap notification is posted and the service stops.
        if (!audioPlayer.isPlaying()) {
            audioOnly = true;
            audioPlayer.release();
            notification = showNotification(1);
            Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio,
                    Toast.LENGTH_LONG).show();
            stopSelf();
        } else {
            // Check if the main video is playing
            try {
                // The audio copies the video's state: muted stays muted, and a paused video leaves
                // the audio paused at the saved position.
                if (isMuted) {
                    audioPlayer.setVolume(0, 0);
                }
                if (!videoView.isPlaying()) {
                    audioPlayer.pause();
                }
            } catch (Exception e) {
            }
            notification = startForegroundNotification(55);
        }
        // This toast is shown on both the success and the failure path.
        Toast.makeText(getApplicationContext(), R.string.minimize, 1)
                .show();
    }

    /**
     * Applies or flips the mute state on a prepared player. After a reload the state flips: with
     * isMuted false, the volume goes to 0, both sound buttons show the mute icon and isMuted
     * becomes true. Otherwise the current state is applied again unchanged.
     */
    public final void toggleMute(MediaPlayer mplayer) {
        if (reloading) {
            reloading = false;

            if (!isMuted) {
                mplayer.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                soundPortraitButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                isMuted = true;
            } else {
                soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                soundPortraitButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                mplayer.setVolume(100, 100);
                isMuted = false;
            }
        } else {
            if (isMuted) {
                mplayer.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                soundPortraitButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
            } else {
                soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                soundPortraitButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                mplayer.setVolume(100, 100);
            }
        }
    }

    /**
     * Handles clicks for both the landscape and the portrait bar, which share cases; ids without a
     * case return at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app:
                openMainActivity();
                return;
            case R.id.cross:
                closePopup();
                return;
            case R.id.fullscreenplayer:
            case R.id.fullscreenplayer_portrait:
                toggleFullscreen();
                return;
            case R.id.minimize:
                minimizePopup();
                return;
            case R.id.play_btn:
            case R.id.play_btn_portrait:
                togglePlayPause();
                return;
            case R.id.sound_btn:
            case R.id.sound_btn_portrait:
                // Muting works by reloading the video, not by changing volume directly.
                reloadVideo();
                return;
            case R.id.subtitle_btn:
                showSubtitleTrackDialog();
                return;

            default:
                return;
        }
    }

    /**
     * In fullscreen it returns the window to the centre at the default width for the video's
     * orientation. Outside fullscreen it only makes the control buttons clickable and fully opaque
     * again.
     */
    public void restoreLayout() {

        if (isFullscreen) {
            isFullscreen = false;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
            fullscreenPortraitButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
            if (videoHeight > videoWidth) {
                popupParams.x = 0;
                popupParams.y = 0;
                popupParams.gravity = Gravity.CENTER;
                popupParams.width = dpToPx(AppState.portraitWidthDp);
                // Height follows from the ratio. Example: a width of 400 px for a 1080 x 1920
                // video gives a height of about 711 px.
                popupParams.height = (int) (popupParams.width / aspectRatio);
                popupParams.screenOrientation = 1;
                videoView.setSurfaceSize(popupParams.width, popupParams.height);
                // updateViewLayout throws IllegalArgumentException when popupView is not attached,
                // for example after a minimize, and that case is ignored here.
                try {
                    windowManager.updateViewLayout(popupView, popupParams);
                } catch (IllegalArgumentException e) {
                }

            } else {
                popupParams.x = 0;
                popupParams.y = 0;
                popupParams.gravity = Gravity.CENTER;
                popupParams.width = dpToPx(AppState.landscapeWidthDp);
                popupParams.height = (int) (popupParams.width / aspectRatio);
                popupParams.screenOrientation = 1;
                videoView.setSurfaceSize(popupParams.width, popupParams.height);
                windowManager.updateViewLayout(popupView, popupParams);
            }

        } else {


            // Each button on the landscape bar is re-enabled with its clickable flag and full
            // alpha.
            this.fullscreenButton.setClickable(true);
            this.appButton.setClickable(true);
            this.minimizeButton.setClickable(true);
            this.backwardButton.setClickable(true);
            this.forwardButton.setClickable(true);
            this.playPauseButton.setClickable(true);
            this.repeatButton.setClickable(true);
            this.soundButton.setClickable(true);
            this.crossButton.setClickable(true);
            this.fullscreenButton.setAlpha(1.0f);
            this.appButton.setAlpha(1.0f);
            this.minimizeButton.setAlpha(1.0f);
            this.backwardButton.setAlpha(1.0f);
            this.forwardButton.setAlpha(1.0f);
            this.playPauseButton.setAlpha(1.0f);
            this.repeatButton.setAlpha(1.0f);
            this.soundButton.setAlpha(1.0f);
            this.crossButton.setAlpha(1.0f);

            this.fullscreenPortraitButton.setClickable(true);
            this.backwardPortraitButton.setClickable(true);
            this.forwardPortraitButton.setClickable(true);
            this.playPausePortraitButton.setClickable(true);
            this.repeatPortraitButton.setClickable(true);
            this.soundPortraitButton.setClickable(true);
            this.fullscreenPortraitButton.setAlpha(1.0f);
            this.backwardPortraitButton.setAlpha(1.0f);
            this.forwardPortraitButton.setAlpha(1.0f);
            this.playPausePortraitButton.setAlpha(1.0f);
            this.repeatPortraitButton.setAlpha(1.0f);
        }

    }

    /**
     * Builds a single-choice dialog from subtitleTrackNames and maps the tapped position back to a
     * player track index using trackOffset.
     */
    public void showSubtitleTrackDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        final String[] trackNameList = new String[subtitleTrackNames.size()];
        subtitleTrackNames.toArray(trackNameList);

        // The checked position is converted back from the track index. Example: with tracks
        // [video, audio, text, text], trackOffset ends at 2, so selected index 2 checks position
        // 1, "Track 1".
        builder.setSingleChoiceItems(trackNameList, selectedSubtitleTrack - (trackOffset - 1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 2 becomes track 1 + 2 = 3 and is selected on the player. Position 0
                // stores 1, which shows as "Disable" when the dialog opens again, and only hides
                // the text view.
                selectedSubtitleTrack = trackOffset - 1 + which;
                if (which == 0) {
                    subtitleTextView.setVisibility(View.GONE);


                } else {
                    subtitleTextView.setVisibility(View.VISIBLE);
                    mediaPlayer.selectTrack(which + (trackOffset - 1));
                }
                dialog.dismiss();
            }
        });
        AlertDialog tmp = builder.create();
        // A dialog built from a Service has no activity window token, so it needs a system window
        // type to be shown at all; from Android O apps may only use the overlay type.
        tmp.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        tmp.setCanceledOnTouchOutside(true);
        tmp.show();
    }

    /**
     * Rebuilds the subtitle track list the first time a given player sends an info event, selects
     * the first timed text track, and shows or hides the subtitle views and button to match. It
     * returns true whatever the event.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // A reload or restore creates a new player, so the list is rebuilt for it; later events
        // from the same player leave the user's choice alone.
        if (trackSelectionEnabled && mp != mediaPlayer) {
            mediaPlayer = mp;
            MediaPlayer.TrackInfo[] trackInfoList = mp.getTrackInfo();
            if (!subtitleTrackNames.isEmpty()) {
                subtitleTrackNames.clear();
            }
            // 0 doubles as "no subtitle selected". The list is built on the first info event of
            // each player, so later events keep the user's choice, with "Disable" always at
            // position 0.
            selectedSubtitleTrack = 0;
            subtitleTrackNames.add(0, "Disable");
            boolean isFirstSubtitle = true;
            trackOffset = 0;
            // Each subtitle track's list position is its track index minus (trackOffset - 1).
            // trackOffset counts each audio track before its own check and each other track that
            // is not timed text after it. Track types 1, 2 and 3 are video, audio and timed text.
            // Example: tracks [video, audio, text, text] list index 2 as "Track 1" and index 3 as
            // "Track 2", and index 2 is selected first. The mapping holds when all the other
            // tracks come before the subtitle tracks.
            for (int i = 0; i < trackInfoList.length; i++) {
                if (trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    trackOffset += 1;
                }
                if (trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                }
                if (trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTrackNames.add(i - (trackOffset - 1), "Track " + (i - (trackOffset - 1)) + " - [" + trackInfoList[i].getLanguage() + "]");
                    if (isFirstSubtitle) {
                        mp.selectTrack(i);
                        selectedSubtitleTrack = i;
                        isFirstSubtitle = false;
                    }
                }
                if (trackInfoList[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && trackInfoList[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    trackOffset += 1;
                }
            }
            // A selected track means at least one timed text track exists, so the text view and
            // the dialog button are shown; otherwise both are hidden.
            if (selectedSubtitleTrack != 0) {

                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);

                return true;
            } else {

                subtitleTextView.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * Shows only the file name; a null path leaves the previous title in place.
     */
    public void updateTitle() {
        if (FLOATVP_VideoPlayerFromApp.videoPath != null) {
            File mediaFile = new File(FLOATVP_VideoPlayerFromApp.videoPath);
            String title = mediaFile.getName();
            videoNameText.setText(title);
        }
    }

    /**
     * Starts the 100 ms refresh loop after a short delay.
     */
    public void startProgressUpdates() {
        uiHandler.postDelayed(progressRunnable, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    /**
     * Stops the refresh loop so it does not move the thumb while the user drags it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        uiHandler.removeCallbacks(progressRunnable);
    }

    /**
     * The thumb's position on the 0 to 100 scale is turned into a seek position by timeFormatter,
     * and the refresh loop starts again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int duration = videoView.getDuration();
        uiHandler.removeCallbacks(progressRunnable);
        int newPos = timeFormatter.progressToPosition(seekBar.getProgress(), duration);
        videoView.seekTo(newPos);

        startProgressUpdates();
    }

    /**
     * Second presses go to restoreLayout. Otherwise the window is centred and fitted to the
     * screen: height first, then width from the ratio, with the width capped at screenWidth.
     * Example: a 4:3 video on 1920 x 1080 gets 1440 x 1080.
     */
    public final void toggleFullscreen() {
        if (this.isFullscreen) {
            restoreLayout();
            return;
        }
        this.isFullscreen = true;


        videoFrame.setBackgroundResource(R.color.popup_background_transparent);

        popupParams.x = 0;
        popupParams.y = 0;
        popupParams.gravity = Gravity.CENTER;
        popupParams.height = this.screenHeight;
        popupParams.width = (int) (this.popupParams.height * this.aspectRatio);
        popupParams.screenOrientation = 0;
        if (popupParams.width > this.screenWidth) {
            this.popupParams.width = this.screenWidth;
            this.popupParams.height = (int) (this.popupParams.width / this.aspectRatio);
        }
        fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
        fullscreenPortraitButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
        windowManager.updateViewLayout(popupView, popupParams);
        videoView.setSurfaceSize(popupParams.width, popupParams.height);
        // Entering fullscreen also re-enables and fully shows every control on both bars.
        fullscreenButton.setClickable(true);
        appButton.setClickable(true);
        minimizeButton.setClickable(true);
        backwardButton.setClickable(true);
        forwardButton.setClickable(true);
        playPauseButton.setClickable(true);
        repeatButton.setClickable(true);
        soundButton.setClickable(true);
        crossButton.setClickable(true);
        fullscreenButton.setAlpha(1.0f);
        appButton.setAlpha(1.0f);
        minimizeButton.setAlpha(1.0f);
        backwardButton.setAlpha(1.0f);
        forwardButton.setAlpha(1.0f);
        playPauseButton.setAlpha(1.0f);
        repeatButton.setAlpha(1.0f);
        soundButton.setAlpha(1.0f);
        crossButton.setAlpha(1.0f);

        fullscreenPortraitButton.setClickable(true);
        backwardPortraitButton.setClickable(true);
        forwardPortraitButton.setClickable(true);
        playPausePortraitButton.setClickable(true);
        repeatPortraitButton.setClickable(true);
        soundPortraitButton.setClickable(true);
        fullscreenPortraitButton.setAlpha(1.0f);
        backwardPortraitButton.setAlpha(1.0f);
        forwardPortraitButton.setAlpha(1.0f);
        playPausePortraitButton.setAlpha(1.0f);
        repeatPortraitButton.setAlpha(1.0f);
    }

    /**
     * Checks the video view's own playing state, so the icons follow the player even after calls
     * or completion changed it.
     */
    public final void togglePlayPause() {
        if (videoView.isPlaying()) {
            playPauseButton.setBackgroundResource(R.drawable.floatvp_play_1);
            playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_play_1);
            videoView.pause();
        } else {
            playPauseButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playPausePortraitButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            videoView.start();
        }
    }

    /**
     * Opens the main activity only when the app is not already in the foreground; errors when
     * starting it are ignored.
     */
    public final void openMainActivity() {
        if (isAppInBackground(getApplicationContext())) {
            try {
                Intent i = new Intent(this, FLOATVP_MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(i);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves position, mode and subtitle settings to the statics for a later restore, sets
     * launchMode to 9000 and detaches the subtitles. Then it either continues with background
     * audio or posts the tap notification and stops; any exception is swallowed.
     */
    public final void minimizePopup() {
        FLOATVP_VideoPlayerFromApp.this.delayHandler.removeCallbacks(FLOATVP_VideoPlayerFromApp.this.hideControlsRunnable);
        try {
            savedPosition = videoView.getCurrentPosition();
            launchMode = 9000;
            savedMode = playbackMode;
            savedSubtitlesEnabled = subtitlesEnabled;
            savedTrackSelectionEnabled = trackSelectionEnabled;
            if (subtitleView != null) {
                subtitleView.setPlayer(null);
            }

            // The play-in-background preference decides: the popup is removed and playAudioOnly
            // takes over, or the service stops and only the notification remains.
            if (canDrawOverlay) {
                windowManager.removeView(popupView);
                playAudioOnly();
            } else {
                Toast.makeText(getApplicationContext(), R.string.minimize, 1).show();
                showNotification(1);
                windowManager.removeView(popupView);
                this.stopSelf();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the player for good: both loops are cancelled first so no runnable touches views
     * after removal, then the path is cleared and the service stops.
     */
    public final void closePopup() {

        uiHandler.removeCallbacks(progressRunnable);
        delayHandler.removeCallbacks(hideControlsRunnable);
        try {
            videoPath = null;
            windowManager.removeView(popupView);
            stopSelf();
        } catch (Exception e) {
        }
    }

    /**
     * Hides all bars when the top bar and one bottom bar are visible; otherwise shows the top bar
     * and the bottom bar that fits the video.
     */
    public void toggleControlsVisibility() {
        if (FLOATVP_VideoPlayerFromApp.this.upLayout.isShown() && (FLOATVP_VideoPlayerFromApp.this.bottomLayout.isShown() || FLOATVP_VideoPlayerFromApp.this.bottomLayoutPortrait.isShown())) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            return;
        }
        // Landscape and square videos get the landscape bar; only the portrait case also hides the
        // other bar.
        if (videoHeight <= videoWidth) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.invalidate();

        } else if (popupHeight > FLOATVP_VideoPlayerFromApp.this.dpToPx(AppState.landscapeWidthDp)) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayoutPortrait.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.VISIBLE);
        }

        upLayout.setVisibility(View.VISIBLE);
        upLayout.invalidate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public String subtitlePathFor(String path) {
        // Only the part after the last dot is replaced, so "/v/my.clip.mp4" becomes
        // "/v/my.clip.srt".
        if (path != null && path.length() >= 1 && path.contains(".")) {
            // Example: "/videos/clip.mp4" becomes "/videos/clip.srt". A null, empty or dot-less
            // path returns "".
            return path.substring(0, path.lastIndexOf(".")) + ".srt";
        }
        return "";
    }

    /**
     * A confirmed single tap restarts the 5 s auto-hide timer and toggles the controls; a double
     * tap keeps the default handling.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public GestureListener() {
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Removing the pending hide before posting again leaves at most one hide scheduled.
            FLOATVP_VideoPlayerFromApp.this.delayHandler.removeCallbacks(FLOATVP_VideoPlayerFromApp.this.hideControlsRunnable);
            FLOATVP_VideoPlayerFromApp.this.delayHandler.postDelayed(FLOATVP_VideoPlayerFromApp.this.hideControlsRunnable, 5000);
            FLOATVP_VideoPlayerFromApp.this.toggleControlsVisibility();
            return true;
        }
    }

    /**
     * Resizes the popup with a pinch. onScaleBegin seeds the working sizes from the window and
     * onScale multiplies them by each event's factor.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        public ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a window 600 wide and 338 high gives seeds 600 in popupHeight and 338 in
            // popupWidth; a factor of 1.1 makes them 660 and 371, and the window becomes 660 x
            // 371, so the width still follows the width.
            popupHeight = (int) (popupHeight * detector.getScaleFactor());
            popupWidth = (int) (popupWidth * detector.getScaleFactor());

            FLOATVP_VideoPlayerFromApp.this.bottomLayout.setVisibility(View.GONE);
            FLOATVP_VideoPlayerFromApp.this.bottomLayoutPortrait.setVisibility(View.GONE);
            FLOATVP_VideoPlayerFromApp.this.upLayout.setVisibility(View.GONE);

            // The new size is applied only when the scaled value is above the default popup width
            // for the video's orientation and the other is below screenWidth; otherwise the window
            // keeps its size.
            if (videoHeight > videoWidth) {
                if (popupHeight > FLOATVP_VideoPlayerFromApp.this.dpToPx(AppState.portraitWidthDp) && popupWidth < FLOATVP_VideoPlayerFromApp.this.screenWidth) {
                    popupParams.width = popupHeight;
                    popupParams.height = popupWidth;
                    videoView.setSurfaceSize(popupParams.width, popupParams.height);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(popupParams.width, popupParams.height);
                    videoFrame.setLayoutParams(param);
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, popupParams);
                    return true;
                }
            } else if (popupHeight > FLOATVP_VideoPlayerFromApp.this.dpToPx(AppState.landscapeWidthDp) && popupWidth < FLOATVP_VideoPlayerFromApp.this.screenWidth) {
                popupParams.width = popupHeight;
                popupParams.height = popupWidth;
                videoView.setSurfaceSize(popupParams.width, popupParams.height);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(popupParams.width, popupParams.height);
                videoFrame.setLayoutParams(param);
                videoFrame.requestLayout();
                videoFrame.invalidate();
                windowManager.updateViewLayout(popupView, popupParams);
                return true;
            }


            // Returning true makes the detector measure the next factor from this event, so the
            // factors build up step by step in the working sizes.
            return true;
        }

        /**
         * Hides every bar while a pinch runs and takes the window's current size as the starting
         * point.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            popupHeight = popupView.getWidth();
            popupWidth = popupView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
