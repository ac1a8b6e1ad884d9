/*
 * Shows one playlist's videos in a list. initViews binds the views, registers a broadcast receiver
 * and starts the first load. That load fetches the videos on a BackgroundLoadTask, saves the
 * cached ones to the local video store and hands the list to the adapter. Scrolling to the end
 * fetches the next page from the same YouTubeService, whose page counters decide whether more
 * exists. The canLoadMore flag keeps paging from overlapping a running load, and the adapter
 * appends pages to the fragment's own videos list. Broadcasts from the adapter's menus and
 * elsewhere come back through the receiver to relabel the add/remove button, toggle the spinner or
 * rebind rows.
 */
package com.lannotra.sisoft.youtube;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

/**
 * Fragment that shows the videos of one playlist, pages in more results when the list is scrolled
 * to its end, and lets the user add or remove the playlist locally. The playlist arrives only
 * through this constructor. With the no-argument constructor it stays null: loadVideos and the
 * add/remove button then do nothing.
 */
@SuppressLint("ValidFragment")
public class PlaylistDetailFragment extends BaseInfoFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * After a load finishes, the adapter holds this same list object, so pages appended through
	 * the adapter also appear here and in the list sent by onItemClick.
	 */
	private ArrayList<VideoObject> videos;
	private VideoListAdapter adapter;
	private ChannelInfo playlist;
	private Button backButton, addPlaylistButton;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView nameText, noDataText;
	private LinearLayout loadMoreLayout;
	/**
	 * Set once bindViews has found every view; loadVideos and loadMoreVideos do nothing while it
	 * is false.
	 */
	private boolean viewReady = false;
	/**
	 * True while the last visible row is the last row of the list, as reported by onScroll.
	 */
	private boolean atListEnd = false;
	/**
	 * Paging gate: false from the start of any load until that load's onFinished, and left false
	 * when loadMoreVideos finds no further page.
	 */
	private boolean canLoadMore = false;
	/**
	 * The one load in flight; starting a new load cancels it first.
	 */
	BackgroundLoadTask loadTask;
	/**
	 * Holds the paging state that loadMoreVideos reads (last page size, total results), so it is
	 * built only once per fragment instance.
	 */
	private YouTubeService playlistDataManager;
	private VideoStore videoDatabase;
	private AppPreferences appSettings;
	private PlaylistDao playlistStore;

	public PlaylistDetailFragment(ChannelInfo playlist) {
		this.playlist = playlist;
	}

	public PlaylistDetailFragment() {
		super();
	}

	@Override
	protected void initViews(View parent) {
		// bindViews must run first: it creates the adapter and stores and sets viewReady, and
		// loadVideos returns at once without that flag.
		bindViews(parent);
		registerReceivers();
		loadVideos();
	}

	private void bindViews(View parent) {
		// Runs before the lookups below because the adapter is set on the list and playlistStore
		// is queried for the button label.
		initObjects();
		backButton = (Button) parent.findViewById(R.id.bt_back_playlist);
		backButton.setOnClickListener(this);
		addPlaylistButton = (Button) parent.findViewById(R.id.bt_add_localplaylist);
		addPlaylistButton.setOnClickListener(this);
		noDataText = (TextView) parent.findViewById(R.id.tv_nodata_details);
		noDataText.setText("");
		listView = (ListView) parent.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);

		listView.setOnScrollListener(this);
		listView.setAdapter(adapter);
		progressBar = (ProgressBar) parent.findViewById(R.id.progressBar_details);
		progressBar.setVisibility(View.GONE);
		loadMoreLayout = (LinearLayout) parent.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);

		nameText = (TextView) parent.findViewById(R.id.tv_name_details);
		nameText.setText("");
		nameText.setSelected(true);
		nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		viewReady = true;

		// The label shows whether the playlist is already saved locally; the receiver repeats this
		// check on each refresh broadcast.
		if (playlist != null && playlistStore.existsByKey(playlist)) {
			addPlaylistButton.setText("Remove Playlist");
		} else {
			addPlaylistButton.setText("Add as Playlist");
		}
	}

	private void initObjects() {
		// Created once and kept across view rebuilds so its paging state survives, while the other
		// objects are replaced each time.
		if (playlistDataManager == null)
			playlistDataManager = new YouTubeService(activity);
		appSettings = new AppPreferences(activity);
		videos = new ArrayList<VideoObject>();
		adapter = new VideoListAdapter(activity);
		videoDatabase = new VideoStore(activity);
		playlistStore = new PlaylistDao(DatabaseManager.getDatabase(activity));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver was never registered, as when initViews
			// never ran, so the exception is caught and only logged.
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadVideos() {
		if (!viewReady || playlist == null) {
			return;
		}

		nameText.setText(playlist.getName() + "");
		noDataText.setText("");
		progressBar.setVisibility(View.VISIBLE);
		loadMoreLayout.setVisibility(View.GONE);
		// A fresh list and a closed paging gate, so scrolling cannot page onto the previous result
		// while this load runs.
		videos = new ArrayList<VideoObject>();
		canLoadMore = false;
		if (loadTask != null) {
			// Cancels a first load or page load still in flight before this one replaces it.
			loadTask.cancel();
		}
		loadTask = new BackgroundLoadTask(activity) {
			@Override
			protected void doWork() {
				// Only videos with a positive cached value are written to the local store. All of them
				// are shown.
				videos = playlistDataManager.loadPlaylistVideos(playlist.getId());
				// Save video data
				for (VideoObject video : videos) {
					if (video.getCached() > 0) {
						videoDatabase.save(video);
					}
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				progressBar.setVisibility(View.GONE);
				// The loaded list itself goes to the adapter, not a copy; a null result leaves the
				// adapter with zero rows and the No result text.
				adapter.setVideos(videos, playlist.getName());

				if (videos != null && videos.size() > 0) {
					noDataText.setText("");
				} else {
					noDataText.setText("No result");
				}
				// Paging is allowed only once the first page is on screen.
				canLoadMore = true;
			}
		};
		loadTask.start();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_playlist_detail;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first 20 with 5 visible in a 25-row list gives 25 == 25, so the end is reached.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atListEnd = true;
		} else {
			atListEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only once scrolling comes to rest (idle) with the end in view and no load
		// running.
		if (atListEnd) {
			// reached the end
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
				loadMoreVideos();
			}
		}
	}

	private void loadMoreVideos() {
		// Closed first so repeated idle events cannot start two page loads. Only the page task's
		// onFinished reopens it, so when no page follows, it stays closed until loadVideos runs
		// again.
		canLoadMore = false;
		if (!viewReady || playlistDataManager == null) {
			return;
		}
		// Only a full page of 25 results means more pages may follow
		if (25L <= playlistDataManager.getLastPageSize()
				&& playlistDataManager.getTotalResults() > adapter.getCount()) {
			// Reached, for example, when the last page held 25 and 60 results are reported against
			// 25 shown; a last page of 12, or 60 shown of 60, skips this block.
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadMoreLayout.setVisibility(View.VISIBLE);

			// Posted so the scroll toward the last row runs on a later pass of the UI thread,
			// after the load-more row has been made visible.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(adapter.getCount());
				}
			});

			loadTask = new BackgroundLoadTask(activity) {
				// Each page task has its own list; the page is appended to the adapter's list,
				// which is also the fragment's videos list.
				private ArrayList<VideoObject> pageVideos = new ArrayList<VideoObject>();

				@Override
				protected void doWork() {
					pageVideos = playlistDataManager.loadNextPlaylistVideos();
					// Save video data
					for (VideoObject video : pageVideos) {
						if (video.getCached() > 0) {
							videoDatabase.save(video);
						}
					}
				}

				@Override
				protected void onFinished() {
					super.onFinished();
					// Because the list is shared, the whole accumulated list is what onItemClick
					// later broadcasts.
					adapter.appendVideos(pageVideos);
					canLoadMore = true;
					loadMoreLayout.setVisibility(View.GONE);
				}
			};
			loadTask.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent("action.fixbug.item.listview.clicked");
		// The handler of this action receives the full current list plus the tapped index.
		intent.putParcelableArrayListExtra("ListPlay", videos);
		intent.putExtra("position", position);
		getActivity().sendBroadcast(intent);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back_playlist:
			getFragmentManager().popBackStack();
			break;
		case R.id.bt_add_localplaylist:
			addToPlaylist();
			break;
		}
	}

	public void addToPlaylist() {
		if (playlist == null) {
			return;
		}
		ClipInfo clip = new ClipInfo();
		// A stored playlist with this id makes the button act as remove: the lookup fills clip,
		// and that clip's local id is deleted.
		if (playlistStore.loadPlaylistByPlaylistId(playlist.getId(), clip)) {
			playlistStore.deletePlaylist(clip.getId());
			Toast.makeText(getActivity(), "Remove Playlist " + playlist.getName() + " from Playlist",
					Toast.LENGTH_SHORT).show();
			getActivity().sendBroadcast(new Intent("action.fixbug.refesh.my.playlist"));
			getActivity().sendBroadcast(new Intent("action.fixbug.remove.playlist"));
		} else {
			if (!playlistStore.existsByKey(playlist)) {
				// New local ids come from a counter in preferences: with the counter at 7, this
				// playlist gets id 7 and the counter becomes 8.
				clip.setId(appSettings.getCountPlaylistId());
				appSettings.setCountPlaylistId(appSettings.getCountPlaylistId() + 1);
				clip.setName(playlist.getName());
				clip.setPlaylistId(playlist.getId());
				clip.setVideoCount(playlist.getVideoCount());
				playlistStore.insertPlaylist(clip);
				Toast.makeText(activity, "Add " + playlist.getName() + "as local playlist successed",
						Toast.LENGTH_SHORT).show();
				// The refresh broadcast comes back to this fragment's receiver, which relabels the
				// button to Remove Playlist.
				activity.sendBroadcast(new Intent("action.fixbug.refesh.my.playlist"));
				activity.sendBroadcast(new Intent("action.fixbug.add.playlist"));
			} else
				Toast.makeText(getActivity(), "This list is exits on Playlist", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles broadcasts from the adapter's menus and from this fragment; it uses the views built
	 * in bindViews, which runs before registration.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.fixbug.refesh.my.playlist".equals(action)) {
				if (playlist != null && playlistStore.existsByKey(playlist)) {
					addPlaylistButton.setText("Remove Playlist");
				} else {
					addPlaylistButton.setText("Add as Playlist");
				}
			} else if ("action.fixbug.start.video.account".equals(action)) {
				// A start broadcast that arrives while this fragment is hidden leaves the spinner
				// alone.
				if (progressBar != null && isVisible()) {
					progressBar.setVisibility(View.VISIBLE);
				}
			} else if ("action.fixbug.end.video.account".equals(action)) {
				// Sent when adding a video to an account playlist ends: the spinner its start showed goes.
				progressBar.setVisibility(View.GONE);
			} else if ("action.fixbug.reload.video.account".equals(action)) {
				// Reloads from the first page, resetting the list and the paging gate.
				loadVideos();
			} else if (action.equals("action.fixbug.remove.video.account")) {
				VideoObject videoObject = intent.getParcelableExtra("videoObject");
				// The adapter's delete-from-playlist menu entry sends this action; here the
				// deletion goes through a confirmation dialog.
				VideoPlaylistDialogs.confirmDeleteVideo(context, playlistDataManager, videoObject);
			} else if ("action.fixbug.download.video.success".equals(action)) {
				if (adapter != null) {
					// Rows rebind, and getView re-reads each video's cached state from the store.
					adapter.notifyDataSetChanged();
				}
			} else if ("action.fixbug.remove.file".equals(action)) {
				if (adapter != null && playlist != null) {
					// Passing the same list again makes every row rebind after a cached file is
					// removed.
					adapter.setVideos(videos, playlist.getName());
				}
			}
		}
	};

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.fixbug.refesh.my.playlist");
		intentFilter.addAction("action.fixbug.view.video.channelplaylist");
		intentFilter.addAction("action.fixbug.remove.video.account");
		intentFilter.addAction("action.fixbug.reload.video.account");
		intentFilter.addAction("action.fixbug.start.video.account");
		intentFilter.addAction("action.fixbug.end.video.account");
		intentFilter.addAction("action.fixbug.download.video.success");
		intentFilter.addAction("action.fixbug.remove.file");
		// From API 33 a runtime receiver must say whether it is exported; on older versions,
		// senders are instead limited to holders of the app's permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
		}
	}
}
