/*
 * Plays playlist videos in a draggable, pinch-resizable overlay window run by an Android
 * foreground Service, and can hand playback to a separate audio-only MediaPlayer when the window
 * is minimized. onCreate goes foreground, measures the display, builds the shared window
 * LayoutParams and calls initViews, which inflates the layout, wires the listeners and adds the
 * window. onStartCommand then loads a video, or on return from minimizing restores the saved
 * position, and installs the prepared listener that sizes the window from the video's aspect
 * ratio. Static fields such as playerMode, savedPosition, savedPlayIndex and currentVideoPath
 * carry that snapshot between minimizing and coming back, even across service instances. Next,
 * previous and repeat-all step over an entry whose isSelected is true and wrap around the list
 * ends, while a 100 ms handler loop drives the time labels and seek bars.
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
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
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
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayer2;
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
 * Popup video player service for Android.
 *
 * Manages a floating window that shows video playback with optional
 * minimization to background audio playback with a notification.
 */
@SuppressLint("WrongConstant")
public class FLOATVP_VideoPlayer2 extends Service
        implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener, View.OnClickListener {

    // ---- Player state ----
    public static Context appContext;
    /**
     * Static so a later service instance can reload the same file after minimizing; notifications
     * build a File from it, so it must be non-null when they run, and it is set to null when the
     * player closes or an error hits the last entry.
     */
    public static String currentVideoPath;
    /**
     * Boxed flag set to true when the background MediaPlayer fails to start; the call listener
     * touches the audio player only while it is non-null and false, and onStartCommand clears it
     * when coming back in mode 400.
     */
    public static Boolean audioFallbackActive = false;
    /**
     * Shared preference wrapper read for the window bounds flag, background audio and both
     * subtitle switches.
     */
    public static PreferenceStore appPrefs;
    // 300 while minimized to background audio, 400 when coming back from it, 3 in the popup
    public static int playerMode;
    /**
     * Written by minimizeToBackground; initViews restores playIndex from savedPlayIndex in mode
     * 400, startAudioPlayback seeks the audio to savedPosition, and onStartCommand overwrites
     * savedPosition with the audio position before seeking the video back.
     */
    public static int savedPlayIndex, savedPosition;
    /**
     * Snapshot of the two subtitle switches, so a recreated instance in mode 400 keeps the choice
     * made before minimizing instead of rereading preferences.
     */
    public static boolean savedHasTimedText, savedHasSubtitles;

    // 0 = no repeat, 1 = repeat current video, 2 = repeat all
    public static int repeatMode = 1;

    // ---- UI references ----
    public FLOATVP_VodView videoView;
    /**
     * Both bars use a 0 to 100 percent scale, the progress loop sets them to the same value, and
     * releasing either one seeks the video.
     */
    public SeekBar seekBar, seekBarPortrait;
    public TextView currentTimeText, durationText;
    public TextView subtitleText, videoNameText;
    public RelativeLayout videoFrame, bottomLayout, bottomLayoutPortrait, upLayout;
    public FLOATVP_SubtitleTextView subtitleView;
    public Button repeatButton, repeatButtonPortrait;
    public Button soundButton, soundButtonPortrait;
    public Button playButton, playButtonPortrait;
    public Button fullscreenButton, fullscreenButtonPortrait;
    public Button backwardButton, backwardButtonPortrait;
    public Button forwardButton, forwardButtonPortrait;
    public Button subtitleButton;
    public Button appButton, minimizeButton, crossButton;
    /**
     * Root of the inflated overlay layout; it is added to and removed from the window manager as
     * the player opens, minimizes, returns and closes, and several calls on it sit in try blocks
     * because they throw when the view is not attached.
     */
    public View popupView;

    // ---- Audio playback ----
    public MediaPlayer audioPlayer;
    /**
     * The video MediaPlayer last handled by onInfo; the subtitle dialog selects tracks on it, so
     * the dialog depends on onInfo having run for the current video.
     */
    public MediaPlayer trackPlayer;

    // ---- Window management ----
    public WindowManager windowManager;
    /**
     * One LayoutParams object shared by dragging, pinching, fullscreen and the prepared listener;
     * each mutates it in place and then calls updateViewLayout, so its position and size are
     * whatever the last of these set.
     */
    public WindowManager.LayoutParams windowParams;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /**
     * Set once in onCreate from the orientation at that moment; later rotations do not update
     * them.
     */
    public int screenWidth, screenHeight;
    /**
     * Video width divided by height, set in onPrepared and zero until then; fullscreen and restore
     * code derive one window side from the other with it.
     */
    public float aspectRatio;
    /**
     * Working size during a pinch: onScaleBegin seeds it from the video view and onScale
     * multiplies it by each scale factor; toggleControls reads currentWidth to pick the control
     * row for portrait videos.
     */
    public int currentWidth, currentHeight;
    /**
     * Pixel size reported by the prepared MediaPlayer; height greater than width marks a portrait
     * video, and equal sides are handled as landscape.
     */
    public int videoWidth, videoHeight;
    /**
     * True while the window fills the screen; it changes the drag bounds and makes onPrepared size
     * the window to the screen instead of the default width.
     */
    public boolean fullscreen;

    // ---- Notifications ----
    public NotificationManager notificationManager;
    public Notification currentNotification;
    /**
     * Channel id reused by all three notification builders, so they share one channel id.
     */
    public String CHANNEL_ID = "my_channel_02";

    // ---- Worker threads ----
    public HelperTask homeKeyWatcher;

    // ---- Playlist ----
    public ArrayList<FLOATVP_ItemEntryNew> playlist;
    /**
     * Index in playlist of the item playing; next, previous and repeat move from it, and
     * minimizing copies it to savedPlayIndex.
     */
    public int playIndex = 0;
    /**
     * Used as both the PendingIntent request code and the notify id of the background
     * notification.
     */
    public int notificationId = 2;

    // ---- Subtitle state ----
    public boolean hasSubtitles, hasTimedText;

    // ---- Subtitle tracks ----
    public int trackOffset = 0;
    /**
     * Labels shown by the subtitle dialog, slot 0 being "Disable"; onInfo rebuilds it for each new
     * player while timed text is on.
     */
    public ArrayList<String> subtitleTracks = new ArrayList<>();

    // ---- Background audio ----
    public boolean backgroundAudioEnabled = false;

    // ---- Playback state ----
    public boolean reloadPending;
    /**
     * Track index of the chosen timed-text track, or 0 when none is chosen; the dialog maps it to
     * a list slot.
     */
    public int selectedSubtitleIndex = 0;
    /**
     * Path of the item loaded most recently by playItemAt, playAudioAt or the error listener.
     */
    public String currentUri = "";
    // set to 2 after a playback error, and back to 1 by playItemAt
    public int playbackState = 1;
    // set when a call pauses playback, so that only such a pause is resumed when the call ends
    public boolean pausedByCall = false;
    /**
     * Kept in a field so onDestroy can pass the same listener with LISTEN_NONE to unregister it.
     */
    public PhoneStateListener phoneListener;

    public TimeFormatter timeFormatter;

    // ---- Handlers ----
    public Handler progressHandler = new Handler();

    /**
     * Polls the video view, writes both time labels and both seek bars, then reposts itself after
     * 100 ms; the repost is the last step in the try, so an exception ends the loop until
     * scheduleProgressUpdate runs again.
     */
    public Runnable progressUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long totalDuration = videoView.getDuration();
                long currentPosition = videoView.getCurrentPosition();
                durationText.setText(timeFormatter.formatTime(totalDuration));
                currentTimeText.setText(timeFormatter.formatTime(currentPosition));
                // The seek bars run from 0 to 100, so TimeFormatter turns the position into a
                // percent of the duration.
                int progress = timeFormatter.getProgressPercent(currentPosition, totalDuration);
                seekBar.setProgress(progress);
                seekBarPortrait.setProgress(progress);
                progressHandler.postDelayed(this, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Carries the delayed hideControlsTask, which hides the controls 5 seconds after a tap or a
     * start command.
     */
    public Handler controlHandler = new Handler();
    public Runnable hideControlsTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is driven by start intents.
        return null;
    }

    /* -------------------- INNER CLASSES -------------------- */

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Removing the pending hide before posting a new one keeps a single timer, so the 5
            // second countdown restarts from the latest tap.
            controlHandler.removeCallbacks(hideControlsTask);
            controlHandler.postDelayed(hideControlsTask, 5000);
            toggleControls();
            return true;
        }
    }

    /**
     * Resizes the overlay during a pinch, keeping the controls hidden and the size within limits
     * set per video orientation.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors arrive as ratios since the previous event, so they compound; a 600 by
            // 338 window scaled by 1.1 becomes 660 by 371 after the int casts.
            currentWidth = (int) (currentWidth * detector.getScaleFactor());
            currentHeight = (int) (currentHeight * detector.getScaleFactor());
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);

            // Landscape and square videos use the landscape minimum width, portrait videos the
            // portrait one; a step is applied only when the width exceeds that minimum in pixels
            // and the height stays below screenWidth, while currentWidth and currentHeight keep
            // the rejected values for the next step.
            if (videoHeight <= videoWidth) {
                if (currentWidth > dpToPx(AppState.landscapeWidthDp) && currentHeight < screenWidth) {
                    windowParams.width = currentWidth;
                    windowParams.height = currentHeight;
                    // The surface, the frame and the window are set to the same size in this
                    // order, so the video, its container and the overlay agree before the window
                    // manager lays out again.
                    videoView.setSurfaceSize(windowParams.width, windowParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(windowParams.width, windowParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, windowParams);
                }
            } else {
                if (currentWidth > dpToPx(AppState.portraitWidthDp) && currentHeight < screenWidth) {
                    windowParams.width = currentWidth;
                    windowParams.height = currentHeight;
                    videoView.setSurfaceSize(windowParams.width, windowParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(windowParams.width, windowParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, windowParams);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Controls stay hidden for the whole pinch, and the starting size comes from the video
            // view itself, since windowParams may still hold WRAP_CONTENT before the first
            // prepare.
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            currentWidth = videoView.getWidth();
            currentHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The formatter must exist before initViews, which formats the starting time labels.
        timeFormatter = new TimeFormatter();
        appPrefs = PreferenceStore.getInstance(this);
        // startForegroundCompat uses notificationManager on Android O and later to create its
        // channel, so it is fetched first.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The service goes foreground at creation with a minimal notification, before any video is
        // loaded.
        startForegroundCompat();
        WindowManager myWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // In landscape the display sizes are taken as they are; in portrait they are swapped, so
        // screenWidth and screenHeight describe the display as turned to landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = myWindowManager.getDefaultDisplay().getWidth();
            screenHeight = myWindowManager.getDefaultDisplay().getHeight();
        } else {
            screenHeight = myWindowManager.getDefaultDisplay().getWidth();
            screenWidth = myWindowManager.getDefaultDisplay().getHeight();
        }
        new ScreenHelper(this);
        gestureDetector = new GestureDetector(this, new GestureListener());
        // Android O and later allow app overlays only with TYPE_APPLICATION_OVERLAY; older
        // versions use TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // With the inside-screen preference the window is laid out within the screen; otherwise
        // FLAG_LAYOUT_NO_LIMITS lets it be dragged partly off screen, and FLAG_NOT_FOCUSABLE in
        // both keeps key input with the app underneath.
        if (appPrefs.isPopupInsideScreenEnabled()) {
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // Centre gravity makes x and y offsets from the screen centre, which is why the drag code
        // clamps them to plus or minus half a screen side.
        windowParams.gravity = Gravity.CENTER;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // initViews reads windowParams and windowManager and adds the overlay, so it must run
        // after both are set.
        initViews();
        startHomeKeyWatcher();
        registerPhoneListener();
    }

    /**
     * Builds an ongoing notification naming the current file, whose tap opens
     * FLOATVP_OpenVideoPlayer2, and makes it the foreground notification under the given id; the
     * audio methods call it with 22 while sound plays in the background.
     */
    public Notification showForegroundNotification(int id) {
        Intent intent = new Intent(this, FLOATVP_OpenVideoPlayer2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5, intent, 0);
        // new File throws NullPointerException when currentVideoPath is null, so callers need a
        // path set first.
        File file = new File(currentVideoPath);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on each call, and its sound is set to null so posting makes
            // no sound whatever the audio attributes say.
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "Video Popup PLayer(1)",
                    NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build();
            chan.setSound(null, audioAttributes);
            notificationManager.createNotificationChannel(chan);
            currentNotification = new Notification.Builder(this, CHANNEL_ID).
                    setContentTitle("Video Popup PLayer(2)").
                    setContentText(file.getName()).
                    setTicker("Notification!").
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(pendingIntent).
                    setOngoing(true).
                    setAutoCancel(false).
                    setSmallIcon(R.drawable.floatvp_notification).
                    setChannelId(CHANNEL_ID).
                    build();
        } else {
            currentNotification = new Notification.Builder(this).
                    setContentTitle("Video Popup PLayer(2)").
                    setContentText(file.getName()).
                    setTicker("Notification!").
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(pendingIntent).
                    setOngoing(true).
                    setAutoCancel(false).
                    setSmallIcon(R.drawable.floatvp_notification).
                    build();
        }
        // Unlike showBackgroundNotification, this ties the notification to the running service
        // through startForeground.
        startForeground(id, currentNotification);
        return currentNotification;
    }

    /**
     * Posts the notification shown after minimizing without background audio or after the audio
     * fallback; it goes through notify under notificationId rather than startForeground, so it
     * stays after stopSelf ends the service.
     */
    public Notification showBackgroundNotification(int id) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                new Intent(this, FLOATVP_OpenVideoPlayer2.class), PendingIntent.FLAG_UPDATE_CURRENT);
        File file = new File(currentVideoPath);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "Video Popup PLayer(1)",
                    NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM).build();
            chan.setSound(null, audioAttributes);
            notificationManager.createNotificationChannel(chan);
            currentNotification = new Notification.Builder(this, CHANNEL_ID).
                    setContentTitle("Video Popup PLayer(2)").
                    setContentText(file.getName()).
                    setTicker("Notification!").
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(pendingIntent).
                    setOngoing(true).
                    setAutoCancel(false).
                    setSmallIcon(R.drawable.floatvp_notification).
                    setChannelId(CHANNEL_ID).
                    build();
        } else {
            currentNotification = new Notification.Builder(this).
                    setContentTitle("Video Popup PLayer(2)").
                    setContentText(file.getName()).
                    setTicker("Notification!").
                    setWhen(System.currentTimeMillis()).
                    setContentIntent(pendingIntent).
                    setOngoing(true).
                    setAutoCancel(false).
                    setSmallIcon(R.drawable.floatvp_notification).
                    build();
        }
        // These flags are ORed in after build, so the notification cannot be swiped away but is
        // removed when tapped, even though the builder was given setAutoCancel(false).
        currentNotification.flags = currentNotification.flags | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, currentNotification);
        return currentNotification;
    }

    /**
     * Puts the service in the foreground under id 500 as soon as it is created, before any file is
     * known, building a channel first on Android O and later.
     */
    public final void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Video Popup PLayer(2)";
                NotificationChannel chan = new NotificationChannel(CHANNEL_ID, channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM).build();
                chan.setSound(null, audioAttributes);
                notificationManager.createNotificationChannel(chan);
                Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(),
                        CHANNEL_ID);
                notification = notificationBuilder.
                        setSmallIcon(R.drawable.floatvp_notification).
                        setContentTitle("Video Popup PLayer(2)").
                        setChannelId(CHANNEL_ID).
                        build();
            } else {
                Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
                notification = notificationBuilder.
                        setSmallIcon(R.drawable.floatvp_notification).
                        setContentTitle("Video Popup PLayer(2)").build();
            }
            // Marked ongoing so the user cannot dismiss it while the service runs.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(500, notification);
        }
    }

    /**
     * Leaves the popup: records the position, index and subtitle switches in static fields and
     * sets playerMode to 300, then either removes the window and keeps sound going through
     * startAudioPlayback, or posts the resume notification, removes the window and stops the
     * service.
     */
    public final void minimizeToBackground() {
        // The pending hide timer is cancelled so it cannot run against a window that is about to
        // be removed.
        controlHandler.removeCallbacks(hideControlsTask);
        // Any exception thrown below ends the sequence at that step and is dropped without a
        // message.
        try {
            // The snapshots are taken before the window is removed, while the video view still
            // reports its position.
            savedPosition = videoView.getCurrentPosition();
            playerMode = 300;
            savedPlayIndex = playIndex;
            savedHasSubtitles = hasSubtitles;
            savedHasTimedText = hasTimedText;
            if (subtitleView != null) subtitleView.setPlayer(null);
            if (backgroundAudioEnabled) {
                windowManager.removeView(popupView);
                startAudioPlayback();
            } else {
                Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
                showBackgroundNotification(1);
                windowManager.removeView(popupView);
                stopSelf();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts audio-only playback of currentVideoPath from savedPosition in a new MediaPlayer;
     * success is judged by isPlaying right after start, and failure falls back to the resume
     * notification and stops the service.
     */
    public void startAudioPlayback() {
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(currentVideoPath);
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
        // The setup exceptions above are only printed, so the isPlaying check after start is what
        // decides between the audio path and the fallback.
        audioPlayer.seekTo(savedPosition);
        audioPlayer.start();
        if (!audioPlayer.isPlaying()) {
            // The flag makes the return path in onStartCommand reread the background preference
            // and then clear the flag.
            audioFallbackActive = true;
            audioPlayer.release();
            showBackgroundNotification(1);
            Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio, Toast.LENGTH_LONG).show();
            stopSelf();
        } else {
            try {
                // The popup's state carries over: a muted popup gives a silent player, and a
                // paused video leaves the audio paused at the same position.
                if (muted) audioPlayer.setVolume(0, 0);
                if (!videoView.isPlaying()) audioPlayer.pause();
            } catch (Exception ignored) {
            }
            // The foreground notification now names the file and reopens the player when tapped.
            showForegroundNotification(22);
            Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
            // Audio completion follows the same repeat rules as the video completion listener, but
            // through playAudioAt so playback stays audio-only; with repeat off nothing else
            // happens.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (repeatMode == 2) {
                        // With five entries and playIndex 3 the next index is 4; if entry 4 is
                        // selected, 3 is not below 3, so playback wraps to 0, as it also does from
                        // index 4.
                        if (playIndex < playlist.size() - 1) {
                            if (!playlist.get(playIndex + 1).isSelected()) {
                                playAudioAt(playIndex + 1);
                            } else {
                                if (playIndex < playlist.size() - 2) {
                                    playAudioAt(playIndex + 2);
                                } else {
                                    playAudioAt(0);
                                }
                            }
                        } else {
                            playAudioAt(0);
                        }
                    } else if (repeatMode == 1) {
                        playAudioAt(playIndex);
                    }
                }
            });
        }
    }

    /**
     * Loads the playlist entry at index into the existing audioPlayer and updates playIndex,
     * currentUri and the static path, so a later return to the popup reopens this file; a start
     * failure takes the same fallback as startAudioPlayback.
     */
    public final void playAudioAt(int index) {
        try {
            // An index outside the list throws here, before any field changes, and the outer catch
            // swallows it.
            String path = playlist.get(index).getVideo().getPath();
            currentUri = path;
            playIndex = index;
            currentVideoPath = path;
            try {
                // the player has finished the previous item, so it must be reset before loading a new source
                audioPlayer.reset();
                audioPlayer.setDataSource(path);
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
                audioFallbackActive = true;
                audioPlayer.release();
                showBackgroundNotification(1);
                Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
                stopSelf();
            } else {
                try {
                    // Mute carries over to each newly loaded item.
                    if (muted) audioPlayer.setVolume(0, 0);
                } catch (Exception ignored) {
                }
                showForegroundNotification(22);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Inflates the overlay, looks up its views, sets the restored or preferred state, wires the
     * click, error, completion and touch listeners and finally adds the window; onCreate calls it
     * once per service instance.
     */
    public void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.floatvp_pop_xml, null);
        // The scale detector must exist before the touch listener below feeds it events.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        videoView = popupView.findViewById(R.id.videoView);
        seekBar = popupView.findViewById(R.id.mplayer_seekbar);
        currentTimeText = popupView.findViewById(R.id.mplayer_curpos);
        durationText = popupView.findViewById(R.id.mplayer_maxpos);
        repeatButton = popupView.findViewById(R.id.repeat_btn);
        soundButton = popupView.findViewById(R.id.sound_btn);
        playButton = popupView.findViewById(R.id.play_btn);
        bottomLayout = popupView.findViewById(R.id.bottom_layout);
        upLayout = popupView.findViewById(R.id.up_layout);
        videoNameText = popupView.findViewById(R.id.videoname);
        // A TextView marquee scrolls only while the view is selected, so this lets a long name
        // scroll.
        videoNameText.setSelected(true);
        forwardButton = popupView.findViewById(R.id.forword_btn);
        backwardButton = popupView.findViewById(R.id.backword_btn);
        videoFrame = popupView.findViewById(R.id.video_frame);
        subtitleView = popupView.findViewById(R.id.subs_box);
        subtitleText = popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = popupView.findViewById(R.id.subtitle_btn);
        fullscreenButton = popupView.findViewById(R.id.fullscreenplayer);
        appButton = popupView.findViewById(R.id.app);
        minimizeButton = popupView.findViewById(R.id.minimize);
        crossButton = popupView.findViewById(R.id.cross);
        bottomLayoutPortrait = popupView.findViewById(R.id.bottom_layout_portrait);
        playButtonPortrait = popupView.findViewById(R.id.play_btn_portrait);
        backwardButtonPortrait = popupView.findViewById(R.id.backword_btn_portrait);
        forwardButtonPortrait = popupView.findViewById(R.id.forword_btn_portrait);
        fullscreenButtonPortrait = popupView.findViewById(R.id.fullscreenplayer_portrait);
        repeatButtonPortrait = popupView.findViewById(R.id.repeat_btn_portrait);
        soundButtonPortrait = popupView.findViewById(R.id.sound_btn_portrait);
        seekBarPortrait = popupView.findViewById(R.id.mplayer_seekbar_portrait);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);
        // The 0 to 100 scale matches the percent computed by TimeFormatter in the progress loop.
        seekBar.setMax(100);
        seekBarPortrait.setOnSeekBarChangeListener(this);
        seekBarPortrait.setProgress(0);
        seekBarPortrait.setMax(100);
        long totalDuration = videoView.getDuration();
        long currentPosition = videoView.getCurrentPosition();
        currentTimeText.setText(timeFormatter.formatTime(currentPosition));
        durationText.setText(timeFormatter.formatTime(totalDuration));
        // The task hides controls only when the top bar and a bottom row are shown, so a timer
        // that fires while they are hidden does not bring them back.
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                if (upLayout.isShown()) {
                    if (bottomLayout.isShown() || bottomLayoutPortrait.isShown()) {
                        toggleControls();
                    }
                }
            }
        };
        // Mode 400 restores the snapshot from minimizeToBackground; any other mode reads the
        // preferences and the selected index from PlayerDefaults. A new instance in mode 400
        // leaves backgroundAudioEnabled false here, and onStartCommand rereads it only after the
        // audio fallback.
        if (playerMode == 400) {
            playIndex = savedPlayIndex;
            hasSubtitles = savedHasSubtitles;
            hasTimedText = savedHasTimedText;
        } else {
            backgroundAudioEnabled = appPrefs.isPlayInBackgroundEnabled();
            hasSubtitles = appPrefs.isExternalSubtitleEnabled();
            playIndex = PlayerDefaults.selectedIndex;
            hasTimedText = appPrefs.isEmbeddedSubtitleEnabled();
        }
        // The external subtitle box starts visible when the option is on; onPrepared hides it
        // again if no .srt file exists.
        if (hasSubtitles) {
            subtitleView.setVisibility(View.VISIBLE);
        }
        fullscreenButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        crossButton.setOnClickListener(this);
        bottomLayoutPortrait.setOnClickListener(this);
        fullscreenButtonPortrait.setOnClickListener(this);
        playButtonPortrait.setOnClickListener(this);
        backwardButtonPortrait.setOnClickListener(this);
        forwardButtonPortrait.setOnClickListener(this);
        repeatButtonPortrait.setOnClickListener(this);
        soundButtonPortrait.setOnClickListener(this);
        // Playback errors skip to the next entry whatever the repeat mode and without the
        // isSelected check; an error on the last entry clears the path and app context, stops the
        // service and removes the window.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // playbackState 2 tells playPrevious that playIndex has already moved past the
                // failed item.
                playbackState = 2;
                if (playIndex < playlist.size() - 1) {
                    try {
                        currentUri = playlist.get(playIndex + 1).getVideo().getPath();
                        // playIndex moves only after the next path was read, so an exception in
                        // the lookup leaves it unchanged.
                        playIndex += 1;
                        Uri videoURI = Uri.parse(currentUri);
                        currentVideoPath = currentUri;
                        videoView.setVideoURI(videoURI);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        seekBarPortrait.setProgress(0);
                        seekBarPortrait.setMax(100);
                        videoView.start();
                        updateTitle();
                        scheduleProgressUpdate();
                    } catch (Exception ignored) {
                    }
                } else {
                    currentVideoPath = null;
                    stopSelf();
                    appContext = null;
                    windowManager.removeView(popupView);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // When a video ends, repeat all advances with wrap-around, repeat current reloads the same
        // index from the start through playItemAt, and repeat off just shows the play icon.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (repeatMode == 2) {
                    // With three entries at index 1, entry 2 plays unless selected, in which case
                    // 1 is not below 1 and playback wraps to 0.
                    if (playIndex < playlist.size() - 1) {
                        if (!playlist.get(playIndex + 1).isSelected()) {
                            playItemAt(playIndex + 1);
                        } else {
                            if (playIndex < playlist.size() - 2) {
                                playItemAt(playIndex + 2);
                            } else {
                                playItemAt(0);
                            }
                        }
                    } else {
                        playItemAt(0);
                    }
                } else if (repeatMode == 1) {
                    playItemAt(playIndex);
                } else {
                    playButton.setBackgroundResource(R.drawable.floatvp_play_1);
                    playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
                }
            }
        });
        // Drags move the window; every event is first given to the pinch and tap detectors, so one
        // gesture can both scale and move it.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            // params refers to the same object as windowParams, so dragging changes the window
            // params used by the rest of the class.
            private WindowManager.LayoutParams params = windowParams;
            private double startX, startY;
            private double startRawX, startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A drag is measured from the window offset and the raw screen pointer
                        // position at touch-down.
                        startX = params.x;
                        startY = params.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new offset is the start offset plus the pointer travel; a window at
                        // x 0 dragged from raw x 500 to 620 moves to x 120.
                        params.x = (int) (startX + (event.getRawX() - startRawX));
                        params.y = (int) (startY + (event.getRawY() - startRawY));
                        // With centre gravity an offset of half a screen side puts the window
                        // centre on the screen edge. Fullscreen clamps y by screenHeight and x by
                        // screenWidth, the windowed case uses the swapped pair, so with
                        // screenWidth 2000 the windowed y stays within minus 1000 to 1000.
                        if (fullscreen) {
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
                        windowManager.updateViewLayout(popupView, params);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs after this listener.
                return false;
            }
        });

        try {
            // A failure to add the window is dropped without a message, leaving the service
            // running with no popup on screen.
            windowManager.addView(popupView, windowParams);
        } catch (Exception ex) {
        }
        PlayerDefaults.popupActive = false;
        PlayerDefaults.closeRequested = false;
        PlayerDefaults.popupShown = true;
    }

    /**
     * Watches for the home key; a press drops fullscreen back to the default popup size unless the
     * player is minimized in mode 300, where the window has been removed and cannot be laid out.
     */
    public final void startHomeKeyWatcher() {
        homeKeyWatcher = new HelperTask(this);
        homeKeyWatcher.setCallback(new HelperCallback() {
            @Override
            public void onHomePressed() {
                if (playerMode != 300) {
                    restoreWindowSize();
                }
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        homeKeyWatcher.startWatch();
    }

    /**
     * Ringing and off-hook pause whichever player is active. Idle resumes it if a call paused it.
     * The audio player is only touched while background audio is running, meaning the fallback
     * flag is false.
     */
    public final void registerPhoneListener() {
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook run the same pause logic: in mode 300 the audio player is
                // the target, in any other mode the video view, whose play icons are switched too.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (playerMode == 300) {
                        if ((audioFallbackActive != null) && (audioFallbackActive == false)) {
                            if (audioPlayer != null) {
                                try {
                                    if (audioPlayer.isPlaying()) {
                                        pausedByCall = true;
                                        audioPlayer.pause();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } else {
                        if (videoView != null) {
                            if (videoView.isPlaying()) {
                                pausedByCall = true;
                                videoView.pause();
                                playButton.setBackgroundResource(R.drawable.floatvp_play_1);
                                playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
                            }
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
                    pausedByCall = false;
                    if (playerMode != 300) {
                        videoView.start();
                        playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
                        playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
                    } else {
                        if ((audioFallbackActive != null) && (audioFallbackActive == false)) {
                            if (audioPlayer != null) {
                                audioPlayer.start();
                            }
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (playerMode == 300) {
                        if ((audioFallbackActive != null) && (audioFallbackActive == false)) {
                            if (audioPlayer != null) {
                                if (audioPlayer.isPlaying()) {
                                    pausedByCall = true;
                                    audioPlayer.pause();
                                }
                            }
                        }
                    } else {
                        if (videoView != null) {
                            if (videoView.isPlaying()) {
                                pausedByCall = true;
                                playButton.setBackgroundResource(R.drawable.floatvp_play_1);
                                playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
                                videoView.pause();
                            }
                        }
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Call state comes from the TelephonyManager; when that service is unavailable nothing is
        // registered.
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Hides the top bar and both bottom rows when the top bar and one bottom row are showing;
     * otherwise shows the top bar and picks one bottom row.
     */
    public void toggleControls() {
        if (upLayout.isShown() && (bottomLayout.isShown() || bottomLayoutPortrait.isShown())) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
        } else {
            // Landscape and square videos get the wide row; a portrait video gets it only when the
            // pinch width exceeds the landscape minimum width in pixels, and the portrait row
            // otherwise.
            if (videoHeight <= videoWidth) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.invalidate();
            } else {
                if (currentWidth > dpToPx(AppState.landscapeWidthDp)) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomLayoutPortrait.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    bottomLayoutPortrait.setVisibility(View.VISIBLE);
                }
            }
            upLayout.setVisibility(View.VISIBLE);
            upLayout.invalidate();
        }
    }

    /**
     * Posts the first tick of the progress loop after 100 ms; the runnable reposts itself from
     * there.
     */
    public void scheduleProgressUpdate() {
        progressHandler.postDelayed(progressUpdaterRunnable, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The loop is paused while the thumb is held so it does not pull the thumb back to the
        // playing position.
        progressHandler.removeCallbacks(progressUpdaterRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        progressHandler.removeCallbacks(progressUpdaterRunnable);
        // The percent on the released bar is turned back into milliseconds of the current duration
        // before seeking, then the loop resumes.
        videoView.seekTo(timeFormatter.progressToPosition(seekBar.getProgress(), videoView.getDuration()));
        scheduleProgressUpdate();
    }

    /**
     * Mute state of the popup; onPrepared applies it to each new video player, and the audio
     * methods apply it to the audio player.
     */
    public boolean muted;

    /**
     * Applies the mute state to a freshly prepared player. After restartPlayback, reloadPending
     * makes this one call flip muted first; it is cleared at once so later prepares only reapply
     * the state. The sound button relies on this: it reloads the video, and the flip happens here.
     */
    public final void toggleMute(final MediaPlayer mp) {
        if (reloadPending) {
            reloadPending = false;
            if (!muted) {
                mp.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                muted = true;
            } else {
                soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
                mp.setVolume(100, 100);
                muted = false;
            }
        } else {
            if (muted) {
                mp.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
            } else {
                soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
                mp.setVolume(100, 100);
            }
        }
    }

    /**
     * Mode extra from the start intent; only "popup" loads and starts a fresh item in
     * onStartCommand.
     */
    public String launchMode = "";

    /**
     * Rounds to the nearest pixel: 101 dp at density 1.5 is 151.5, and adding 0.5 gives 152 after
     * truncation.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    /**
     * Handles each start intent: clears old subtitle state, takes the playlist, then either brings
     * playback back from the minimized state in mode 400 or loads the selected item for a popup
     * launch, and installs the info and prepared listeners.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Subtitle text and player binding from a previous item are cleared before anything new
        // loads.
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }
        launchMode = intent.getStringExtra("mode");
        // The playlist is the shared static list, reread on each start.
        playlist = PlayerDefaults.videoList;
        try {
            // The hide timer starts here, so the controls shown later by onPrepared disappear
            // after 5 seconds.
            controlHandler.postDelayed(hideControlsTask, 5000);
        } catch (Exception ignored) {
        }
        if (playerMode == 400) {
            // With background audio the same instance is still running: the window is re-added,
            // the audio position is copied into savedPosition before the player is stopped and
            // released, mute is reset and fullscreen is left.
            if (backgroundAudioEnabled) {
                try {
                    windowManager.addView(popupView, windowParams);
                } catch (WindowManager.BadTokenException exception) {
                }
                savedPosition = audioPlayer.getCurrentPosition();
                audioPlayer.stop();
                audioPlayer.release();
                // Mute is switched off on return; toggleMute in onPrepared then applies full
                // volume to the new video player.
                if (muted) {
                    soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                    soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
                    muted = false;
                }
                if (fullscreen) {
                    restoreWindowSize();
                }
            }
            // Both return cases reload the saved path and seek to savedPosition, which came from
            // the audio player or, after a stopped service, from the minimize snapshot.
            videoView.setVideoURI(Uri.parse(currentVideoPath));
            videoView.seekTo(savedPosition);
            playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
            videoView.start();
            updateTitle();
            scheduleProgressUpdate();
        } else {
            if (launchMode.equals("popup")) {
                // A popup launch plays the entry at PlayerDefaults.selectedIndex, which initViews
                // also copied into playIndex when the instance was created.
                String path = playlist.get(PlayerDefaults.selectedIndex).getVideo().getPath();
                currentVideoPath = path;
                videoView.setVideoURI(Uri.parse(path));
            }
        }
        try {
            if (playerMode == 400) {
                // After an audio fallback the background preference is reread and the flag
                // cleared, so the next minimize tries audio again; playerMode 3 then marks the
                // popup as active.
                if ((audioFallbackActive != null) && (audioFallbackActive == true)) {
                    backgroundAudioEnabled = appPrefs.isPlayInBackgroundEnabled();
                    audioFallbackActive = false;
                }
                playerMode = 3;
            } else {
                if (launchMode.equals("popup")) {
                    videoView.start();
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    seekBarPortrait.setProgress(0);
                    seekBarPortrait.setMax(100);
                    updateTitle();
                    scheduleProgressUpdate();
                }
            }
        } catch (Exception ignored) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);
        }
        // Runs for each prepared video: sets up embedded and external subtitles, reads the video
        // size, sizes the window for fullscreen or the default popup, and applies mute.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (hasTimedText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    setupTimedText(mp);
                }
                if (hasSubtitles) {
                    if (currentVideoPath != null) {
                        // The external file is the video path with its extension replaced by .srt;
                        // when it is missing the box is hidden and given a null source.
                        if (AppState.fileExists(getSubtitlePath(currentVideoPath))) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setPlayer(mp);
                            subtitleView.setSubtitleSource(getSubtitlePath(currentVideoPath), "application/x-subrip");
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
                // For a 1920 by 1080 video the ratio is about 1.78.
                aspectRatio = ((float) videoWidth) / videoHeight;
                if (fullscreen) {
                    windowParams.x = 0;
                    windowParams.y = 0;
                    windowParams.gravity = Gravity.CENTER;
                    // Fullscreen fits by height first: with screenHeight 1080 the width is 1920,
                    // and if screenWidth were 1600 the width drops to 1600 and the height to 900.
                    windowParams.height = screenHeight;
                    windowParams.width = (int) (windowParams.height * aspectRatio);
                    if (windowParams.width > screenWidth) {
                        windowParams.width = screenWidth;
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                    }
                    videoView.setSurfaceSize(windowParams.width, windowParams.height);
                    fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
                    fullscreenButtonPortrait.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
                    windowManager.updateViewLayout(popupView, windowParams);
                } else {
                    // The windowed size starts from the default width for the orientation, with
                    // the height following the ratio: 600 px wide at 16:9 gives 337 px high.
                    if (videoHeight <= videoWidth) {
                        windowParams.width = dpToPx(AppState.landscapeWidthDp);
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                        videoView.setSurfaceSize(windowParams.width, windowParams.height);
                        windowManager.updateViewLayout(popupView, windowParams);
                        bottomLayoutPortrait.setVisibility(View.GONE);
                        bottomLayout.setVisibility(View.VISIBLE);
                    } else {
                        windowParams.width = dpToPx(AppState.portraitWidthDp);
                        windowParams.height = (int) (windowParams.width / aspectRatio);
                        videoView.setSurfaceSize(windowParams.width, windowParams.height);
                        windowManager.updateViewLayout(popupView, windowParams);
                        bottomLayout.setVisibility(View.GONE);
                        bottomLayoutPortrait.setVisibility(View.VISIBLE);
                    }
                }
                toggleMute(mp);
                upLayout.setVisibility(View.VISIBLE);
            }
        });
        // repeatMode is static, so the icon also shows a mode chosen in an earlier instance.
        updateRepeatIcon();
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Routes the landscape and portrait copies of each button to one action; the sound button
     * reloads the video through restartPlayback, which makes the next prepare flip mute.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fullscreenplayer:
            case R.id.fullscreenplayer_portrait:
                toggleFullscreen();
                return;
            case R.id.forword_btn:
            case R.id.forword_btn_portrait:
                playNext();
                return;
            case R.id.backword_btn:
            case R.id.backword_btn_portrait:
                playPrevious();
                return;
            case R.id.repeat_btn:
            case R.id.repeat_btn_portrait:
                cycleRepeatMode();
                updateRepeatIcon();
                return;
            case R.id.subtitle_btn:
                showSubtitleDialog();
                return;
            case R.id.app:
                openMainActivity();
                return;
            case R.id.sound_btn:
            case R.id.sound_btn_portrait:
                restartPlayback();
                return;
            case R.id.play_btn:
            case R.id.play_btn_portrait:
                togglePlayPause();
                return;
            case R.id.minimize:
                minimizeToBackground();
                return;
            case R.id.cross:
                closePlayer();
                return;
        }
    }

    /**
     * Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK. Nothing starts unless
     * AppState.canOpenApp returns true.
     */
    public final void openMainActivity() {
        if (AppState.canOpenApp(getApplicationContext())) {
            try {
                Intent intent = new Intent(this, FLOATVP_MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the subtitle list on the first info event of each player while timed text is on, so
     * later events keep the user's choice. List slot 0 is always "Disable", and each timed-text
     * track j goes into slot j - (trackOffset - 1), where trackOffset counts the other tracks seen
     * so far. For tracks [video, type 2, timed text], the offset is 2 when j reaches 2, so the
     * entry lands in slot 1 as "Track 1" and selectedSubtitleIndex becomes 2.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Comparing with trackPlayer makes the list rebuild once per new player; later info events
        // from the same player skip the rebuild and keep the user's choice.
        if (hasTimedText && mp != trackPlayer) {
            trackPlayer = mp;
            TrackInfo[] trackInfos = trackPlayer.getTrackInfo();
            if (!subtitleTracks.isEmpty()) {
                subtitleTracks.clear();
            }
            selectedSubtitleIndex = 0;
            subtitleTracks.add(0, "Disable");
            boolean firstSubtitleTrack = true;
            trackOffset = 0;
            for (int j = 0; j < trackInfos.length; j++) {
                if (trackInfos[j].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    trackOffset += 1;
                }
                trackInfos[j].getTrackType();
                trackInfos[j].getTrackType();
                if (trackInfos[j].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTracks.add(j - (trackOffset - 1),
                            "Track " + (j - (trackOffset - 1)) + " - [" + trackInfos[j].getLanguage() + "]");
                    if (firstSubtitleTrack) {
                        mp.selectTrack(j);
                        selectedSubtitleIndex = j;
                        firstSubtitleTrack = false;
                    }
                }
                trackInfos[j].getTrackType();
                if (trackInfos[j].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        && trackInfos[j].getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    trackOffset += 1;
                }
            }
            // The subtitle text and button are shown only when a timed-text track was selected
            // above.
            if (selectedSubtitleIndex != 0) {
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
     * Called from onPrepared for each new player while embedded subtitles are on, so the text
     * follows the player now playing.
     */
    public void setupTimedText(MediaPlayer mp) {
        mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                // A null event ends the cue, and an event with null text clears the line too.
                if (text == null) {
                    subtitleText.setText("");
                    return;
                }
                if (text.getText() != null) {
                    subtitleText.setText(text.getText());
                } else {
                    subtitleText.setText("");
                }
            }
        });
    }

    /**
     * Cycles 0 to 1, 1 to 2, then 2 back to 0.
     */
    public final void cycleRepeatMode() {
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

    /**
     * Shows the icon for the current static repeatMode on both control rows.
     */
    public final void updateRepeatIcon() {
        if (repeatMode == 0) {
            repeatButton.setBackgroundResource(R.drawable.floatvp_popup_pause_one);
            repeatButtonPortrait.setBackgroundResource(R.drawable.floatvp_popup_pause_one);
        } else if (repeatMode == 1) {
            repeatButton.setBackgroundResource(R.drawable.floatvp_popup_reapeat_one);
            repeatButtonPortrait.setBackgroundResource(R.drawable.floatvp_popup_reapeat_one);
        } else if (repeatMode == 2) {
            repeatButton.setBackgroundResource(R.drawable.floatvp_popup_reapeat_list);
            repeatButtonPortrait.setBackgroundResource(R.drawable.floatvp_popup_reapeat_list);
        }
    }

    /**
     * Hides the controls, detaches the external subtitles and moves to the next entry, stepping
     * over one selected entry and wrapping to 0; with four entries at index 2 and entry 3
     * selected, 2 is not below 2, so index 0 plays.
     */
    public final void playNext() {
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);
        upLayout.setVisibility(View.GONE);
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }
        if (playIndex < playlist.size() - 1) {
            if (!playlist.get(playIndex + 1).isSelected()) {
                playItemAt(playIndex + 1);
            } else {
                if (playIndex < playlist.size() - 2) {
                    playItemAt(playIndex + 2);
                } else {
                    playItemAt(0);
                }
            }
        } else {
            playItemAt(0);
        }
    }

    /**
     * Moves to the previous entry, stepping over one selected entry; at index 0 or below it wraps
     * to the last entry, or the second last when the last is selected.
     */
    public final void playPrevious() {
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);
        upLayout.setVisibility(View.GONE);
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }
        // After an error the error listener has already moved playIndex to the next entry, and
        // playbackState stays 2 until playItemAt resets it, so one step is undone first.
        if (playbackState == 2) {
            playIndex -= 1;
        }
        if (playIndex <= 0) {
            if (!playlist.get(playlist.size() - 1).isSelected()) {
                playItemAt(playlist.size() - 1);
            } else {
                playItemAt(playlist.size() - 2);
            }
        } else {
            // With five entries at index 3, entry 2 plays unless selected, then entry 1; at index
            // 1 with entry 0 selected it wraps to entry 4.
            if (!playlist.get(playIndex - 1).isSelected()) {
                playItemAt(playIndex - 1);
            } else {
                if (playIndex > 1) {
                    playItemAt(playIndex - 2);
                } else {
                    playItemAt(playlist.size() - 1);
                }
            }
        }
    }

    /**
     * Switches between fullscreen and the default popup size; entering fullscreen centres the
     * window, fits it to the screen by the video ratio and requests landscape orientation, while
     * leaving goes through restoreWindowSize.
     */
    public final void toggleFullscreen() {
        if (fullscreen == false) {
            fullscreen = true;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            windowParams.x = 0;
            windowParams.y = 0;
            windowParams.gravity = Gravity.CENTER;
            windowParams.height = screenHeight;
            // A portrait video at 1080 by 1920 has ratio 0.5625, so with screenHeight 1080 the
            // window is 607 by 1080 and needs no clamp.
            windowParams.width = (int) (windowParams.height * aspectRatio);
            windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (windowParams.width > screenWidth) {
                windowParams.width = screenWidth;
                windowParams.height = (int) (windowParams.width / aspectRatio);
            }

            fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
            windowManager.updateViewLayout(popupView, windowParams);
            videoView.setSurfaceSize(windowParams.width, windowParams.height);
            // The control buttons are made clickable and fully opaque again.
            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            backwardButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            soundButton.setClickable(true);
            crossButton.setClickable(true);
            fullscreenButton.setAlpha(1.0f);
            appButton.setAlpha(1.0f);
            minimizeButton.setAlpha(1.0f);
            backwardButton.setAlpha(1.0f);
            forwardButton.setAlpha(1.0f);
            playButton.setAlpha(1.0f);
            repeatButton.setAlpha(1.0f);
            soundButton.setAlpha(1.0f);
            crossButton.setAlpha(1.0f);

            fullscreenButtonPortrait.setClickable(true);
            backwardButtonPortrait.setClickable(true);
            forwardButtonPortrait.setClickable(true);
            playButtonPortrait.setClickable(true);
            repeatButtonPortrait.setClickable(true);
            soundButtonPortrait.setClickable(true);
            fullscreenButtonPortrait.setAlpha(1.0f);
            backwardButtonPortrait.setAlpha(1.0f);
            forwardButtonPortrait.setAlpha(1.0f);
            playButtonPortrait.setAlpha(1.0f);
            repeatButtonPortrait.setAlpha(1.0f);
            return;
        }
        restoreWindowSize();
    }

    /**
     * Leaves fullscreen by recentring the window at the default width for the video's orientation,
     * with the height from the ratio, and requesting portrait orientation; when not in fullscreen
     * it only makes the buttons clickable and opaque again.
     */
    public void restoreWindowSize() {
        if (fullscreen) {
            fullscreen = false;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
            // Portrait videos return to the portrait default width, others to the landscape one.
            if (videoHeight > videoWidth) {
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.CENTER;
                windowParams.width = dpToPx(AppState.portraitWidthDp);
                windowParams.height = (int) (windowParams.width / aspectRatio);
                windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                videoView.setSurfaceSize(windowParams.width, windowParams.height);
                try {
                    windowManager.updateViewLayout(popupView, windowParams);
                } catch (IllegalArgumentException ex) {

                }
            } else {
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.CENTER;
                windowParams.width = dpToPx(AppState.landscapeWidthDp);
                windowParams.height = (int) (windowParams.width / aspectRatio);
                windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                videoView.setSurfaceSize(windowParams.width, windowParams.height);
                windowManager.updateViewLayout(popupView, windowParams);
            }
        } else {
            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            backwardButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            soundButton.setClickable(true);
            crossButton.setClickable(true);
            fullscreenButton.setAlpha(1.0f);
            appButton.setAlpha(1.0f);
            minimizeButton.setAlpha(1.0f);
            backwardButton.setAlpha(1.0f);
            forwardButton.setAlpha(1.0f);
            playButton.setAlpha(1.0f);
            repeatButton.setAlpha(1.0f);
            soundButton.setAlpha(1.0f);
            crossButton.setAlpha(1.0f);

            fullscreenButtonPortrait.setClickable(true);
            backwardButtonPortrait.setClickable(true);
            forwardButtonPortrait.setClickable(true);
            playButtonPortrait.setClickable(true);
            repeatButtonPortrait.setClickable(true);
            soundButtonPortrait.setClickable(true);
            fullscreenButtonPortrait.setAlpha(1.0f);
            backwardButtonPortrait.setAlpha(1.0f);
            forwardButtonPortrait.setAlpha(1.0f);
            playButtonPortrait.setAlpha(1.0f);
            repeatButtonPortrait.setAlpha(1.0f);
        }
    }

    /**
     * Reloads the current file at its current position and sets reloadPending, so the onPrepared
     * that follows flips mute; the sound button uses this.
     */
    public final void restartPlayback() {
        reloadPending = true;
        try {
            // This local shadows the static savedPosition, so the minimize snapshot is left
            // untouched.
            int savedPosition = videoView.getCurrentPosition();
            Uri videoURI = Uri.parse(currentVideoPath);
            if (subtitleView != null) {
                subtitleView.setPlayer(null);
            }
            videoView.setVideoURI(videoURI);
            videoView.seekTo(savedPosition);
            playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
            videoView.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the last path segment of the current path; a null path leaves the old title in place.
     */
    public void updateTitle() {
        if (currentVideoPath != null) {
            String videoName = new File(currentVideoPath).getName();
            videoNameText.setText(videoName);
        }
    }

    /**
     * Switches the video to the entry at index, resets the error marker, rewinds both bars, starts
     * playback, updates the title and starts a progress loop.
     */
    public final void playItemAt(int index) {
        try {
            // An index outside the list throws here before any field changes, and the exception is
            // swallowed.
            String path = playlist.get(index).getVideo().getPath();
            currentUri = path;
            playIndex = index;
            // playbackState 1 clears the marker the error listener sets, so playPrevious stops
            // adjusting the index.
            playbackState = 1;
            Uri videoEntry = Uri.parse(path);
            currentVideoPath = currentUri;
            videoView.setVideoURI(videoEntry);
            seekBar.setProgress(0);
            seekBar.setMax(100);
            seekBarPortrait.setProgress(0);
            seekBarPortrait.setMax(100);
            videoView.start();
            updateTitle();
            scheduleProgressUpdate();
            playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
        } catch (Exception ignored) {
        }
    }

    /**
     * The play button shows the action a tap will take next: the play icon while paused, the pause
     * icon while playing.
     */
    public final void togglePlayPause() {
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.floatvp_play_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
            videoView.pause();
        } else {
            playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
            videoView.start();
        }
    }

    /**
     * Closes the player: both timers are cancelled so no callback reaches removed views, the
     * shared PlayerDefaults close fields are set and the popup count lowered, then the window is
     * removed and the service stops.
     */
    public final void closePlayer() {
        progressHandler.removeCallbacks(progressUpdaterRunnable);
        controlHandler.removeCallbacks(hideControlsTask);
        try {
            if (subtitleView != null) {
                subtitleView.setPlayer(null);
            }
            PlayerDefaults.closeRequested = true;
            currentVideoPath = null;
            PlayerDefaults.stopReason = 4;
            PlayerDefaults.popupCount -= 1;
            windowManager.removeView(popupView);
            stopSelf();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the track list as a single-choice dialog over other apps; list slots and track indexes
     * are converted with trackOffset - 1, so with trackOffset 2 track 2 is checked as slot 1, and
     * picking slot 1 selects track 2 again.
     */
    public void showSubtitleDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        alertDialog.setTitle("Subtitle track");
        String[] array = new String[subtitleTracks.size()];
        subtitleTracks.toArray(array);
        alertDialog.setSingleChoiceItems(array,
                selectedSubtitleIndex - (trackOffset - 1),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedSubtitleIndex = (trackOffset - 1) + which;
                        // Slot 0 only hides the text view; the track selected earlier stays
                        // selected on the player.
                        if (which == 0) {
                            subtitleText.setVisibility(View.GONE);
                        } else {
                            subtitleText.setVisibility(View.VISIBLE);
                            trackPlayer.selectTrack(which + (trackOffset - 1));
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog2 = alertDialog.create();
        // The service has no activity window token, so the dialog needs a system window type
        // before it can be shown; from Android O apps may only use the overlay type.
        alertDialog2.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog2.setCanceledOnTouchOutside(true);
        alertDialog2.show();
    }

    /**
     * Replaces the text after the last dot with "srt". Null, empty or dot-less input returns "".
     */
    public String getSubtitlePath(String videoPath) {
        if (videoPath != null && videoPath.length() >= 1 && videoPath.contains(".")) {
            // For videos/clip.mp4 this gives videos/clip.srt.
            return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
        }
        return ""; // Return an empty string if videoPath is null, too short or has no dot
    }

    /**
     * Stops the watcher, the progress updates and the call-state listener.
     */
    @Override
    public void onDestroy() {
        if (homeKeyWatcher != null) {
            homeKeyWatcher.stopWatch();
        }
        progressHandler.removeCallbacks(progressUpdaterRunnable);
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }
}
