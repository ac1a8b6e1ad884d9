/*
 * Lists the locally stored playlists and, when one is chosen, opens a details panel with its
 * videos: local playlists (empty playlist id) are read from the database by id, and remote ones
 * are fetched through the YouTube API and paged further as the user scrolls to the end. Each load
 * runs on a background thread that replaces videoItems and then sends message 1 to the handler,
 * whose showDetails builds the details adapter. A broadcast receiver, registered in setUp and
 * unregistered in onDestroy, reloads playlists, opens a playlist by position, or refreshes the
 * details list after download and removal events. detailsMode (1 local, -1 remote), detailsShown,
 * loadingMore and nextOffset together decide when another page loads.
 */
package com.lannotra.sisoft.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.MyPlaylistAdapter;
import com.lannotra.sisoft.adapter.PlaylistVideoAdapter;
import com.lannotra.sisoft.database.FavoriteVideoDao;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

/**
 * Handles clicks for both buttons and item clicks for both list views, but scroll events only for
 * the details list.
 */
public class PlaylistFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private AppPreferences config;

	/**
	 * List of playlists in the local DB
	 */
	private ArrayList<ClipInfo> playlists = new ArrayList();

	/**
	 * Used to handle messages
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Loaders send id 1 after setting videoItems, so the view work in showDetails runs on
			// the handler's thread rather than the loader's.
			if (msg.getData().getInt("message1") == 1) {
				showDetails();
			}
		}
	};

	private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Re-reads every playlist; if a local playlist's details are open, its videos are
			// re-read too so added or removed entries show at once.
			if ("action.fixbug.refesh.my.playlist".equals(action)) {
				playlists = playlistStore.getAllPlaylists();
				if (PlaylistFragment.this.playlistAdapter != null) {
					playlistAdapter.setPlaylists(playlists);
				} else {
					playlistAdapter = new MyPlaylistAdapter(getActivity(), playlists);
					playlistListView.setAdapter(playlistAdapter);
					playlistAdapter.notifyDataSetChanged();
				}
				if (detailsLayout.getVisibility() == View.VISIBLE && detailsMode == 1) {
					// the playlist details are showing
					videoItems = videoStore.getVideosInPlaylist(selectedItemId);
					if (detailsMode == 1 && detailsAdapter != null) {
						detailsAdapter.setVideos(videoItems);
						if (videoItems.size() > 0) {
							noResultText.setText("");
						} else {
							noResultText.setText("No result");
						}
					}
				}
			} else if ("action.fixbug.view.video.channelplaylist".equals(action)) {
				// The position indexes playlists, and an out-of-range value returns before any
				// view changes.
				int position = intent.getIntExtra("position", 0);
				if (position < 0 || position >= playlists.size()) {
					return;
				}
				showLoadingState();
				// fetch selected playlist
				ClipInfo item = playlists.get(position);
				playlistNameText.setText("" + intent.getStringExtra("playlistName"));
				// A non-empty playlist id marks a remote playlist fetched through the API. An empty
				// one means a local playlist keyed by its id.
				if (!item.getPlaylistId().equals("")) {
					openPlaylist(item);
					// Mode -1 lets onScrollStateChanged page the remote list, and it keeps the
					// refresh branch from re-reading this playlist from the database.
					PlaylistFragment.this.detailsMode = -1;
					selectedItemId = -1;
				} else {
					loadPlaylistVideos(item.getId());
					detailsMode = 1;
					selectedItemId = item.getId();
				}
			} else if ("action.fixbug.download.video.success".equals(action)) {
				// Only redraws rows without replacing the list, and only while the details list is
				// visible.
				if (detailsListView.getVisibility() == View.VISIBLE) {
					if (detailsAdapter != null) {
						detailsAdapter.notifyDataSetChanged();
					}
				}
			} else {
				if ("action.fixbug.remove.file".equals(action)) {
					if (detailsListView.getVisibility() == View.VISIBLE) {
						if (detailsAdapter != null) {
							// Hands the current videoItems back to the adapter after a file
							// removal.
							detailsAdapter.setVideos(videoItems);
						}
					}
				}
			}
		}
	};

	/**
	 * The ID of the currently selected playlist
	 */
	private int selectedItemId = -1;

	/**
	 * True when the list view is at the the end of the list
	 */
	private boolean atListEnd = false;

	/**
	 * True if we are loading more results
	 */
	boolean loadingMore = false;

	/**
	 * True when the details are being shown
	 */
	boolean detailsShown = false;

	/**
	 * The current mode of the list view
	 */
	private int detailsMode = -1;
	
	/**
	 * Loader of the latest remote open; it is flagged to skip its update and dropped when another
	 * playlist is opened.
	 */
	PlaylistLoader loader;	
	Thread loadThread;
	
	/**
	 * The current list of videos being shown 
	 */
	private ArrayList<VideoObject> videoItems = new ArrayList();

	/**
	 * Store for the local playlists
	 */
	private PlaylistDao playlistStore;

	/**
	 * Adapter for the playlist list view
	 */
	private MyPlaylistAdapter playlistAdapter;

	/**
	 * Adapter for details/preview mode
	 */
	private PlaylistVideoAdapter detailsAdapter;

	/**
	 * The {@link ListView} used to display playlists
	 */
	private ListView playlistListView;

	/**
	 * The {@link ListView} used to display the contents of the playlist
	 */
	private ListView detailsListView;
	

	/**
	 * Paging state of the shown remote playlist, replaced by each loader that finishes unflagged
	 * and read by loadMoreVideos for the total and the next page.
	 */
	private YoutubeApi youtubeApi;
	
	/**
	 * Reads the videos of local playlists by playlist id.
	 */
	private FavoriteVideoDao videoStore;
	/**
	 * The offset of the next page to load
	 */
	private int nextOffset = 0;

	private RelativeLayout detailsLayout;
	private LinearLayout loadMoreLayout;

	public boolean loading = false;

	private ProgressBar progressBar;
	private TextView noResultText, playlistNameText;
	private Button newPlaylistButton, backButton;
	
	/**
	 * The currently selected playlist key
	 */
	private String currentPlaylistKey = "";
	private AdView adView;

	/**
	 * Order matters: bindViews needs config for the banner check, and setUp needs the bound list
	 * view to attach the playlist adapter.
	 */
	@Override
	protected void initViews(View rootView) {
		config = new AppPreferences(getActivity());
		bindViews(rootView);
		setUp();
	}

	private void bindViews(View view) {
		newPlaylistButton = (Button) view.findViewById(R.id.bt_new_playlist);
		newPlaylistButton.setOnClickListener(this);
		backButton = (Button) view.findViewById(R.id.back_playlist);
		backButton.setOnClickListener(this);

		playlistListView = (ListView) view.findViewById(R.id.listview_local_playlist);
		playlistListView.setOnItemClickListener(this);
		detailsListView = (ListView) view.findViewById(R.id.listview_details);
		detailsListView.setOnItemClickListener(this);
		detailsListView.setOnScrollListener(this);
		detailsLayout = (RelativeLayout) view.findViewById(R.id.layout_details_playlist);
		loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
		
		// Both panels start hidden; showLoadingState reveals the details layout and loadMoreVideos
		// the load-more row.
		detailsLayout.setVisibility(View.GONE);
		loadMoreLayout.setVisibility(View.GONE);
		
		noResultText = (TextView) view.findViewById(R.id.tv_nodata_details);
		noResultText.setText("");
		playlistNameText = (TextView) view.findViewById(R.id.tv_name_playlist_details);
		playlistNameText.setText("");
		// The text view must be selected for the marquee to scroll a long playlist name.
		playlistNameText.setSelected(true);
		playlistNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_details);
		progressBar.setVisibility(View.GONE);
		
		loadBannerAd(view);
	}

	private void setUp() {
		// Both stores use the database from DatabaseManager; playlists load before the receiver is
		// registered, so the list and adapter exist when a broadcast arrives.
		playlistStore = new PlaylistDao(DatabaseManager.getDatabase(getActivity()));
		youtubeApi = new YoutubeApi(activity);
		videoStore = new FavoriteVideoDao(DatabaseManager.getDatabase(getActivity()), getActivity());
		loadPlaylists();
		registerReceivers();
	}

	private void loadPlaylists() {	
		playlists = playlistStore.getAllPlaylists();
		playlistAdapter = new MyPlaylistAdapter(getActivity(), playlists);
		playlistListView.setAdapter(playlistAdapter);
		playlistAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist;
	}

	public static PlaylistFragment newInstance() {
		return new PlaylistFragment();
	}

	/**
	 * Callable from any thread; the bundle key matches what handleMessage reads, and only id 1 has
	 * an effect.
	 */
	public void notifyHandler(int id) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message1", id);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Same branching as the open-by-position broadcast, except the title comes from the
		// clicked playlist's name instead of an intent extra.
		switch (parent.getId()) {
		case R.id.listview_local_playlist:
			showLoadingState();
			// fetch our playlist
			ClipInfo item = playlists.get(position);
			playlistNameText.setText("" + playlists.get(position).getName());
			if (!item.getPlaylistId().equals("")) {
				openPlaylist(item);
				detailsMode = -1;
				selectedItemId = -1;
			} else {
				loadPlaylistVideos(item.getId());
				detailsMode = 1;
				selectedItemId = item.getId();
			}
			break;
		case R.id.listview_details:
			// A details click hands the whole video list and the clicked index to whatever
			// receiver plays videos.
			Intent intent = new Intent("action.fixbug.item.listview.clicked");
			intent.putParcelableArrayListExtra("ListPlay", videoItems);
			intent.putExtra("position", position);
			getActivity().sendBroadcast(intent);
			break;
		}
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.fixbug.refesh.my.playlist");
		intentFilter.addAction("action.fixbug.download.video.success");
		intentFilter.addAction("action.fixbug.remove.file");
		intentFilter.addAction("action.fixbug.view.video.channelplaylist");
		// Only senders holding this permission reach the receiver; onDestroy unregisters it.
		getActivity().registerReceiver(playlistReceiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Unregistering a receiver that is not registered throws, so the error is caught to let
		// super.onDestroy still run.
		try {
			getActivity().unregisterReceiver(playlistReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_new_playlist:
			// The dialog writes through the same playlistStore this fragment reads.
			VideoPlaylistDialogs.showCreatePlaylistDialog(getActivity(), this.playlistStore);
			break;
		case R.id.back_playlist:
			hideDetails();
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Remember whether the bottom item is visible
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only once scrolling stops at the end, with no load running and a
		// remote playlist's details open.
		if (atListEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore
				&& detailsShown && detailsMode == -1) {
			// nextOffset counts from 1 here: openPlaylist sets 1 and a finished loader sets the
			// loaded count plus one.
			loadMoreVideos(currentPlaylistKey, nextOffset);
		}
	}

	/**
	 * Shows the details list view when a playlist is selected
	 */
	private void showDetails() {
		// setUp the UI
		progressBar.setVisibility(View.GONE);
		// Runs on the handler's thread after a load; an empty list keeps the previous adapter and
		// only shows the no-result text.
		setLoading(true);

		detailsShown = true;

		// set up the adapter
		if (videoItems.size() > 0) {
			// The adapter is rebuilt with the current mode each time details are shown.
			detailsAdapter = new PlaylistVideoAdapter(getActivity(), videoItems, detailsMode);
			detailsListView.setAdapter(detailsAdapter);
			detailsAdapter.notifyDataSetChanged();
		} else {
			noResultText.setText("No result");
		}
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	private void loadMoreVideos(String playlistKey, int offset) {
		// Loads only while the API reports more results than the adapter holds: a total of 50 with
		// 25 shown fetches another page, with 50 shown nothing happens.
		if (youtubeApi != null && youtubeApi.getTotalResults() > detailsAdapter.getCount()) {
			loadMoreLayout.setVisibility(View.VISIBLE);

			// set flag for future check
			loadingMore = true;
			// The network call runs off the main thread; adding rows and hiding the load-more row
			// are posted back to it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// load the more videos
					final ArrayList<VideoObject> list = youtubeApi.getMoreVideos(config.getYoutubeApiKey());
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// add them to the adapter
							detailsAdapter.addVideos(list);
							loadMoreLayout.setVisibility(View.GONE);
						}
					});
					// Cleared on the worker thread, possibly before the posted UI update runs;
					// nextOffset then advances by the page size, so offset 26 plus 25 videos gives
					// 51.
					loadingMore = false;

					// update next page to continue scrolling
					nextOffset = offset + list.size();
				}
			}).start();
		}
	}

	/**
	 * Reads a local playlist from the database off the main thread, then triggers showDetails
	 * through message 1.
	 */
	public void loadPlaylistVideos(final int id) {
		// A remote loader still in flight must not replace this playlist's videos.
		if (loader != null) {
			loader.setSkipUpdate(true);
			loader = null;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				videoItems = videoStore.getVideosInPlaylist(id);
				notifyHandler(1);
			}
		}).start();
	}

	public void openPlaylist(final ClipInfo item) {
		// A flagged loader still finishes its network call; it just skips the fields and the UI
		// update.
		if (loader != null) {
			loader.setSkipUpdate(true);
			loader = null;
		}

		noResultText.setText("");
		detailsShown = true;
		// Paging starts at 1; a finished loader moves it to the loaded count plus one, so 25
		// videos gives 26.
		nextOffset = 1;
		
		loader = new PlaylistLoader(item);
		loadThread = new Thread(loader);
		loadThread.start();
	}
	
	/**
	 * Fetches a remote playlist's first page on its own thread; once setSkipUpdate(true) is called
	 * by a later open or a local load, its result changes nothing.
	 */
	private class PlaylistLoader implements Runnable {
		
		private ClipInfo item;
		/**
		 * Volatile so a flag set on the main thread is seen by the loader thread.
		 */
		private volatile boolean skipUpdate = false;
		
		public PlaylistLoader(ClipInfo item) {
			this.item  = item;
		}
		
		public void setSkipUpdate(boolean skipUpdate) {
			this.skipUpdate = skipUpdate;
		}

		@Override
		public void run() {
			// Pages with its own API object, so a flagged loader leaves the paging state, list, key
			// and offset of the shown playlist alone; getMoreVideos continues this playlist.
			YoutubeApi api = new YoutubeApi(activity);
			ArrayList<VideoObject> list = api.loadPlaylist(item.getPlaylistId(), config.getYoutubeApiKey());
			if (!skipUpdate) {
				youtubeApi = api;
				currentPlaylistKey = item.getPlaylistId();
				videoItems = list;
				if (videoItems.size() > 0) {
					// An empty result leaves nextOffset at the 1 set by openPlaylist.
					nextOffset = videoItems.size() + 1;
				}
				notifyHandler(1);
			}
		}
	}

	/**
	 * Opens the details panel with the spinner showing and the message cleared while a load runs;
	 * showDetails hides the spinner again.
	 */
	public void showLoadingState() {
		setLoading(true);
		detailsLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		noResultText.setText("");
	}

	public void hideDetails() {
		detailsLayout.setVisibility(View.GONE);
		// A fresh empty list goes to the adapter so stale rows disappear; nextOffset 0 and
		// detailsShown false stop scroll paging until a playlist is opened again.
		videoItems = new ArrayList<VideoObject>();
		if (detailsAdapter != null) {
			detailsAdapter.setVideos(videoItems);
		}
		nextOffset = 0;
		detailsShown = false;
		setLoading(false);
		playlistNameText.setText("");
	}

	protected void loadBannerAd(final View view) {
		// The banner shows only when the stored flag is 1; tablets get the 90-high size and other
		// devices the 50-high one.
		if (config.getBanShow() == 1) {
			AdSize adSize = AdSize.BANNER_HEIGHT_50;
			if (DateFormatter.isTablet(activity)) {
				adSize = AdSize.BANNER_HEIGHT_90;
			}

			adView = new com.facebook.ads.AdView(activity, "YOUR_FAN_BANNER_PLACEMENT_ID", adSize);
			adView.setAdListener(new AdListener() {

				@Override
				public void onError(Ad ad, AdError error) {
					Log.e("loadBanner()", "onError: " + error.getErrorMessage());
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// The ad view is added to the container only after a successful load, so an
					// error leaves the container empty.
					LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.ad_container);
					adContainer.addView(adView);
				}

				@Override
				public void onAdClicked(Ad ad) {

				}
			});
			adView.loadAd();
		}
	}
}
