/*
 * Hosts the app's main screen: a five-page pager of browsing tabs with a bottom tab bar, plus an
 * overlaid video player panel that is either expanded (full width, sized by orientation) or shrunk
 * into a small window the user can drag. Playback runs in ServiceMusicPlayer, which onStart starts
 * and binds; once bound, the service is handed the SurfaceView's holder whenever both exist. Most
 * coordination runs through broadcasts: one receiver, registered in onCreate after every view is
 * found, reacts to playback, progress, buffering, badge, sign-in and connectivity actions, and
 * button presses send broadcasts back out. The activity also shows interstitial ads and exit
 * dialogs, and refreshes a YouTube account token on background threads.
 */
package com.lannotra.sisoft;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.lannotra.sisoft.adapter.FragmentListPagerAdapter;
import com.lannotra.sisoft.category.TabCategoryFragment;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.FavoriteVideoDao;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.fragment.CommentFragment;
import com.lannotra.sisoft.fragment.DetailsPagerAdapter;
import com.lannotra.sisoft.fragment.PlaylistFragment;
import com.lannotra.sisoft.fragment.RelatedFragment;
import com.lannotra.sisoft.fragment.VideoInfoFragment;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.DeviceRegistrar;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.library.LibraryFragment;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.screen.SearchFragment;
import com.lannotra.sisoft.utils.ytube.ServiceMusicPlayer;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;
import com.lannotra.sisoft.widget.PagerSlidingTabStrip;
import com.lannotra.sisoft.youtube.AccountFragment;
import com.lannotra.sisoft.youtube.OAuthConfig;
import com.lannotra.sisoft.youtube.YouTubeService;
import com.lannotra.sisoft.youtube.YoutubeTokenClient;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for dialog show, surface lifecycle, clicks, touch on the
 * player root and seek bar changes. Each callback below therefore tells its sources apart by view
 * id or holder, not by separate listener objects.
 */
@SuppressLint("HandlerLeak")
public class LannoTraActivity extends ActionBarActivity implements DialogInterface.OnShowListener, SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {


    /**
     * Video table access used to look up stored videos by YouTube id for history, favorites and
     * cache cleanup. saveToHistory builds a fresh instance on every call.
     */
    private FavoriteVideoDao videoStore;
    /**
     * Preference store read throughout: ad provider choice, repeat and shuffle, account token
     * state, and the getIsHd, getIsDown, getAdspaceId and getEnablePlayer flags that pick branches
     * below.
     */
    private AppPreferences settings;
    /**
     * True only after lockOrientation has pinned the current orientation. unlockOrientation and
     * setSensorOrientation set it back to false, and the lock button toggles on this value.
     */
    private boolean orientationLocked = false;
    private PlaylistDao playlistStore;
    /**
     * Created in showStartAppAd; the exit dialogs show its preloaded ad if isReady reports one.
     */
    private StartAppAd startAppAd;
    /**
     * Index of the clicked item inside playQueue, taken from the list-click broadcast and passed
     * to the queue fragment. It is -1 until the first click.
     */
    private int currentPosition = -1;
    private TextView playlistCountText;
    private TextView favoriteCountText;
    private RelativeLayout playlistCountLayout;
    private RelativeLayout favoriteCountLayout;
    private ViewPager mainPager;
    private FragmentListPagerAdapter mainPagerAdapter;
    private ArrayList<BaseInfoFragment> mainFragments;
    private TabCategoryFragment topFragment;
    private SearchFragment searchFragment;
    private PlaylistFragment playlistFragment;
    private LibraryFragment favoriteFragment;
    private AccountFragment accountFragment;
    private RelativeLayout topTabLayout;
    private RelativeLayout searchTabLayout;
    private RelativeLayout playlistTabLayout;
    private RelativeLayout favoriteTabLayout;
    private RelativeLayout accountTabLayout;
    private ImageView topTabIcon;
    private ImageView searchTabIcon;
    private ImageView playlistTabIcon;
    private ImageView favoriteTabIcon;
    private ImageView accountTabIcon;
    private TextView topTabLabel;
    private TextView searchTabLabel;
    private TextView playlistTabLabel;
    private TextView favoriteTabLabel;
    private TextView accountTabLabel;
    /**
     * Index of the selected main tab, kept in step with mainPager by selectTab. It is compared
     * with tabTop through tabAccount in onBackPressed, in the badge branches and in the tab-rename
     * branch.
     */
    private int tabIndex = 0;
    /**
     * Unseen additions counted on the playlist badge while another tab is shown. selectTab(2)
     * resets it to 0 and hides the badge.
     */
    private int playlistCount = 0;
    /**
     * Same as playlistCount but for the favorite badge; selectTab(3) resets it.
     */
    private int favoriteCount = 0;
    /**
     * Layout shown only while the player is minimized; updatePlayerLayout hides it when the player
     * expands.
     */
    private LinearLayout dragLayout;
    private RelativeLayout playerTopLayout;
    private RelativeLayout playerCenterLayout;
    private RelativeLayout playerBottomLayout;
    private RelativeLayout backButton;
    private RelativeLayout moreButton;
    private Button backPlayButton;
    private Button nextPlayButton;
    private Button pausePlayButton;
    private Button fullPlayerButton;
    private RelativeLayout lockButton;
    private ImageView lockIcon;
    private Button maximizeButton;
    private Button closeButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private SeekBar playerSeekBar;
    private ViewPager playerPager;
    private DetailsPagerAdapter playerPagerAdapter;
    private ArrayList<BaseInfoFragment> playerFragments;
    private RelatedFragment queueFragment;
    private VideoInfoFragment infoFragment;
    private CommentFragment commentFragment;
    private ViewGroup rootLayout;
    /**
     * Distance from the finger to the window's left margin, captured on ACTION_DOWN. Each
     * ACTION_MOVE subtracts it so the window keeps the same spot under the finger instead of
     * jumping its corner to the touch point.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private PagerSlidingTabStrip playerTabStrip;
    private RelativeLayout playerLayout;
    private LinearLayout playerRootLayout;
    private LinearLayout playerTabStripLayout;
    private RelativeLayout videoErrorLayout;
    private ProgressBar loadingProgress;
    /**
     * Bound service instance. It is null until onServiceConnected and again after disconnect, the
     * close-notification action, exit or onDestroy, so most call sites check it first.
     */
    private ServiceMusicPlayer musicPlayer;
    /**
     * Page indices that must match the order in which initMainPager adds the fragments.
     * selectTab's switch uses the literal values 0 to 4 in that same order.
     */
    private int tabTop = 0;
    private int tabSearch = 1;
    private int tabPlaylist = 2;
    private int tabFavorite = 3;
    private int tabAccount = 4;
    /**
     * Account helper created in initYoutubeAccount and passed to the playlist loader and to the
     * choose-playlist dialog.
     */
    private YouTubeService youtubePlaylistLoader;
    /**
     * Video waiting to be added to an account playlist. It is kept across a sign-in so that, once
     * playlists load after login, the chooser can still open for it.
     */
    private VideoObject pendingVideo;
    private Context context;
    /**
     * Filled in updatePlayerLayout. onTouch reads its widthPixels and heightPixels to clamp drags,
     * so a layout update has to have run before the window can be dragged.
     */
    DisplayMetrics displayMetrics;
    /**
     * Holder of the video surface. surfaceDestroyed sets it to null, and initSurfaceHolder in
     * onResume fetches it again from surfaceView.
     */
    public SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;
    /**
     * Single popup reused for the player's "more" menu; showMoreMenu swaps in a new list each time
     * it opens.
     */
    PopupWindow popupWindow;
    InterstitialAd interstitialAd;
    /**
     * Last buffering percentage received, from 0 to 100, from either of the two buffering
     * broadcasts.
     */
    int seekPercent = 0;
    /**
     * One receiver for every action registered in registerActionReceiver. Because it is registered
     * without a handler it runs on the main thread, so it can touch views directly. The action is
     * compared against each string in turn and only the first matching branch runs.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // An action with no branch below, such as one registered but not handled, simply falls
            // through every comparison and does nothing.
            String action = intent.getAction();

            // The favorite badge counts only while another tab is on screen. Example: two adds on
            // the search tab show "2"; opening the favorite tab resets the count to 0. A remove
            // that drops the count to 0 or below hides the badge.
            if ("action.fixbug.add.bookmark".equals(action)) {
                if (tabIndex != tabFavorite) {
                    favoriteCount++;
                    if (favoriteCount > 0) {
                        favoriteCountText.setText(favoriteCount + "");
                        favoriteCountLayout.setVisibility(View.VISIBLE);
                    } else {
                        favoriteCountText.setText(favoriteCount + "");
                        favoriteCountLayout.setVisibility(View.GONE);
                    }
                }
            } else if ("action.fixbug.remove.bookmark".equals(action)) {
                if (tabIndex != tabFavorite) {
                    favoriteCount--;
                    if (favoriteCount > 0) {
                        favoriteCountText.setText(favoriteCount + "");
                        favoriteCountLayout.setVisibility(View.VISIBLE);
                    } else {
                        favoriteCountText.setText(favoriteCount + "");
                        favoriteCountLayout.setVisibility(View.GONE);
                    }
                }
            } else if ("action.fixbug.add.playlist".equals(action)) {
                // Same counting as the favorite badge, applied to the playlist tab and its badge.
                if (tabIndex != tabPlaylist) {
                    playlistCount++;
                    if (playlistCount > 0) {
                        playlistCountText.setText(playlistCount + "");
                        playlistCountLayout.setVisibility(View.VISIBLE);
                    } else {
                        playlistCountText.setText(playlistCount + "");
                        playlistCountLayout.setVisibility(View.GONE);
                    }
                }
            } else if ("action.fixbug.remove.playlist".equals(action)) {
                if (tabIndex != tabPlaylist) {
                    playlistCount--;
                    if (playlistCount > 0) {
                        playlistCountText.setText(playlistCount + "");
                        playlistCountLayout.setVisibility(View.VISIBLE);
                    } else {
                        playlistCountText.setText(playlistCount + "");
                        playlistCountLayout.setVisibility(View.GONE);
                    }
                }
            } else if ("action.fixbug.get.videosize".equals(action)) {
                // Video size updates are not handled here.
            } else if ("action.fixbug.media.ready".equals(action)) {
                // The service reports it is prepared; updatePlaybackState brings the button,
                // duration and spinner in line with the service's current state.
                updatePlaybackState();
            } else if ("action.fixbug.play.this.position".equals(action)) {
                playbackState = 1;
                if (musicPlayer != null) {
                    // The surface is attached only after surfaceChanged has set surfaceReady, so a
                    // holder that exists but has not been sized yet is skipped.
                    if (surfaceHolder != null && surfaceReady)
                        musicPlayer.attachSurface(surfaceHolder);
                }
            } else if ("action.fixbug.item.listview.clicked".equals(action)) {
                // A list item was tapped: this expands the player and loads the queue carried in
                // the intent extras.
                playbackState = 1;
                currentPosition = intent.getIntExtra("position", 0);
                // When the "related" extra is 0 the panel slides in from the right. Any other
                // value, sent when the click comes from a list already inside the player, skips
                // the animation.
                int isPlayer = intent.getIntExtra("related", 0);
                // The queue may come back null if the extra is absent; the size check below only
                // passes a non-empty list to the queue fragment.
                playQueue = intent.getParcelableArrayListExtra("ListPlay");
                playerExpanded = true;
                playerLayout.setVisibility(View.VISIBLE);
                // playerExpanded was just set to true, so this test depends only on the "related"
                // extra.
                if (playerExpanded && isPlayer == 0) {
                    Animation animation = AnimationUtils.loadAnimation(LannoTraActivity.this, R.anim.slide_in_right_to_left);
                    animation.setDuration(500);
                    playerLayout.setAnimation(animation);
                    playerLayout.animate();
                    animation.start();

                }
                if ((playQueue != null) && (playQueue.size() > 0)) {
                    queueFragment.setVideos(playQueue, currentPosition);
                }
                // Applies the expanded sizes for the current orientation. Resetting controlsTimer
                // afterward keeps the freshly shown controls up for the full hide delay.
                updatePlayerLayout();
                controlsTimer = 0;
                showPlayerControls();

            } else if ("action.fixbug.media.waiting.for.loading".equals(action)) {
                // The spinner stays up until startPlayback or the screen-on action hides it.
                loadingProgress.setVisibility(View.VISIBLE);
            } else if ("action.fixbug.media.progress.updated".equals(action)) {
                updateProgress();
            } else if ("action.fixbug.get.info.video".equals(action)) {
                // A new video is starting. This clears both seek bar progresses and the time
                // labels, records the video in history, and points the info and comment pages at
                // it.
                playerSeekBar.setSecondaryProgress(0);
                final String videoName = intent.getStringExtra("name_video");
                titleText.setText("" + videoName);
                currentTimeText.setText("00:00");
                totalTimeText.setText("00:00");
                playerSeekBar.setProgress(0);
                seekPercent = 0;
                if (musicPlayer != null) {
                    // saveToHistory and the two lines after it assume getCurrentVideo returns a
                    // video once the service is bound.
                    saveToHistory();
                    infoFragment.setVideoObject(musicPlayer.getCurrentVideo());
                    commentFragment.setVideoId(musicPlayer.getCurrentVideo().getVideoId());
                }
                videoErrorLayout.setVisibility(View.GONE);
            } else if ("action.fixbug.update.seekbar".equals(action)) {
                // There are two buffering sources. This one is used when getIsDown is 1 and
                // media.buffering.updated when it is 0, so only one of them drives the secondary
                // progress. A percentage of 0 is ignored.
                seekPercent = intent.getIntExtra("percen", 0);
                if (seekPercent > 0) {
                    if (settings.getIsDown() == 1) {
                        if (musicPlayer != null) {
                            setBufferProgress(seekPercent);
                        }
                    }

                }

            } else if ("action.fixbug.media.buffering.updated".equals(action)) {
                seekPercent = intent.getIntExtra("percen", 0);
                if (seekPercent > 0) {
                    if (settings.getIsDown() == 0) {
                        if (musicPlayer != null) {
                            setBufferProgress(seekPercent);
                        }
                    }

                }

            } else if ("action.fixbug.screen.bright.on".equals(action)) {
                // Playback has actually begun, so the loading spinner goes away and the screen is
                // kept awake until screen.bright.off arrives.
                loadingProgress.setVisibility(View.GONE);
                LannoTraActivity.this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if ("action.fixbug.screen.bright.off".equals(action)) {
                LannoTraActivity.this.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if ("action.fixbug.play.back.video".equals(action)) {
                playbackState = 1;
            } else if ("action.fixbug.play.next.video".equals(action)) {
                playbackState = 1;
            } else if ("action.fixbug.media.error".equals(action)) {
                playbackState = 1;
            } else if ("action.fixbug.start.cache".equals(action)) {
                DateFormatter.isOnline(LannoTraActivity.this);
            } else if ("action.fixbug.remove.file".equals(action)) {
                // Replaces removeList with the list from the extras and clears the download state
                // of its first video only.
                removeList.clear();
                removeList = intent.getParcelableArrayListExtra("listRemove");
                clearVideoProgress(removeList.get(0));
            } else if ("action.fixbug.show.message".equals(action)) {
                String show = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                // Shown only if the player-message preference allows it; see showToastIfEnabled.
                showToastIfEnabled(show + " " + name);
            } else if ("action.fixbug.notification.close".equals(action)) {
                // A close from the notification tears the service down the same way the exit
                // dialog does, then finishes the activity.
                if (musicPlayer != null) {
                    musicPlayer.hideNotification();
                    musicPlayer.shutdown();
                    stopService(new Intent(LannoTraActivity.this, ServiceMusicPlayer.class));
                    musicPlayer = null;
                }
                finish();
            } else if ("action.fixbug.send.feedback".equals(action)) {
                if (DateFormatter.isOnline(LannoTraActivity.this)) {

                    sendFeedback();

                } else {
                    Toast.makeText(context, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
                }

            } else if ("action.fixbug.send.internet.fail".equals(action)) {
                Toast.makeText(context, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
            } else if ("action.fixbug.rename.tabs".equals(action)) {
                // This only acts while the favorite tab is selected. "Favorite" and "History"
                // switch both the label and the icon selector; any other name changes only the
                // label.
                String name = intent.getStringExtra("name");
                if (tabIndex == tabFavorite) {
                    favoriteTabLabel.setText(name);
                    if (name.equals("Favorite")) {
                        favoriteTabIcon.setBackgroundResource(R.drawable.selector_tab_favorite);
                        favoriteTabIcon.setSelected(true);
                    } else if (name.equals("History")) {
                        favoriteTabIcon.setBackgroundResource(R.drawable.selector_tab_history);
                        favoriteTabIcon.setSelected(true);
                    }
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Whenever the network reports CONNECTED, an account token refresh is attempted.
                // refreshTokenDelayed itself skips the attempt when the account is not connected
                // or a refresh is already running.
                if (intent.getExtras() != null) {
                    NetworkInfo info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            refreshTokenDelayed();
                        }
                    }
                }
            } else if ("action.fixbug.canceel.signin.account".equals(action)) {
                // The user backed out of sign-in, so no playlist chooser should open after a later
                // login.
                pendingSignIn = false;
            } else if ("action.fixbug.login.success".equals(action)) {
                onLoginSuccess();
            } else if ("action.fixbug.signin.account".equals(action)) {
                startSignIn();
            } else if ("action.fixbug.reload.youtube.playlist".equals(action)) {
                loadYoutubePlaylists(youtubePlaylistLoader);
            } else if ("action.fixbug.add.video.account".equals(action)) {
                // Adding a video to an account playlist needs a connection and a signed-in
                // account. When signed in, the chooser opens with the already loaded
                // playlistItems. Otherwise pendingSignIn is set and sign-in starts, and
                // loadYoutubePlaylists opens the chooser once playlists arrive after login.
                pendingVideo = intent.getParcelableExtra("videoObject");
                if (DateFormatter.isOnline(context) == true) {
                    if (settings.isConnected() == true) {
                        VideoPlaylistDialogs.showChoosePlaylistDialog(context, pendingVideo, youtubePlaylistLoader, playlistItems);
                    } else {
                        pendingSignIn = true;
                        startSignIn();
                    }
                } else {
                    DateFormatter.showToast(context, "No connection. Please check your internet!");
                }
            }
        }
    };
    /**
     * Remove list of video
     */
    ArrayList<VideoObject> removeList = new ArrayList<VideoObject>();
    int spareIndex = 0;
    int spareCounter = 0;
    int dragWidth = 0;
    int dragHeight = 0;
    int spareCount = 0;
    int screenHeight = 0;
    int screenWidth = 0;
    long spareTime = 0;
    long spareDuration = 0;
    long spareTimestamp = 0;
    /**
     * True when the player fills the screen. False means the minimized window, or a closed player
     * when getAdspaceId is 0 (see updatePlayerLayout).
     */
    private boolean playerExpanded = false;
    private String appVersion = "";
    /**
     * Set to 1 while an exit dialog is open, so repeated back presses do not stack dialogs. The
     * dialog buttons and onResume put it back to 0; onResume matters because the "play in
     * background" button leaves the app without resetting it.
     */
    private int exitDialogShowing = 0;
    /**
     * Set when the user starts dragging the seek bar; onProgressChanged only updates the time
     * label while it is set.
     */
    private boolean seekTracking = false;
    /**
     * True between surfaceChanged and surfaceDestroyed. The play-this-position branch checks it
     * before handing the holder to the service.
     */
    protected boolean surfaceReady = false;
    /**
     * Videos of the current queue as received from the list-click broadcast.
     */
    public ArrayList<VideoObject> playQueue = new ArrayList<VideoObject>();
    private InputMethodManager inputMethodManager;
    /**
     * Tracks binding state; it is set in the two connection callbacks below.
     */
    boolean serviceBound = false;
    /**
     * Connection for the in-process bind made in onStart. onDestroy unbinds it and then sets it to
     * null so the unbind is not repeated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicPlayer = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the service runs in the same process and returns its
            // LocalBinder.
            ServiceMusicPlayer.LocalBinder binder = (ServiceMusicPlayer.LocalBinder) service;
            //get service
            musicPlayer = binder.getService();
            // The surface may already be valid before binding completes. In that case
            // surfaceCreated found no service to hand it to, so it is attached here.
            if (surfaceHolder != null)
                if (surfaceHolder.getSurface().isValid() && musicPlayer != null) {
                    musicPlayer.attachSurface(surfaceHolder);
                }
            serviceBound = true;
        }
    };

    /**
     * Parses appVersion as semicolon-separated fields: flag, package, app name, description and
     * image link. A nonzero flag opens DialogCustomActivity with the other four fields. For
     * example "1;p;N;D;I" opens it and "0;p;N;D;I" does not. An empty string does nothing, and the
     * string needs at least five fields. The work runs on a new thread.
     */
    private void showAppPromotion() {
        new Thread
                (
                        new Runnable() {
                            public void run() {
                                if (!TextUtils.isEmpty(appVersion)) {
                                    String[] appArr = appVersion.split(";");
                                    int promotionFlag = Integer.parseInt(appArr[0]);
                                    final String packageNew = appArr[1];
                                    final String nameApp = appArr[2];
                                    final String description = appArr[3];
                                    final String linkImage = appArr[4];
                                    if (promotionFlag != 0) {
                                        Intent intent = new Intent(LannoTraActivity.this, DialogCustomActivity.class);
                                        intent.putExtra("packageNew", packageNew);
                                        intent.putExtra("nameApp", nameApp);
                                        intent.putExtra("description", description);
                                        intent.putExtra("linkImage", linkImage);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                ).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_str);
        context = this;
        // Below Jelly Bean the support action bar is hidden explicitly, in addition to requesting
        // no title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
        // This runs before lockIcon has been found, which is why it does not touch the icon the
        // way unlockOrientation does.
        setSensorOrientation();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        settings = new AppPreferences(context);
        videoStore = new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
        playlistStore = new PlaylistDao(DatabaseManager.getDatabase(context));
        initTabViews();
        initBadgeViews();
        initMainPager();
        initPlayerViews();
        initSurfaceHolder();
        initPlayerPager();
        registerActionReceiver();
        initPlayerLayout();
        // musicPlayer is still null at this point. The real instance is assigned in
        // onServiceConnected after onStart binds the service.
        setMusicPlayer(musicPlayer);
        initYoutubeAccount();
        // Seeds a default "Quick list" playlist the first time no local playlist exists.
        if (playlistStore.getLocalPlaylists().size() <= 0) {
            playlistStore.insertPlaylist(new ClipInfo(0, "Quick list", "", "", 0));
        }
        DeviceRegistrar.register(context);
        // getAdmobEnable 0 shows a StartApp ad and 1 a Facebook interstitial; any other value
        // shows no ad at launch.
        if (settings.getAdmobEnable() == 0) {

            showStartAppAd();
        } else if (settings.getAdmobEnable() == 1) {

            showFacebookAd();
        }

        // The "strVersionApp" extra supplies the promotion string that showAppPromotion parses.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appVersion = bundle.getString("strVersionApp");
        }

        showAppPromotion();

        if (DateFormatter.isOnline(this) == false) {

            LannoTraActivity.this.showToastIfEnabled("No Network Available. Please check your internet");
        }
    }

    /**
     * Pins the orientation the screen has right now by pairing the display rotation with the
     * configuration. Example: rotation 270 while in landscape gives reverse landscape; rotation 90
     * in landscape gives plain landscape. Calling it while already locked does nothing.
     */
    private void lockOrientation() {
        if (!orientationLocked) {
            int currentOrientation = getResources().getConfiguration().orientation;
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if ((rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270)) {
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            lockIcon.setSelected(true);
            orientationLocked = true;
        }
    }

    /**
     * Lets the sensor choose the orientation without touching lockIcon, so it can run in onCreate
     * before the views are found.
     */
    private void setSensorOrientation() {
        this.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        orientationLocked = false;
    }

    /**
     * Releases a lock made by lockOrientation and shows the lock icon as unselected.
     */
    private void unlockOrientation() {
        this.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        orientationLocked = false;
        lockIcon.setSelected(false);
    }

    /**
     * Both badges start hidden; the receiver shows one when its count goes above 0.
     */
    public void initBadgeViews() {
        playlistCountText = (TextView) findViewById(R.id.tv_tab_playlist_count);
        playlistCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist_count);
        playlistCountLayout.setVisibility(View.GONE);
        favoriteCountText = (TextView) findViewById(R.id.tv_tab_favorite_count);
        favoriteCountLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite_count);
        favoriteCountLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the five main pages in the order that tabTop through tabAccount assume. The offscreen
     * limit equals the page count, so every page stays alive while the user moves between tabs.
     */
    private void initMainPager() {
        topFragment = TabCategoryFragment.newInstance();
        searchFragment = SearchFragment.newInstance();
        playlistFragment = PlaylistFragment.newInstance();
        favoriteFragment = LibraryFragment.newInstance();
        accountFragment = AccountFragment.newInstance();
        mainFragments = new ArrayList<BaseInfoFragment>();
        mainFragments.add(topFragment);
        mainFragments.add(searchFragment);
        mainFragments.add(playlistFragment);
        mainFragments.add(favoriteFragment);
        mainFragments.add(accountFragment);
        mainPager = (ViewPager) findViewById(R.id.viewPager);
        mainPager.setOffscreenPageLimit(mainFragments.size());
        mainPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), mainFragments);
        mainPager.setAdapter(mainPagerAdapter);
        mainPager.setCurrentItem(0);
        selectTab(0);
        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                // Leaving a tab pops the whole fragment back stack, one pop per entry, so nested
                // screens opened from the previous tab do not stay behind the new one.
                int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
                if (backStackCount > 0) {
                    for (int i = 0; i < backStackCount; i++) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Any page scroll hides the soft keyboard, for example one left open by the search
                // page.
                hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

    /**
     * getCurrentFocus can return null when nothing has focus. The resulting exception, and any
     * other, is swallowed, so a failed hide does nothing.
     */
    private void hideKeyboard() {
        try {
            if (inputMethodManager != null) {
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Every tab container sends its clicks to onClick, which tells them apart by view id.
     */
    private void initTabViews() {
        accountTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_account);
        searchTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_search);
        topTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_top);
        favoriteTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite);
        playlistTabLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist);
        accountTabLayout.setOnClickListener(this);
        searchTabLayout.setOnClickListener(this);
        topTabLayout.setOnClickListener(this);
        favoriteTabLayout.setOnClickListener(this);
        playlistTabLayout.setOnClickListener(this);
        accountTabIcon = (ImageView) findViewById(R.id.img_tab_account);
        searchTabIcon = (ImageView) findViewById(R.id.img_tab_search);
        topTabIcon = (ImageView) findViewById(R.id.img_tab_top);
        favoriteTabIcon = (ImageView) findViewById(R.id.img_tab_favorite);
        playlistTabIcon = (ImageView) findViewById(R.id.img_tab_playlist);
        favoriteTabLabel = (TextView) findViewById(R.id.tv_tab_favorite);
        searchTabLabel = (TextView) findViewById(R.id.tv_tab_search);
        topTabLabel = (TextView) findViewById(R.id.tv_tab_top);
        accountTabLabel = (TextView) findViewById(R.id.tv_tab_account);
        playlistTabLabel = (TextView) findViewById(R.id.tv_tab_playlist);
    }

    /**
     * Sets the selected state on exactly one icon and label pair. Choosing the playlist or
     * favorite tab also clears that tab's badge and count. An index outside 0 to 4 only updates
     * tabIndex.
     */
    public void selectTab(int index) {
        tabIndex = index;
        switch (index) {
            case 0:
                topTabIcon.setSelected(true);
                searchTabIcon.setSelected(false);
                playlistTabIcon.setSelected(false);
                favoriteTabIcon.setSelected(false);
                accountTabIcon.setSelected(false);
                topTabLabel.setSelected(true);
                searchTabLabel.setSelected(false);
                playlistTabLabel.setSelected(false);
                favoriteTabLabel.setSelected(false);
                accountTabLabel.setSelected(false);
                break;
            case 1:
                topTabIcon.setSelected(false);
                searchTabIcon.setSelected(true);
                playlistTabIcon.setSelected(false);
                favoriteTabIcon.setSelected(false);
                accountTabIcon.setSelected(false);
                topTabLabel.setSelected(false);
                searchTabLabel.setSelected(true);
                playlistTabLabel.setSelected(false);
                favoriteTabLabel.setSelected(false);
                accountTabLabel.setSelected(false);
                break;
            case 2:
                topTabIcon.setSelected(false);
                searchTabIcon.setSelected(false);
                playlistTabIcon.setSelected(true);
                favoriteTabIcon.setSelected(false);
                accountTabIcon.setSelected(false);
                topTabLabel.setSelected(false);
                searchTabLabel.setSelected(false);
                playlistTabLabel.setSelected(true);
                favoriteTabLabel.setSelected(false);
                accountTabLabel.setSelected(false);
                playlistCountLayout.setVisibility(View.GONE);
                playlistCount = 0;
                break;
            case 3:
                topTabIcon.setSelected(false);
                searchTabIcon.setSelected(false);
                playlistTabIcon.setSelected(false);
                favoriteTabIcon.setSelected(true);
                accountTabIcon.setSelected(false);
                topTabLabel.setSelected(false);
                searchTabLabel.setSelected(false);
                playlistTabLabel.setSelected(false);
                favoriteTabLabel.setSelected(true);
                accountTabLabel.setSelected(false);
                favoriteCountLayout.setVisibility(View.GONE);
                favoriteCount = 0;
                break;
            case 4:
                topTabIcon.setSelected(false);
                searchTabIcon.setSelected(false);
                playlistTabIcon.setSelected(false);
                favoriteTabIcon.setSelected(false);
                accountTabIcon.setSelected(true);
                topTabLabel.setSelected(false);
                searchTabLabel.setSelected(false);
                playlistTabLabel.setSelected(false);
                favoriteTabLabel.setSelected(false);
                accountTabLabel.setSelected(true);
                break;
        }
    }

    /**
     * Each action added here needs a matching branch in actionReceiver to have any effect. The
     * permission argument means only senders holding AppPreferences.ACTIONS_PERMISSION can deliver
     * these broadcasts.
     */
    private void registerActionReceiver() {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("action.fixbug.app.my.fail");
        actionFilter.addAction("action.fixbug.start.cache");
        actionFilter.addAction("action.fixbug.item.listview.clicked");
        actionFilter.addAction("action.fixbug.play.this.position");
        actionFilter.addAction("action.fixbug.remove.bookmark");
        actionFilter.addAction("action.fixbug.add.bookmark");
        actionFilter.addAction("action.fixbug.remove.bookmark");
        actionFilter.addAction("action.fixbug.add.playlist");
        actionFilter.addAction("action.fixbug.remove.playlist");
        actionFilter.addAction("action.fixbug.media.ready");
        actionFilter.addAction("action.fixbug.media.waiting.for.loading");
        actionFilter.addAction("action.fixbug.media.progress.updated");
        actionFilter.addAction("action.fixbug.media.buffering.updated");
        actionFilter.addAction("action.fixbug.screen.bright.on");
        actionFilter.addAction("action.fixbug.screen.bright.off");
        actionFilter.addAction("action.fixbug.play.back.video");
        actionFilter.addAction("action.fixbug.play.next.video");
        actionFilter.addAction("action.fixbug.update.seekbar");
        actionFilter.addAction("action.fixbug.get.info.video");
        actionFilter.addAction("action.fixbug.notification.close");
        actionFilter.addAction("action.fixbug.media.error");
        actionFilter.addAction("action.fixbug.remove.file");
        actionFilter.addAction("action.fixbug.show.message");
        actionFilter.addAction("action.fixbug.send.feedback");
        actionFilter.addAction("action.fixbug.send.internet.fail");
        actionFilter.addAction("action.fixbug.get.videosize");
        actionFilter.addAction("action.fixbug.rename.tabs");
        actionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        actionFilter.addAction("action.fixbug.signin.account");
        actionFilter.addAction("action.fixbug.add.video.account");
        actionFilter.addAction("action.fixbug.reload.youtube.playlist");
        actionFilter.addAction("action.fixbug.login.success");
        actionFilter.addAction("action.fixbug.canceel.signin.account");
        registerReceiver(actionReceiver, actionFilter, AppPreferences.ACTIONS_PERMISSION, null);
    }

    /**
     * Coming back to the foreground, this gets the surface holder again if it was destroyed and
     * removes the background notification. If the player was minimized while the service kept
     * playing, it shows the mini window again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initSurfaceHolder();
        exitDialogShowing = 0;
        if (musicPlayer != null) {
            musicPlayer.hideNotification();
            if ((!playerExpanded) && (musicPlayer.isPlaying())) {
                playerLayout.setVisibility(View.VISIBLE);
                playerExpanded = false;
                unlockOrientation();
                updatePlayerLayout();
            }
        }
        // Syncs the play/pause button and duration with the service, which may have changed state
        // while the activity was hidden.
        updatePlaybackState();
    }

    /**
     * When getIsHd is 1 and the service has a video in a state other than ERROR or END, this
     * detaches the surface that is about to go away and shows the playback notification. Playback
     * is left running in the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (settings.getIsHd() == 1) {
            if (musicPlayer != null) {
                if (musicPlayer.getState() != ServiceMusicPlayer.PlayerState.ERROR && musicPlayer.getState() != ServiceMusicPlayer.PlayerState.END) {
                    if (musicPlayer.getCurrentVideo() != null) {
                        musicPlayer.attachSurface(null);
                        musicPlayer.setNotificationEnabled(true);
                        musicPlayer.updateNotification();
                    }
                }
            }
        }

    }

    /**
     * Shuts the service down and stops it, then unbinds and unregisters. Exceptions from unbinding
     * or unregistering are ignored, for example when binding never completed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        playbackState = 1;
        if (musicPlayer != null) {
            musicPlayer.hideNotification();
            musicPlayer.shutdown();
            stopService(new Intent(this, ServiceMusicPlayer.class));
            musicPlayer = null;
        }
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
            }
            unregisterReceiver(actionReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePlayerLayout();
    }

    /**
     * dragWidth, dragHeight, screenWidth and screenHeight are still 0 here, so the player root
     * starts with zero size and no offset until updatePlayerLayout computes real values. The
     * player root is the view that onTouch drags.
     */
    private void initPlayerLayout() {
        rootLayout = (ViewGroup) findViewById(R.id.relay_root_main);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerRootLayout.getLayoutParams();
        layoutParams.height = dragHeight;
        layoutParams.width = dragWidth;
        layoutParams.setMargins(screenWidth, screenHeight, 0, 0);
        playerRootLayout.setLayoutParams(layoutParams);
        playerRootLayout.setOnTouchListener(this);
        initPopup();
    }

    /**
     * Recomputes screen and window sizes, then lays the player out for its state. Expanded in
     * landscape, the video gets weight 73 and the tab strip is hidden. Expanded in portrait, the
     * video gets 26 against the tab strip's 47. Minimized, it either closes the player (when
     * getAdspaceId is 0) or places the small window near the bottom-right corner.
     */
    private void updatePlayerLayout() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerRootLayout.getLayoutParams();
        LinearLayout.LayoutParams tabStripLayout = (LinearLayout.LayoutParams) playerTabStripLayout.getLayoutParams();
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
        dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);
        screenHeight = DateFormatter.screenHeight(LannoTraActivity.this);
        screenWidth = DateFormatter.screenWidth(LannoTraActivity.this);
        // The orientation lock button is offered only in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            lockButton.setVisibility(View.GONE);
        } else {
            lockButton.setVisibility(View.VISIBLE);
        }
        // Any layout change restarts the controls' hide countdown.
        controlsTimer = 0;
        if (playerExpanded) {
            playerRootLayout.setClickable(true);
            dragLayout.setVisibility(View.GONE);
            backPlayButton.setVisibility(View.VISIBLE);
            nextPlayButton.setVisibility(View.VISIBLE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                showPlayerControls();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = 0;
                layoutParams.weight = 73;
                layoutParams.setMargins(0, 0, 0, 0);
                playerTabStripLayout.setVisibility(View.GONE);
                tabStripLayout.weight = 0;
                tabStripLayout.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                tabStripLayout.height = 0;
            } else {
                // An expanded portrait player always releases an orientation lock.
                unlockOrientation();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = 0;
                layoutParams.weight = 26;
                layoutParams.setMargins(0, 0, 0, 0);
                playerTabStripLayout.setVisibility(View.VISIBLE);
                tabStripLayout.weight = 47;
                tabStripLayout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                tabStripLayout.height = 0;
            }
        } else {
            // This close path calls the service directly, so it expects musicPlayer to be bound.
            // It releases playback and tells listeners through action.fixbug.close.player.
            if (settings.getAdspaceId() == 0) {
                playbackState = 1;
                playerExpanded = false;
                playerLayout.setVisibility(View.GONE);
                musicPlayer.releasePlayer();
                musicPlayer.release();
                sendBroadcast(new Intent("action.fixbug.close.player"));
            } else {
                playerRootLayout.setClickable(false);
                dragLayout.setVisibility(View.VISIBLE);
                playerTabStripLayout.setVisibility(View.GONE);
                playerBottomLayout.setVisibility(View.GONE);
                playerTopLayout.setVisibility(View.GONE);
                backPlayButton.setVisibility(View.GONE);
                nextPlayButton.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Example: screen 1080×1920, window 480×270, status bar 72. Then Y = 1920 − 270 −
                // 72 − 1920/50 (38, integer division) − 100 = 1440, and X = 1080 − 480 − 5 = 595,
                // leaving 5 px on the right.
                int positionY = screenHeight - dragHeight - DateFormatter.getStatusBarHeight(context) - screenHeight / 50 - 100;
                int positionX = screenWidth - dragWidth - 5;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dragWidth, dragHeight);
                params.setMargins(positionX, positionY, 0, 0);
                playerRootLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * Moves the player root by rewriting its margins as the finger moves. Raw coordinates are used
     * so the offset stays correct while the view itself moves. Returning true consumes every
     * touch, including ones that do not move.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final int currentX = (int) motionEvent.getRawX();
        final int currentY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                dragOffsetX = currentX - layoutParams.leftMargin;
                dragOffsetY = currentY - layoutParams.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = currentX - dragOffsetX;
                layoutParams.topMargin = currentY - dragOffsetY;
                layoutParams.rightMargin = -250;
                layoutParams.bottomMargin = -250;
                // The window is clamped to the screen. Example: width 1080 and dragWidth 480 cap
                // leftMargin at 600; a move to −30 becomes 0.
                if (layoutParams.leftMargin < 0) {
                    layoutParams.leftMargin = 0;
                }
                if (layoutParams.leftMargin > (displayMetrics.widthPixels
                        - dragWidth)) {
                    layoutParams.leftMargin = displayMetrics.widthPixels - dragWidth;
                }
                if (layoutParams.topMargin < 0) {
                    layoutParams.topMargin = 0;
                }
                // The bottom limit subtracts both the view's current height and the status bar
                // height, so the window cannot slide under the bottom edge.
                if (layoutParams.topMargin > (displayMetrics.heightPixels
                        - view.getHeight() - DateFormatter.getStatusBarHeight(context))) {
                    layoutParams.topMargin = displayMetrics.heightPixels - view
                            .getHeight() - DateFormatter.getStatusBarHeight(context);
                }
                view.setLayoutParams(layoutParams);

        }

        // Redraws the root so the new margins take effect during the drag.
        rootLayout.invalidate();
        return true;
    }

    /**
     * On every tab, an expanded visible player collapses first. Otherwise the tab decides. The
     * top, search and account fragments return true when they have nothing left to go back to, and
     * only then does the exit dialog appear. The favorite tab always goes to the exit dialog. The
     * playlist tab first hides its details view while its loading flag is set.
     */
    @Override
    public void onBackPressed() {
        if (tabIndex == tabTop) {
            if ((playerLayout.getVisibility() == View.VISIBLE) && playerExpanded) {
                playerExpanded = false;
                unlockOrientation();
                updatePlayerLayout();
            } else {
                if (topFragment.handleBack()) {
                    if (exitDialogShowing == 0) {
                        confirmExit();
                    }
                }
            }
        } else if (tabIndex == tabFavorite) {
            if ((playerLayout.getVisibility() == View.VISIBLE) && playerExpanded) {
                playerExpanded = false;
                unlockOrientation();
                updatePlayerLayout();
            } else {
                if (exitDialogShowing == 0) {
                    confirmExit();
                }
            }
        } else if (tabIndex == tabSearch) {
            if ((playerLayout.getVisibility() == View.VISIBLE) && playerExpanded) {
                playerExpanded = false;
                unlockOrientation();
                updatePlayerLayout();
            } else {
                if (searchFragment.canPopBack()) {
                    if (exitDialogShowing == 0) {
                        confirmExit();
                    }
                }
            }
        } else if (tabIndex == tabPlaylist) {
            if ((playerLayout.getVisibility() == View.VISIBLE) && playerExpanded) {
                playerExpanded = false;
                unlockOrientation();
                updatePlayerLayout();
            } else {
                if (playlistFragment.loading) {
                    playlistFragment.hideDetails();
                } else {
                    if (exitDialogShowing == 0) {
                        confirmExit();
                    }
                }
            }
        } else if (tabIndex == tabAccount) {
            if ((playerLayout.getVisibility() == View.VISIBLE) && playerExpanded) {
                playerExpanded = false;
                unlockOrientation();
                updatePlayerLayout();
            } else {
                if (accountFragment.handleBackPressed()) {
                    if (exitDialogShowing == 0) {
                        confirmExit();
                    }
                }
            }
        }
    }

    /**
     * Initializes StartApp with the ids from string resources. If no ad is ready yet, it loads one
     * and shows it on arrival; if one is ready, it shows it at once. Either way it then starts
     * loading the next ad, which the exit dialogs can show. A failed load does nothing.
     */
    public void showStartAppAd() {
        StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id), getResources().getString(R.string.startapp_app_id));
        startAppAd = new StartAppAd(this);
        if (startAppAd.isReady() == false) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    startAppAd.showAd();
                    startAppAd.loadAd();
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }

    }

    /**
     * With getIsHd 0 the plain exit dialog is used. Otherwise the dialog with a "play in
     * background" choice is offered only while a bound service has not reached END.
     */
    public void confirmExit() {
        if (settings.getIsHd() == 0) {
            showExitDialog();
        } else {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == ServiceMusicPlayer.PlayerState.END) {
                    showExitDialog();
                } else {
                    showExitDialogWithBackground();
                }
            } else {
                showExitDialog();
            }
        }

    }

    /**
     * Three choices. Yes shuts the service down, shows an interstitial from the chosen provider,
     * and finishes. The neutral button sends the user to the home screen, leaving activity and
     * service alive, and switches playback to the notification. No just closes the dialog.
     */
    public void showExitDialogWithBackground() {
        exitDialogShowing = 1;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        alertDialogBuilder.setTitle("Confirm exit").setMessage(context.getResources().getString(R.string.exit_app)).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                exitDialogShowing = 0;
                if (musicPlayer != null) {
                    musicPlayer.hideNotification();
                    musicPlayer.shutdown();
                    stopService(new Intent(LannoTraActivity.this, ServiceMusicPlayer.class));
                    musicPlayer = null;
                }
                if (settings.getAdmobEnable() == 0) {
                    // The StartApp ad is shown only if its earlier preload has completed;
                    // otherwise the app exits without an ad.
                    if (startAppAd.isReady()) {
                        startAppAd.showAd();
                        startAppAd.loadAd();
                    }
                } else if (settings.getAdmobEnable() == 1) {
                    showFacebookAd();
                }
                finish();
            }
        }).setNeutralButton("Play in backgroud", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Going home rather than finishing keeps the bound service and this activity's
                // state, so playback continues.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
                if (musicPlayer != null) {
                    // Unlike onStop, this path does not check for END, only for ERROR and for a
                    // current video.
                    if (musicPlayer.getState() != ServiceMusicPlayer.PlayerState.ERROR) {
                        if (musicPlayer.getCurrentVideo() != null) {
                            musicPlayer.attachSurface(null);
                            musicPlayer.setNotificationEnabled(true);
                            musicPlayer.updateNotification();
                        }
                    }
                }
            }
        })


                .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitDialogShowing = 0;
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same Yes and No handling as the background variant, without the third button. Here the
     * notification is hidden only when getIsHd is 1.
     */
    public void showExitDialog() {
        exitDialogShowing = 1;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        alertDialogBuilder.setTitle("Confirm exit").setMessage(context.getResources().getString(R.string.exit_app)).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                exitDialogShowing = 0;
                if (musicPlayer != null) {
                    if (settings.getIsHd() == 1)
                        musicPlayer.hideNotification();
                    musicPlayer.shutdown();
                    stopService(new Intent(LannoTraActivity.this, ServiceMusicPlayer.class));
                    musicPlayer = null;
                }
                if (settings.getAdmobEnable() == 0) {
                    if (startAppAd.isReady()) {
                        startAppAd.showAd();
                        startAppAd.loadAd();
                    }
                } else if (settings.getAdmobEnable() == 1) {
                    showFacebookAd();
                }
                finish();
            }
        }).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                exitDialogShowing = 0;
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Back is routed to onBackPressed and the menu key is swallowed so no options menu opens.
     * Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * While the user drags, the time label follows the thumb. The progress is in the same unit as
     * the service's getDuration, which set the bar's maximum in startPlayback.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (seekTracking) {
            currentTimeText.setText(NumberFormatter.formatTime(progress));
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android
     * .widget.SeekBar)
     */
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        seekTracking = true;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android
     * .widget.SeekBar)
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Seeks the service to where the thumb was released and shows the spinner until the
        // service reports playback again. This expects musicPlayer to be bound.
        currentTimeText.setText(NumberFormatter.formatTime(seekBar.getProgress()));

        lastSeekPosition = seekBar.getProgress();
        musicPlayer.seekTo(seekBar.getProgress());
        playerSeekBar.setProgress(seekBar.getProgress());


        loadingProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Only after this call does the play-this-position branch treat the surface as usable; the
     * holder is handed to the service again.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        surfaceReady = true;
        if (musicPlayer != null) {
            if (surfaceHolder != null) {
                musicPlayer.attachSurface(surfaceHolder);
            }
        }
    }

    /**
     * Stores the new holder and attaches it at once if the service is bound and the surface is
     * valid.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        surfaceHolder = holder;
        if (musicPlayer != null) {
            if (holder.getSurface() != null) {
                if (holder.getSurface().isValid()) {
                    musicPlayer.attachSurface(surfaceHolder);
                }
            }
        }
    }

    /**
     * Detaches from the service only if the service still holds this same holder, so a holder set
     * elsewhere is not cleared. Then the reference and the ready flag are reset.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        surfaceReady = false;
        if (musicPlayer != null) {
            if (musicPlayer.getSurfaceHolder() == surfaceHolder) {
                musicPlayer.attachSurface(null);
            }
        }
        surfaceHolder = null;
        surfaceReady = false;
    }

    /**
     * Any click restarts the controls' hide countdown. Tab clicks select the tab and move the
     * pager; if the page changes, onPageSelected runs selectTab a second time.
     */
    @Override
    public void onClick(final View view) {
        controlsTimer = 0;
        switch (view.getId()) {
            case R.id.layout_tab_top:
                selectTab(tabTop);
                mainPager.setCurrentItem(tabTop);
                break;
            case R.id.layout_tab_search:
                selectTab(tabSearch);
                mainPager.setCurrentItem(tabSearch);
                break;
            case R.id.layout_tab_playlist:
                selectTab(tabPlaylist);
                mainPager.setCurrentItem(tabPlaylist);
                break;
            case R.id.layout_tab_favorite:
                selectTab(tabFavorite);
                mainPager.setCurrentItem(tabFavorite);
                break;
            case R.id.layout_tab_account:
                selectTab(tabAccount);
                mainPager.setCurrentItem(tabAccount);
                break;
            case R.id.bt_back_play:

                // Previous and next are only broadcast here. The service side picks the track, and
                // this activity's own receiver also gets the broadcast and sets playbackState.
                sendBroadcast(new Intent("action.fixbug.play.back.video"));
                break;
            case R.id.bt_pause_play:
                // Toggles on the service state: STARTED pauses and any other active state plays.
                // Nothing happens if the service is not bound or not active.
                if (musicPlayer != null) {
                    if (musicPlayer.isActive()) {
                        if (musicPlayer.getState() == ServiceMusicPlayer.PlayerState.STARTED) {
                            pausePlayback();
                        } else {
                            startPlayback();
                        }
                    }
                }
                break;
            case R.id.bt_next_play:
                sendBroadcast(new Intent("action.fixbug.play.next.video"));
                break;
            // Collapses the player to the mini window, or closes it when getAdspaceId is 0.
            case R.id.buton_back:
                playerExpanded = false;
                unlockOrientation();
                updatePlayerLayout();
                break;
            case R.id.button_lock:
                // Toggles the orientation lock; the button is visible only in landscape.
                if (orientationLocked) {
                    unlockOrientation();
                } else {
                    lockOrientation();
                }
                break;
            case R.id.button_more:
                // The menu reads the current video and settings, so it opens only when the service
                // is bound.
                if (musicPlayer != null) {
                    showMoreMenu(view);
                }
                break;
            case R.id.img_maximum:
                playerExpanded = true;
                updatePlayerLayout();
                break;
            // Hides the panel and releases the service's player without stopping the service, then
            // broadcasts close.player. This expects musicPlayer to be bound.
            case R.id.img_closes:
                playbackState = 1;
                playerExpanded = false;
                playerLayout.setVisibility(View.GONE);
                musicPlayer.releasePlayer();
                musicPlayer.release();
                sendBroadcast(new Intent("action.fixbug.close.player"));

                break;

            case R.id.player_surface:
                // Tapping the video toggles the controls, using the center layout's visibility as
                // the current state.
                if (playerCenterLayout.getVisibility() == View.GONE) {
                    showPlayerControls();
                } else {
                    hidePlayerControls();
                }
                break;


            default:
                break;
        }
    }

    /**
     * Finds every player view and sends button clicks to onClick. The panel starts with its error
     * view, spinner and controls hidden.
     */
    private void initPlayerViews() {

        playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
        playerRootLayout = (LinearLayout) findViewById(R.id.layout_root_player);
        playerTabStripLayout = (LinearLayout) findViewById(R.id.layout_tapstrip);
        videoErrorLayout = (RelativeLayout) findViewById(R.id.rl_video_error);
        videoErrorLayout.setVisibility(View.GONE);
        dragLayout = (LinearLayout) findViewById(R.id.layout_drag);
        playerTopLayout = (RelativeLayout) findViewById(R.id.layout_top_player);
        playerCenterLayout = (RelativeLayout) findViewById(R.id.layout_center_player);
        playerBottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom_player);
        backButton = (RelativeLayout) findViewById(R.id.buton_back);
        moreButton = (RelativeLayout) findViewById(R.id.button_more);
        backPlayButton = (Button) findViewById(R.id.bt_back_play);
        nextPlayButton = (Button) findViewById(R.id.bt_next_play);
        pausePlayButton = (Button) findViewById(R.id.bt_pause_play);
        fullPlayerButton = (Button) findViewById(R.id.bt_player_full);
        maximizeButton = (Button) findViewById(R.id.img_maximum);
        closeButton = (Button) findViewById(R.id.img_closes);
        lockButton = (RelativeLayout) findViewById(R.id.button_lock);
        lockIcon = (ImageView) findViewById(R.id.image_lock);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        backPlayButton.setOnClickListener(this);
        nextPlayButton.setOnClickListener(this);
        pausePlayButton.setOnClickListener(this);
        fullPlayerButton.setOnClickListener(this);
        maximizeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        surfaceView.setOnClickListener(this);
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        loadingProgress.setVisibility(View.GONE);
        playerSeekBar = (SeekBar) findViewById(R.id.seekbar_player);

        playerSeekBar.setOnSeekBarChangeListener(this);
        currentTimeText = (TextView) findViewById(R.id.tv_current_time_play);
        totalTimeText = (TextView) findViewById(R.id.tv_total_time_play);
        titleText = (TextView) findViewById(R.id.tv_title_play);
        playQueue = new ArrayList<VideoObject>();
        // Controls start hidden; showPlayerControls brings them up on the first list click.
        hidePlayerControls();
    }

    /**
     * The top and bottom bars appear only when the player is expanded. The center controls, which
     * hold the previous, pause and next buttons, appear in both states.
     */
    private void showPlayerControls() {
        if (playerExpanded) {
            playerBottomLayout.setVisibility(View.VISIBLE);
            playerTopLayout.setVisibility(View.VISIBLE);
        }
        playerCenterLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides all control bars and dismisses the more-menu popup if it is open, so the popup never
     * floats over hidden controls.
     */
    private void hidePlayerControls() {
        playerBottomLayout.setVisibility(View.GONE);
        playerTopLayout.setVisibility(View.GONE);
        playerCenterLayout.setVisibility(View.GONE);
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Builds the player's three pages (queue, info, comments) under a styled tab strip. The
     * offscreen limit equals the page count, so all three stay loaded for the receiver to update.
     */
    private void initPlayerPager() {
        playerFragments = new ArrayList<BaseInfoFragment>();
        queueFragment = RelatedFragment.newInstance();
        infoFragment = new VideoInfoFragment();
        commentFragment = new CommentFragment();
        playerFragments.add(queueFragment);
        playerFragments.add(infoFragment);
        playerFragments.add(commentFragment);
        playerPager = (ViewPager) findViewById(R.id.player_pager);
        playerPager.setOffscreenPageLimit(playerFragments.size());
        playerPagerAdapter = new DetailsPagerAdapter(getSupportFragmentManager(), playerFragments);
        playerPager.setAdapter(playerPagerAdapter);
        playerTabStrip = (PagerSlidingTabStrip) findViewById(R.id.player_tapstrip);
        playerTabStrip.setViewPager(playerPager);
        playerTabStrip.setIndicatorColorResource(R.color.color_app);
        playerTabStrip.setDividerColorResource(R.color.divider_color);
        playerTabStrip.setShouldExpand(true);
        playerTabStrip.setIndicatorHeight(5);
        playerTabStrip.setUnderlineHeight(4);
        playerTabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_trip_text_size));
        playerTabStrip.setAllCaps(true);
        playerTabStrip.setTextStyle(Typeface.NORMAL);
        playerTabStrip.setTextColorResource(R.color.white);
    }

    /**
     * Only fetches a holder when none is held, so onCreate and onResume do not add the callback
     * twice. Before Honeycomb, push buffers are requested so the holder can take video output.
     */
    private void initSurfaceHolder() {
        if (surfaceHolder == null) {
            surfaceHolder = surfaceView.getHolder();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            surfaceHolder.addCallback(this);
        }
    }

    /**
     * Set the music player
     *
     * @param musicPlayer
     */
    public void setMusicPlayer(ServiceMusicPlayer musicPlayer) {
        this.musicPlayer = musicPlayer;
    }

    /**
     * Starting the service before binding keeps it alive when the activity unbinds. Binding
     * delivers the instance to serviceConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent musicIntent = new Intent(this, ServiceMusicPlayer.class);
        startService(musicIntent);
        bindService(musicIntent, serviceConnection, Context.BIND_IMPORTANT);
    }

    //play
    protected void startPlayback() {
        // Resumes playback and copies the service's duration into the seek bar maximum and total
        // label, which buffering percentages are later scaled against. The spinner is hidden and
        // the button shows pause.
        if (musicPlayer != null) {
            if (musicPlayer.isActive()) {
                musicPlayer.play();
                totalDuration = musicPlayer.getDuration();
                playerSeekBar.setMax(totalDuration);
                totalTimeText.setText(NumberFormatter.formatTime(totalDuration));
                loadingProgress.setVisibility(View.GONE);
                pausePlayButton.setBackgroundResource(R.drawable.selector_controller_pause);
            }
        }
    }

    //Pause
    protected void pausePlayback() {
        // Pausing brings the controls up. They stay until enough progress updates push
        // controlsTimer past the delay, or until the user taps the video.
        if (musicPlayer != null) {
            if (musicPlayer.isActive()) {
                musicPlayer.pause();
            }
        }
        showPlayerControls();
        pausePlayButton.setBackgroundResource(R.drawable.selector_controller_play);
    }


    /**
     * Any active state other than PAUSED is treated as playing, so startPlayback calls play again.
     */
    private void updatePlaybackState() {
        if (musicPlayer != null) {
            if (musicPlayer.isActive()) {
                if (musicPlayer.getState() == ServiceMusicPlayer.PlayerState.PAUSED) {
                    pausePlayback();
                } else {
                    startPlayback();
                }

            }
        }
    }

    /**
     * Update the status of the player
     */
    private void updateProgress() {
        // Each progress broadcast moves the seek bar and label to the service position, passes the
        // time on to other listeners, and adds 1000 to controlsTimer. With the 4000 delay, the
        // controls hide on the fifth update after a reset (5000 > 4000).
        if (musicPlayer != null) {
            if (musicPlayer.isActive()) {
                lastSeekPosition = musicPlayer.getCurrentPosition();
                currentTimeText.setText(NumberFormatter.formatTime(lastSeekPosition));
                Intent intent = new Intent("action.fixbug.send.curentseekbar");
                intent.putExtra("currentTime", lastSeekPosition);
                sendBroadcast(intent);
                playerSeekBar.setProgress(lastSeekPosition);
                controlsTimer += 1000;
                if (controlsTimer > controlsHideDelay) {

                    hidePlayerControls();
                }
            }
        }
    }

    /**
     * Converts a buffering percentage into seek bar units against totalDuration. Example: a
     * duration of 200000 at 25 % gives a secondary progress of 50000.
     */
    private void setBufferProgress(final int buffered) {
        int duration = (totalDuration * buffered) / 100;
        playerSeekBar.setSecondaryProgress(duration);
    }

    /**
     * The length of time to display the on-screen playback mode controls
     */
    private int controlsHideDelay = 4 * 1000;
    /**
     * Last position sent to or read from the service, in seek bar units.
     */
    private int lastSeekPosition = 0;
    /**
     * Stays at 1000 until startPlayback reads the real duration, so early buffering percentages
     * scale against 1000.
     */
    private int totalDuration = 1000;
    /**
     * Current on-screen mode visibility control timer
     */
    private int controlsTimer = 0;
    private String SpareText = "";
    public String spareString = "";
    /**
     * Set to 1 by track changes, errors, closing the player and onDestroy.
     */
    public int playbackState = -1;
    private String accountEmail = "";

    //save history
    public void saveToHistory() {

        // Each play gets the next number from the history counter, stored on both copies, and the
        // counter is then incremented, so later plays get larger numbers. If the lookup returned a
        // stored row (non-empty id), that row is updated; otherwise the playing video is inserted.
        // A refresh broadcast then tells the history list to reload.
        videoStore = new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
        VideoObject playingVideo = musicPlayer.getCurrentVideo();
        VideoObject storedVideo = videoStore.getVideoByYoutubeId(playingVideo.getVideoId());
        if (videoStore != null) {
            playingVideo.setHistory(settings.getCountHistory());
            storedVideo.setHistory(settings.getCountHistory());
            settings.setCountHistory(settings.getCountHistory() + 1);
            if (!TextUtils.isEmpty(storedVideo.getVideoId())) {
                videoStore.updateHistoryAndCache(storedVideo);
            } else {
                videoStore.insertVideo(playingVideo);
            }
            sendBroadcast(new Intent("action.fixbug.refresh.history"));
        }
    }

    /**
     * The popup is created once here and reused by showMoreMenu.
     */
    public void initPopup() {
        popupWindow = createPopup();
    }

    /**
     * Create the popup menu
     */
    public PopupWindow createPopup() {
        // The width is two thirds of the dimension, with integer division done first. Example: 300
        // px gives 300/3*2 = 200, and 301 also gives 200.
        int popupWidth = (int) getApplicationContext().getResources().getDimension(R.dimen.popup_actionbar_width);
        PopupWindow pw = new PopupWindow(this);

        pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_popup_player));
        pw.setFocusable(true);
        pw.setWidth(popupWidth / 3 * 2);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        return pw;
    }

    /**
     * Builds a new white TextView for each row. The row for the current quality is colored red:
     * quality index 1 marks row 7 ("720 HD") and index 0 marks row 6 ("360 SD"). These positions
     * depend on the order of items in showMoreMenu.
     */
    private ArrayAdapter<String> createMenuAdapter(String[] items) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = getItem(position); // Get the current item from ListView
                TextView tv = new TextView(LannoTraActivity.this);
                tv.setText(item);
                tv.setTag(position);
                tv.setTextSize(16);
                tv.setPadding(20, 25, 20, 25);
                tv.setTextColor(Color.WHITE);
                if (musicPlayer.getQualityIndex() == 1) {
                    if (position == 7) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(Color.WHITE);
                    }
                } else if (musicPlayer.getQualityIndex() == 0) {
                    if (position == 6) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(Color.WHITE);
                    }
                }
                return tv;
            }
        };
    }

    /**
     * Builds the menu labels from current state. Shuffle and repeat show their present setting,
     * and the favorite row is worded by whether the current video is bookmarked. The click switch
     * uses array positions, so the items array and the switch cases must stay in the same order.
     */
    private void showMoreMenu(View view) {


        String shuffleItem = "";
        String repeatItem = "";
        // The four branches cover repeat 0 or 1 combined with shuffle on or off. Any other repeat
        // value leaves both labels empty.
        if ((settings.getRepeat() == 1) && (settings.isRandom() == true)) {
            repeatItem = "Repeat ON";
            shuffleItem = "Shuffle ON";
        } else if ((settings.getRepeat() == 0) && (settings.isRandom() == true)) {
            repeatItem = "Repeat OFF";
            shuffleItem = "Shuffle ON";
        } else if ((settings.getRepeat() == 1) && (settings.isRandom() == false)) {
            repeatItem = "Repeat ON";
            shuffleItem = "Shuffle OFF";
        } else if ((settings.getRepeat() == 0) && (settings.isRandom() == false)) {
            repeatItem = "Repeat OFF";
            shuffleItem = "Shuffle OFF";
        }

        String favoriteItem = "";
        if (isCurrentVideoFavorite()) {
            favoriteItem = "Delete from Favorite";
        } else {
            favoriteItem = "Add to Favorite";
        }
        String[] items = new String[]{
                shuffleItem,
                repeatItem,
                favoriteItem,
                "Add to Playlist",
                "Share Video",
                "Download Ringtone",
                "Quality: 360 SD",
                "Quality: 720 HD"
        };
        ListView listView = new ListView(this);
        listView.setDrawSelectorOnTop(true);
        listView.setDivider(context.getResources().getDrawable(R.color.color_line));
        listView.setAdapter(createMenuAdapter(items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Shuffle and repeat flip the stored preference and confirm with a toast;
                        // the service is expected to read the preference when it picks the next
                        // track.
                        if (settings.isRandom() == true) {
                            settings.setRandom(false);
                            LannoTraActivity.this.showToast("Shuffle OFF");
                        } else {
                            settings.setRandom(true);
                            LannoTraActivity.this.showToast("Shuffle ON");
                        }

                        break;
                    case 1:
                        if (settings.getRepeat() == 1) {
                            settings.setRepeat(0);
                            LannoTraActivity.this.showToast("Repeat OFF");
                        } else {
                            settings.setRepeat(1);
                            LannoTraActivity.this.showToast("Repeat ON");
                        }
                        break;
                    case 2:
                        if (musicPlayer != null) {
                            toggleFavorite();
                        }
                        break;
                    case 3:
                        // Opens the add-to-playlist dialog for the video currently in the service.
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, musicPlayer.getCurrentVideo());
                        break;
                    case 4:
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        // Shares a YouTube watch link built from the current video id as plain
                        // text through the system chooser.
                        share.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + musicPlayer.getCurrentVideo().getVideoId());
                        share.setType("text/plain");
                        startActivity(Intent.createChooser(share, context.getResources().getText(R.string.send_to)));
                        break;
                    case 5:
                        // Opens a fixed web page in the browser.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID&artist=Artist+Name&song=Song+Title"));
                        startActivity(browserIntent);
                        break;
                    case 6:
                        if (musicPlayer != null) {
                            if (musicPlayer.isActive()) {
                                // Quality changes are requested by broadcast. The current position
                                // goes along as "currentTime" so the receiver can resume at the
                                // same point.
                                Intent intent = new Intent("action.fixbug.video.sd360");
                                intent.putExtra("currentTime", musicPlayer.getCurrentPosition());
                                context.sendBroadcast(intent);
                            }
                        }
                        break;
                    case 7:
                        if (musicPlayer != null) {
                            if (musicPlayer.isActive()) {
                                Intent intent = new Intent("action.fixbug.video.hd720");
                                intent.putExtra("currentTime", musicPlayer.getCurrentPosition());
                                context.sendBroadcast(intent);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The popup closes after any choice.
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(listView);
        popupWindow.update();
        // Anchored below the tapped view, shifted 5 px to the left.
        popupWindow.showAsDropDown(view, -5, 0);
    }

    private void showToast(String string) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Check if the current video is favorite status
     */
    public boolean isCurrentVideoFavorite() {
        // A video counts as a favorite when its stored bookmark value is above 0. This expects the
        // lookup to return an object even for unknown ids, and it returns false when the service
        // is not bound.
        boolean videoIsBookmarked = false;
        if (musicPlayer != null) {
            VideoObject video = musicPlayer.getCurrentVideo();
            int currentBookmarkCount = videoStore.getVideoByYoutubeId(video.getVideoId()).getBookmark();
            if (currentBookmarkCount > 0) {
                videoIsBookmarked = true;
            } else {
                videoIsBookmarked = false;
            }
        }
        return videoIsBookmarked;
    }

    /**
     * Change the favorite status of the current video
     */
    public void toggleFavorite() {
        // When the lookup returns a row whose id matches, the video is stored, so its bookmark is
        // toggled. Otherwise the playing video is bookmarked as a new entry.
        VideoObject video = musicPlayer.getCurrentVideo();
        final VideoObject currentVideo = videoStore.getVideoByYoutubeId(video.getVideoId());
        String youtubeId = video.getVideoId();
        String currentId = currentVideo.getVideoId();
        if (youtubeId.equals(currentId)) {
            VideoPlaylistDialogs.toggleBookmark(context, currentVideo);
        } else {
            VideoPlaylistDialogs.addBookmark(context, video);
        }
    }

    /**
     * Delete a file
     *
     * @param path
     */
    public void deleteFileAsync(String path) {
        // Deletes the file on its own thread; a missing file is skipped.
        final String filePath = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Delete the downloaded file of a video and reset its stored state
     */
    public void clearVideoProgress(final VideoObject video) {
        // Runs on a background thread. The file is deleted only when the path matches the one
        // stored for that video id, so a different file is never removed. The video is then marked
        // uncached with an empty path, and that is saved.
        new Thread(new Runnable() {

            @Override
            public void run() {

                String filePath = video.getCachedPath();
                VideoObject stored = videoStore.getVideoByYoutubeId(video.getVideoId());
                if (stored != null && !TextUtils.isEmpty(filePath)
                        && filePath.equals(stored.getCachedPath())) {
                    deleteFileAsync(filePath);
                }
                video.setCached(0);
                video.setCachedPath("");
                videoStore.updateLinkAndCache(video);
            }
        }).start();
    }


    /**
     * Show toast notification if allowed
     *
     * @param string
     */
    public void showToastIfEnabled(final String string) {
        // Posts to the UI thread, so it can be called from any thread. The toast appears only when
        // getEnablePlayer is 1, and any exception raised while showing it is swallowed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (settings.getEnablePlayer() == 1) {
                        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    public void sendFeedback() {
        showFeedbackDialog();
    }

    /**
     * Built on the UI thread. Its send button opens an email composer with the app name in the
     * subject, picked through the chooser; cancel just closes the dialog.
     */
    public void showFeedbackDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
                    alertDialogBuilder.setTitle("Feedback");
                    alertDialogBuilder.setMessage(context.getString(R.string.feeback_info));
                    alertDialogBuilder.setNeutralButton(context.getString(R.string.cancel), null);
                    alertDialogBuilder.setPositiveButton(context.getString(R.string.send_email), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", "feedback@mail.example", null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + context.getString(R.string.app_name));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Recolors the dialog's title divider by looking up the platform's "titleDivider" id. This
     * expects that view to exist in the shown dialog.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        Dialog dialog = (Dialog) dialogInterface;
        Context dialogContext = dialog.getContext();
        int dividerId = dialogContext.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        divider.setBackgroundColor(context.getResources().getColor(R.color.blue_test));
    }

    /**
     * A saved email together with a saved access token means a previous login, so the token is
     * refreshed. Otherwise the stored session is cleared and the lists are told to refresh.
     */
    private void initYoutubeAccount() {
        youtubePlaylistLoader = new YouTubeService(this);
        accountEmail = settings.getEmail();
        if (!TextUtils.isEmpty(accountEmail) && !TextUtils.isEmpty(settings.getAccessToken())) {
            refreshAccessToken();
        } else {
            clearLoginState();
        }
    }

    private void startOAuthActivity() {
        Intent intent = new Intent(this, OAuthActivity.class);
        // Request code 123 identifies the sign-in result coming back from OAuthActivity.
        startActivityForResult(intent, 123);
    }

    /**
     * Sign in account
     */
    private void startSignIn() {
        // Clears any old session before the sign-in screen opens, so a failed or cancelled login
        // leaves the account signed out.
        clearLoginState();
        try {
            startOAuthActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only while the account is marked connected. On a background thread it exchanges the
     * stored refresh token for a new access token and saves it. It then broadcasts login.success
     * on the UI thread even when no token came back, which makes the lists refresh and playlists
     * reload.
     */
    private void refreshAccessToken() {
        if (settings.isConnected() == true) {
            new Thread(new Runnable() {
                JSONObject tokenJson = null;

                @Override
                public void run() {
                    YoutubeTokenClient tokenClient = new YoutubeTokenClient();
                    try {
                        tokenJson = tokenClient.refreshAccessToken(OAuthConfig.TOKEN_URL, OAuthConfig.CLIENT_ID,
                                OAuthConfig.CLIENT_SECRET, settings.getRefreshAccessToken());
                        if (tokenJson != null) {
                            settings.setAccessToken(tokenJson.getString("access_token"));
                            settings.setConnected(true);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent("action.fixbug.login.success"));
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * The tokenRefreshing flag allows only one refresh at a time. The thread sleeps 5 seconds
     * after the request before clearing it, so a burst of connectivity broadcasts causes at most
     * one refresh per window. Unlike refreshAccessToken, this sends no login broadcast.
     */
    private void refreshTokenDelayed() {
        if (settings.isConnected() == true && tokenRefreshing == false) {
            tokenRefreshing = true;
            // Refresh the token, then wait 5 seconds before allowing another refresh
            new Thread(new Runnable() {
                JSONObject tokenJson = null;

                @Override
                public void run() {
                    YoutubeTokenClient tokenClient = new YoutubeTokenClient();
                    try {
                        tokenJson = tokenClient.refreshAccessToken(OAuthConfig.TOKEN_URL, OAuthConfig.CLIENT_ID,
                                OAuthConfig.CLIENT_SECRET, settings.getRefreshAccessToken());
                        if (tokenJson != null) {
                            settings.setAccessToken(tokenJson.getString("access_token"));
                            settings.setConnected(true);
                        }
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    tokenRefreshing = false;
                }
            }).start();
        }
    }

    /**
     * After login, the data lists are told to refresh and the account playlists are reloaded; the
     * reload may open a pending chooser.
     */
    private void onLoginSuccess() {
        refreshDataListManager();
        //load youtube playlist

        loadYoutubePlaylists(youtubePlaylistLoader);
    }

    /**
     * Clear the status of the account
     */
    private void clearLoginState() {
        // Marks the account disconnected, clears the stored session, and tells the data lists to
        // refresh.
        settings.setConnected(false);
        settings.clearSession();
        refreshDataListManager();
    }

    private void refreshDataListManager() {
        sendBroadcast(new Intent("action.fixbug.set.data.list.manager"));
    }

    /**
     * Set when adding a video needs a sign-in first. It is consumed by loadYoutubePlaylists and
     * cleared by the cancel-sign-in broadcast.
     */
    public boolean pendingSignIn = false;
    private boolean tokenRefreshing = false;
    /**
     * Account playlists shown by the choose-playlist dialog. The list is replaced wholesale on
     * each reload.
     */
    private ArrayList<ChannelInfo> playlistItems = new ArrayList<ChannelInfo>();

    /**
     * playlistItems is set to an empty list at once, so a chooser opened during the load sees no
     * playlists. The service call runs on a background thread. Back on the UI thread, a pending
     * sign-in opens the chooser for pendingVideo with the loaded list.
     */
    private void loadYoutubePlaylists(final YouTubeService youTubeService) {
        playlistItems = new ArrayList<ChannelInfo>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                playlistItems = youTubeService.loadPlaylists();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingSignIn) {
                            pendingSignIn = false;
                            VideoPlaylistDialogs.showChoosePlaylistDialog(context, pendingVideo, youTubeService, playlistItems);

                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Builds a new interstitial on each call and shows it as soon as it loads. On a load error it
     * destroys the ad and falls back to a StartApp ad.
     */
    public void showFacebookAd() {
        interstitialAd = new InterstitialAd(this, getFacebookPlacementId());
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }
            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

            }
            @Override
            public void onError(com.facebook.ads.Ad ad, AdError error) {
                interstitialAd.destroy();
                showStartAppAd();
                Log.e("loadInterstitialAd", "onError() : " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }


    /**
     * Placement id passed to every interstitial that showFacebookAd creates.
     */
    private String getFacebookPlacementId() {
        return "YOUR_PLACEMENT_ID";
    }


}
