/*
 * Lists one channel's videos as a page inside the channel screen and plays the one that is tapped.
 * initViews registers a receiver, sets up the list and calls loadVideos for the first page.
 * Stopping a scroll at the bottom of the list calls loadMoreVideos, which appends one page once at
 * least 20 rows are shown and the server total is larger. loadTask holds the one running task, and
 * each new load cancels it; isLoadingMore keeps scroll events from starting a second page while
 * one is loading.
 */
package com.lannotra.sisoft.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

public class ChannelVideosFragment extends BaseInfoFragment implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	public ArrayList<VideoObject> videos;
	private ListView listView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private SimpleVideoListAdapter videoAdapter;
	private YoutubeApi youtubeApi;
	private AppPreferences accountHelper;
	BackgroundLoadTask loadTask;
	private LinearLayout loadMoreLayout;
	/**
	 * isLoaded is raised in initViews, so loadVideos does nothing before the views exist.
	 */
	private boolean isLoaded = false, isAtBottom = false, isLoadingMore = false;
	private ChannelInfo channelInfo;

	public ChannelVideosFragment() {
	}

	public ChannelVideosFragment(ChannelInfo channel) {
		this.channelInfo = channel;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("channel", channelInfo);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// A fragment re-created by the system through the no-argument constructor gets its
		// channel back here.
		channelInfo = (ChannelInfo) savedInstanceState.getSerializable("channel");
	}

	@Override
	protected void initViews(View view) {
		youtubeApi = new YoutubeApi(activity);
		accountHelper = new AppPreferences(activity);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		emptyView = (TextView) view.findViewById(R.id.tv_nodata);
		emptyView.setText("No result");
		loadMoreLayout = (LinearLayout) view
				.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);

		videos = new ArrayList<VideoObject>();
		videoAdapter = new SimpleVideoListAdapter(getActivity(), videos);
		listView.setAdapter(videoAdapter);
		videoAdapter.notifyDataSetChanged();
		isLoaded = true;
		// Registered before the first load, so download and remove broadcasts that arrive during
		// that load still redraw rows.
		registerVideoReceiver();
		loadVideos();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_details_fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Also true for an empty list, where 0 + 0 == 0; loadMoreVideos then refuses, because
		// fewer than 20 rows exist.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount)
			isAtBottom = true;
		else
			isAtBottom = false;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (isAtBottom && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoadingMore) {
				Log.e("ChannelVideoDetailsFragment",
						"onScrollStateChanged()----> : ");
				loadMoreVideos();
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_back_playlist:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}

	}

	private void loadVideos() {
		if (isLoaded) {
			videos = new ArrayList<VideoObject>();
			// Empties the adapter first, so a reload never shows the previous rows under the
			// progress bar.
			videoAdapter.setVideos(videos);
			if (getActivity() != null) {
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setText("");
				if (loadTask != null) {
					loadTask.cancel();
				}
				loadTask = new BackgroundLoadTask(activity) {
					@Override
					protected void doWork() {
						// Passes the id from channelInfo as it stands, whereas the playlists page
						// first converts it through DateFormatter.toChannelId.
						videos = youtubeApi.getChannelVideos(
								channelInfo.getId(),
								accountHelper.getYoutubeApiKey());
					}

					@Override
					protected void onFinished() {
						super.onFinished();
						progressBar.setVisibility(View.GONE);
						// An empty result leaves the adapter holding the empty list set above and
						// shows the no-result text.
						if (videos.size() > 0) {
							videoAdapter.setVideos(videos);
						} else {
							emptyView.setText("No result");
						}
						isLoadingMore = false;

					}
				};
				loadTask.start();
			}
		}
	}

	private void loadMoreVideos() {
		// Both conditions must hold. For example, with 20 rows shown and a total of 57 the next
		// page is fetched; with 19 rows shown, or 57 of 57, nothing happens.
		if (youtubeApi != null
				&& (youtubeApi.getVideoTotalCount() > videoAdapter.getCount())
				&& (20L <= videoAdapter.getCount())) {
			listView.post(new Runnable() {
				public void run() {
					listView.smoothScrollToPosition(videoAdapter.getCount());
				}
			});
			loadMoreLayout.setVisibility(View.VISIBLE);
			if (loadTask != null) {
				loadTask.cancel();
			}
			loadTask = new BackgroundLoadTask(activity) {
				// Shadows the fragment's videos field, so appended pages reach only the adapter.
				ArrayList<VideoObject> videos = new ArrayList<VideoObject>();

				@Override
				protected void doWork() {
					// The flag is raised inside doWork and lowered again in onFinished.
					isLoadingMore = true;
					videos = youtubeApi
							.getMoreVideos(accountHelper.getYoutubeApiKey());
				}

				@Override
				protected void onFinished() {
					super.onFinished();
					isLoadingMore = false;
					loadMoreLayout.setVisibility(View.GONE);
					videoAdapter.appendVideos(videos);
				}
			};
			loadTask.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel();
		}
		activity.unregisterReceiver(videoReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The whole adapter list and the row position go to playVideo, so the player receives the
		// list as well as the tapped item.
		DateFormatter.playVideo(activity, videoAdapter.getVideos(), position);
	}

	private void registerVideoReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.fixbug.download.video.success");
		filter.addAction("action.fixbug.remove.file");
		getActivity().registerReceiver(videoReceiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
	}

	private BroadcastReceiver videoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("action.fixbug.download.video.success".equals(action)) {
				// Both actions only redraw the existing rows; the list is not reloaded.
				if (videoAdapter != null) {
					videoAdapter.notifyDataSetChanged();
				}
			} else if ("action.fixbug.remove.file".equals(action)) {
				if (videoAdapter != null) {
					videoAdapter.notifyDataSetChanged();
				}
			}
		}

	};

}
