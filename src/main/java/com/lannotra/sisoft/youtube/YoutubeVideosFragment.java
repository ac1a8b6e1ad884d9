/*
 * Shows the videos of one named account list. Pages load through YouTubeService on a
 * BackgroundLoadTask, and each video whose cached value is positive is stored in VideoStore.
 * loadVideos may be called before the views exist; it then only records the name, and initViews
 * repeats the load once loaded is set. Scrolling to the end and stopping triggers loadMoreVideos,
 * gated by isLoadFinished, which each completed load sets. Item clicks are broadcast with the list
 * and position, and a receiver refreshes the list after download or removal broadcasts.
 */
package com.lannotra.sisoft.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.fragment.BaseInfoFragment;

import java.util.ArrayList;

public class YoutubeVideosFragment extends BaseInfoFragment implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private ListView listView;
	private TextView nameText;
	private TextView noDataText;
	private ProgressBar progressBar;
	private BackgroundLoadTask loadTask;
	private VideoListAdapter adapter;
	private ArrayList<VideoObject> videos;
	private VideoStore videoDatabase;
	/**
	 * Set in initViews; until then loadVideos only stores the name and resets videos.
	 */
	private boolean loaded = false;
	private YouTubeService youtubeService;
	private String playlistName;
	private boolean isAtEnd = false;
	/**
	 * Gates scroll paging; cleared whenever loadMoreVideos is entered and set again when a load
	 * finishes.
	 */
	private boolean isLoadFinished = false;
	private LinearLayout loadMoreLayout;
	private Button backButton;
	@Override
	protected void initViews(View v) {
		adapter = new VideoListAdapter(activity);
		videoDatabase = new VideoStore(activity);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		listView = (ListView) v.findViewById(R.id.listview);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		nameText = (TextView) v.findViewById(R.id.tv_name);
		noDataText = (TextView) v.findViewById(R.id.tv_nodata);
		noDataText.setText("No result");
		loadMoreLayout = (LinearLayout) v.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);
		backButton = (Button) v.findViewById(R.id.bt_back_playlist);
		backButton.setOnClickListener(this);
		
		// Created only if absent, so an existing service is kept when the views are rebuilt.
		if (youtubeService == null)
			youtubeService = new YouTubeService(activity);

		loaded = true;
		registerReceivers();
		// playlistName is whatever an earlier loadVideos call stored; if none was made it is null
		// and the task loads nothing.
		loadVideos(playlistName,0);
	}
	
	public void loadVideos(String name,int playlistListPos){
		playlistName = name;
		// A fresh list is made on every call, before the loaded check.
		videos = new ArrayList<VideoObject>();
			
		if (loaded) {
			Log.e("YoutubeVideosFragment", "getVideo()---->leftName : "+ playlistName);
			nameText.setText(playlistName + "");
			noDataText.setText("");
			progressBar.setVisibility(View.VISIBLE);
			
			// The running task is cancelled before a new one replaces it.
			if (loadTask != null)
				loadTask.cancel();
			
			loadTask = new BackgroundLoadTask(activity) {
				protected void doWork() {
					// Only these four names load anything; for any other name, or none, videos stays
					// the empty list built above and "No result" is shown.
					if ("What To Watch".equals(playlistName)) {
						videos = youtubeService.loadActivities();
					} else if ("Uploaded".equals(playlistName)) {
						videos = youtubeService.loadUploads();
					} else if ("Liked Videos".equals(playlistName)) {
						videos = youtubeService.loadLikes();
					} else if ("Favorites".equals(playlistName)) {
						videos = youtubeService.loadFavorites();
					}
					
					// Only videos with a positive cached value are saved to the store; all are shown.
					for (VideoObject video : videos) {
						if (video.getCached() > 0) {
							// Save to db
							videoDatabase.save(video);
						}
					}

				}

				protected void onFinished() {
					super.onFinished();
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos,playlistName);
					// Enables scroll paging now that the first page is shown.
					isLoadFinished = true;
					
					if(videos.size() >0 ){
						noDataText.setText("");
					}else
					{
						noDataText.setText("No result");
					}
				}
			};
			loadTask.start();
		}

		
	}
	
	public void loadMoreVideos() {
		// Cleared before the checks, so if no page is fetched it stays false and scrolling cannot
		// page again until the next loadVideos finishes.
		isLoadFinished = false;
		if (loaded && youtubeService != null) {
			// Pages only when the last page was a full page of 25 and getTotalResults exceeds what
			// the adapter already holds.
			if (25 <= youtubeService.getLastPageSize()&& youtubeService.getTotalResults() > adapter.getCount()) {
				if (loadTask != null)
					loadTask.cancel();
				loadMoreLayout.setVisibility(View.VISIBLE);
				// Posted so the scroll to the position just past the last row runs after the
				// current event.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.smoothScrollToPosition(adapter.getCount());
					}
				});

				loadTask = new BackgroundLoadTask(activity) {
					private ArrayList<VideoObject> pageVideos = new ArrayList<VideoObject>();

					protected void doWork() {
						// Same name-to-method mapping as loadVideos, using the next-page variant
						// of each call.
						if (playlistName.equals("What To Watch")) {
							pageVideos = youtubeService.loadNextActivities();
						} else if (playlistName.equals("Uploaded")) {
							pageVideos = youtubeService.loadNextUploads();
						} else if (playlistName.equals("Liked Videos")) {
							pageVideos = youtubeService.loadNextLikes();
						} else if (playlistName.equals("Favorites")) {
							pageVideos = youtubeService.loadNextFavorites();
						}

						for (VideoObject video : pageVideos) {

							if (video.getCached() > 0) {
								// Save to db
								videoDatabase.save(video);
							}
						}

					}

					protected void onFinished() {
						super.onFinished();
						// The page is added after the rows already shown, then paging is
						// re-enabled.
						adapter.appendVideos(pageVideos);
						isLoadFinished = true;
						loadMoreLayout.setVisibility(View.GONE);
						
					}
				};
				loadTask.start();
			}

		}

	}
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_youtube_video;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back_playlist:
			// Pops the back stack, returning to whatever screen added this one.
			getFragmentManager().popBackStack();

			break;
		

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click is sent as a broadcast carrying the videos list and the row position.
		Intent intentListVideo = new Intent("action.fixbug.item.listview.clicked");
		intentListVideo.putParcelableArrayListExtra("ListPlay",
				videos);
		intentListVideo.putExtra("position", position);
		getActivity().sendBroadcast(intentListVideo);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row is visible, e.g. first 10 + 8 visible = 18 total.
		if (firstVisibleItem + visibleItemCount == totalItemCount)
			isAtEnd = true;
		else
			isAtEnd = false;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pages once scrolling stops at the end, if the last load has finished.
		if (isAtEnd && scrollState == SCROLL_STATE_IDLE) {
			if(isLoadFinished == true){
				loadMoreVideos();
			}
		}
		
	}
	
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.fixbug.download.video.success");
		intentFilter.addAction("action.fixbug.remove.file");
		// Only senders holding ACTIONS_PERMISSION can deliver the two registered actions.
		getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering throws if the receiver was not registered; the exception is only logged.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
             if ("action.fixbug.reload.video.account".equals(action)) {
                
            	loadVideos(playlistName,0);
             } else if ("action.fixbug.download.video.success".equals(action)) {
                // A download success only redraws rows, while a removal gives the adapter the held
                // list and name again.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("action.fixbug.remove.file".equals(action)) {
                     if (adapter != null) {
                         adapter.setVideos(videos,playlistName);
                    }
                } else {
                    if ("action.fixbug.start.video.account".equals(action)) {
                        if (loaded) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };
}
