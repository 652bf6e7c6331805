/*
 * Plays one video stream full screen in landscape: a MediaPlayer draws onto the ScaleController's
 * surface, and a ViewFlipper holds the overlays (buttons, volume, channel gallery, loading pages)
 * that hide themselves through delayed MSG_HIDE messages. A stream taken from the launch or a new
 * intent goes through playCurrentStream, which builds a fresh player and session and either
 * prepares at once or parks the URL until surfaceCreated. The prepare, buffering and MSG_CHECK
 * paths decide when playback has really begun and then call hideLoadingPage, which tells the
 * session to play. Blocking player calls (start, pause, seek, position polling) run in order on
 * one scheduled executor thread, and UI updates come back to the main thread through mainHandler.
 * Screen-off, lost connectivity, loss of the surface, onStop, completion of a stream with a
 * non-negative Duration, and a third player error all end the activity.
 */
package com.norvolin.tvlib.app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvolin.tvlib.ChannelListAdapter;
import com.norvolin.tvlib.ClipListAdapter;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.CastProvider;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.utils.AbstractController;
import com.norvolin.tvlib.utils.AdController;
import com.norvolin.tvlib.utils.ChannelsController;
import com.norvolin.tvlib.utils.ChannelsController.ChannelsBrowserActivity;
import com.norvolin.tvlib.utils.DeviceDetectUtil;
import com.norvolin.tvlib.utils.ScaleController;
import com.norvolin.tvlib.utils.StatusBarHelper;
import com.norvolin.tvlib.utils.TimeSeekDrawable;
import com.norvolin.tvlib.utils.VolumeController;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for player, surface, seek bar, click and touch events, and as the
 * Hideable whose scheduleHide and cancelHide the overlay controllers call to keep or drop the
 * overlay.
 */
public class FullscreenActivity extends ChannelsBrowserActivity implements OnErrorListener, OnCompletionListener, OnPreparedListener, OnBufferingUpdateListener, OnSeekCompleteListener, SurfaceHolder.Callback,
        SeekBar.OnSeekBarChangeListener, OnClickListener, AbstractController.Hideable, OnTouchListener {

    private static final String   SCALE_MODE                   = "ScaleMode";
    /**
     * Message codes for mainHandler: MSG_HIDE collapses the overlay, MSG_SEEK refreshes the
     * timeline, MSG_CHECK polls for the first played frame, and MSG_CONNECTION and MSG_FINISH come
     * from the broadcast receiver.
     */
    private static final int      MSG_HIDE                     = 1;
    private static final int      MSG_SEEK                     = 2;
    private static final int      MSG_CHECK                    = 3;
    private static final int      MSG_CONNECTION               = 4;
    private static final int      MSG_FINISH                   = 5;
    /**
     * Longer hide delay used while the channel gallery is open, and the retry interval for
     * MSG_HIDE while the wait indicator is still visible.
     */
    private static final int      PIP_HIDE_TIME_MS             = 10 * 1000;
    private static final int      DEFAULT_HIDE_TIMEOUT_MS      = 5 * 1000;
    /**
     * Serves as both the timeline refresh interval and the MSG_CHECK poll interval, so at 200 ms
     * each loop runs about five times a second.
     */
    private static final int      SEEKBAR_UPDATE_TIMEOUT_MS    = 200;
    /**
     * onError retries while the error count stays below this; with 3 the first two errors restart
     * preparation and the third shows a toast and finishes.
     */
    private static final int      ERRORS_MAX                   = 3;

    /**
     * Last visibility applied by showSeekIndikator, so the pause button and spinner are only
     * touched when the wanted state changes.
     */
    private boolean               mShowSeekIndicator;
    private MediaPlayer           mPlayer;
    private ViewFlipper           viewFlipper;
    /**
     * Set in surfaceCreated; until then the player has no display and playCurrentStream stores the
     * URL in mDelayedUrl instead of preparing.
     */
    private boolean               mSurfaceReady;
    private String                mDelayedUrl;
    private ImageView             qualityButton;

    /**
     * Taken from the stream in onNewIntent and handed to the loading page; the launch path in
     * onCreate does not set it, so it stays false there.
     */
    private boolean               mSkipBanner;
    /**
     * Seek target in milliseconds read from the seek bar on the main thread and consumed later by
     * mSeekWorker on the executor thread.
     */
    private int                   mSeekTo;
    /**
     * True while the user drags the timeline; MSG_SEEK then writes the playback position to the
     * secondary progress so the thumb is not moved under the finger.
     */
    private boolean               mTracking;
    private boolean               mPaused;
    /**
     * Reset for each stream; before it becomes true, buffering updates feed the loading page's
     * progress instead of the seek spinner.
     */
    private boolean               mPlayerPrepared;
    /**
     * Becomes true once playback is judged started (positive buffering before prepare, playing
     * after prepare, or MSG_CHECK seeing a position); it gates when the loading page may be
     * dropped.
     */
    private boolean               mBufferingComplete;
    /**
     * Seeking and buffering flags combine in showSeekIndikator; either one shows the spinner
     * unless playback is paused.
     */
    private boolean               mPlayerSeeking;

    private boolean               mPlayerBuffering;
    private VolumeController      volumeController;
    private VideoStream           mCurrentStream;
    private View                  mVodControls;
    private ImageView             mPauseButton;
    private SeekBar               mTimeline;
    private TimeSeekDrawable      mTimelineDrawable;
    private View                  mSeekIndicator;
    private TextView              mPreviewTitle;

    /**
     * Errors reported for the current stream, reset to zero whenever playCurrentStream starts a
     * new one.
     */
    private int                   mctErrors;
    /**
     * One session per played stream; sendStats flushes it and clears the reference so statistics
     * are sent once.
     */
    private VideoStream.Session   mCurrentSession;
    private ScaleController       mScaleController;
    private final IntentFilter    intentFilter                 = new IntentFilter();
    private View                  mWaitIndicator;
    protected AdController        mAdController;

    /**
     * Turns screen-off and connectivity broadcasts into handler messages so finishing happens on
     * the main thread; any other action is ignored.
     */
    private final BroadcastReceiver Receiver                   = new BroadcastReceiver() {
                                                                   @Override
                                                                   public void onReceive(Context context, Intent intent) {

                                                                       String action = intent.getAction();
                                                                       int msgCode = 0;
                                                                       if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                                                                           msgCode = MSG_FINISH;
                                                                       } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                                                                           msgCode = MSG_CONNECTION;
                                                                       } else {
                                                                           return;
                                                                       }
                                                                       mainHandler.sendEmptyMessage(msgCode);
                                                                   }
                                                               };

    /**
     * Drives every timed UI step; its messages are removed or re-sent by the hide, seek-refresh
     * and start-check loops below.
     */
    private final Handler         mainHandler                  = new Handler() {

                                                                   @Override
                                                                   public void handleMessage(Message msg) {
                                                                       switch (msg.what) {
                                                                       case MSG_CONNECTION:
                                                                           // Finishes only when network info exists and is
                                                                           // neither connected nor connecting; a null info
                                                                           // leaves playback running.
                                                                           NetworkInfo connected = TvApplication.getConnectedNetworkInfo();
                                                                           if (connected != null && !connected.isConnectedOrConnecting()) {
                                                                               finish();
                                                                           }
                                                                           break;
                                                                       case MSG_FINISH:
                                                                           finish();
                                                                           break;

                                                                       case MSG_HIDE:
                                                                           // While the wait indicator is up, hiding is
                                                                           // postponed by another PIP_HIDE_TIME_MS rather than
                                                                           // cancelled.
                                                                           if (mWaitIndicator.isShown()) {
                                                                               sendEmptyMessageDelayed(MSG_HIDE, PIP_HIDE_TIME_MS);
                                                                           } else {
                                                                               // Collapsing to the empty view also pauses the
                                                                               // channel preview if the gallery has been built.
                                                                               showView(R.id.fullscreen_main_empty);
                                                                               if (mChannels != null) {
                                                                                   mChannels.mPreview.Pause();
                                                                               }
                                                                           }
                                                                           break;
                                                                       case MSG_SEEK:
                                                                           // The refresh loop keeps itself alive only while the
                                                                           // timeline is visible: each pass reschedules
                                                                           // mProgressWorker, so once the controls are hidden
                                                                           // the next message stops the chain.
                                                                           if (mTimeline.isShown()) {
                                                                               try {
                                                                                   // Position in milliseconds read again here; the
                                                                                   // drawable gets whole seconds, so 65400 ms shows as
                                                                                   // 65.
                                                                                   int pos = getCurrentPosition();
                                                                                   if (mTracking) {
                                                                                       mTimeline.setSecondaryProgress(pos);
                                                                                   } else {
                                                                                       mTimeline.setProgress(pos);
                                                                                   }
                                                                                   mTimelineDrawable.setTimePosition(pos / 1000);
                                                                               } catch (Exception e) {
                                                                               }
                                                                               mExecutor.schedule(mProgressWorker, SEEKBAR_UPDATE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                                                                           }
                                                                           break;

                                                                       case MSG_CHECK:
                                                                           // Polling happens only while the loading page is up;
                                                                           // once it is gone the MSG_CHECK chain ends.
                                                                           if (mAdController.isShown()) {
                                                                               // From ICE_CREAM_SANDWICH on, a position past zero
                                                                               // counts as started; older versions rely on
                                                                               // isPlaying.
                                                                               boolean show = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getCurrentPosition() > 0 : isPlaying();
                                                                               if (!show) {
                                                                                   // Not started yet, so poll again after 200 ms until
                                                                                   // a frame has been played.
                                                                                   sendEmptyMessageDelayed(MSG_CHECK, SEEKBAR_UPDATE_TIMEOUT_MS);
                                                                               } else {
                                                                                   hideLoadingPage();
                                                                                   mBufferingComplete = true;
                                                                               }
                                                                           }
                                                                           break;

                                                                       default:
                                                                           super.handleMessage(msg);
                                                                       }
                                                                   }
                                                               };

    /**
     * Pause, resume, progress and seek workers run on the single executor thread, so they execute
     * in the order submitted; any exception from a player in the wrong state is swallowed.
     */
    private final Runnable        mPauseWorker                 = new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       try {
                                                                           mPlayer.pause();
                                                                       } catch (Throwable e) {
                                                                       }
                                                                   }
                                                               };

    private final Runnable        mResumeWorker                = new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       try {
                                                                           mPlayer.start();
                                                                       } catch (Throwable e) {
                                                                       }
                                                                   }
                                                               };

    /**
     * Posts MSG_SEEK back to mainHandler, so the timeline itself is always updated on the main
     * thread.
     */
    private final Runnable        mProgressWorker              = new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       try {
                                                                           Message msg = mainHandler.obtainMessage(MSG_SEEK);
                                                                           msg.arg1 = mPlayer.getCurrentPosition();
                                                                           mainHandler.sendMessage(msg);
                                                                       } catch (Throwable e) {
                                                                       }
                                                                   }
                                                               };

    /**
     * Reads mSeekTo when it runs, so the value set just before submission in onStopTrackingTouch
     * is used.
     */
    private final Runnable        mSeekWorker                  = new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       try {
                                                                           mPlayer.seekTo(mSeekTo);
                                                                       } catch (Throwable e) {
                                                                       }
                                                                   }
                                                               };

    static final private int      DIALOG_LOADING               = 1;

    /**
     * One thread keeps player commands ordered; shutdownNow in onDestroy drops any still pending,
     * including the progress loop.
     */
    private final ScheduledExecutorService mExecutor           = Executors.newSingleThreadScheduledExecutor();
    /**
     * Key in the default shared preferences holding the chosen quality, kept across streams and
     * launches.
     */
    private static final String   LOW_QUALITY                  = "LOW_QUALITY";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With stream authorization every incoming stream restarts playback, even one equal to the
        // current; without it only a different stream does, and the old session's stats are sent
        // first.
        VideoStream stream = VideoStream.getVideoStream(intent);
        if (stream != null && (TvApplication.useStreamAuthorization() || !stream.equals(mCurrentStream))) {
            sendStats();
            mSkipBanner = stream.skipBanner();
            mCurrentStream = stream;
            playCurrentStream();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sensor landscape, which allows either landscape side, is used from GINGERBREAD on; older
        // versions get fixed landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Registered here and unregistered in onDestroy.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(Receiver, intentFilter);

        Window window = getWindow();
        // An opaque window with no background and layout past the screen limits lets the video
        // fill the display; the screen is kept on.
        window.setFormat(PixelFormat.OPAQUE);
        window.setBackgroundDrawable(null);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.fullscreen_main2);

        mScaleController = new ScaleController(this);
        // PUSH_BUFFERS is the surface type older platform versions need for MediaPlayer output;
        // the callback drives mSurfaceReady and deferred start.
        SurfaceHolder surfaceHolder = mScaleController.VideoView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);

        viewFlipper = (ViewFlipper) findViewById(R.id.fullscreen_main_flipper);

        // Built through an overridable hook before playCurrentStream, which needs it for the
        // loading page.
        mAdController = createAdController(viewFlipper);

        findViewById(R.id.fullscreen_main_empty).setOnClickListener(this);
        View buttonFrame = findViewById(R.id.fullscreen_main_buttons);
        qualityButton = (ImageView) buttonFrame.findViewById(R.id.fullscreen_buttons_quality);
        qualityButton.setOnClickListener(this);
        mVodControls = findViewById(R.id.vod_controls);
        mSeekIndicator = findViewById(R.id.video_waiting);
        mPauseButton = (ImageView) mVodControls.findViewById(R.id.fullscreen_buttons_pause);
        mPauseButton.setOnClickListener(this);
        mTimeline = (SeekBar) mVodControls.findViewById(R.id.timeline);
        mTimeline.setOnSeekBarChangeListener(this);
        // The seek bar's own progress drawable is wrapped so it can also draw the time that
        // MSG_SEEK passes in.
        mTimelineDrawable = new TimeSeekDrawable(mTimeline.getProgressDrawable());
        mTimeline.setProgressDrawable(mTimelineDrawable);

        final Intent intent = getIntent();
        // Playback starts before the remaining views are wired, so everything playCurrentStream
        // touches (quality and pause buttons, seek indicator, ad and scale controllers) is set up
        // above this point.
        mCurrentStream = VideoStream.getVideoStream(intent);
        playCurrentStream();

        View channelsFrame = findViewById(R.id.fullscreen_main_channels);
        channelsFrame.setOnClickListener(this);
        mWaitIndicator = findViewById(R.id.mrss_waiting);

        View touchZone = findViewById(R.id.fullscreen_main_volume);
        touchZone.setOnClickListener(this);
        volumeController = new VolumeController(this, (ImageView) touchZone.findViewById(R.id.volume), this, (ImageView) touchZone.findViewById(R.id.volume_icon));

        buttonFrame.setOnClickListener(this);
        buttonFrame.findViewById(R.id.fullscreen_buttons_grid).setOnClickListener(this);
        buttonFrame.findViewById(R.id.fullscreen_buttons_volume).setOnClickListener(this);
        buttonFrame.findViewById(R.id.fullscreen_buttons_exit).setOnClickListener(this);
    }

    /**
     * Subclasses can return their own AdController for the same flipper.
     */
    protected AdController createAdController(ViewFlipper viewFlipper) {
        return new AdController(this, viewFlipper);
    }

    @Override
    public boolean onSearchRequested() {
        return true;
    }

    @Override
    public void prepareToPlay() {
        scheduleHideInternal(0);
        mSeekIndicator.setVisibility(View.GONE);

    }

    /**
     * Restarts playback of mCurrentStream from scratch: old player torn down, new one wired,
     * quality settled, session created, loading page shown and per-stream state reset.
     */
    @SuppressLint("NewApi")
    private void playCurrentStream() {
        hideStatusBar();
        // Any previous player is reset and then released; reset errors are ignored so release
        // still runs. The surface callback is detached while the view's visibility is toggled and
        // attached again afterwards.
        if (mPlayer != null) {
            try {
                mPlayer.reset();
            } catch (Throwable e) {
            }
            mPlayer.release();
            mPlayer = null;
            SurfaceHolder holder = mScaleController.VideoView.getHolder();
            holder.removeCallback(this);
            mScaleController.VideoView.setVisibility(View.INVISIBLE);
            mScaleController.VideoView.setVisibility(View.VISIBLE);

            holder.addCallback(this);

            System.gc();
        }
        // Every stream gets a new player with all listeners on this activity; without a surface
        // yet, surfaceCreated attaches the display later.
        mPlayer = new MediaPlayer();
        mPlayer.setOnVideoSizeChangedListener(mScaleController);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnErrorListener(this);
        if (mSurfaceReady) {
            mPlayer.setDisplay(mScaleController.VideoView.getHolder());
            mPlayer.setScreenOnWhilePlaying(true);
        }

        // An empty main Url means only the low stream exists. The toggle button appears only when
        // both URLs exist; otherwise the preference is forced, e.g. Url empty sets it true, Url
        // present with UrlLow empty sets it false.
        boolean lowQuality = TextUtils.isEmpty(mCurrentStream.Url);
        if (!lowQuality && !TextUtils.isEmpty(mCurrentStream.UrlLow)) {
            qualityButton.setVisibility(View.VISIBLE);
        } else {
            qualityButton.setVisibility(View.GONE);
            setLowQuality(lowQuality);
        }
        // Read back from the preference so a user's earlier toggle applies whenever both qualities
        // exist.
        lowQuality = isLowQuality();

        mCurrentSession = mCurrentStream.createSession(this, lowQuality);
        // A session with a bad URL ends the activity with a toast instead of showing the loading
        // page.
        if (mCurrentSession.IsBadUrl()) {
            Toast.makeText(this, R.string.cannot_open_channel, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mAdController.showLoadingPage(mCurrentStream, lowQuality, mSkipBanner);
            cancelHide();
            mPlayer.setLooping(false);
            // All per-stream flags are cleared so callbacks from the new player start from a known
            // state.
            mctErrors = 0;
            mPlayerPrepared = false;
            mPlayerSeeking = false;
            mPlayerBuffering = false;
            mBufferingComplete = false;
            mPaused = false;
            String streamUrl = mCurrentSession.getUrl();
            // Prepares now if the surface exists; otherwise surfaceCreated starts the stored URL.
            if (mSurfaceReady) {
                startStream(streamUrl);
            } else {
                mDelayedUrl = streamUrl;
            }
            mScaleController.selectChannel(mCurrentStream.ChannelId);
            // Image level 1 marks low quality on the quality button; pause level 0 shows the
            // playing state.
            qualityButton.setImageLevel(lowQuality ? 1 : 0);
            mPauseButton.setImageLevel(0);
            showSeekIndikator();
        }

    }

    /**
     * A null Url skips setDataSource and only prepares again with the source already set, which is
     * how onError retries; failures are only printed.
     */
    protected void startStream(String Url) {
        try {
            if (Url != null) {
                mPlayer.setDataSource(Url);
            }
            mPlayer.prepareAsync();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends statistics for the current session at most once, since the reference is cleared
     * afterwards.
     */
    private void sendStats() {
        if (mCurrentSession != null) {
            mCurrentSession.sendStats();
            mCurrentSession = null;
        }
    }

    /**
     * Attaches the surface to the existing player and starts any URL parked by playCurrentStream,
     * clearing it so it is not started twice.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
            mPlayer.setScreenOnWhilePlaying(true);
            if (mDelayedUrl != null) {
                startStream(mDelayedUrl);
                mDelayedUrl = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mPlayer.reset();
        } catch (Throwable e) {
        }
        finish();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            mPlayerPrepared = true;
            int duration = 0;
            if (mCurrentStream.Duration >= 0) {
                try {
                    duration = mp.getDuration();
                } catch (Throwable ex) {
                }
                if (duration <= 0) {
                    duration = mCurrentStream.Duration * 1000;
                }
            }
            if (duration > 0) {
                mTimeline.setProgress(0);
                mTimeline.setMax(duration);
                mVodControls.setVisibility(View.VISIBLE);
            } else {
                mVodControls.setVisibility(View.GONE);
            }
        }
        // Playback starts on the executor unless the ad controller is waiting; the loading page is
        // dropped now if buffering already finished, else MSG_CHECK polls for the first frame.
        if (mPlayerPrepared && !mAdController.IsWaiting()) {
            mExecutor.submit(mResumeWorker);
            if (mBufferingComplete) {
                hideLoadingPage();
            } else {
                mainHandler.sendEmptyMessageDelayed(MSG_CHECK, SEEKBAR_UPDATE_TIMEOUT_MS);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mPlayerPrepared) {
            boolean playing = isPlaying();
            if (mBufferingComplete) {
                if (percent <= 0) {
                    mPlayerBuffering = !playing;
                } else {
                    mPlayerBuffering = percent < 95;
                }
                showSeekIndikator();
            } else if (playing) {
                if (mAdController.isShown()) {
                    hideLoadingPage();
                }
                mBufferingComplete = true;
            }
        } else {
            mAdController.showBuffering(percent);
            mBufferingComplete |= percent > 0;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mPlayerSeeking = false;
        showSeekIndikator();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mCurrentStream.Duration >= 0) {
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("onError", "what" + what + " extra" + extra);
        mctErrors++;
        if (mctErrors < ERRORS_MAX) {
            mPlayer.stop();
            startStream(null);
        } else {
            Toast.makeText(this, R.string.cannot_open_channel, Toast.LENGTH_SHORT).show();
            finish();
        }
        return true;
    }

    @Override
    public void scheduleHide() {
        scheduleHideInternal(DEFAULT_HIDE_TIMEOUT_MS);
    }

    @Override
    public void cancelHide() {
        mainHandler.removeMessages(MSG_HIDE);
    }

    /**
     * Pending hide messages are removed first so only one is ever queued; a timeout of 0 collapses
     * the overlay on the next loop pass.
     */
    private void scheduleHideInternal(int timeout) {
        cancelHide();
        mainHandler.sendEmptyMessageDelayed(MSG_HIDE, timeout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            mPlayer.stop();
        } catch (Throwable e) {
        }
        try {
            mPlayer.reset();
        } catch (Throwable e) {
        }
        sendStats();
        mAdController.finishLoadingPage();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(Receiver);
        } catch (Throwable e) {
        }
        mExecutor.shutdownNow();
        mPlayer.release();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTracking = true;
        cancelHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        mTracking = false;
        mPlayerSeeking = true;
        if (mPaused) {
            mPlayerBuffering = true;
        } else {
            showSeekIndikator();
        }
        mSeekTo = seekBar.getProgress();

        mExecutor.submit(mSeekWorker);
        mTimeline.setSecondaryProgress(0);
        scheduleHide();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean needHide = true;
        int currentViewId = viewFlipper.getChildAt(viewFlipper.getDisplayedChild()).getId();
        if (currentViewId == R.id.fullscreen_main_channels) {
            needHide = false;
            scheduleHideInternal(PIP_HIDE_TIME_MS);
        }
        if (needHide) {
            scheduleHide();
        }
        switch (keyEvent.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return true;
        default:
            return super.onKeyUp(keyCode, keyEvent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = true;
        int currentViewId = viewFlipper.getChildAt(viewFlipper.getDisplayedChild()).getId();
        // These three children are the loading page variants.
        boolean showingLoadingPage = currentViewId == R.id.fullscreen_main_loading_banner_down || currentViewId == R.id.fullscreen_main_loading_banner_left
                || currentViewId == R.id.fullscreen_main_loading_nobanner;

        // While a loading page is shown, every key except BACK is swallowed
        if (showingLoadingPage && keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return handled;
        }
        boolean hideNow = false;
        switch (keyEvent.getKeyCode()) {
        // From the bare video MENU opens the buttons; from any overlay it collapses to the bare
        // video.
        case KeyEvent.KEYCODE_MENU:
            if (currentViewId == R.id.fullscreen_main_empty) {
                showView(R.id.fullscreen_main_buttons);
            } else {
                hideNow = true;
            }
            break;
        // BACK leaves the activity from the bare video or any loading page; on other overlays it
        // only collapses them.
        case KeyEvent.KEYCODE_BACK:
            if (currentViewId == R.id.fullscreen_main_empty || currentViewId == R.id.fullscreen_main_loading_nobanner || currentViewId == R.id.fullscreen_main_loading_banner_down
                    || currentViewId == R.id.fullscreen_main_loading_banner_left) {
                finish();
            } else {
                hideNow = true;
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            volumeController.changeLevel(keyEvent.getKeyCode());
            showView(R.id.fullscreen_main_volume);
            break;
        // First press opens the volume overlay; further presses while it is shown change the
        // level.
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (currentViewId == R.id.fullscreen_main_empty) {
                showView(R.id.fullscreen_main_volume);
            } else if (currentViewId == R.id.fullscreen_main_volume) {
                volumeController.changeLevel(keyEvent.getKeyCode());
            } else {
                handled = false;
            }
            break;
        // Left/right only open the gallery from the bare video; elsewhere they are reported
        // unhandled.
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (currentViewId == R.id.fullscreen_main_empty) {
                showChannelsGallery();
            } else {
                handled = false;
            }
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (currentViewId == R.id.fullscreen_main_empty) {
                showView(R.id.fullscreen_main_buttons);
            } else if (currentViewId == R.id.fullscreen_main_volume) {
                volumeController.mute();
            } else if (currentViewId == R.id.fullscreen_main_channels) {

            } else if (currentViewId == R.id.fullscreen_buttons_pause) {
                switchPlayPause();
            } else {
                handled = false;
            }
            break;
        // Unlisted keys return false before the hide timer or any view is touched.
        default:
            return false;
        }

        if (hideNow) {
            scheduleHideInternal(0);
        }

        return handled;
    }

    /**
     * Defaults to full quality when the preference was never written.
     */
    public boolean isLowQuality() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(LOW_QUALITY, false);
    }

    /**
     * commit writes synchronously, so isLowQuality called right afterwards, as in
     * playCurrentStream, already sees the new value.
     */
    public void setLowQuality(boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOW_QUALITY, value);
        editor.commit();
    }

    @Override
    public void onTvChannelSelected(Cursor cursor) {
        if (cursor != null) {
            mChannels.ShowPreview(cursor);
            String curCast = null;
            Cursor casts = CastProvider.managedQuery(this, ChannelProvider.getChannelId(cursor), System.currentTimeMillis(), false);
            if (casts != null) {
                if (casts.moveToFirst()) {
                    curCast = CastProvider.getCast(casts);
                }
                casts.close();
            }
            mPreviewTitle.setText(TextUtils.isEmpty(curCast) ? ChannelProvider.getChannelName(cursor) : curCast);

        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Tapping the bare video opens the buttons and starts the timeline refresh loop.
        if (viewId == R.id.fullscreen_main_empty) {
            showView(R.id.fullscreen_main_buttons);
            mExecutor.submit(mProgressWorker);
        } else if (viewId == R.id.fullscreen_main_buttons || viewId == R.id.fullscreen_main_volume || viewId == R.id.fullscreen_main_channels) {
            scheduleHideInternal(0);
            return;
        } else if (viewId == R.id.fullscreen_buttons_grid) {
            showChannelsGallery();
            return;
        } else if (viewId == R.id.fullscreen_buttons_quality) {
            // Flips the stored quality; with stream authorization the stream is reopened through
            // its own Open, otherwise playback restarts here with the new setting.
            boolean lowQuality = !isLowQuality();
            setLowQuality(lowQuality);
            if (TvApplication.useStreamAuthorization()) {
                mCurrentStream.Open(this, false);
            } else {
                playCurrentStream();
            }
            return;
        } else if (viewId == R.id.fullscreen_buttons_volume) {
            showView(R.id.fullscreen_main_volume);
        } else if (viewId == R.id.fullscreen_buttons_pause) {
            switchPlayPause();
        } else if (viewId == R.id.fullscreen_buttons_exit) {
            finish();
            return;
        }
        scheduleHide();
    }

    /**
     * Shows the channel gallery, building the controller only on first use; clip thumbnails are
     * sized to the fullscreen VOD box minus its insets, e.g. width 300 with insets 10 and 10 gives
     * 280.
     */
    private void showChannelsGallery() {
        showView(R.id.fullscreen_main_channels);
        if (mChannels == null) {
            mPreviewTitle = (TextView) findViewById(R.id.channel_info);
            mChannels = new ChannelsController(this, new ChannelListAdapter(this, TvApplication.getLogoCache(), R.layout.channel_item, false), new ClipListAdapter(this, mWaitIndicator,
                    R.layout.clip_item_fullscreen, R.drawable.vod_default_big, (int) getResources().getDimension(R.dimen.fullscreen_vod_width)
                            - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_left) - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_right),
                    (int) getResources().getDimension(R.dimen.fullscreen_vod_height) - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_top)
                            - (int) getResources().getDimension(R.dimen.fullscreen_vod_inset_bottom)));
            mChannels.mGallery.loadPosition();

            // Touching the channel gallery keeps the overlay open for the longer delay without
            // consuming the touch.
            mChannels.mGallery.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    scheduleHideInternal(PIP_HIDE_TIME_MS);
                    return false;
                }
            });
            // A touch left of every visible clip or right of every visible clip collapses the
            // overlay and is consumed; e.g. clips spanning 100 to 500 px and a touch at 50 leaves
            // leftHit true. With no visible clips both flags stay true, so any touch collapses it.
            mChannels.mVodList.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final Rect r = new Rect();
                    final int mx = (int) event.getX();
                    boolean leftHit = true;
                    boolean rightHit = true;
                    // A touch left or right of every visible clip hides the overlay
                    for (int i = 0, iend = ( (Gallery) v ).getChildCount(); i < iend; i++) {
                        View child = ( (Gallery) v ).getChildAt(i);
                        if (child.getVisibility() == View.VISIBLE) {
                            child.getHitRect(r);
                            if (r.left <= mx) {
                                leftHit = false;
                            }
                            if (r.right >= mx) {
                                rightHit = false;
                            }
                        }
                    }
                    if (leftHit || rightHit) {
                        scheduleHideInternal(0);
                        return true;
                    }
                    scheduleHideInternal(PIP_HIDE_TIME_MS);
                    return false;
                }
            });
        }
        // Every opening restores the gallery position, resumes the preview and starts the longer
        // hide timer.
        mChannels.mGallery.loadPosition();
        mChannels.mPreview.Resume();
        scheduleHideInternal(PIP_HIDE_TIME_MS);
    }

    /**
     * Toggles the pause state and submits the matching worker; resuming re-evaluates the spinner
     * because seek or buffering flags set while paused were not shown.
     */
    private void switchPlayPause() {
        Runnable worker = null;
        mPaused = !mPaused;
        if (mPaused) {
            mPauseButton.setImageLevel(1);
            worker = mPauseWorker;
        } else {
            showSeekIndikator();
            mPauseButton.setImageLevel(0);
            worker = mResumeWorker;
        }
        mExecutor.submit(worker);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scheduleHideInternal(0);
        return true;
    }

    /**
     * Both helpers fall back to false or 0 when the player throws, e.g. in a state that does not
     * allow the query.
     */
    private boolean isPlaying() {
        boolean res = false;
        try {
            res = mPlayer.isPlaying();
        } catch (Throwable e) {
        }
        return res;
    }

    private int getCurrentPosition() {
        int res = 0;
        try {
            res = mPlayer.getCurrentPosition();
        } catch (Throwable e) {
        }
        return res;
    }

    /**
     * Switches the flipper to the child with that id; nothing switches if it is already shown or
     * no child has the id. The status bar is shown only with the buttons overlay and hidden for
     * every other view.
     */
    private void showView(int viewId) {
        for (int i = 0, iend = viewFlipper.getChildCount(); i < iend; i++) {
            View child = viewFlipper.getChildAt(i);
            if (child.getId() == viewId && viewFlipper.getDisplayedChild() != i) {
                viewFlipper.setDisplayedChild(i);
                break;
            }
        }
        if (viewId == R.id.fullscreen_main_buttons) {
            showStatusBar();
        } else {
            hideStatusBar();
        }
    }

    @SuppressLint("NewApi")
    private void hideStatusBar() {
        if (DeviceDetectUtil.isHoneycomb()) {
            StatusBarHelper.hideHcStatusBar(viewFlipper);
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    @SuppressLint("NewApi")
    private void showStatusBar() {
        if (DeviceDetectUtil.isHoneycomb()) {
            StatusBarHelper.showHcStatusBar(viewFlipper);
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    /**
     * Collapses the overlay after 1 ms, tells the session that playback started and closes the
     * loading page; mCurrentSession must be set, which playCurrentStream guarantees for a good
     * URL.
     */
    private void hideLoadingPage() {
        scheduleHideInternal(1);
        mCurrentSession.play();
        mAdController.finishLoadingPage();
    }

    /**
     * The spinner replaces the pause button when not paused and either seeking or buffering, e.g.
     * seeking while paused keeps the pause button visible.
     */
    private void showSeekIndikator() {
        boolean show = !mPaused && (mPlayerSeeking || mPlayerBuffering);

        if (show != mShowSeekIndicator) {
            mShowSeekIndicator = show;
            if (show) {
                mPauseButton.setVisibility(View.INVISIBLE);
                mSeekIndicator.setVisibility(View.VISIBLE);
            } else {
                mSeekIndicator.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
