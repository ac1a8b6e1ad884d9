/*
 * Keeps a playlist of videos and plays them one at a time through a single MediaPlayer. Bound
 * clients reach it through LocalBinder, and other parts of the app control it with the broadcast
 * actions handled by actionReceiver. Playing an entry runs playAt, then preparePlayer, which plays
 * a local cached file, plays a stream link for the chosen quality, or starts a background thread
 * (loadVideo or playVideo) that fetches links and then prepares the player on the main thread.
 * MediaPlayer callbacks move the shared playerState field, and most public operations check it
 * before touching the player. Progress, buffering, readiness and errors go out as broadcasts, and
 * initialize must run through onBind or onStartCommand before playback.
 */
package com.lannotra.sisoft.utils.ytube;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.utils.ytube.VideoQuality.QualityLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The service is registered as every listener of each new player in preparePlayer, so all player
 * callbacks arrive in the methods below.
 */
public class ServiceMusicPlayer extends Service implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * isActive treats PAUSED, PREPARED, STARTED and LOADING_MORE as the states in which the player
     * may be started, sought or queried. END is set whenever no player exists.
     */
    public enum PlayerState {
        IDLE,
        PREPARED,
        STARTED,
        PAUSED,
        STOP,
        END,
        ERROR,
        LOADING_MORE
    }

    private LocalBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;

    /**
     * Replaced wholesale when an item-click broadcast carries a new list. currentIndex indexes
     * into it.
     */
    private List<VideoObject> playlist = new ArrayList<VideoObject>();

    private int currentIndex = 0;
    /**
     * END matches the initial absence of a player.
     */
    private PlayerState playerState = PlayerState.END;
    /**
     * Chooses which link getUrlForQuality reads. The High default pairs with the qualityIndex
     * default of 1.
     */
    private QualityLevel quality = QualityLevel.High;
    private SurfaceHolder surfaceHolder;
    private Random random = new Random();
    private AppPreferences settings;
    /**
     * Re-fetched through VideoCacheThread.getInstance before every use rather than kept from one
     * place.
     */
    private VideoCacheThread cacheManager;
    private PlaybackNotifier notifier;
    private VideoStore videoHistory;
    /**
     * Holds the latest link-fetch thread. preparePlayer and release interrupt it, and a finished
     * fetch clears the reference.
     */
    private Thread loaderThread;

    /**
     * Playback time last reported by a broadcast. Quality switches and completed downloads use it
     * to seek back after rebuilding the player.
     */
    int currentTime = 0;

    /**
     * Dispatches on the action string of each broadcast matching the filter registered in
     * initialize. Actions in that filter that have no branch here change nothing.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.fixbug.play.next.video".equals(action)) {
                stopProgressUpdates();
                playNext();
            } else if ("action.fixbug.play.back.video".equals(action)) {
                stopProgressUpdates();
                playPrevious();
            } else if ("action.fixbug.send.curentseekbar".equals(action)) {
                currentTime = intent.getIntExtra("currentTime", 0);
            } else if ("action.fixbug.video.sd360".equals(action)) {
                // qualityLocked is set while a downloaded or cached file is playing, so no other
                // link can be chosen for that video.
                if (qualityLocked) {
                    Toast.makeText(getApplicationContext(), "Can't change video quality.", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Switches to SD only from index 1. The time is read from the intent before
                    // preparePlayer releases the old player, and the player is rebuilt from the
                    // Low link.
                    if (getQualityIndex() == 1) {
                        currentTime = intent.getIntExtra("currentTime", 0);
                        qualityIndex = 0;
                        setQualityIndex(qualityIndex);
                        setQuality(QualityLevel.Low);
                        preparePlayer();
                        seekTo(currentTime);
                    } else {
                        Toast.makeText(getApplicationContext(), "You are playing Video Quality: 360 SD",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else if ("action.fixbug.video.hd720".equals(action)) {
                if (qualityLocked) {
                    Toast.makeText(getApplicationContext(), "Can't change video quality.", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The mirror of the SD branch: switches only from index 0 and rebuilds the
                    // player from the High link.
                    if (getQualityIndex() == 0) {
                        currentTime = intent.getIntExtra("currentTime", 0);
                        qualityIndex = 1;
                        setQualityIndex(qualityIndex);
                        setQuality(QualityLevel.High);
                        preparePlayer();
                        seekTo(currentTime);
                    } else {
                        Toast.makeText(getApplicationContext(), "You are playing Video Quality 720 HD",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else if ("action.fixbug.item.listview.clicked".equals(action)) {
                // The list in the intent replaces the playlist before the position is played. If
                // the extra is absent, the list becomes null and playAt returns without playing.
                int position = intent.getIntExtra("position", 0);
                playlist = intent.getParcelableArrayListExtra("ListPlay");
                playAt(position);
            } else if ("action.fixbug.play.first.position".equals(action)) {
                // Resets the index before playing, so later next and previous steps count from the
                // first entry.
                currentIndex = 0;
                playAt(0);
            } else if ("action.fixbug.notification.play.pause".equals(action)) {
                togglePlayPause();
            } else if ("action.fixbug.refesh.for.error".equals(action)) {
                // The "isTime" extra is the position the player is rebuilt and sought to.
                int position = intent.getIntExtra("isTime", 0);
                retryFromPosition(position);
            } else if ("action.fixbug.string.repond.null".equals(action)) {
                // The stall check is scheduled only while a player exists.
                if (mediaPlayer != null) {
                    checkStalledLoad();
                }
            } else if ("action.fixbug.play.this.position".equals(action)) {
                int position = intent.getIntExtra("position", 0);
                playAt(position);
            } else if ("action.fixbug.download.video.success".equals(action)
                    && currentVideo != null && currentVideo.getVideoId().equals(intent.getStringExtra("youtubeId"))) {
                String linkSave = intent.getStringExtra("linkSave");
                // The downloaded file path is stored in the cachedPath field. Replaying from
                // the current time picks it up through the cached-file path, and quality is then
                // locked. A download of a video that is no longer playing changes nothing here.
                currentVideo.setCachedPath(linkSave);
                preparePlayer();
                seekTo(currentTime);
                qualityLocked = true;
            }
        }
    };
    /**
     * Guards against a second registration, since initialize runs on every bind and every start
     * command.
     */
    private boolean receiverRegistered = false;
    /**
     * The entry being played. It can be the stored history copy rather than the playlist object
     * itself.
     */
    private VideoObject currentVideo = new VideoObject();

    String pendingUrl = "";

    /**
     * 1 selects the HD link and 0 the plain url, both in the receiver branches and in
     * resolveStreamUrl.
     */
    private int qualityIndex = 1;
    /**
     * The video whose link fetch last failed. checkStalledLoad compares it with currentVideo.
     */
    private VideoObject requestedVideo = new VideoObject();
    /**
     * Counts refetches in playVideo. Values 1 to 3 trigger another fetch, and 4 sends the feedback
     * broadcast and resets it to 0. playAt also resets it.
     */
    int retryCount = 0;
    /**
     * Shared by all loader threads. Each new loader overwrites it before its thread starts.
     */
    private VideoObject loadingVideo = new VideoObject();
    /**
     * Built without a looper argument, so it posts to the thread that creates the service, which
     * for an Android service is the main thread.
     */
    private Handler progressHandler = new Handler();
    /**
     * True while a progress chain is scheduled. startProgressUpdates checks it so only one chain
     * runs.
     */
    private boolean progressTracking = false;
    /**
     * Last recorded or requested position in milliseconds. handleReady seeks there once the new
     * player is ready.
     */
    private int resumePosition = 0;
    private boolean qualityLocked = false;
    /**
     * Lock shared by the surface-attach waiter in attachSurface and by wakeLoadingWaiters.
     */
    private Object monitor = new Object();
    int attemptCount = 0;
    public boolean autoPlay = false;
    private boolean notificationEnabled = false;

    /**
     * Each bind reruns initialize, which builds new helper objects, before returning the same
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        initialize();
        return binder;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    // If the requested video is still the current one after a delay, report the failure and move on.
    private void checkStalledLoad() {
        // The Handler is bound to the calling thread, which is the main thread when this runs from
        // the receiver. The check runs once after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If another video has been chosen within the delay, the ids differ and nothing
                // happens.
                if (currentVideo.getVideoId().equals(getRequestedVideo().getVideoId())) {
                    sendBroadcast(new Intent("action.fixbug.send.internet.fail"));
                    playNext();
                }
            }
        }, 5000);
    }

    /**
     * Creates the notifier, settings and history store anew on every call. The receiver is
     * registered only once while the registered flag stays true.
     */
    private void initialize() {
        notifier = new PlaybackNotifier(this);
        settings = new AppPreferences(getApplicationContext());
        videoHistory = new VideoStore(getApplicationContext());
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.fixbug.reload.bookmark");
            filter.addAction("action.fixbug.play.next.video");
            filter.addAction("action.fixbug.play.back.video");
            filter.addAction("action.fixbug.set.repeat");
            filter.addAction("action.fixbug.cancel.repeat");
            filter.addAction("action.fixbug.cancel.shuffle");
            filter.addAction("action.fixbug.set.shuffle");
            filter.addAction("action.fixbug.video.sd360");
            filter.addAction("action.fixbug.video.hd720");
            filter.addAction("action.fixbug.play.first.position");
            filter.addAction("action.fixbug.notification.play.pause");
            filter.addAction("action.fixbug.notification.close");
            filter.addAction("action.fixbug.refesh.for.error");
            filter.addAction("action.fixbug.string.repond.null");
            filter.addAction("action.fixbug.item.listview.clicked");
            filter.addAction("action.fixbug.play.this.position");
            filter.addAction("action.fixbug.download.video.success");
            filter.addAction("action.fixbug.send.curentseekbar");
            // From API 33, RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Earlier
            // versions accept only senders holding ACTIONS_PERMISSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(actionReceiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
            }
            receiverRegistered = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // initialize again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released before the cache thread is stopped and the receiver is removed.
        releasePlayer();
        cacheManager = VideoCacheThread.getInstance(getApplicationContext());
        cacheManager.setRunning(false);
        if (receiverRegistered) {
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
    }

    public void shutdown() {
        releasePlayer();
        stopSelf();
    }

    /**
     * Stops playback and caching and interrupts any link fetch, but leaves the receiver registered
     * and the service running.
     */
    public void release() {
        releasePlayer();
        cacheManager = VideoCacheThread.getInstance(getApplicationContext());
        cacheManager.setRunning(false);
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
    }

    /**
     * Rebuilds the player for currentVideo. It interrupts any running fetch, releases the old
     * player, then picks a source in this order: an existing cached file, a stream link, or a
     * background fetch.
     */
    private void preparePlayer() {
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
        releasePlayer();
        if (currentVideo != null) {
            if (TextUtils.isEmpty(currentVideo.getVideoId())) {
                // An empty id goes straight to the error path: the state becomes ERROR and the
                // feedback broadcast is sent, even though mediaPlayer is null here.
                onError(mediaPlayer, 0, 0);
                Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.",
                        Toast.LENGTH_SHORT).show();
            } else {
                mediaPlayer = new MediaPlayer();
                playerState = PlayerState.IDLE;
                // Loops only when the repeat setting is 1 and shuffle is off, the same condition
                // onCompletion uses to replay the same index.
                if (settings.getRepeat() == 1 && !settings.isRandom()) {
                    mediaPlayer.setLooping(true);
                } else {
                    mediaPlayer.setLooping(false);
                }
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                // The display is attached only if a surface holder is already known. A failure
                // here is logged and preparation continues with audio.
                if (surfaceHolder != null) {
                    try {
                        mediaPlayer.setDisplay(surfaceHolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    String localPath = currentVideo.getCachedPath();
                    // A cached path counts only when it contains "/VideosCacher/" and the file
                    // exists. Otherwise the stream link is used.
                    if (localPath.contains("/VideosCacher/") && isFileCached(localPath)) {
                        mediaPlayer.setDataSource(localPath);
                        mediaPlayer.prepareAsync();
                    } else {
                        String url = resolveStreamUrl();
                        // With no link, the player stays IDLE without a data source until the
                        // fetch thread calls preparePlayer again on the main thread.
                        if (TextUtils.isEmpty(url)) {
                            loadVideo(currentVideo);
                        } else {
                            mediaPlayer.setDataSource(this, Uri.parse(url));
                            mediaPlayer.prepareAsync();
                        }
                    }
                    // Both broadcasts go out on every path that does not throw, including the
                    // deferred fetch path.
                    sendBroadcast(new Intent("action.fixbug.media.waiting.for.loading"));
                    sendBroadcast(new Intent("action.fixbug.get.videosize"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isFileCached(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Returns the link for the current quality. When that link is empty, it falls back by
     * qualityIndex and realigns quality. Example: quality High, an empty hdUrl and index 1 give
     * the plain url with quality High. Index 0 gives the plain url with quality Low.
     */
    private String resolveStreamUrl() {
        String url = "";
        VideoObject video = getCurrentVideo();
        if (video != null) {
            // url stays empty when getCurrentVideo returns null, that is when the playlist is
            // empty or the index is out of range.
            url = getUrlForQuality(quality);
            if (TextUtils.isEmpty(url)) {
                if (getQualityIndex() == 1) {
                    // Index 1 prefers the HD link and uses the plain url only when the HD
                    // link is empty.
                    url = TextUtils.isEmpty(video.getHdUrl())
                            ? video.getUrl()
                            : video.getHdUrl();
                    quality = QualityLevel.High;
                    setQuality(QualityLevel.High);
                } else {
                    // Index 0 ends up with the plain url whether or not an HD link exists.
                    url = TextUtils.isEmpty(video.getHdUrl())
                            ? video.getUrl()
                            : video.getUrl();
                    quality = QualityLevel.Low;
                    setQuality(QualityLevel.Low);
                }
            }
        }
        return url;
    }

    /**
     * The only caller passes the quality field itself, which is the value the switch reads.
     */
    private String getUrlForQuality(QualityLevel quality) {
        String url = "";
        VideoObject current = getCurrentVideo();
        // High reads the hdUrl field, while Medium and Low read the url field.
        switch (this.quality) {
            case High:
                url = current.getHdUrl();
                break;
            case Medium:
            case Low:
                url = current.getUrl();
                break;
        }
        return url;
    }

    /**
     * Runs fetchStreamLinks on a new thread, which fills the links into the given object. The
     * outcome then decides whether to prepare the player, refetch through playVideo, or report the
     * failure.
     */
    private void loadVideo(VideoObject video) {
        loadingVideo = video;
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (DateFormatter.fetchStreamLinks(getApplicationContext(), loadingVideo)) {
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }
                    // Results for a video that is no longer current are dropped, so a slow fetch
                    // cannot replace newer playback.
                    if (loadingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        if (getQualityIndex() == 1) {
                            // A fetched link without the substring "signature" is not played;
                            // playVideo fetches again instead.
                            if (!loadingVideo.getHdUrl().contains("signature")) {
                                playVideo(loadingVideo);
                            } else {
                                preparePlayerOnMainThread();
                                // Background caching starts beside playback only when getIsDown
                                // returns 1.
                                if (settings.getIsDown() == 1) {
                                    cacheManager = VideoCacheThread.getInstance(getApplicationContext());
                                    cacheManager.startCaching(loadingVideo);
                                }
                            }
                        } else {
                            if (!loadingVideo.getUrl().contains("signature")) {
                                playVideo(loadingVideo);
                            } else {
                                preparePlayerOnMainThread();
                                if (settings.getIsDown() == 1) {
                                    cacheManager = VideoCacheThread.getInstance(getApplicationContext());
                                    cacheManager.startCaching(loadingVideo);
                                }
                            }
                        }
                    }
                } else {
                    // On a failed fetch, an online device retries through playVideo. Offline, the
                    // video is recorded and the null-response action is broadcast, which this
                    // service's own receiver turns into checkStalledLoad.
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }
                    if (loadingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        if (DateFormatter.isOnline(getApplicationContext())) {
                            playVideo(loadingVideo);
                        } else {
                            setRequestedVideo(loadingVideo);
                            sendBroadcast(new Intent("action.fixbug.string.repond.null"));
                        }
                    }
                }
            }
        });
        loaderThread.start();
    }

    // Loader threads prepare the player through the main thread, so only the main thread releases
    // and replaces it while play, pause, seek and surface calls use it.
    private void preparePlayerOnMainThread() {
        // Posts to the main looper, so player creation never runs on the loader thread that asks
        // for it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                preparePlayer();
            }
        });
    }

    public VideoObject getRequestedVideo() {
        return requestedVideo;
    }

    public void setRequestedVideo(VideoObject requestedVideo) {
        this.requestedVideo = requestedVideo;
    }

    /**
     * Fetches the links again for the given video and counts attempts in retryCount. A failed
     * fetch reports straight away, without the online check used in loadVideo.
     */
    private void playVideo(VideoObject video) {
        // The player is left in place: the stall check after a failed refetch runs only while a
        // player exists, and it is what moves on to the next video.
        cacheManager = VideoCacheThread.getInstance(getApplicationContext());
        cacheManager.setRunning(false);
        // The HD link and url are cleared before the refetch, so a failed attempt leaves empty links
        // instead of stale ones, and resolveStreamUrl then sees nothing to play.
        video.setHdUrl("");
        video.setUrl("");
        loadingVideo = video;
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A retry calls playVideo from inside this thread, which starts a new thread and
                // reassigns loaderThread and loadingVideo.
                if (DateFormatter.fetchStreamLinks(getApplicationContext(), loadingVideo)) {
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }
                    if (loadingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        if (getQualityIndex() == 1) {
                            if (!loadingVideo.getHdUrl().contains("signature")) {
                                retryCount++;
                                if (retryCount <= 3) {
                                    playVideo(loadingVideo);
                                } else {
                                    // Gives up after the fourth link without "signature". The
                                    // feedback broadcast is the same one onError sends.
                                    sendBroadcast(new Intent("action.fixbug.send.feedback"));
                                    retryCount = 0;
                                }
                            } else {
                                preparePlayerOnMainThread();
                                if (settings.getIsDown() == 1) {
                                    cacheManager = VideoCacheThread.getInstance(getApplicationContext());
                                    cacheManager.startCaching(loadingVideo);
                                }
                            }
                        } else {
                            if (!loadingVideo.getUrl().contains("signature")) {
                                retryCount++;
                                if (retryCount <= 3) {
                                    playVideo(loadingVideo);
                                } else {
                                    sendBroadcast(new Intent("action.fixbug.send.feedback"));
                                    retryCount = 0;
                                }
                            } else {
                                preparePlayerOnMainThread();
                                if (settings.getIsDown() == 1) {
                                    cacheManager = VideoCacheThread.getInstance(getApplicationContext());
                                    cacheManager.startCaching(loadingVideo);
                                }
                            }
                        }
                    }
                } else {
                    if (loaderThread != null && !loaderThread.isInterrupted()) {
                        loaderThread = null;
                    }
                    if (loadingVideo.getVideoId().equals(currentVideo.getVideoId())) {
                        setRequestedVideo(loadingVideo);
                        sendBroadcast(new Intent("action.fixbug.string.repond.null"));
                    }
                }
            }
        });
        loaderThread.start();
    }

    /**
     * Ticks every 1000 ms. Each tick records resumePosition and schedules the next while the state
     * is STARTED or LOADING_MORE and tracking is on. The first tick where either check fails ends
     * the chain.
     */
    private void scheduleProgressUpdate() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getState() == PlayerState.STARTED || getState() == PlayerState.LOADING_MORE) && progressTracking) {
                    resumePosition = getCurrentPosition();
                    scheduleProgressUpdate();
                    sendBroadcast(new Intent("action.fixbug.media.progress.updated"));
                    // With no surface holder known, each tick asks the UI to supply one.
                    if (surfaceHolder == null) {
                        sendBroadcast(new Intent("action.fixbug.update.surface.view"));
                    }
                }
            }
        }, 1000);
    }

    /**
     * Needs an existing player: with none, the request is ignored.
     */
    private void retryFromPosition(int position) {
        if (mediaPlayer != null && getCurrentVideo() != null) {
            preparePlayer();
            seekTo(position);
        }
    }

    private void startProgressUpdates() {
        if (!progressTracking) {
            progressTracking = true;
            scheduleProgressUpdate();
        }
    }

    private void stopProgressUpdates() {
        // Passing null removes every pending callback on this handler, which ends the progress
        // chain at once.
        progressHandler.removeCallbacksAndMessages(null);
        progressTracking = false;
    }

    /**
     * Returns true when a prepared or active player exists. The screen-on broadcast is sent even
     * when nothing plays.
     */
    public boolean play() {
        sendBroadcast(new Intent("action.fixbug.screen.bright.on"));
        boolean playing = false;
        if (mediaPlayer != null && isActive()) {
            if (!mediaPlayer.isPlaying()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The thread reads the mediaPlayer field when it runs, not when play
                            // was called.
                            mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendBroadcast(new Intent("action.fixbug.media.controller.ui.reloaded"));
                    }
                }).start();
            }
            // The state becomes STARTED right away, before the thread has actually started the
            // player.
            playerState = PlayerState.STARTED;
            startProgressUpdates();
            if (notificationEnabled) {
                updateNotification();
            }
            playing = true;
        }
        return playing;
    }

    /**
     * Returns true only when the state was STARTED or LOADING_MORE. The screen-off broadcast and
     * the progress stop happen in any case.
     */
    public boolean pause() {
        sendBroadcast(new Intent("action.fixbug.screen.bright.off"));
        stopProgressUpdates();
        boolean paused = false;
        if ((playerState == PlayerState.STARTED || playerState == PlayerState.LOADING_MORE)
                && mediaPlayer != null) {
            playerState = PlayerState.PAUSED;
            // The thread pauses the player of this call; one released meanwhile is only logged.
            final MediaPlayer player = mediaPlayer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.pause();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    sendBroadcast(new Intent("action.fixbug.media.controller.ui.reloaded"));
                }
            }).start();
            if (notificationEnabled) {
                updateNotification();
            }
            paused = true;
        }
        return paused;
    }

    /**
     * Chooses by the player's own isPlaying answer, not by playerState.
     */
    public void togglePlayPause() {
        if (mediaPlayer == null || !isActive()) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Safe to call with no player: only the progress chain is stopped then, and the state is left
     * as it was.
     */
    public void releasePlayer() {
        stopProgressUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playerState = PlayerState.END;
        }
    }

    /**
     * Does nothing unless the state is active. resumePosition is updated first, so a later
     * handleReady seeks to the same place.
     */
    public void seekTo(final int position) {
        if (mediaPlayer != null && isActive()) {
            resumePosition = position;
            // The thread seeks the player of this call; one released meanwhile is only logged.
            final MediaPlayer player = mediaPlayer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // LOADING_MORE holds until onSeekComplete sets STARTED and restarts the
                    // progress chain.
                    playerState = PlayerState.LOADING_MORE;
                    try {
                        player.seekTo(position);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    stopProgressUpdates();
                }
            }).start();
        }
    }

    /**
     * Returns -1 when no player exists or the state is not active. PREPARED is included here,
     * though getCurrentPosition returns 0 in that state.
     */
    public int getDuration() {
        if (mediaPlayer != null && (playerState == PlayerState.PAUSED
                || playerState == PlayerState.PREPARED
                || playerState == PlayerState.STARTED
                || playerState == PlayerState.LOADING_MORE)) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null && (playerState == PlayerState.PAUSED
                || playerState == PlayerState.STARTED
                || playerState == PlayerState.LOADING_MORE)) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Resets the per-video retry and lock flags, stops caching, and wraps the position around the
     * playlist before playing. Example with 5 entries: 5 and 6 play index 0, and -1 plays index 4.
     */
    public void playAt(int position) {
        attemptCount = 0;
        qualityLocked = false;
        retryCount = 0;
        cacheManager = VideoCacheThread.getInstance(getApplicationContext());
        cacheManager.setRunning(false);
        // Only the reference is dropped; the old thread keeps running. Its result is discarded by
        // the id check if the video has changed.
        if (loaderThread != null && !loaderThread.isInterrupted()) {
            loaderThread = null;
        }
        // Nothing to play; wrapping the index around would recurse forever.
        if (playlist == null || playlist.isEmpty()) {
            return;
        }
        if (position > playlist.size()) {
            currentIndex = 0;
            playAt(currentIndex);
        } else if (position < 0) {
            currentIndex = playlist.size() - 1;
            playAt(currentIndex);
        } else if (position == playlist.size()) {
            setCurrentIndex(0);
            playAt(0);
        } else {
            currentVideo = playlist.get(position);
            currentIndex = position;
            // A stored history entry replaces the playlist item with the same id, so its saved
            // fields, such as a cached file path, are used for playback.
            if (videoHistory.hasVideoId(currentVideo.getVideoId())) {
                currentVideo = videoHistory.getVideo(currentVideo.getVideoId());
            }
            stopProgressUpdates();
            // Zeroing resumePosition keeps handleReady from seeking the new video to the old
            // video's position.
            resumePosition = 0;
            playerState = PlayerState.IDLE;
            preparePlayer();
            // Tells the UI which title, position and id are now loading.
            Intent infoIntent = new Intent("action.fixbug.get.info.video");
            infoIntent.putExtra("name_video", currentVideo.getTitle());
            infoIntent.putExtra("position", position);
            infoIntent.putExtra("youtubeId", currentVideo.getVideoId());
            sendBroadcast(infoIntent);
            if (notificationEnabled) {
                updateNotification();
            }
            // The cached path can hold a local file path. A file under /VideosCacher/ is fully
            // available, so 100% progress and buffering are reported at once and quality switching
            // is locked for this video.
            if (currentVideo.getCachedPath().contains("/VideosCacher/")) {
                Intent progressIntent = new Intent("action.fixbug.update.seekbar");
                progressIntent.putExtra("percen", 100);
                sendBroadcast(progressIntent);
                Intent bufferingIntent = new Intent("action.fixbug.media.buffering.updated");
                bufferingIntent.putExtra("percen", 100);
                sendBroadcast(bufferingIntent);
                qualityLocked = true;
            }
        }
    }

    /**
     * Shuffle can pick any index, including the current one. Stepping past the last entry reaches
     * playlist.size(), which playAt wraps to 0.
     */
    public void playNext() {
        if (playlist != null && playlist.size() > 0) {
            if (settings.isRandom()) {
                currentIndex = random.nextInt(playlist.size());
                playAt(currentIndex);
            } else {
                playAt(currentIndex + 1);
            }
        }
    }

    /**
     * Stepping back from index 0 gives -1, which playAt wraps to the last entry.
     */
    public void playPrevious() {
        if (playlist != null && playlist.size() > 0) {
            if (settings.isRandom()) {
                currentIndex = random.nextInt(playlist.size());
                playAt(currentIndex);
            } else {
                playAt(currentIndex - 1);
            }
        }
    }

    /**
     * Returns currentVideo, which may be the history copy, but only while currentIndex is inside a
     * non-empty playlist.
     */
    public VideoObject getCurrentVideo() {
        VideoObject video = null;
        if (playlist != null && playlist.size() > 0 && currentIndex < playlist.size()) {
            video = currentVideo;
        }
        return video;
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isActive() {
        return playerState == PlayerState.PAUSED
                || playerState == PlayerState.PREPARED
                || playerState == PlayerState.STARTED
                || playerState == PlayerState.LOADING_MORE;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /**
     * Stores the holder and returns true whenever a player exists, even when attaching the display
     * is deferred until loading ends.
     */
    public boolean attachSurface(SurfaceHolder holder) {
        boolean attached = false;
        this.surfaceHolder = holder;

        if (mediaPlayer != null) {
            // While buffering or seeking, attaching the display waits on the monitor until
            // loading has ended. wakeLoadingWaiters wakes it after seek completion or buffering
            // end, and the holder current at that moment is used on the player of that moment.
            if (playerState == PlayerState.LOADING_MORE) {
                // While buffering, wait until loading finishes before attaching the display.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (monitor) {
                            sendBroadcast(new Intent("action.fixbug.media.waiting.for.loading"));
                            try {
                                // The loop rechecks the state after each wake, so the display is
                                // attached only once loading has ended. An interrupt ends the wait
                                // early.
                                while (playerState == PlayerState.LOADING_MORE) {
                                    monitor.wait();
                                }
                            } catch (InterruptedException e) {
                            }
                            if (mediaPlayer != null) {
                                mediaPlayer.setDisplay(surfaceHolder);
                            }
                        }

                    }
                }).start();
            } else {
                // An invalid or missing surface leads to a full player rebuild through
                // preparePlayer.
                mediaPlayer.setDisplay(holder);
                if (surfaceHolder != null) {
                    if (surfaceHolder.getSurface() == null || !surfaceHolder.getSurface().isValid()) {
                        preparePlayer();
                    }
                }
            }
            attached = true;
        }

        return attached;
    }

    /**
     * Repeat setting 1 without shuffle replays the same index. Any other setting broadcasts
     * completion and advances.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playerState = PlayerState.STARTED;
        if (settings.getRepeat() == 1 && !settings.isRandom()) {
            playAt(currentIndex);
        } else {
            sendBroadcast(new Intent("action.fixbug.media.completed"));
            playNext();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * and move to the next video.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playerState = PlayerState.ERROR;
        stopProgressUpdates();
        sendBroadcast(new Intent("action.fixbug.send.feedback"));
        return true;
    }

    /**
     * Announces readiness and seeks to resumePosition when it is positive. A fresh playAt has set
     * it to 0, so a new video starts at the beginning.
     */
    private void handleReady() {
        sendBroadcast(new Intent("action.fixbug.media.ready"));
        getCurrentVideo();
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
    }

    /**
     * Covers players whose height was still 0 in onPrepared. Readiness is signalled once the size
     * is known, as long as nothing has moved the state past PREPARED.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (playerState == PlayerState.PREPARED) {
            handleReady();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerState = PlayerState.PREPARED;
        if (mediaPlayer.getVideoHeight() > 0) {
            handleReady();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only values from 1 to 99 are forwarded. A cached file gets its 100% report from playAt
        // instead.
        if (percent > 0 && percent < 100) {
            Intent intent = new Intent("action.fixbug.media.buffering.updated");
            intent.putExtra("percen", percent);
            sendBroadcast(intent);
        }
    }

    /**
     * notifyAll needs the monitor, so it is taken on a separate thread rather than inside the
     * player callback.
     */
    private void wakeLoadingWaiters() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        }).start();
    }

    /**
     * A finished seek marks playback as running again and releases any deferred surface attach.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast(new Intent("action.fixbug.media.ready"));
        playerState = PlayerState.STARTED;
        startProgressUpdates();
        wakeLoadingWaiters();
    }

    /**
     * Buffering start and end drive the LOADING_MORE state; other info codes are ignored. The
     * method always returns true.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("action.fixbug.media.waiting.for.loading"));
            playerState = PlayerState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("action.fixbug.media.ready"));
            playerState = PlayerState.STARTED;
            wakeLoadingWaiters();
        }
        return true;
    }

    /**
     * Bound clients in the same process call getService to use the service object directly.
     */
    public class LocalBinder extends Binder {
        public ServiceMusicPlayer getService() {
            return ServiceMusicPlayer.this;
        }
    }

    public void setQuality(QualityLevel quality) {
        if (this.quality != quality) {
            this.quality = quality;
        }
    }

    public int getQualityIndex() {
        return qualityIndex;
    }

    public void setQualityIndex(int qualityIndex) {
        this.qualityIndex = qualityIndex;
    }

    public void setNotificationEnabled(boolean enabled) {
        this.notificationEnabled = enabled;
    }

    public void hideNotification() {
        notifier.cancelNotification();
        setNotificationEnabled(false);
    }

    /**
     * Does nothing while notifications are disabled. The flag passed to the notifier is true only
     * in STARTED or LOADING_MORE.
     */
    public void updateNotification() {
        if (notificationEnabled) {
            if (getState() == PlayerState.STARTED || getState() == PlayerState.LOADING_MORE) {
                notifier.showNotification(getCurrentVideo(), true);
            } else {
                notifier.showNotification(getCurrentVideo(), false);
            }
        }
    }

    /**
     * Asks the player directly, so it can differ from playerState while play or pause threads are
     * still running.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
