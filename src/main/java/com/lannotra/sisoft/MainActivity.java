/*
 * Runs the app's five-tab home pager alongside an embedded YouTube player that is either expanded
 * or shrunk into a small draggable window. Screens talk to it mostly through app-internal
 * broadcasts: a list screen sends a clicked queue and position, the receiver stores them in
 * playQueue and currentIndex, shows the player and rebroadcasts the position, and that handler
 * calls playVideoAt once the player exists. The same receiver keeps the unseen-change badges on
 * the playlist and favorite tabs, drives account sign-in, playlist loading and token refresh, and
 * reacts to connectivity changes. Player callbacks advance the queue and record history.
 * updatePlayerLayout rebuilds the player's layout whenever its visibility or the orientation
 * changes. onCreate must run the view-lookup methods before the pagers and drag setup, because
 * those read the fields the lookups fill.
 */
package com.lannotra.sisoft;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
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
import com.lannotra.sisoft.library.LibraryFragment;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.screen.SearchFragment;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;
import com.lannotra.sisoft.widget.PagerSlidingTabStrip;
import com.lannotra.sisoft.youtube.AccountFragment;
import com.lannotra.sisoft.youtube.OAuthConfig;
import com.lannotra.sisoft.youtube.YoutubeTokenClient;
import com.lannotra.sisoft.youtube.YouTubeService;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MainActivity extends YouTubeFailureRecoveryActivity implements View.OnClickListener, View.OnTouchListener,
		YouTubePlayer.OnFullscreenListener {
	/**
	 * Main pager; its page indices follow the order fragments are added to mainFragments, which
	 * the tab index fields below must match.
	 */
	private ViewPager mainPager;
	private FragmentListPagerAdapter mainPagerAdapter;
	private ArrayList<BaseInfoFragment> mainFragments;
	private TabCategoryFragment topFragment;
	private SearchFragment searchFragment;
	private PlaylistFragment playlistFragment;
	private LibraryFragment favoriteFragment;
	private AccountFragment accountFragment;

	private RelativeLayout tabTopLayout;
	private RelativeLayout tabSearchLayout;
	private RelativeLayout tabPlaylistLayout;
	private RelativeLayout tabFavoriteLayout;
	private RelativeLayout tabAccountLayout;

	private ImageView tabTopIcon;
	private ImageView tabSearchIcon;
	private ImageView tabPlaylistIcon;
	private ImageView tabFavoriteIcon;
	private ImageView tabAccountIcon;

	private TextView tabTopLabel;
	private TextView tabSearchLabel;
	private TextView tabPlaylistLabel;
	private TextView tabFavoriteLabel;
	private TextView tabAccountLabel;

	private PlayerStateListener stateListener;// state video
	private PlaybackListener playbackListener;// play video

	/**
	 * Video from the last add-to-account broadcast, kept so the choose-playlist dialog can still
	 * be shown for it after a sign-in finishes.
	 */
	private VideoObject pendingVideo;
	private YouTubeService accountManager;

	/**
	 * Stays null until onInitializationSuccess runs with wasRestored false; playback paths check
	 * it before loading.
	 */
	private YouTubePlayer youTubePlayer;// trình phát video
	private YouTubePlayerFragment playerFragment;

	private LinearLayout playerRoot;
	private LinearLayout tapStripContainer;
	private LinearLayout actionBarContainer;

	/**
	 * Distance between the finger and the mini window's top-left margin, captured on ACTION_DOWN
	 * so later moves keep the same grip point.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	private ViewGroup rootView;
	private ImageView maximizeButton;
	private ImageView closeButton;
	private RelativeLayout settingButton;
	private LinearLayout dragLayout;
	private RelativeLayout playerLayout;

	private PagerSlidingTabStrip playerTabStrip;
	private ViewPager playerPager;
	private DetailsPagerAdapter playerPagerAdapter;
	private ArrayList<BaseInfoFragment> playerFragments;

	private RelatedFragment queueFragment;
	private VideoInfoFragment infoFragment;
	private CommentFragment commentFragment;

	InterstitialAd interstitialAd;

	private Context appContext;
	private InputMethodManager inputManager;
	private AppPreferences appSettings;

	/**
	 * Database access for stored video rows keyed by YouTube id; serves both the favorite flag and
	 * history ordering.
	 */
	private FavoriteVideoDao videoStore;
	private PlaylistDao playlistDao;
	private TextView playlistCountText;
	private TextView favoriteCountText;

	private TextView playTitleText;
	
	private RelativeLayout playlistBadge;
	private RelativeLayout favoriteBadge;

	/**
	 * Index into playQueue of the loaded video; -1 until the first queue arrives, and playVideoAt
	 * wraps it back into range.
	 */
	private int currentIndex = -1;
	/**
	 * Set only by selectTab; the receiver uses it to skip badge counting for the tab being viewed,
	 * and onBackPressed uses it to pick the per-tab back rule.
	 */
	private int currentTab = 0;
	/**
	 * Unseen-change counters shown in the tab badges; selectTab resets each to 0 when its tab is
	 * opened.
	 */
	private int playlistCount = 0;
	private int bookmarkCount = 0;

	/**
	 * Fixed page positions, matching the add order in initMainPager and the cases in selectTab.
	 */
	private int topTabIndex = 0;
	private int searchTabIndex = 1;
	private int playlistTabIndex = 2;
	private int favoriteTabIndex = 3;
	private int accountTabIndex = 4;

	/**
	 * Handles every action added in registerActionFilters plus connectivity changes; it runs on
	 * the main thread, so it updates views directly.
	 */
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("action.fixbug.app.my.fail".equals(action)) {
				finish();
			} else if ("action.fixbug.item.listview.clicked".equals(action)) {
				// A missing queue or an out-of-range position drops the broadcast before any state
				// changes, so the playQueue.get call below cannot go out of bounds.
				ArrayList<VideoObject> queue = intent.getParcelableArrayListExtra("ListPlay");
				int position = intent.getIntExtra("position", 0);
				if (queue == null || position < 0 || position >= queue.size()) {
					return;
				}
				currentIndex = position;
				playQueue = queue;
				playerLayout.setVisibility(View.VISIBLE);
				// The slide-in animation plays only when the player is already expanded, so a new
				// video replaces the old one visibly; a first open just becomes visible.
				if (isPlayerVisible) {
					Animation animation = AnimationUtils.loadAnimation(MainActivity.this,
							R.anim.slide_in_right_to_left);
					animation.setDuration(500);
					playerLayout.setAnimation(animation);
					playerLayout.animate();
					animation.start();
				}
				isPlayerVisible = true;
				// The related-videos tab gets the whole queue and the chosen index before the
				// layout switches to the expanded form.
				queueFragment.setVideos(playQueue, currentIndex);
				updatePlayerLayout();
				// Instead of calling playVideoAt directly, the position is rebroadcast; this
				// receiver's play-position branch then does the load, and other listeners learn
				// the id too.
				Intent i = new Intent("action.fixbug.play.this.position");
				i.putExtra("position", currentIndex);
				i.putExtra("youtubeId", playQueue.get(currentIndex).getVideoId());
				sendBroadcast(i);

			} else if ("action.fixbug.play.this.position".equals(action)) {
				// The index is stored even when the player has not initialized yet; in that case
				// nothing is loaded here.
				currentIndex = intent.getIntExtra("position", 0);
				if (youTubePlayer != null) {
					playVideoAt(currentIndex);
				}

			} else if ("action.fixbug.add.bookmark".equals(action)) {
				// Counting happens only while another tab is in view. Example: two bookmark adds
				// while on Top give a badge showing 2; opening Favorite runs selectTab(3), which
				// hides the badge and resets the count to 0.
				if (currentTab != favoriteTabIndex) {
					bookmarkCount++;
					if (bookmarkCount > 0) {
						favoriteCountText.setText(bookmarkCount + "");
						favoriteBadge.setVisibility(View.VISIBLE);
					} else {
						favoriteCountText.setText(bookmarkCount + "");
						favoriteBadge.setVisibility(View.GONE);
					}
				}
			}

			else if ("action.fixbug.remove.bookmark".equals(action)) {
				if (currentTab != favoriteTabIndex) {
					// A removal can bring the count to 0 or below; any value of 0 or less hides
					// the badge while the number is still written.
					bookmarkCount--;
					if (bookmarkCount > 0) {
						favoriteCountText.setText(bookmarkCount + "");
						favoriteBadge.setVisibility(View.VISIBLE);
					} else {
						favoriteCountText.setText(bookmarkCount + "");
						favoriteBadge.setVisibility(View.GONE);
					}
				}

			} else if ("action.fixbug.add.playlist".equals(action)) {
				// Same counting rule as bookmarks, for the playlist badge; selectTab(2) clears it.
				if (currentTab != playlistTabIndex) {
					playlistCount++;
					if (playlistCount > 0) {
						playlistCountText.setText(playlistCount + "");
						playlistBadge.setVisibility(View.VISIBLE);
					} else {
						playlistCountText.setText(playlistCount + "");
						playlistBadge.setVisibility(View.GONE);
					}
				}
			}

			else if ("action.fixbug.remove.playlist".equals(action)) {
				if (currentTab != playlistTabIndex) {
					playlistCount--;
					if (playlistCount > 0) {
						playlistCountText.setText(playlistCount + "");
						playlistBadge.setVisibility(View.VISIBLE);
					} else {
						playlistCountText.setText(playlistCount + "");
						playlistBadge.setVisibility(View.GONE);
					}
				}

			} else if ("action.fixbug.rename.tabs".equals(action)) {
				// Applied only while the favorite tab is current. "Favorite" and "History" also
				// swap the icon selector and keep it selected; any other name changes only the
				// label.
				String name = intent.getStringExtra("name");
				if (currentTab == favoriteTabIndex) {
					tabFavoriteLabel.setText(name);
					if (name.equals("Favorite")) {
						tabFavoriteIcon.setBackgroundResource(R.drawable.selector_tab_favorite);
						tabFavoriteIcon.setSelected(true);
					} else if (name.equals("History")) {
						tabFavoriteIcon.setBackgroundResource(R.drawable.selector_tab_history);
						tabFavoriteIcon.setSelected(true);
					}
				}

			} else if ("action.fixbug.canceel.signin.account".equals(action)) {
				// Clearing the flag stops a later playlist load from popping the choose-playlist
				// dialog.
				pendingAccountSignIn = false;
			} else if ("action.fixbug.login.success".equals(action)) {
				onLoginSuccess();
			} else if ("action.fixbug.signin.account".equals(action)) {
				signInAccount();
			} else if ("action.fixbug.reload.youtube.playlist".equals(action)) {
				loadPlaylists(accountManager);
			} else if ("action.fixbug.add.video.account".equals(action)) {
				// Three outcomes: online and connected shows the dialog at once with the cached
				// account playlists; online but not connected remembers the video, marks sign-in
				// pending and starts OAuth, so loadPlaylists shows the dialog after login; offline
				// shows a toast.
				pendingVideo = intent.getParcelableExtra("videoObject");
				if (DateFormatter.isOnline(context)) {
					if (appSettings.isConnected()) {
						VideoPlaylistDialogs.showChoosePlaylistDialog(appContext, pendingVideo, accountManager,
								accountPlaylists);
					} else {
						pendingAccountSignIn = true;
						signInAccount();
					}
				} else {
					DateFormatter.showToast(context, "No connection. Please check your internet!");
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				Object value = extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (value == null) {
					return;
				}
				NetworkInfo networkInfo = (NetworkInfo) value;
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					refreshTokenDelayed();
				}
			}
		}
	};

	int spareCounterB = 0;
	int spareCounterC = 0;
	/**
	 * Mini-window size in pixels, read from dimension resources by updatePlayerLayout.
	 */
	int dragWidth = 0;
	int dragHeight = 0;
	int spareCounterF = 0;
	/**
	 * Screen size from DateFormatter, filled by updatePlayerLayout and used to place the mini
	 * window.
	 */
	int screenHeight = 0;
	int screenWidth = 0;
	long lastTapTime = 0;
	long lastSeekTime = 0;
	long lastSwitchTime = 0;
	/**
	 * True means the full player; false with playerLayout visible means the mini window, and
	 * updatePlayerLayout may hide the player entirely instead.
	 */
	private boolean isPlayerVisible = false;
	/**
	 * Semicolon-separated record from the launch intent, read by showVersionDialog.
	 */
	private String versionInfo = "";
	/**
	 * 1 while the exit dialog is open, so repeated back presses do not stack dialogs; both dialog
	 * buttons and onResume reset it to 0.
	 */
	private int exitPending = 0;

	DisplayMetrics screenMetrics;
	/**
	 * Null until the first clicked-queue broadcast; replaced whole on each new queue.
	 */
	public ArrayList<VideoObject> playQueue;

	PopupMenu popupMenu;

	/**
	 * Splits versionInfo into five fields: a numeric flag, then four strings passed to
	 * DialogCustomActivity. Example: a record whose first field is 1 launches the dialog, 0
	 * launches nothing, and an empty or null string skips parsing. Runs on a new thread.
	 */
	private void showVersionDialog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(versionInfo)) {
					String[] temp = versionInfo.split(";");
					int check = Integer.parseInt(temp[0]);
					String packageNew = temp[1];
					String nameApp = temp[2];
					String description = temp[3];
					String linkImage = temp[4];
					if (check != 0) {
						Intent in = new Intent(MainActivity.this, DialogCustomActivity.class);
						in.putExtra("packageNew", packageNew);
						in.putExtra("nameApp", nameApp);
						in.putExtra("description", description);
						in.putExtra("linkImage", linkImage);
						startActivity(in);
					}
				}
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		appContext = this;
		// Below Jelly Bean the support action bar is hidden explicitly as well.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
		}
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Preferences and DAOs come first because initPlayerViews reads the API key from
		// appSettings and later steps query the database.
		appSettings = new AppPreferences(appContext);
		videoStore = new FavoriteVideoDao(DatabaseManager.getDatabase(appContext), appContext);
		playlistDao = new PlaylistDao(DatabaseManager.getDatabase(appContext));
		// Order matters: tab views before initMainPager (selectTab touches them), player views
		// before initDragLayout (which reads playerRoot), and views before the receiver so
		// broadcasts find them set.
		initTabViews();
		initPlayerViews();
		initCounters();
		initMainPager();
		initPlayerPager();
		registerActionFilters();

		initDragLayout();
		initAccount();

		// Guarantees at least one local playlist by creating a "Quick list" row when none exist.
		if (playlistDao.getLocalPlaylists().size() <= 0) {
			playlistDao.insertPlaylist(new ClipInfo(0, "Quick list", "", "", 0));
		}
		DeviceRegistrar.register(appContext);
		// Ad preference 0 selects StartApp, 1 the interstitial; other values show no ad at start.
		int isAdmob = appSettings.getAdmobEnable();
		if (isAdmob == 0) {
			showStartAppAd();
		} else if (isAdmob == 1) {
			showInterstitialAd();
		}

		// A missing extra yields null, which showVersionDialog treats the same as an empty string.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			versionInfo = bundle.getString("strVersionApp");

		}
		showVersionDialog();
		if (!DateFormatter.isOnline(MainActivity.this)) {
			Toast.makeText(appContext, "No Network Available. Please check your internet", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Both badges start hidden, matching the counters' initial 0.
	 */
	public void initCounters(){
		playlistCountText = (TextView) findViewById(R.id.tv_tab_playlist_count);
		playlistBadge = (RelativeLayout) findViewById(R.id.layout_tab_playlist_count);
		playlistBadge.setVisibility(View.GONE);
		
		favoriteCountText = (TextView) findViewById(R.id.tv_tab_favorite_count);
		favoriteBadge = (RelativeLayout) findViewById(R.id.layout_tab_favorite_count);
		favoriteBadge.setVisibility(View.GONE);
	}

	/**
	 * Creates the five tab fragments in page order and keeps all of them alive by setting the
	 * offscreen limit to the fragment count. selectTab(0) is called directly because the page
	 * listener is attached only afterwards, so the initial page never reaches it.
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
				// Each popBackStack call queues one pop, so the loop removes every entry; nested
				// screens from the previous tab do not linger on the new one.
				selectTab(position);
				int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
				if (backStackCount > 0) {
					for (int i = 0; i < backStackCount; ++i) {
						getSupportFragmentManager().popBackStack();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any scroll between pages hides the soft keyboard.
				hideKeyboard();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	/**
	 * getCurrentFocus can return null when no view holds focus; the catch absorbs the resulting
	 * exception and the keyboard is left as is.
	 */
	private void hideKeyboard() {
		try {
			if (inputManager != null && inputManager.isActive()) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {

		}
	}

	private void initTabViews() {
		tabAccountLayout = (RelativeLayout) findViewById(R.id.layout_tab_account);
		tabSearchLayout = (RelativeLayout) findViewById(R.id.layout_tab_search);
		tabTopLayout = (RelativeLayout) findViewById(R.id.layout_tab_top);
		tabFavoriteLayout = (RelativeLayout) findViewById(R.id.layout_tab_favorite);
		tabPlaylistLayout = (RelativeLayout) findViewById(R.id.layout_tab_playlist);
		tabAccountLayout.setOnClickListener(this);
		tabSearchLayout.setOnClickListener(this);
		tabTopLayout.setOnClickListener(this);
		tabFavoriteLayout.setOnClickListener(this);
		tabPlaylistLayout.setOnClickListener(this);
		tabAccountIcon = (ImageView) findViewById(R.id.img_tab_account);
		tabSearchIcon = (ImageView) findViewById(R.id.img_tab_search);
		tabTopIcon = (ImageView) findViewById(R.id.img_tab_top);
		tabFavoriteIcon = (ImageView) findViewById(R.id.img_tab_favorite);
		tabPlaylistIcon = (ImageView) findViewById(R.id.img_tab_playlist);
		tabFavoriteLabel = (TextView) findViewById(R.id.tv_tab_favorite);
		tabSearchLabel = (TextView) findViewById(R.id.tv_tab_search);
		tabTopLabel = (TextView) findViewById(R.id.tv_tab_top);
		tabAccountLabel = (TextView) findViewById(R.id.tv_tab_account);
		tabPlaylistLabel = (TextView) findViewById(R.id.tv_tab_playlist);

	}

	/**
	 * Marks exactly one tab icon and label selected and clears the rest. Tabs 2 and 3 also reset
	 * their badge counters; out-of-range positions only update currentTab.
	 */
	public void selectTab(int position) {
		currentTab = position;

		switch (position) {
		case 0:
			tabTopIcon.setSelected(true);
			tabSearchIcon.setSelected(false);
			tabPlaylistIcon.setSelected(false);
			tabFavoriteIcon.setSelected(false);
			tabAccountIcon.setSelected(false);

			tabTopLabel.setSelected(true);
			tabSearchLabel.setSelected(false);
			tabPlaylistLabel.setSelected(false);
			tabFavoriteLabel.setSelected(false);
			tabAccountLabel.setSelected(false);
			break;
		case 1:
			tabTopIcon.setSelected(false);
			tabSearchIcon.setSelected(true);
			tabPlaylistIcon.setSelected(false);
			tabFavoriteIcon.setSelected(false);
			tabAccountIcon.setSelected(false);

			tabTopLabel.setSelected(false);
			tabSearchLabel.setSelected(true);
			tabPlaylistLabel.setSelected(false);
			tabFavoriteLabel.setSelected(false);
			tabAccountLabel.setSelected(false);
			break;
		case 2:
			tabTopIcon.setSelected(false);
			tabSearchIcon.setSelected(false);
			tabPlaylistIcon.setSelected(true);
			tabFavoriteIcon.setSelected(false);
			tabAccountIcon.setSelected(false);

			tabTopLabel.setSelected(false);
			tabSearchLabel.setSelected(false);
			tabPlaylistLabel.setSelected(true);
			tabFavoriteLabel.setSelected(false);
			tabAccountLabel.setSelected(false);

			playlistBadge.setVisibility(View.GONE);
			playlistCount = 0;

			break;
		case 3:
			tabTopIcon.setSelected(false);
			tabSearchIcon.setSelected(false);
			tabPlaylistIcon.setSelected(false);
			tabFavoriteIcon.setSelected(true);
			tabAccountIcon.setSelected(false);

			tabTopLabel.setSelected(false);
			tabSearchLabel.setSelected(false);
			tabPlaylistLabel.setSelected(false);
			tabFavoriteLabel.setSelected(true);
			tabAccountLabel.setSelected(false);

			favoriteBadge.setVisibility(View.GONE);
			bookmarkCount = 0;

			break;
		case 4:
			tabTopIcon.setSelected(false);
			tabSearchIcon.setSelected(false);
			tabPlaylistIcon.setSelected(false);
			tabFavoriteIcon.setSelected(false);
			tabAccountIcon.setSelected(true);

			tabTopLabel.setSelected(false);
			tabSearchLabel.setSelected(false);
			tabPlaylistLabel.setSelected(false);
			tabFavoriteLabel.setSelected(false);
			tabAccountLabel.setSelected(true);
			break;

		default:
			break;
		}
	}

	/**
	 * Every app-internal action the receiver handles, plus the system connectivity change.
	 */
	private void registerActionFilters() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.fixbug.app.my.fail");
		filter.addAction("action.fixbug.item.listview.clicked");
		filter.addAction("action.fixbug.play.this.position");
		filter.addAction("action.fixbug.play.next.video");
		filter.addAction("action.fixbug.play.back.video");
		filter.addAction("action.fixbug.remove.bookmark");
		filter.addAction("action.fixbug.add.bookmark");
		filter.addAction("action.fixbug.remove.bookmark");
		filter.addAction("action.fixbug.add.playlist");
		filter.addAction("action.fixbug.remove.playlist");
		filter.addAction("action.fixbug.rename.tabs");

		filter.addAction("action.fixbug.signin.account");
		filter.addAction("action.fixbug.add.video.account");
		filter.addAction("action.fixbug.reload.youtube.playlist");
		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.canceel.signin.account");

		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it; earlier versions require senders to hold AppPreferences.ACTIONS_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
		}
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the exit dialog after the activity returns to the foreground.
		exitPending = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// the catch keeps teardown going.
		try {
			unregisterReceiver(actionReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets up only a freshly created player. The custom-layout flag leaves fullscreen layout to
	 * updatePlayerLayout, and the system-UI flag is ORed onto the flags already present.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		if (!wasRestored) {
			youTubePlayer = player;
			youTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
			youTubePlayer.setOnFullscreenListener(this);
			youTubePlayer.setPlayerStateChangeListener(stateListener);
			youTubePlayer.setPlaybackEventListener(playbackListener);
			youTubePlayer.setFullscreenControlFlags(youTubePlayer.getFullscreenControlFlags() | YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
		}
	}

	@Override
	protected YouTubePlayer.Provider getPlayerProvider() {
		// Tells the base recovery activity which provider to reinitialize after an error is
		// resolved.
		return playerFragment;
	}

	private void initPlayerViews() {
		playerLayout = (RelativeLayout) findViewById(R.id.layout_include_player);
		playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
		try {
			// Failures are only logged; without a successful initialization youTubePlayer stays
			// null and playback calls skip loading.
			playerFragment.initialize(appSettings.getYoutubeApiKey(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		playTitleText = (TextView) findViewById(R.id.tv_title_play);
		playTitleText.setText("");
		playerRoot = (LinearLayout) findViewById(R.id.layout_root_player);
		tapStripContainer = (LinearLayout) findViewById(R.id.layout_tapstrip);
		actionBarContainer = (LinearLayout) findViewById(R.id.layout_actionbar);
		stateListener = new PlayerStateListener();
		playbackListener = new PlaybackListener();

		dragLayout = (LinearLayout) findViewById(R.id.layout_drag);
		maximizeButton = (ImageView) findViewById(R.id.img_maximum);
		closeButton = (ImageView) findViewById(R.id.img_closes);
		settingButton = (RelativeLayout) findViewById(R.id.bt_setting);
		maximizeButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		findViewById(R.id.img_back_player).setOnClickListener(this);
	}

	/**
	 * Builds the player's three detail pages (related queue, video info, comments), keeps all
	 * three alive, and styles the tab strip above them.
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
	 * With shuffle on, any index may be chosen, the current one included; otherwise the index just
	 * increments and playVideoAt wraps it. Example: queue of 5 at index 4 goes to 5, which wraps
	 * to 0.
	 */
	private void playNextVideo() {
		if (appSettings.isRandom()) {
			currentIndex = randomIndex(0, playQueue.size() - 1);
		} else {
			currentIndex++;
		}
		playVideoAt(currentIndex);
	}

	/**
	 * Wraps out-of-range indices: past the end goes to 0, below 0 goes to the last item (-1 on a
	 * 5-item queue gives 4). Expects playQueue to be non-null and non-empty. Only with a player
	 * does it load, broadcast the id, title and position, and refresh the info, comment and title
	 * views.
	 */
	private void playVideoAt(int index) {
		if (index >= playQueue.size())
			index = 0;
		else if (index < 0)
			index = playQueue.size() - 1;
		currentIndex = index;
		String videoId = playQueue.get(currentIndex).getVideoId();
		if (youTubePlayer != null) {

			youTubePlayer.loadVideo(videoId);
			Intent i = new Intent("action.fixbug.get.info.video");
			i.putExtra("youtubeId", playQueue.get(currentIndex).getVideoId());
			i.putExtra("name_video", playQueue.get(currentIndex).getTitle());
			i.putExtra("position", currentIndex);
			sendBroadcast(i);
			infoFragment.setVideoObject(currentVideo());
			commentFragment.setVideoId(currentVideo().getVideoId());
			playTitleText.setText("" + playQueue.get(currentIndex).getTitle());
		}
	}

	/**
	 * Example: min 0 and max 4 call nextInt(5), giving a value from 0 to 4 inclusive.
	 */
	private int randomIndex(int min, int max) {
		Random rand = new Random();
		// nextInt excluded the top value so we have to add 1 to include the
		// top value
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Returns an empty VideoObject when the queue is empty or no player exists, so callers always
	 * receive an object to read ids from.
	 */
	private VideoObject currentVideo() {
		VideoObject videoObject = new VideoObject();
		if (playQueue.size() > 0 && youTubePlayer != null) {
			videoObject = playQueue.get(currentIndex);
		}
		return videoObject;
	}

	/**
	 * A stored row with the same YouTube id means the video is already known, so its bookmark is
	 * toggled; otherwise the video is added as a new bookmark.
	 */
	public void toggleFavorite() {
		VideoObject videoObject = currentVideo();
		VideoObject exist = videoStore.getVideoByYoutubeId(videoObject.getVideoId());
		if (videoObject.getVideoId().equals(exist.getVideoId())) {
			// remove bookmark
			VideoPlaylistDialogs.toggleBookmark(appContext, exist);
		} else {
			VideoPlaylistDialogs.addBookmark(appContext, videoObject);
		}
	}

	@Override
	public void onFullscreen(boolean fullscreen) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updatePlayerLayout();
	}

	/**
	 * Stamps the video with the running history counter and then increments it, so a higher value
	 * means played later. Example: counter 7 stamps 7 and stores 8. An existing row is updated,
	 * otherwise a new row is inserted, then history screens are told to refresh.
	 */
	public void addToHistory() {
		VideoObject playingVideo = currentVideo();
		VideoObject exist = videoStore.getVideoByYoutubeId(playingVideo.getVideoId());
		if (videoStore != null) {
			playingVideo.setHistory(appSettings.getCountHistory());
			exist.setHistory(appSettings.getCountHistory());
			appSettings.setCountHistory(appSettings.getCountHistory() + 1);
			if (!TextUtils.isEmpty(exist.getVideoId())) {
				videoStore.updateHistoryAndCache(exist);
			} else {
				videoStore.insertVideo(playingVideo);
			}
			sendBroadcast(new Intent("action.fixbug.refresh.history"));
		}
	}

	/**
	 * Lays out the player for its state. Expanded landscape gives the player weight 73 and hides
	 * the tab strip and action bar in fullscreen. Expanded portrait splits the player and tab
	 * strip by weights 28.8 and 44.2. When collapsed, ad space id 0 hides and pauses the player;
	 * any other value places a fixed-size mini window near the bottom-right corner.
	 */
	private void updatePlayerLayout() {
		LinearLayout.LayoutParams params = (LayoutParams) playerRoot.getLayoutParams();
		LinearLayout.LayoutParams tabStripParams = (LayoutParams) tapStripContainer.getLayoutParams();
		screenMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
		dragWidth = getResources().getDimensionPixelSize(R.dimen.drag_width);
		dragHeight = getResources().getDimensionPixelSize(R.dimen.drag_height);
		screenHeight = DateFormatter.screenHeight(this);
		screenWidth = DateFormatter.screenWidth(this);
		if (isPlayerVisible) {
			playerRoot.setClickable(true);
			dragLayout.setVisibility(View.GONE);
			try {
				// Wrapped so a null player does not abort the layout change.
				youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
			} catch (Exception e) {

			}

			// Fullscreen on the player and the window flags are switched together so the system
			// bars match the player state.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (youTubePlayer != null)
					youTubePlayer.setFullscreen(true);
				params.width = LayoutParams.MATCH_PARENT;
				params.height = 0;
				params.weight = 73;
				params.setMargins(0, 0, 0, 0);
				tapStripContainer.setVisibility(View.GONE);
				tabStripParams.weight = 0;
				tabStripParams.width = LayoutParams.WRAP_CONTENT;
				tabStripParams.height = 0;
				actionBarContainer.setVisibility(View.GONE);

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			} else {
				if (youTubePlayer != null)
					youTubePlayer.setFullscreen(false);
				params.width = LayoutParams.MATCH_PARENT;
				params.height = 0;
				params.weight = 28.8f;
				params.setMargins(0, 0, 0, 0);
				actionBarContainer.setVisibility(View.VISIBLE);
				tapStripContainer.setVisibility(View.VISIBLE);
				tabStripParams.weight = 44.2f;
				tabStripParams.width = LayoutParams.MATCH_PARENT;
				tabStripParams.height = 0;

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			// The ad space preference decides whether collapsing closes the player or leaves the
			// mini window.
			int adshow = appSettings.getAdspaceId();

			if (adshow == 0) {
				isPlayerVisible = false;
				playerLayout.setVisibility(View.GONE);
				if (youTubePlayer != null) {
					youTubePlayer.pause();
				}
				// Listeners learn the player closed, same as the close button.
				sendBroadcast(new Intent("action.fixbug.close.player"));
			} else {
				playerRoot.setClickable(false);
				if (youTubePlayer != null)
					youTubePlayer.setFullscreen(false);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dragLayout.setVisibility(View.VISIBLE);
				try {
					youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
				} catch (Exception e) {

				}
				tapStripContainer.setVisibility(View.GONE);
				actionBarContainer.setVisibility(View.GONE);
				// Example: screenHeight 1920, dragHeight 300, status bar 75 gives 1920 - 300 - 75
				// - 38 - 100 = 1407 for the top margin, with 1920 / 50 truncated to 38.
				int realHeight = screenHeight - dragHeight - DateFormatter.getStatusBarHeight(appContext)
						- (screenHeight / 50) - 100;
				// Example: screenWidth 1080 and dragWidth 400 give a left margin of 675, leaving 5
				// pixels at the right edge.
				int realWidth = screenWidth - dragWidth - 5;

				// A new params object replaces the weighted one, so going back to expanded relies
				// on updatePlayerLayout setting weights again.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dragWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(realWidth, realHeight, 0, 0);
				playerRoot.setLayoutParams(layoutParams);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw screen coordinates are used so the offset stays stable while the view itself moves
		// under the finger.
		final int currentX = (int) event.getRawX();
		final int currentY = (int) event.getRawY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			dragOffsetX = currentX - lParams.leftMargin;
			dragOffsetY = currentY - lParams.topMargin;
			break;

		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves the window by rewriting its margins, then clamps them to the screen. Example:
			// widthPixels 1080 and dragWidth 400 cap the left margin at 680. screenMetrics is set
			// only by updatePlayerLayout, so that method must have run before a drag.
			lParams = (LinearLayout.LayoutParams) view.getLayoutParams();

			lParams.leftMargin = currentX - dragOffsetX;
			lParams.topMargin = currentY - dragOffsetY;
			lParams.rightMargin = -250;
			lParams.bottomMargin = -250;

			if (lParams.leftMargin < 0)
				lParams.leftMargin = 0;
			if (lParams.leftMargin > screenMetrics.widthPixels - dragWidth)
				lParams.leftMargin = screenMetrics.widthPixels - dragWidth;

			if (lParams.topMargin < 0)
				lParams.topMargin = 0;
			if (lParams.topMargin > screenMetrics.heightPixels - view.getHeight()
					- DateFormatter.getStatusBarHeight(appContext))
				lParams.topMargin = screenMetrics.heightPixels - view.getHeight()
						- DateFormatter.getStatusBarHeight(appContext);
			view.setLayoutParams(lParams);
			break;
		}
		// Returning true consumes every touch on the window, so a drag never falls through to
		// views below it.
		rootView.invalidate();
		return true;
	}

	/**
	 * Runs in onCreate before updatePlayerLayout has ever been called, so the size and margin
	 * fields read here still hold their initial 0; the real mini-window geometry comes from
	 * updatePlayerLayout. It also attaches the drag touch listener.
	 */
	private void initDragLayout() {
		rootView = (ViewGroup) findViewById(R.id.relay_root_main);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerRoot.getLayoutParams();
		layoutParams.height = dragHeight;
		layoutParams.width = dragWidth;
		layoutParams.setMargins(screenWidth, screenHeight, 0, 0);
		playerRoot.setLayoutParams(layoutParams);
		playerRoot.setOnTouchListener(this);
	}

	/**
	 * Builds the player's settings menu, then labels the repeat, shuffle and favorite items from
	 * the current preferences and bookmark state before handling clicks.
	 */
	public void showPopup(View v) {
		Context wrapper = new ContextThemeWrapper(appContext, R.style.NewStyle2);
		popupMenu = new PopupMenu(wrapper, v);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.mainmenu_main, popupMenu.getMenu());
		MenuItem favoriteItem = popupMenu.getMenu().findItem(R.id.actionAddFavorite);
		MenuItem shuffleItem = popupMenu.getMenu().findItem(R.id.actionRandom);
		MenuItem repeatItem = popupMenu.getMenu().findItem(R.id.actionRepeat);
		popupMenu.show();
		String repeatTitle = "";
		String shuffleTitle = "";
		String favoriteTitle = "";
		// The four branches cover every combination of repeat (1 or 0) and shuffle; any other
		// repeat value leaves both titles empty.
		if (appSettings.getRepeat() == 1 && appSettings.isRandom()) {

			repeatTitle = "Repeat ON";
			shuffleTitle = "Shuffle ON";
		} else if (appSettings.getRepeat() == 0 && appSettings.isRandom()) {

			repeatTitle = "Repeat OFF";
			shuffleTitle = "Shuffle ON";

		} else if (appSettings.getRepeat() == 1 && !appSettings.isRandom()) {

			repeatTitle = "Repeat ON";
			shuffleTitle = "Shuffle OFF";

		} else if (appSettings.getRepeat() == 0 && !appSettings.isRandom()) {
			repeatTitle = "Repeat OFF";
			shuffleTitle = "Shuffle OFF";
		}
		repeatItem.setTitle(repeatTitle + "");
		shuffleItem.setTitle(shuffleTitle + "");

		boolean isHeartSelected = isCurrentFavorite();
		if (isHeartSelected) {
			favoriteTitle = "Remove from Favorite";
			favoriteItem.setTitle(favoriteTitle + "");
		} else {
			favoriteTitle = "Add to Favorite";
			favoriteItem.setTitle(favoriteTitle + "");
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The return value tells PopupMenu whether the click was handled; repeat, shuffle
				// and unknown ids report false.
				boolean ok = true;
				switch (item.getItemId()) {
				case R.id.actionRepeat:
					if (appSettings.getRepeat() == 1) {
						appSettings.setRepeat(0);
						showToast("Repeat OFF");
					} else {
						appSettings.setRepeat(1);
						showToast("Repeat ON");
					}
					ok = false;
					break;
				case R.id.actionRandom:
					if (appSettings.isRandom()) {
						appSettings.setRandom(false);
						showToast("Shuffle OFF");
					} else {
						appSettings.setRandom(true);
						showToast("Shuffle ON");
					}
					ok = false;
					break;
				case R.id.actionAddFavorite:
					toggleFavorite();
					break;
				case R.id.actionAddAccount: {
					// Routed through the broadcast so the receiver's sign-in and online checks
					// apply to it.
					Intent i = new Intent("action.fixbug.add.video.account");
					i.putExtra("videoObject", currentVideo());
					sendBroadcast(i);
					break;
				}
				case R.id.actionAddPlaylist:
					VideoPlaylistDialogs.showAddToPlaylistDialog(appContext, currentVideo());
					break;
				case R.id.actionShare:
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// Shares a plain-text watch URL built from the current video id.
					sendIntent
							.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + currentVideo().getVideoId());
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
					break;
				case R.id.actionDownRingtone:
					// Opens an external web page in a browser through ACTION_VIEW.
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title"));
					startActivity(i);
					break;
				case R.id.actionBackHome:
					// Behaves exactly like a back press, including the per-tab rules.
					onBackPressed();
					break;

				default:
					ok = false;
					break;
				}
				return ok;
			}
		});
	}

	private void showToast(String text) {
		Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * False when no player exists; otherwise true only when the stored row's bookmark value is
	 * above 0.
	 */
	public boolean isCurrentFavorite() {
		boolean isHeartSelected = false;
		if (youTubePlayer != null) {
			VideoObject videoObject = currentVideo();
			
			int bookmarked = videoStore.getVideoByYoutubeId(videoObject.getVideoId()).getBookmark();
			if (bookmarked > 0) {
				isHeartSelected = true;
			}
		}
		return isHeartSelected;
	}

	/**
	 * Tab clicks select the tab and switch the page, and switching to a different page also fires
	 * onPageSelected, which selects again and clears the back stack.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_tab_top: {
			selectTab(topTabIndex);
			mainPager.setCurrentItem(topTabIndex);
			break;
		}
		case R.id.layout_tab_search: {
			selectTab(searchTabIndex);
			mainPager.setCurrentItem(searchTabIndex);
			break;
		}
		case R.id.layout_tab_playlist: {
			selectTab(playlistTabIndex);
			mainPager.setCurrentItem(playlistTabIndex);
			break;
		}
		case R.id.layout_tab_favorite: {
			selectTab(favoriteTabIndex);
			mainPager.setCurrentItem(favoriteTabIndex);
			break;
		}
		case R.id.layout_tab_account: {
			selectTab(accountTabIndex);
			mainPager.setCurrentItem(accountTabIndex);
			break;
		}
		// Expands from the mini window back to the full player.
		case R.id.img_maximum:
			isPlayerVisible = true;
			updatePlayerLayout();
			break;
		// Close hides the player completely and pauses it, unlike the back arrow, which only
		// collapses it.
		case R.id.img_closes:
			isPlayerVisible = false;
			playerLayout.setVisibility(View.GONE);
			if (youTubePlayer != null) {
				youTubePlayer.pause();
			}
			sendBroadcast(new Intent("action.fixbug.close.player"));
			break;
		case R.id.img_back_player:
			isPlayerVisible = false;
			updatePlayerLayout();
			break;
		case R.id.bt_setting:
			showPopup(view);
			break;
		}
	}

	/**
	 * On every tab an expanded, visible player is collapsed first. Otherwise the exit dialog
	 * appears only when the tab's own check allows it and none is already open. On the playlist
	 * tab, while loading is true, its details are hidden instead.
	 */
	@Override
	public void onBackPressed() {
		if (currentTab == topTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && isPlayerVisible) {
				isPlayerVisible = false;
				updatePlayerLayout();
			} else if (topFragment.handleBack() && exitPending == 0) {
				showExitDialog();
			}
		} else if (currentTab == favoriteTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && isPlayerVisible) {
				isPlayerVisible = false;
				updatePlayerLayout();
			} else if (exitPending == 0) {
				showExitDialog();
			}
		} else if (currentTab == searchTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && isPlayerVisible) {
				isPlayerVisible = false;
				updatePlayerLayout();
			} else if (searchFragment.canPopBack() && exitPending == 0) {
				showExitDialog();
			}
		} else if (currentTab == playlistTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && isPlayerVisible) {
				isPlayerVisible = false;
				updatePlayerLayout();
			} else if (playlistFragment.loading) {
				playlistFragment.hideDetails();
			} else if (exitPending == 0) {
				showExitDialog();
			}
		} else if (currentTab == accountTabIndex) {
			if (playerLayout.getVisibility() == View.VISIBLE && isPlayerVisible) {
				isPlayerVisible = false;
				updatePlayerLayout();
			} else if (accountFragment.handleBackPressed() && exitPending == 0) {
				showExitDialog();
			}
		}
	}

	/**
	 * Kept in a field so showExitDialog can show an already loaded ad.
	 */
	private StartAppAd startAppAd;

	/**
	 * Initializes StartApp with ids from resources. A ready ad is shown at once, otherwise one is
	 * shown when it arrives; either way the next ad is preloaded.
	 */
	public void showStartAppAd() {
		StartAppAd.init(this, getResources().getString(R.string.startapp_publisher_id),
				getResources().getString(R.string.startapp_app_id));
		startAppAd = new StartAppAd(this);
		if (!startAppAd.isReady()) {
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
					startAppAd.loadAd();// load next ads

				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
				}
			});
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();// load next ads
		}

	}

	/**
	 * The dialog cannot be dismissed from outside. Yes shows an ad according to the ad preference
	 * and finishes the activity; No resets exitPending and closes the dialog.
	 */
	public void showExitDialog() {
		exitPending = 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(appContext,
				android.R.style.Theme_Holo_Dialog));

		builder.setTitle("Confirm exit").setMessage(appContext.getResources().getString(R.string.exit_app))
				.setCancelable(false)
				.setPositiveButton(appContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exitPending = 0;
						if (appSettings.getAdmobEnable() == 0) {
							if (startAppAd.isReady()) {
								startAppAd.showAd();
								startAppAd.loadAd();// load next ads
							}
						} else if (appSettings.getAdmobEnable() == 1) {
							showInterstitialAd();
						}
						finish();
					}
				}).setNegativeButton(appContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						exitPending = 0;
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Menu is consumed doing nothing, back goes through onBackPressed, and other keys report
	 * false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// xu li sukien phim
		boolean ok = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		default:
			ok = false;
		}
		return ok;
	}

	// Account
	private boolean pendingAccountSignIn = false;
	private String accountEmail = "";
	private boolean tokenRefreshing = false;
	/**
	 * Playlists of the signed-in account; loadPlaylists replaces the list on a background thread,
	 * and it is empty until that finishes.
	 */
	private ArrayList<ChannelInfo> accountPlaylists = new ArrayList<ChannelInfo>();

	/**
	 * A stored email together with an access token triggers a refresh; otherwise the session is
	 * cleared so the app starts signed out.
	 */
	private void initAccount() {
		accountManager = new YouTubeService(this);
		accountEmail = appSettings.getEmail();
		if (!TextUtils.isEmpty(accountEmail) && !TextUtils.isEmpty(appSettings.getAccessToken())) {
			refreshAccessToken();
		} else {
			signOutAccount();
		}
	}

	/**
	 * Request code 123 identifies the OAuth result.
	 */
	private void startOAuth() {
		Intent intent = new Intent(MainActivity.this, OAuthActivity.class);
		startActivityForResult(intent, 123);
	}

	/**
	 * Clearing the session first means a failed or abandoned sign-in leaves the app signed out.
	 */
	private void signInAccount() {
		signOutAccount();
		try {
			startOAuth();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only while marked connected. On success the new access token is stored. The login-success
	 * broadcast is sent on the UI thread whether or not the refresh succeeded, so account data and
	 * playlists reload either way.
	 */
	private void refreshAccessToken() {
		if (appSettings.isConnected()) {
			new Thread(new Runnable() {
				JSONObject tokenJson = null;

				public void run() {
					YoutubeTokenClient tokenClient = new YoutubeTokenClient();
					try {
						tokenJson = tokenClient.refreshAccessToken(OAuthConfig.TOKEN_URL, OAuthConfig.CLIENT_ID,
								OAuthConfig.CLIENT_SECRET, appSettings.getRefreshAccessToken());
						if (tokenJson != null) {
							appSettings.setAccessToken(tokenJson.getString("access_token"));
							appSettings.setConnected(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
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
	 * Used on reconnect. The tokenRefreshing flag stays set through the refresh and a further
	 * 5-second sleep, so connectivity broadcasts during that time start no second refresh. It
	 * sends no login-success broadcast.
	 */
	private void refreshTokenDelayed() {
		if (appSettings.isConnected() && !tokenRefreshing) {
			tokenRefreshing = true;
			new Thread(new Runnable() {
				JSONObject tokenJson = null;

				public void run() {
					YoutubeTokenClient tokenClient = new YoutubeTokenClient();
					try {
						tokenJson = tokenClient.refreshAccessToken(OAuthConfig.TOKEN_URL, OAuthConfig.CLIENT_ID,
								OAuthConfig.CLIENT_SECRET, appSettings.getRefreshAccessToken());
						if (tokenJson != null) {
							appSettings.setAccessToken(tokenJson.getString("access_token"));
							appSettings.setConnected(true);
						}
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached after an interruption or JSON failure too, so the guard is always
					// released.
					tokenRefreshing = false;
				}
			}).start();
		}
	}

	/**
	 * Tells account screens to reload, then fetches the account's playlists.
	 */
	private void onLoginSuccess() {
		notifyDataChanged();
		loadPlaylists(accountManager);
	}

	/**
	 * Clears the connected flag and stored session, then tells account screens to reload.
	 */
	private void signOutAccount() {
		appSettings.setConnected(false);
		appSettings.clearSession();
		notifyDataChanged();
	}

	/**
	 * Broadcast for account screens to reload their data.
	 */
	private void notifyDataChanged() {
		sendBroadcast(new Intent("action.fixbug.set.data.list.manager"));
	}

	/**
	 * Resets the cached list right away and fetches the account playlists off the main thread. On
	 * the UI thread afterwards, a pending add-to-account request is completed by showing the
	 * choose-playlist dialog for pendingVideo.
	 */
	private void loadPlaylists(final YouTubeService accountManager) {
		accountPlaylists = new ArrayList<ChannelInfo>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				accountPlaylists = accountManager.loadPlaylists();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pendingAccountSignIn) {
							pendingAccountSignIn = false;
							VideoPlaylistDialogs.showChoosePlaylistDialog(appContext, pendingVideo, accountManager,
									accountPlaylists);
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Empty handlers; the interface requires all five.
	 */
	private final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {
		@Override
		public void onBuffering(boolean buffering) {
		}

		@Override
		public void onPlaying() {
		}

		@Override
		public void onPaused() {
		}

		@Override
		public void onSeekTo(int millis) {
		}

		@Override
		public void onStopped() {
		}
	}

	/**
	 * Drives queue progress and history from the player's lifecycle events.
	 */
	private final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {
		@Override
		public void onLoading() {
		}

		@Override
		public void onLoaded(String videoId) {
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onVideoEnded() {// tu dong phat video tiep theo
			// Repeat 1 reloads the same index; otherwise playNextVideo picks the next index by
			// shuffle or increments with wrap-around.
			if (appSettings.getRepeat() == 1)
				playVideoAt(currentIndex);
			else
				playNextVideo();
		}

		@Override
		public void onVideoStarted() {
			// Runs on every start, repeats included, so each play moves the video up the history
			// order.
			addToHistory();
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason) {

		}
	}

  /**
   * Loads an interstitial and shows it as soon as it loads. On an error the ad is destroyed and
   * the StartApp ad is tried instead.
   */
  public void showInterstitialAd(){
	  interstitialAd = new InterstitialAd(this, interstitialPlacementId());

      // Set a listener to get notified on changes or when the user interact with the ad.
      interstitialAd.setAdListener(new InterstitialAdListener() {
          @Override
          public void onError(com.facebook.ads.Ad ad, AdError adError) {
              // Ad error callback
        	  interstitialAd.destroy();
              showStartAppAd();
              Log.e("loadInterstitialAd", "onError() : " + adError.getErrorMessage());
          }

          @Override
          public void onAdLoaded(com.facebook.ads.Ad ad) {
              // Interstitial ad is loaded and ready to be displayed
              // Show the ad
              interstitialAd.show();
          }

          @Override
          public void onAdClicked(com.facebook.ads.Ad ad) {
              // Ad clicked callback
          }

          @Override
          public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
              // Interstitial displayed callback
          }

          @Override
          public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
              // Interstitial dismissed callback
          }
      });

      interstitialAd.loadAd();

  }

	/**
	 * Placement id passed to the interstitial constructor.
	 */
	private String interstitialPlacementId(){
		return "YOUR_FACEBOOK_PLACEMENT_ID";
	}

}
