/*
 * Runs a floating video player as an Android service that inflates a popup layout into an overlay
 * window and plays entries from a shared playlist in a custom video view. onCreate builds the
 * window parameters and the popup, and onStartCommand loads the chosen video and installs the
 * prepared and info listeners that size the window and read subtitle tracks. The user can drag and
 * pinch-resize the popup, toggle fullscreen, cycle the repeat mode and pick subtitle tracks.
 * Minimizing either removes the popup and keeps the same file playing in a separate MediaPlayer
 * under a foreground notification, or posts a notification and stops the service. Static fields
 * carry the position, index and subtitle flags between service starts, and a call-state listener
 * pauses and resumes playback around phone calls.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import com.EvlaZa.FloatingVideoPlayer.R;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_MainActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_Activity.FLOATVP_OpenVideoPlayerMain;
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
 * The service is its own seek-bar, info and click listener, so every control in the popup, in both
 * the landscape and the portrait control bars, reports to this one instance.
 */
@SuppressLint("WrongConstant")
public class FLOATVP_VideoPlayerMain extends Service
        implements SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnInfoListener,
        View.OnClickListener {

    /**
     * Set to true when the background MediaPlayer is not playing right after start. onStartCommand
     * sets it back to FALSE when sessionState is 2000. Readers compare it against null before
     * unboxing.
     */
    public static Boolean audioFailed = Boolean.FALSE;
    /**
     * Assigned in onCreate from PreferenceStore.getInstance. createPopupView and onStartCommand
     * read the background-play and subtitle switches from it.
     */
    public static PreferenceStore settings;
    /**
     * Read by both completion listeners. Mode 2 moves on through the playlist and wraps to the
     * start, mode 1 replays the current entry, and mode 0 stops with the play icon shown. It is
     * static, so the choice outlives a single service instance. cycleRepeatMode rotates it.
     */
    public static int repeatMode = 1;
    /**
     * minimizeToBackground sets this to 1000, and onStartCommand moves it to 3 once playback has
     * been handed back to the popup. When it equals 2000, createPopupView and onStartCommand
     * restore the saved statics instead of reading fresh settings.
     */
    public static int sessionState;
    /**
     * The playback position captured on minimize and again when background audio is stopped.
     * startBackgroundAudio seeks the audio player to it, and onStartCommand seeks the video view
     * to it on resume.
     */
    public static int savedSeekPosition;
    /**
     * The playlist index saved on minimize. createPopupView restores it only when sessionState is
     * 2000.
     */
    public static int savedIndex;
    public static FLOATVP_VideoPlayerMain activeInstance;
    /**
     * Copies of hasSubtitleTracks and subtitlesOn saved on minimize. createPopupView restores both
     * when sessionState is 2000.
     */
    public static boolean savedSubtitlesFlag;
    public static boolean savedSubtitlesOn;
    /**
     * The static path of the file now playing. closePopup sets it to null, and so does the error
     * listener when it runs past the last entry. showNotification and startForegroundNotification
     * wrap it in a File, so they need it to be non-null.
     */
    public static String currentVideoPath;

    /**
     * The root of the inflated popup. It is added to and removed from windowManager as the popup
     * is shown, minimized or closed.
     */
    public View popupView;
    public WindowManager windowManager;
    /**
     * Exists only in background mode. startBackgroundAudio creates it, startAudioOnly reuses it,
     * and onStartCommand stops and releases it when the popup comes back.
     */
    public MediaPlayer audioPlayer;
    /**
     * The player whose tracks onInfo last read. showSubtitleDialog selects tracks on this player,
     * so it stays null until an info event has been handled.
     */
    public MediaPlayer trackPlayer;
    /**
     * There are two control bars. bottomLayout is used for wide videos and bottomLayoutPortrait
     * for tall ones, and toggleControls, onPrepared and the pinch handler choose between them.
     */
    public RelativeLayout bottomLayout;
    public RelativeLayout bottomLayoutPortrait;
    public RelativeLayout upLayout;
    public TextView nameView;
    public TextView subtitleTextView;
    public TextView maxPosView;
    public TextView curPosView;
    public Button repeatButton;
    public Button repeatButtonPortrait;
    public Button soundButton;
    public Button minimizeButton;
    public Button crossButton;
    public Button playButton;
    public Button forwardButton;
    public Button forwardButtonPortrait;
    public Button backwardButton;
    public Button backwardButtonPortrait;
    public FLOATVP_VodView videoView;
    public SeekBar seekBar;
    public SeekBar seekBarPortrait;
    public Button playButtonPortrait;
    public Button fullscreenButton;
    public Button fullscreenButtonPortrait;
    public Button soundButtonPortrait;
    public Button subtitleButton;
    public Button appButton;
    public NotificationManager notificationManager;
    public FLOATVP_SubtitleTextView subsBox;
    public RelativeLayout videoFrame;
    /**
     * Holds the display width when the configuration is portrait and the height when it is
     * landscape, and shortSide holds the other dimension. These are set once in onCreate and bound
     * the fullscreen size, the drag area and the pinch limit.
     */
    public int longSide;
    public int shortSide;
    /**
     * After onInfo, this is the count of tracks other than timed text. It is the offset between
     * raw track indexes and dialog positions.
     */
    public int subtitleTrackCount = 0;
    /**
     * showNotification, promoteToForeground and startForegroundNotification all use this one
     * channel id, so each of them registers the same channel again.
     */
    public String channelId = "my_channel_50";
    /**
     * The "mode" extra from the start intent. Only the value "popup" makes onStartCommand load and
     * start the selected entry.
     */
    public String mode = "";
    /**
     * After onInfo, position 0 holds "Disable" and each later position holds one timed-text track.
     * The subtitle dialog shows this list as it stands.
     */
    public ArrayList<String> subtitleLabels = new ArrayList<>();
    public Notification notification;
    /**
     * When true, minimizing keeps the audio going in a background MediaPlayer. When false,
     * minimizing posts a notification and stops the service.
     */
    public boolean keepPopup = false;
    /**
     * Assigned from PlayerDefaults.videoList on each onStartCommand. The listeners set up in
     * createPopupView index into it, so they depend on onStartCommand having run first. Next and
     * previous navigation skip one entry whose isSelected is true.
     */
    public ArrayList<FLOATVP_ItemEntryNew> playlist;
    public int currentIndex = 0;
    public TimeFormatter timeFormatter;
    public WindowManager.LayoutParams windowParams;
    /**
     * Set to 2 by the error listener. playPrevious reads it, and playVideoAt sets it back to 1.
     */
    public int errorMode = 1;
    /**
     * Toggled by enterFullscreen and exitFullscreen. The drag clamp and onPrepared read it to
     * choose how to size the window and how far it may move.
     */
    public boolean fullScreen = false;
    /**
     * videoHeight, aspectRatio and videoWidth are filled in onPrepared. A 1920×1080 video gives an
     * aspectRatio of about 1.778. A zero height yields Infinity, or NaN when both sides are zero,
     * because float division does not throw.
     */
    public int videoHeight;
    public float aspectRatio;
    public int videoWidth;
    /**
     * Set only when a call pauses playback, so that the idle callback and onStartCommand resume
     * only what a call stopped.
     */
    public boolean pausedByCall = false;
    public PhoneStateListener phoneState;
    /**
     * Flipped only by toggleMute when switchingSource is set. onStartCommand clears it when
     * background audio hands back to the popup.
     */
    public boolean muted = false;
    /**
     * The id of the notification that showNotification posts, and also the request code of its
     * PendingIntent.
     */
    public int notificationId = 4;
    public HelperTask homeKeyWatcher;
    /**
     * A Handler built without a Looper binds to the thread that creates the service, which is the
     * main thread, so progressUpdater can touch views.
     */
    public Handler uiHandler = new Handler();
    /**
     * Refreshes the time labels and both 0–100 seek bars from the video view. Re-posting itself
     * every 100 ms keeps the loop going until removeCallbacks stops it, which happens when a seek
     * drag starts, in closePopup and in onDestroy.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long duration = videoView.getDuration();
            long position = videoView.getCurrentPosition();
            maxPosView.setText(timeFormatter.formatTime(duration));
            curPosView.setText(timeFormatter.formatTime(position));
            int percent = timeFormatter.getProgressPercent(position, duration);
            seekBar.setProgress(percent);
            seekBarPortrait.setProgress(percent);
            uiHandler.postDelayed(this, 100);
        }
    };
    /**
     * popupHeight and popupWidth are the pinch-resize working size. onScaleBegin seeds them from
     * the video view and each onScale multiplies them. toggleControls also compares popupWidth
     * with the landscape default width.
     */
    public int popupHeight;
    /**
     * Both detectors are fed from the popup's touch listener on every event, before the drag
     * handling runs.
     */
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public int popupWidth;
    /**
     * Runs hideControlsTask 5 seconds after a start command or a confirmed single tap.
     */
    public Handler delayHandler = new Handler();
    /**
     * The raw track index of the chosen subtitle track, or 0 when none has been chosen.
     * showSubtitleDialog turns it into a list position using subtitleTrackCount.
     */
    public int selectedTrack = 0;
    /**
     * Set from the embedded-subtitle setting. It gates the track scan in onInfo and the timed-text
     * listener in onPrepared.
     */
    public boolean hasSubtitleTracks = false;
    /**
     * Set from the external-subtitle setting. It makes onPrepared look for a .srt file next to the
     * video and feed it to subsBox.
     */
    public boolean subtitlesOn = false;
    /**
     * reloadVideo sets this, and the next toggleMute call consumes it and flips the mute state.
     * This is how the sound button mutes and unmutes.
     */
    public boolean switchingSource = false;
    public String currentUri = "";

    /**
     * Posts an ongoing notification that names the current file and opens
     * FLOATVP_OpenVideoPlayerMain when tapped. It does not make the service foreground. It runs
     * when minimizing without background play and when background audio fails, and in both cases
     * currentVideoPath must still be set.
     */
    public Notification showNotification(int notifKey) {
        Intent intent = new Intent(this, FLOATVP_OpenVideoPlayerMain.class);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // intent's extras instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        File videoFile = new File(currentVideoPath);
        // Notification channels exist only from API 26, so older devices build the notification
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
            // A null sound URI makes the channel silent even though it has IMPORTANCE_HIGH. The
            // attributes have no effect without a sound.
            channel.setSound(null, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
            notificationManager.createNotificationChannel(channel);

            notification = new Notification.Builder(this, channelId)
                    .setContentTitle("Video Popup PLayer(1)")
                    .setContentText(videoFile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification)
                    .setChannelId(channelId)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Video Popup PLayer(1)")
                    .setContentText(videoFile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification)
                    .build();
        }
        notification.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(notificationId, notification);
        return notification;
    }

    /**
     * Works as a toggle: when the popup is already fullscreen it calls exitFullscreen. Otherwise
     * the height becomes longSide and the width becomes longSide × aspectRatio, clamped to
     * shortSide. For example, longSide 1080, shortSide 2340 and aspect 1.778 give 1920×1080. With
     * aspect 2.4 the width would be 2592, so it becomes 2340 and the height becomes 975.
     */
    public final void enterFullscreen() {
        if (!fullScreen) {
            fullScreen = true;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            // With CENTER gravity the x and y fields are offsets from the screen centre, so zero
            // places the window in the middle.
            windowParams.x = 0;
            windowParams.y = 0;
            windowParams.gravity = Gravity.CENTER;
            windowParams.width = (int) (longSide * aspectRatio);
            windowParams.height = longSide;
            windowParams.screenOrientation =
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (windowParams.width > shortSide) {
                windowParams.width = shortSide;
                windowParams.height = (int) (shortSide / aspectRatio);
            }
            fullscreenButton.setBackgroundResource(
                    R.drawable.floatvp_floatvp_screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(
                    R.drawable.floatvp_floatvp_screen_zoomin_popup);
            windowManager.updateViewLayout(popupView, windowParams);
            videoView.setSurfaceSize(windowParams.width, windowParams.height);
            // Every control in both bars is made clickable and fully opaque. exitFullscreen
            // repeats this same block when it is called outside fullscreen.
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
        exitFullscreen();
    }

    /**
     * Swaps the last extension for ".srt", e.g. "/v/a.mp4" gives "/v/a.srt". Null, empty or
     * dot-less input gives "".
     */
    public String subtitlePathFor(String videoPath) {
        if (videoPath == null || videoPath.length() < 1 || !videoPath.contains(".")) {
            return "";
        }
        // Only the last dot is replaced, so "/v/a.b.mp4" gives "/v/a.b.srt".
        return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
    }

    /**
     * Inflates the popup, binds every view, restores or loads the playback flags, registers the
     * click, error, completion and touch listeners, and finally adds the window. onCreate calls it
     * only after timeFormatter, settings, windowParams, windowManager and gestureDetector exist,
     * because this code uses all of them.
     */
    public void createPopupView() {
        popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.floatvp_pop_xml, null);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        videoView = popupView.findViewById(R.id.videoView);
        seekBar = popupView.findViewById(R.id.mplayer_seekbar);
        curPosView = popupView.findViewById(R.id.mplayer_curpos);
        maxPosView = popupView.findViewById(R.id.mplayer_maxpos);
        nameView = popupView.findViewById(R.id.videoname);
        // The selected state is what lets a marquee-ellipsized TextView scroll a long file name.
        nameView.setSelected(true);
        repeatButton = popupView.findViewById(R.id.repeat_btn);
        soundButton = popupView.findViewById(R.id.sound_btn);
        playButton = popupView.findViewById(R.id.play_btn);
        bottomLayout = popupView.findViewById(R.id.bottom_layout);
        upLayout = popupView.findViewById(R.id.up_layout);
        forwardButton = popupView.findViewById(R.id.forword_btn);
        backwardButton = popupView.findViewById(R.id.backword_btn);
        videoFrame = popupView.findViewById(R.id.video_frame);
        subsBox = popupView.findViewById(R.id.subs_box);
        subtitleTextView = popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = popupView.findViewById(R.id.subtitle_btn);
        fullscreenButton = popupView.findViewById(R.id.fullscreenplayer);
        minimizeButton = popupView.findViewById(R.id.minimize);
        crossButton = popupView.findViewById(R.id.cross);
        appButton = popupView.findViewById(R.id.app);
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
        // Both bars use a 0–100 scale. progressUpdater writes percentages into them, and
        // onStopTrackingTouch converts a percentage back to a position.
        seekBar.setMax(100);
        seekBarPortrait.setOnSeekBarChangeListener(this);
        seekBarPortrait.setProgress(0);
        seekBarPortrait.setMax(100);
        long duration = videoView.getDuration();
        long position = videoView.getCurrentPosition();
        curPosView.setText(timeFormatter.formatTime(position));
        maxPosView.setText(timeFormatter.formatTime(duration));
        // Only ever hides the controls. If the top bar or both bottom bars are already hidden it
        // returns, so the 5-second timer never brings the controls back.
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                if (!upLayout.isShown()
                        || (!bottomLayout.isShown() && !bottomLayoutPortrait.isShown())) {
                    return;
                }
                toggleControls();
            }
        };
        // On 2000 the saved statics are restored. Any other state takes the index from
        // PlayerDefaults and reads all three switches from settings, including keepPopup.
        if (sessionState == 2000) {
            currentIndex = savedIndex;
            subtitlesOn = savedSubtitlesOn;
            hasSubtitleTracks = savedSubtitlesFlag;
        } else {
            currentIndex = PlayerDefaults.selectedIndex;
            keepPopup = settings.isPlayInBackgroundEnabled();
            subtitlesOn = settings.isExternalSubtitleEnabled();
            hasSubtitleTracks = settings.isEmbeddedSubtitleEnabled();
        }
        // Only shows the external subtitle box here. Its hidden state comes from the layout.
        if (subtitlesOn) {
            subsBox.setVisibility(View.VISIBLE);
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
        // Skips to the next entry without checking isSelected and sets errorMode to 2 so that
        // playPrevious can step back past it. In a three-entry list, an error at index 1 plays
        // index 2, while an error at index 2 clears the path, stops the service and removes the
        // popup. Returning true marks the error as handled.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                errorMode = 2;
                if (currentIndex < playlist.size() - 1) {
                    try {
                        ++currentIndex;
                        currentUri = playlist.get(currentIndex).getVideo().getPath();
                        Uri uri = Uri.parse(currentUri);
                        currentVideoPath = currentUri;
                        videoView.setVideoURI(uri);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        seekBarPortrait.setProgress(0);
                        seekBarPortrait.setMax(100);
                        videoView.start();
                        updateTitle();
                        startProgressUpdates();
                    } catch (Exception ignored) {
                    }
                } else {
                    // The static path is cleared before shutdown so that later readers see no
                    // current video.
                    currentVideoPath = null;
                    stopSelf();
                    activeInstance = null;
                    windowManager.removeView(popupView);
                }
                return true;
            }
        });
        // In mode 2 the next entry is skipped when it is selected. With five entries, index 1
        // moves to 2, or to 3 if entry 2 is selected. Index 3 with entry 4 selected wraps to 0
        // because 3 is not below 5 − 2, and index 4 always wraps to 0.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (repeatMode == 2) {
                    if (currentIndex >= playlist.size() - 1) {
                        playVideoAt(0);
                    } else if (!playlist.get(currentIndex + 1).isSelected()) {
                        playVideoAt(currentIndex + 1);
                    } else if (currentIndex < playlist.size() - 2) {
                        playVideoAt(currentIndex + 2);
                    } else {
                        playVideoAt(0);
                    }
                } else if (repeatMode == 1) {
                    playVideoAt(currentIndex);
                } else {
                    // Mode 0 leaves the player stopped at the end and only switches both buttons
                    // to the play icon.
                    playButton.setBackgroundResource(R.drawable.floatvp_play_1);
                    playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
                }
            }
        });
        // Every event first goes to the pinch and tap detectors, then the handler drags the window
        // by the finger's movement. It always returns false.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            public double startRawX;
            public double startRawY;
            public double startLeft;
            public double startTop;
            // This is the same object as windowParams, not a copy, so sizes and positions set
            // elsewhere are read here. It is captured when createPopupView runs, after onCreate
            // has assigned windowParams.
            public WindowManager.LayoutParams params = windowParams;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    // Records where the window and the finger were when the touch began. Each
                    // later move is measured from these values.
                    case MotionEvent.ACTION_DOWN:
                        startLeft = params.x;
                        startTop = params.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        return false;
                    // ACTION_UP and all other actions fall through and change nothing.
                    case MotionEvent.ACTION_UP:
                    default:
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // The new offset is the starting offset plus the finger's travel. A start
                        // x of 50 with the finger going from rawX 300 to 420 gives x = 170.
                        params.x = (int) (startLeft + (event.getRawX() - startRawX));
                        params.y = (int) (startTop + (event.getRawY() - startRawY));
                        // Keep the popup within half the screen size from the centre
                        if (!fullScreen) {
                            // Outside fullscreen, y is bounded by half of shortSide and x by half
                            // of longSide, so shortSide 2340 limits y to ±1170. In fullscreen the
                            // two bounds swap axes.
                            if (params.y > shortSide / 2) {
                                params.y = shortSide / 2;
                            }
                            if (params.y < -shortSide / 2) {
                                params.y = -shortSide / 2;
                            }
                            if (params.x > longSide / 2) {
                                params.x = longSide / 2;
                            }
                            if (params.x < -longSide / 2) {
                                params.x = -longSide / 2;
                            }
                        } else {
                            if (params.y > longSide / 2) {
                                params.y = longSide / 2;
                            }
                            if (params.y < -longSide / 2) {
                                params.y = -longSide / 2;
                            }
                            if (params.x > shortSide / 2) {
                                params.x = shortSide / 2;
                            }
                            if (params.x < -shortSide / 2) {
                                params.x = -shortSide / 2;
                            }
                        }
                        // Applies the clamped position to the live window.
                        windowManager.updateViewLayout(popupView, params);
                        return false;
                }
            }
        });
        try {
            windowManager.addView(popupView, windowParams);
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    /**
     * Registers a Home-key callback with HelperTask. Long presses do nothing. A Home press leaves
     * fullscreen unless sessionState is 1000. If the popup is not fullscreen, exitFullscreen only
     * re-enables the controls. onDestroy calls stopWatch.
     */
    public final void startHomeKeyWatcher() {
        homeKeyWatcher = new HelperTask(this);
        homeKeyWatcher.setCallback(new HelperCallback() {
            @Override
            public void onHomeLongPressed() {
            }

            @Override
            public void onHomePressed() {
                if (sessionState != 1000) {
                    exitFullscreen();
                }
            }
        });
        homeKeyWatcher.startWatch();
    }

    /**
     * Makes the service foreground from onCreate, with a bare notification under id 900, before
     * any window work. From API 26 the channel must exist before the notification that names it is
     * posted.
     */
    public final void promoteToForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
                notificationManager.createNotificationChannel(channel);
                Notification note = new Notification.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.floatvp_notification)
                        .setContentTitle("Video Popup PLayer(1)")
                        .setChannelId(channelId)
                        .build();
                note.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(900, note);
            } else {
                Notification note = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.floatvp_notification)
                        .setContentTitle("Video Popup PLayer(1)")
                        .build();
                note.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(900, note);
            }
        }
    }

    /**
     * Cancels the pending hide, saves the position, index and subtitle flags to the statics, and
     * marks sessionState as 1000. It then either hands playback to background audio or posts a
     * notification and stops. Any exception along the way ends the method silently.
     */
    public final void minimizeToBackground() {
        delayHandler.removeCallbacks(hideControlsTask);
        try {
            // The position has to be saved before startBackgroundAudio runs, because that method
            // seeks the new player to savedSeekPosition.
            savedSeekPosition = videoView.getCurrentPosition();
            sessionState = 1000;
            savedIndex = currentIndex;
            savedSubtitlesOn = subtitlesOn;
            savedSubtitlesFlag = hasSubtitleTracks;
            if (subsBox != null) {
                subsBox.setPlayer(null);
            }
            // The popup is removed before the audio starts, so only the sound continues.
            if (keepPopup) {
                windowManager.removeView(popupView);
                startBackgroundAudio();
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.minimize,
                        Toast.LENGTH_LONG).show();
                // showNotification still needs currentVideoPath, so it runs before the service
                // stops.
                showNotification(1);
                windowManager.removeView(popupView);
                stopSelf();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves fullscreen by sizing the window from a dp width, using the portrait width for tall
     * videos and the landscape width otherwise, with height = width ÷ aspectRatio. For example, a
     * 600 px width at aspect 1.5 gives 400 px. When the popup is not fullscreen, it only
     * re-enables and un-dims every control.
     */
    public void exitFullscreen() {
        if (fullScreen) {
            fullScreen = false;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(
                    R.drawable.floatvp_floatvp_screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(
                    R.drawable.floatvp_floatvp_screen_zoomin_popup);
            if (videoHeight > videoWidth) {
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.CENTER;
                windowParams.width = dpToPx(AppState.portraitWidthDp);
                windowParams.height = (int) (windowParams.width / aspectRatio);
                windowParams.screenOrientation =
                        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                videoView.setSurfaceSize(windowParams.width, windowParams.height);
                // updateViewLayout throws IllegalArgumentException when the view is not attached
                // to the window manager. Only this tall-video branch catches it.
                try {
                    windowManager.updateViewLayout(popupView, windowParams);
                } catch (IllegalArgumentException ignored) {
                }
            } else {
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.CENTER;
                windowParams.width = dpToPx(AppState.landscapeWidthDp);
                windowParams.height = (int) (windowParams.width / aspectRatio);
                windowParams.screenOrientation =
                        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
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
     * onPrepared calls this with each new player. Usually it re-applies the current mute state,
     * because a fresh player starts at full volume. When reloadVideo has set switchingSource, it
     * clears that flag and flips muted instead, so each sound-button press swaps between the mute
     * and volume icons.
     */
    public final void toggleMute(MediaPlayer player) {
        if (switchingSource) {
            switchingSource = false;
            if (!muted) {
                player.setVolume(0.0f, 0.0f);
                soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
                muted = true;
            } else {
                soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
                player.setVolume(100.0f, 100.0f);
                muted = false;
            }
        } else if (muted) {
            player.setVolume(0.0f, 0.0f);
            soundButton.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
            soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_mute_blue_60);
        } else {
            soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
            soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
            player.setVolume(100.0f, 100.0f);
        }
    }

    /**
     * Advances background audio within the playlist by reusing audioPlayer and playing the given
     * entry from its start. Failure is detected the same way as in startBackgroundAudio. An index
     * outside the list throws at get before any field changes, and the outer catch ignores it.
     */
    public final void startAudioOnly(int index) {
        try {
            String uri = playlist.get(index).getVideo().getPath();
            currentUri = uri;
            currentIndex = index;
            currentVideoPath = uri;
            try {
                // A used MediaPlayer has to be reset to the idle state before setDataSource will
                // accept a new source.
                audioPlayer.reset();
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
            audioPlayer.start();
            // A player that is not playing right after start is taken to mean the format can't be
            // played in the background. The player is released, a notification is shown and the
            // service stops.
            if (!audioPlayer.isPlaying()) {
                audioFailed = true;
                audioPlayer.release();
                showNotification(1);
                Toast.makeText(getApplicationContext(),
                        "Audio Format Not Supported in background for this video.",
                        Toast.LENGTH_LONG).show();
                stopSelf();
            } else {
                try {
                    if (muted) {
                        audioPlayer.setVolume(0.0f, 0.0f);
                    }
                } catch (Exception ignored) {
                }
                startForegroundNotification(44);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates a new MediaPlayer for the current file, seeks it to savedSeekPosition and starts it.
     * If it plays, the mute state is re-applied, the audio pauses again if the video had been
     * paused, the service goes foreground, and a completion listener continues the playlist.
     */
    public void startBackgroundAudio() {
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
        // prepare() is synchronous, so the player is already prepared when seekTo and start run.
        audioPlayer.seekTo(savedSeekPosition);
        audioPlayer.start();
        if (!audioPlayer.isPlaying()) {
            audioFailed = true;
            audioPlayer.release();
            showNotification(1);
            Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio, Toast.LENGTH_LONG).show();
            stopSelf();
        } else {
            try {
                if (muted) {
                    audioPlayer.setVolume(0.0f, 0.0f);
                }
                // The video view still reports its state after the popup is removed. If the video
                // was paused, the audio pauses too, so minimizing a paused video stays silent.
                if (!videoView.isPlaying()) {
                    audioPlayer.pause();
                }
            } catch (Exception ignored) {
            }
            startForegroundNotification(44);
            Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
            // Uses the same skip-selected navigation as the video completion listener, but through
            // startAudioOnly. In mode 0 the audio simply ends.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (repeatMode == 2) {
                        if (currentIndex >= playlist.size() - 1) {
                            startAudioOnly(0);
                        } else if (!playlist.get(currentIndex + 1).isSelected()) {
                            startAudioOnly(currentIndex + 1);
                        } else if (currentIndex < playlist.size() - 2) {
                            startAudioOnly(currentIndex + 2);
                        } else {
                            startAudioOnly(0);
                        }
                    } else if (repeatMode == 1) {
                        startAudioOnly(currentIndex);
                    }
                }
            });
        }
    }

    /**
     * The icon shows the action the button will take next, so a pause icon appears while the video
     * is playing.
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
     * Makes the given entry current, clears the error marker, loads it, resets both bars, starts
     * playback and restarts the progress loop. An index outside the playlist throws at get before
     * any field changes, and the catch leaves playback as it was.
     */
    public final void playVideoAt(int index) {
        try {
            String uri = playlist.get(index).getVideo().getPath();
            currentUri = uri;
            currentIndex = index;
            currentVideoPath = uri;
            // Setting errorMode back to 1 means that after any successful switch, playPrevious no
            // longer steps back an extra entry.
            errorMode = 1;
            videoView.setVideoURI(Uri.parse(currentVideoPath));
            seekBar.setProgress(0);
            seekBar.setMax(100);
            seekBarPortrait.setProgress(0);
            seekBarPortrait.setMax(100);
            videoView.start();
            updateTitle();
            startProgressUpdates();
            playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Mode 0 shows the pause-one icon, mode 1 the repeat-one icon and mode 2 the repeat-list icon.
     * Any other value leaves the icons unchanged.
     */
    public final void updateRepeatIcons() {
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
     * Shows only the file name, so "/v/a.mp4" shows "a.mp4". A null path leaves the old title in
     * place.
     */
    public void updateTitle() {
        if (currentVideoPath != null) {
            String name = new File(currentVideoPath).getName();
            nameView.setText(name);
        }
    }

    /**
     * Pauses whichever player is active when a call rings or is answered, and sets pausedByCall.
     * When the line goes idle, playback resumes only if a call paused it.
     */
    public final void listenPhoneState() {
        // In background mode (sessionState 1000) only audioPlayer is paused, and only while
        // audioFailed is FALSE. Otherwise the video view is paused and both play buttons switch to
        // the play icon.
        phoneState = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (sessionState == 1000) {
                        // audioFailed is a Boolean, so it is checked for null before being
                        // unboxed.
                        if (audioFailed != null && !audioFailed && audioPlayer != null) {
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
                        playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
                    pausedByCall = false;
                    if (sessionState != 1000) {
                        videoView.start();
                        playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
                        playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
                    } else if (audioFailed != null && !audioFailed && audioPlayer != null) {
                        audioPlayer.start();
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (sessionState == 1000) {
                        if (audioFailed != null && !audioFailed && audioPlayer != null && audioPlayer.isPlaying()) {
                            pausedByCall = true;
                            audioPlayer.pause();
                        }
                    } else if (videoView != null && videoView.isPlaying()) {
                        pausedByCall = true;
                        playButton.setBackgroundResource(R.drawable.floatvp_play_1);
                        playButtonPortrait.setBackgroundResource(R.drawable.floatvp_play_1);
                        videoView.pause();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneState, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Sends embedded timed-text cues to subtitleTextView. onPrepared installs it only when
     * hasSubtitleTracks is set and the API level is 16 or higher.
     */
    public void attachSubtitleListener(MediaPlayer player) {
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                // A null sample marks the end of a cue, so the line is cleared.
                if (text == null) {
                    subtitleTextView.setText("");
                    return;
                }
                // A cue whose text is null also clears the line instead of showing stale text.
                if (text.getText() != null) {
                    subtitleTextView.setText(text.getText());
                } else {
                    subtitleTextView.setText("");
                }
            }
        });
    }

    /**
     * If the top bar and either bottom bar are showing, everything is hidden. Otherwise the top
     * bar is shown together with one bottom bar. Wide or square videos get the landscape bar. Tall
     * videos get it only when the pinch width exceeds the landscape default width, so before any
     * pinch, when popupWidth is 0, they get the portrait bar.
     */
    public void toggleControls() {
        if (upLayout.isShown() && (bottomLayout.isShown() || bottomLayoutPortrait.isShown())) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            return;
        }
        if (videoHeight <= videoWidth) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.invalidate();
        } else if (popupWidth > dpToPx(AppState.landscapeWidthDp)) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayoutPortrait.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.VISIBLE);
        }
        upLayout.setVisibility(View.VISIBLE);
        upLayout.invalidate();
    }

    /**
     * Schedules the first tick of progressUpdater, which then re-posts itself.
     */
    public void startProgressUpdates() {
        uiHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Hides the controls and detaches the external subtitles, then picks the next entry using the
     * same skip-selected rule as repeat-all. With five entries, index 2 moves to 3, or to 4 if
     * entry 3 is selected, and index 4 wraps to 0.
     */
    public final void playNext() {
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);
        upLayout.setVisibility(View.GONE);
        if (subsBox != null) {
            subsBox.setText("");
            subsBox.setVisibility(View.GONE);
            subsBox.setPlayer(null);
        }
        if (currentIndex >= playlist.size() - 1) {
            playVideoAt(0);
        } else if (!playlist.get(currentIndex + 1).isSelected()) {
            playVideoAt(currentIndex + 1);
        } else if (currentIndex < playlist.size() - 2) {
            playVideoAt(currentIndex + 2);
        } else {
            playVideoAt(0);
        }
    }

    /**
     * The sound button's handler. It reloads the same file at the same position and sets
     * switchingSource, so the onPrepared that follows calls toggleMute and flips the mute state.
     */
    public final void reloadVideo() {
        switchingSource = true;
        try {
            // The position is read before setVideoURI, because loading the source again resets it.
            int position = videoView.getCurrentPosition();
            Uri uri = Uri.parse(currentVideoPath);
            if (subsBox != null) {
                subsBox.setPlayer(null);
            }
            videoView.setVideoURI(uri);
            videoView.seekTo(position);
            playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
            videoView.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows subtitleLabels as a single-choice list. The checked item is selectedTrack minus
     * (subtitleTrackCount − 1). For tracks [video, audio, text, text], subtitleTrackCount is 2, so
     * raw track 2 checks "Track 1". A selectedTrack of 0 gives −1, which checks nothing.
     */
    public void showSubtitleDialog() {
        int offset;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        String[] labels = new String[subtitleLabels.size()];
        subtitleLabels.toArray(labels);
        offset = selectedTrack - (subtitleTrackCount - 1);
        builder.setSingleChoiceItems(labels, offset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Maps the list position back to a raw index. In the same example, position 1
                // gives track 2. Choosing "Disable" (position 0) only hides the text view and sets
                // selectedTrack to 1, so the next opening checks "Disable".
                selectedTrack = subtitleTrackCount - 1 + index;
                if (index == 0) {
                    subtitleTextView.setVisibility(View.GONE);
                } else {
                    subtitleTextView.setVisibility(View.VISIBLE);
                    // trackPlayer is the player that onInfo last read, so the raw index refers to
                    // its track list.
                    trackPlayer.selectTrack((index + (subtitleTrackCount - 1)));
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // A Service has no activity window, so the dialog needs a system window type before it can
        // show over other apps; from Android O apps may only use the overlay type.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Buttons from the landscape and portrait bars share the same handlers. The sound button
     * reloads the video, and the mute flip happens later in toggleMute. bottomLayoutPortrait is
     * registered but falls through to default.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.repeat_btn:
            case R.id.repeat_btn_portrait:
                cycleRepeatMode();
                updateRepeatIcons();
                return;
            case R.id.sound_btn:
            case R.id.sound_btn_portrait:
                reloadVideo();
                return;
            case R.id.backword_btn:
            case R.id.backword_btn_portrait:
                playPrevious();
                return;
            case R.id.play_btn:
            case R.id.play_btn_portrait:
                togglePlayPause();
                return;
            case R.id.forword_btn:
            case R.id.forword_btn_portrait:
                playNext();
                return;
            case R.id.cross:
                closePopup();
                return;
            case R.id.minimize:
                minimizeToBackground();
                return;
            case R.id.app:
                openMainActivity();
                return;
            case R.id.fullscreenplayer:
            case R.id.fullscreenplayer_portrait:
                enterFullscreen();
                return;
            case R.id.subtitle_btn:
                showSubtitleDialog();
                return;
            default:
        }
    }

    /**
     * The order matters here. The notification manager has to exist before promoteToForeground,
     * timeFormatter and settings before createPopupView, and windowParams and windowManager before
     * the popup is added. The home watcher and call listener start last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        promoteToForeground();
        timeFormatter = new TimeFormatter();
        WindowManager windowManagerObj = (WindowManager) getSystemService(WINDOW_SERVICE);
        settings = PreferenceStore.getInstance(this);
        // The display size is read once here, so later rotations do not update longSide or
        // shortSide.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            shortSide = windowManagerObj.getDefaultDisplay().getWidth();
            longSide = windowManagerObj.getDefaultDisplay().getHeight();
        } else {
            longSide = windowManagerObj.getDefaultDisplay().getWidth();
            shortSide = windowManagerObj.getDefaultDisplay().getHeight();
        }
        new ScreenHelper(this);
        gestureDetector = new GestureDetector(this, new GestureListener());
        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY. Older versions use
        // TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE lets key input go to the app underneath while the popup still
        // receives touches on itself.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The setting chooses between FLAG_LAYOUT_IN_SCREEN and FLAG_LAYOUT_NO_LIMITS. The latter
        // lets the window extend past the screen edges.
        if (settings.isPopupInsideScreenEnabled()) {
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType, flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        windowParams.gravity = Gravity.CENTER;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createPopupView();
        startHomeKeyWatcher();
        listenPhoneState();
    }

    /**
     * Stops the Home-key watcher, the progress updates and the call-state listener.
     */
    @Override
    public void onDestroy() {
        if (homeKeyWatcher != null) {
            homeKeyWatcher.stopWatch();
        }
        uiHandler.removeCallbacks(progressUpdater);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneState, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /**
     * Builds the subtitle choices from the player's tracks on the first info event of each player
     * while embedded subtitles are enabled, so later events keep the user's choice. The event is
     * always reported as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only the first timed-text track found is selected automatically, so subtitles appear by
        // default when a video has any.
        boolean first = true;
        // Comparing with trackPlayer limits the scan to one pass per player. Every later info
        // event from the same player leaves the labels and choice as they are.
        if (hasSubtitleTracks && mp != trackPlayer) {
            trackPlayer = mp;
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
            if (!subtitleLabels.isEmpty()) {
                subtitleLabels.clear();
            }
            // Resets the choice and the offset, then puts "Disable" back at position 0 before the
            // tracks are scanned.
            selectedTrack = 0;
            subtitleLabels.add(0, "Disable");
            subtitleTrackCount = 0;
            // Timed-text tracks are listed after the other tracks counted so far
            for (int i = 0; i < trackInfo.length; ++i) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    subtitleTrackCount++;
                }
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    // The label's list position is the track index minus the count of the other
                    // tracks seen so far, minus one. With track types [1, 2, 3, 3], index 2 lands
                    // at position 1 ("Track 1") and index 3 at position 2, giving Disable, Track
                    // 1, Track 2. A metadata or unknown track before them is counted too, or the
                    // position would be larger than the list size and add would throw.
                    subtitleLabels.add(i - (subtitleTrackCount - 1),
                            "Track " + (i - (subtitleTrackCount - 1)) + " - [" + trackInfo[i].getLanguage() + "]");
                    if (first) {
                        mp.selectTrack(i);
                        selectedTrack = i;
                        first = false;
                    }
                }
                // Other track types are counted after the timed-text check, so each one shifts
                // only the timed-text tracks that come after it.
                if (trackInfo[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && trackInfo[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTrackCount++;
                }
            }
            // With no timed-text track, selectedTrack stays 0 and both the subtitle line and its
            // button are hidden.
            if (selectedTrack != 0) {
                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            } else {
                subtitleTextView.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        return true;
    }

    /**
     * The service is only ever started, never bound, so it returns no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles every start intent. It reads the mode, attaches the shared playlist, clears the
     * external subtitles, schedules the 5-second hide, and resumes a video a call had paused. It
     * then restores a saved session, takes playback back from background audio, or loads the
     * selected entry. Finally it installs the info and prepared listeners.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mode = intent.getStringExtra("mode");
        playlist = PlayerDefaults.videoList;
        if (subsBox != null) {
            subsBox.setText("");
            subsBox.setVisibility(View.GONE);
            subsBox.setPlayer(null);
        }
        try {
            // hideControlsTask is assigned in createPopupView during onCreate, so it is set before
            // the first start command.
            delayHandler.postDelayed(hideControlsTask, 5000);
        } catch (Exception ignored) {
        }
        if (pausedByCall) {
            videoView.start();
            playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
        }
        if (sessionState == 2000) {
            if (keepPopup) {
                try {
                    // Brings the popup back, then takes the audio's current position as the resume
                    // point before stopping and releasing the background player. This way the
                    // video continues where the audio left off.
                    windowManager.addView(popupView, windowParams);
                } catch (WindowManager.BadTokenException ignored) {
                }
                savedSeekPosition = audioPlayer.getCurrentPosition();
                audioPlayer.stop();
                audioPlayer.release();
                // The video view's own player is not muted, so the icon and flag are reset to
                // match.
                if (muted) {
                    soundButton.setBackgroundResource(R.drawable.floatvp_volume_icon);
                    soundButtonPortrait.setBackgroundResource(R.drawable.floatvp_volume_icon);
                    muted = false;
                }
                if (fullScreen) {
                    exitFullscreen();
                }
            }
            try {
                // Reloads the current file, seeks to the saved point and starts playback. Any
                // failure is ignored.
                videoView.setVideoURI(Uri.parse(currentVideoPath));
                videoView.seekTo(savedSeekPosition);
                playButton.setBackgroundResource(R.drawable.floatvp_pause_1);
                playButtonPortrait.setBackgroundResource(R.drawable.floatvp_pause_1);
                videoView.start();
                updateTitle();
                startProgressUpdates();
            } catch (Exception ignored) {
            }
        } else {
            // Outside state 2000, the index always comes from PlayerDefaults.selectedIndex,
            // overwriting whatever was current.
            currentIndex = PlayerDefaults.selectedIndex;
            if (audioFailed != null && !audioFailed) {
                // When returning from background audio with keepPopup set, the popup is re-added
                // and the audio position is kept before the audio player is released.
                if (keepPopup && sessionState == 1000) {
                    windowManager.addView(popupView, windowParams);
                    savedSeekPosition = audioPlayer.getCurrentPosition();
                    audioPlayer.stop();
                    audioPlayer.release();
                }
            }
            // Only "popup" mode loads the selected entry. Its playback starts further down, after
            // the state update.
            if (mode.equals("popup")) {
                String videoPath = playlist.get(PlayerDefaults.selectedIndex).getVideo().getPath();
                videoView.setVideoURI(Uri.parse(videoPath));
                currentVideoPath = videoPath;
            }
        }
        // The state moves on after the handoff. 2000 becomes 3, and if background audio had
        // failed, keepPopup is read again and the failure flag is cleared. 1000 becomes 3 only
        // when keepPopup is set.
        if (sessionState == 2000) {
            if (audioFailed != null && audioFailed) {
                keepPopup = settings.isPlayInBackgroundEnabled();
                audioFailed = Boolean.FALSE;
            }
            sessionState = 3;
        } else {
            if (keepPopup && sessionState == 1000) {
                sessionState = 3;
            }
            if (mode.equals("popup")) {
                videoView.start();
                seekBar.setProgress(0);
                seekBar.setMax(100);
                seekBarPortrait.setProgress(0);
                seekBarPortrait.setMax(100);
                updateTitle();
                startProgressUpdates();
            }
        }
        // The info listener is registered only on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);
        }
        // Runs each time a source finishes preparing. It attaches embedded and external subtitles,
        // reads the video size, fits the window to the new aspect ratio, re-applies the mute state
        // and shows the top bar.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // OnTimedTextListener exists from API 16, hence the version check.
                if (hasSubtitleTracks && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    attachSubtitleListener(mp);
                }
                // Looks for a .srt file with the video's base name. If it exists, subsBox gets the
                // player and the file. If not, the box is cleared, hidden and given a null source.
                if (subtitlesOn && currentVideoPath != null) {
                    String subPath = subtitlePathFor(currentVideoPath);
                    if (AppState.fileExists(subPath)) {
                        subsBox.setVisibility(View.VISIBLE);
                        subsBox.setPlayer(mp);
                        subsBox.setSubtitleSource(subtitlePathFor(currentVideoPath), "application/x-subrip");
                    } else {
                        subsBox.setText("");
                        subsBox.setVisibility(View.GONE);
                        subsBox.setPlayer(mp);
                        subsBox.setSubtitleSource(null, "application/x-subrip");
                    }
                }
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();
                aspectRatio = videoWidth / (float) videoHeight;
                // Fits a new video to fullscreen with the same rule as enterFullscreen: height
                // longSide, width height × aspect, clamped to shortSide.
                if (fullScreen) {
                    windowParams.x = 0;
                    windowParams.y = 0;
                    windowParams.gravity = Gravity.CENTER;
                    windowParams.height = longSide;
                    windowParams.width =
                            (int) (windowParams.height * aspectRatio);
                    if (windowParams.width > shortSide) {
                        windowParams.width = shortSide;
                        windowParams.height =
                                (int) (windowParams.width / aspectRatio);
                    }
                    videoView.setSurfaceSize(windowParams.width,
                            windowParams.height);
                    fullscreenButton.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
                    fullscreenButtonPortrait.setBackgroundResource(R.drawable.floatvp_floatvp_screen_zoomin_popup);
                    windowManager.updateViewLayout(
                            popupView,
                            windowParams);
                } else if (videoHeight > videoWidth) {
                    windowParams.width = dpToPx(AppState.portraitWidthDp);
                    windowParams.height =
                            (int) (windowParams.width / aspectRatio);
                    videoView.setSurfaceSize(windowParams.width,
                            windowParams.height);
                    windowManager.updateViewLayout(
                            popupView,
                            windowParams);
                    bottomLayout.setVisibility(View.GONE);
                    bottomLayoutPortrait.setVisibility(View.VISIBLE);
                } else {
                    windowParams.width = dpToPx(AppState.landscapeWidthDp);
                    windowParams.height =
                            (int) (windowParams.width / aspectRatio);
                    videoView.setSurfaceSize(windowParams.width,
                            windowParams.height);
                    windowManager.updateViewLayout(
                            popupView,
                            windowParams);
                    bottomLayoutPortrait.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
                // The mute state is applied to each newly prepared player, which is also where a
                // mute flip from reloadVideo takes effect.
                toggleMute(mp);
                upLayout.setVisibility(View.VISIBLE);
            }
        });
        updateRepeatIcons();
        // START_NOT_STICKY means the system will not recreate the service after killing it, so
        // onStartCommand never receives a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Cycles 0 → 1 → 2 → 0.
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
     * Progress changes are ignored. Seeking happens only when the thumb is released.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater so it does not move the thumb while the user drags.
        uiHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        uiHandler.removeCallbacks(progressUpdater);
        // Converts the 0–100 thumb value back to a position within the duration through
        // progressToPosition, seeks there, and then restarts the updater.
        videoView.seekTo(timeFormatter.progressToPosition(seekBar.getProgress(), videoView.getDuration()));
        startProgressUpdates();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Assigned in createPopupView. It is null until onCreate has run.
     */
    public Runnable hideControlsTask;

    /**
     * Opens the app's main screen only when AppState.canOpenApp allows it. A Service context needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity, and ACTION_MAIN with CATEGORY_LAUNCHER launches
     * it the way the launcher would.
     */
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

    /**
     * Hides the controls, detaches the subtitles, and moves back one entry, skipping a selected
     * one and wrapping to the end. With four entries, index 0 goes to 3, or to 2 if entry 3 is
     * selected, and index 1 with entry 0 selected goes to 3.
     */
    public final void playPrevious() {
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);
        upLayout.setVisibility(View.GONE);
        if (subsBox != null) {
            subsBox.setText("");
            subsBox.setVisibility(View.GONE);
            subsBox.setPlayer(null);
        }
        // The error listener has already moved currentIndex forward past the failed entry.
        // Stepping back once here means that an error at index 2, which left the index at 3, makes
        // previous play index 1.
        if (errorMode == 2) {
            --currentIndex;
        }
        if (currentIndex <= 0) {
            if (!playlist.get(playlist.size() - 1).isSelected()) {
                playVideoAt(playlist.size() - 1);
            } else {
                playVideoAt(playlist.size() - 2);
            }
        } else if (!playlist.get(currentIndex - 1).isSelected()) {
            playVideoAt(currentIndex - 1);
        } else if (currentIndex > 1) {
            playVideoAt(currentIndex - 2);
        } else {
            playVideoAt(playlist.size() - 1);
        }
    }

    /**
     * Like showNotification, but it calls startForeground with the given id so background audio
     * keeps the service alive. Its PendingIntent uses request code 5 and the NEW_TASK flag. It
     * also needs currentVideoPath to be set.
     */
    public Notification startForegroundNotification(int tag) {
        Intent intent = new Intent(this, FLOATVP_OpenVideoPlayerMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5, intent, 0);
        File videoFile = new File(currentVideoPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle("Video Popup Player(1)")
                    .setContentText(videoFile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification)
                    .setChannelId(channelId)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Video Popup Player(1)")
                    .setContentText(videoFile.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.floatvp_notification)
                    .build();
        }
        startForeground(tag, notification);
        return notification;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, so 300 dp at density 2.625 gives
     * 787.5 + 0.5, which becomes 788.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Stops both handlers, detaches the subtitles, clears the static path, updates the
     * PlayerDefaults popup counters, removes the window and stops the service. An exception
     * partway through skips the remaining steps.
     */
    public final void closePopup() {
        uiHandler.removeCallbacks(progressUpdater);
        delayHandler.removeCallbacks(hideControlsTask);
        try {
            if (subsBox != null) {
                subsBox.setPlayer(null);
            }
            currentVideoPath = null;
            PlayerDefaults.popupState = 1;
            PlayerDefaults.popupCount -= 1;
            windowManager.removeView(popupView);
            stopSelf();
        } catch (Exception ignored) {
        }
    }

    /**
     * Pinch-resizes the popup. Width and height are scaled by the same factor, so the aspect ratio
     * is kept apart from integer truncation. A new size is applied only while the width exceeds
     * the default dp width for the video's orientation and the height stays below shortSide.
     */
    public class ScaleListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous event, so multiplying accumulates
            // the size. An 800×450 start scaled by 1.1 gives 880×495.
            popupWidth = (int) (popupWidth * detector.getScaleFactor());
            popupHeight = (int) (popupHeight * detector.getScaleFactor());
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            if (videoHeight > videoWidth) {
                if (popupWidth > dpToPx(AppState.portraitWidthDp)
                        && popupHeight < shortSide) {
                    windowParams.width = popupWidth;
                    windowParams.height = popupHeight;
                    videoView.setSurfaceSize(windowParams.width,
                            windowParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(
                            windowParams.width,
                            windowParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(
                            popupView,
                            windowParams);
                }
                // Returning true tells the detector the factor was used, so the next factor is
                // measured from this event.
                return true;
            }
            if (popupWidth > dpToPx(AppState.landscapeWidthDp)
                    && popupHeight < shortSide) {
                windowParams.width = popupWidth;
                windowParams.height = popupHeight;
                videoView.setSurfaceSize(windowParams.width,
                        windowParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(
                        windowParams.width,
                        windowParams.height));
                videoFrame.requestLayout();
                videoFrame.invalidate();
                windowManager.updateViewLayout(
                        popupView,
                        windowParams);
            }
            return true;
        }

        /**
         * Seeds the working size from the video view as it is now and hides the controls.
         * Returning true accepts the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            popupWidth = videoView.getWidth();
            popupHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Turns taps on the popup into showing or hiding the controls.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Removing the pending hide before posting a new one leaves exactly one hide timer,
            // restarted at 5 seconds on each tap.
            delayHandler.removeCallbacks(hideControlsTask);
            delayHandler.postDelayed(hideControlsTask, 5000);
            toggleControls();
            return true;
        }
    }
}
