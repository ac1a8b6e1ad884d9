/*
 * Shows the signed-in user's YouTube subscriptions in a paged list and opens a channel's details
 * when a row is tapped. Each load runs on a BackgroundLoadTask: doWork calls YouTubeService on a
 * worker thread, and onFinished updates the adapter on the UI thread. There is one loadTask field,
 * and a new load cancels the previous one first. The scroll callbacks work together, since
 * onScroll records whether the end of the list is visible and onScrollStateChanged asks for the
 * next page once scrolling stops there. A broadcast receiver registered on the host activity
 * reloads the list, removes a subscription or opens a channel when other screens ask.
 */
package com.lannotra.sisoft.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.fragment.FragmentTransactionHelper;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class YoutubeSubscribeFragment extends BaseInfoFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private ChannelAdapter subscriptionAdapter;
	private ProgressBar progressBar;
	private LinearLayout loadMoreLayout;
	private ArrayList<ChannelInfo> subscriptions;

	private BackgroundLoadTask loadTask;
	private YouTubeService youtubeService;
	private FragmentTransactionHelper navigator;
	private ChannelDetailsFragment selectedChannel;

	private TextView nameText, emptyText;
	private Button backButton;

	/**
	 * loaded becomes true only in initViews, so calls to reload or load more before the views
	 * exist return at once. itemClickBlocked stops a second tap from opening a second details
	 * screen.
	 */
	private boolean loaded = false, itemClickBlocked = false;
	/**
	 * canLoadMore stays false while a page is loading and becomes true only when a load finishes,
	 * so one scroll can start at most one page request.
	 */
	private boolean atBottom = false, canLoadMore = false;

	// ---------------------------------------------
	// INIT
	// ---------------------------------------------
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_youtube_video;
	}

	@Override
	protected void initViews(View rootView) {
		setNavigator();

		subscriptionAdapter = new ChannelAdapter(activity);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		loadMoreLayout = (LinearLayout) rootView.findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);

		listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setAdapter(subscriptionAdapter);

		nameText = (TextView) rootView.findViewById(R.id.tv_name);

		emptyText = (TextView) rootView.findViewById(R.id.tv_nodata);
		emptyText.setText("");

		backButton = (Button) rootView.findViewById(R.id.bt_back_playlist);
		backButton.setOnClickListener(this);

		if (youtubeService == null) {
			youtubeService = new YouTubeService(activity);
		}

		// The receivers are registered before the first load so that a reload asked for during
		// startup is not missed.
		registerReceivers();

		loaded = true;
		reloadSubscriptions();
	}

	// ---------------------------------------------
	// LOAD
	// ---------------------------------------------

	public void reloadSubscriptions() {
		if (!loaded) {
			return;
		}
		Log.e("EditYoutubeSubscribeFragment", "getSubscribeList()----> : ");
		// Setup state
		subscriptions = new ArrayList<ChannelInfo>();
		nameText.setText("Subscriptions");

		// Show loading views
		progressBar.setVisibility(View.VISIBLE);

		// Cancel any running loader task
		if (loadTask != null) {
			// Cancelling sets the old task's flag, so its onFinished is not posted unless it has
			// already passed that check, and it cannot overwrite the adapter after this newer
			// load.
			loadTask.cancel();
		}
		// doWork assigns the subscriptions field from the worker thread, and onFinished later
		// reads that same field on the UI thread.
		loadTask = new BackgroundLoadTask(activity) {
			@Override
			protected void doWork() {
				subscriptions = youtubeService.loadSubscriptions();
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				progressBar.setVisibility(View.GONE);
				subscriptionAdapter.setItems(subscriptions);
				// Paging is allowed only after this first page is in place, because loadMore
				// compares counts with the adapter.
				canLoadMore = true;
				if (subscriptions.size() > 0) {
					emptyText.setText("");
				} else {
					emptyText.setText("No result");
				}
			}
		};
		loadTask.start();
	}

	public void loadMore() {
		if (!loaded) {
			return;
		}
		// Setup state
		canLoadMore = false;

		// Only page further when more results exist and a full first page was loaded
		if (youtubeService == null || youtubeService.getTotalResults() <= subscriptionAdapter.getCount()
				|| subscriptionAdapter.getCount() < 25) {
			// With 40 total results and 25 rows shown, paging goes ahead. With 20 rows, or with 25
			// rows out of 25 total, it stops here. canLoadMore is already false at that point, so
			// scrolling does nothing more until the next reload.
			return;
		}

		// Cancel any running loader task
		if (loadTask != null) {
			loadTask.cancel();
		}

		// Scroll the list to the bottom and show the load more view
		listView.post(new Runnable() {
			@Override
			public void run() {
				// This is posted so the scroll runs after the current layout pass, moving to the
				// position just past the last row, where the load-more view appears.
				listView.smoothScrollToPosition(subscriptionAdapter.getCount());
			}
		});
		loadMoreLayout.setVisibility(View.VISIBLE);

		// Execute task
		loadTask = new BackgroundLoadTask(activity) {

			private ArrayList<ChannelInfo> moreItems = new ArrayList<>();

			@Override
			protected void doWork() {
				moreItems = youtubeService.loadNextSubscriptions();
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				// Update the UI with loaded entities
				loadMoreLayout.setVisibility(View.GONE);
				subscriptionAdapter.addItems(moreItems);
				canLoadMore = true;
			}
		};
		loadTask.start();
	}

	// Listeners
	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
		// The flag is set before the fragment is added, so taps that arrive while the transaction
		// is running are ignored.
		if (itemClickBlocked) {
			return;
		}
		itemClickBlocked = true;
		ChannelInfo channel = subscriptionAdapter.getItemAt(position);
		selectedChannel = new ChannelDetailsFragment(channel);
		navigator.addFragment(selectedChannel, true);
		unlockItemClick();
	}

	private void unlockItemClick() {
		// A separate thread waits 1200 ms and then clears the flag, so further taps are ignored
		// for about 1.2 seconds after each opening.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				itemClickBlocked = false;
			}
		}).start();
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, with first 20, visible 5 and total 25, 20 + 5 = 25, so the last row is
		// showing. An empty list (0 + 0 == 0) also counts as being at the bottom.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Loading waits until scrolling stops at the bottom, so a fling that passes the end does
		// not start loads while the list is still moving.
		if (atBottom && scrollState == SCROLL_STATE_IDLE && canLoadMore) {
			loadMore();
		}
	}

	// ---------------------------------------------
	// SETUP
	// ---------------------------------------------

	private void setNavigator() {
		navigator = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		// The playlist edit and delete actions carry a row position of My Playlists, so they are
		// left to that screen's receiver.
		intentFilter.addAction("action.fixbug.reload.youtube.playlist");
		intentFilter.addAction("action.fixbug.enable.youtube.progress");
		intentFilter.addAction("action.fixbug.reload.video.account");
		intentFilter.addAction("action.fixbug.remove.subscription.account");
		intentFilter.addAction("action.fixbug.reload.subscription.account");
		intentFilter.addAction("action.fixbug.view.video.channelplaylist.youtube");

		// From Android 13 the receiver is marked not exported. On older versions, only senders
		// that hold AppPreferences.ACTIONS_PERMISSION can deliver these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if this receiver was never registered (for example, if
		// initViews never ran), so the failure is caught here.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("action.fixbug.reload.youtube.playlist")) {
				Log.e("EditYoutubeSubscribeFragment", "onReceive()----> : INTENT_RELOAD_YOUTUBE_PLAYLIST");
				reloadSubscriptions();
			} else if (action.equals("action.fixbug.edit.youtube.playlist")) {
				int position = intent.getIntExtra("key_positions", 0);
				VideoPlaylistDialogs.showEditPlaylistDialog(context, youtubeService,
						subscriptionAdapter.getItemAt(position));
			} else if (action.equals("action.fixbug.delete.youtube.playlist")) {
				int position = intent.getIntExtra("key_positions", 0);
				VideoPlaylistDialogs.confirmDeletePlaylistWithVideos(context, youtubeService,
						subscriptionAdapter.getItemAt(position));
			} else if (action.equals("action.fixbug.remove.subscription.account")) {
				int position = intent.getIntExtra("position", 0);
				// The position defaults to 0 when the extra is missing, and it is used as an index
				// with no bounds check.
				ChannelInfo channel = subscriptionAdapter.getItems().get(position);
				unsubscribe(channel);
			} else if (action.equals("action.fixbug.reload.video.account")) {
				Log.e("EditYoutubeSubscribeFragment", "onReceive()----> : INTENT_RELOAD_VIDEO_ACCOUNT");
				reloadSubscriptions();
			} else if (action.equals("action.fixbug.reload.subscription.account")) {
				Log.e("EditYoutubeSubscribeFragment", "enclosing_method()----> : INTENT_RELOAD_SUBSCRIPTION");
				// Reloads 3.5 seconds later, without holding up the main thread meanwhile.
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						reloadSubscriptions();
					}
				}, 3500);
			} else if (action.equals("action.fixbug.view.video.channelplaylist.youtube")) {
				int position = intent.getIntExtra("position", 0);
				ArrayList<ChannelInfo> items = subscriptionAdapter.getItems();
				// Out-of-range positions or missing items produce null, and nothing is opened.
				ChannelInfo channel = items != null && position >= 0 && position < items.size() ? items.get(position) : null;
				if (channel != null) {
					selectedChannel = new ChannelDetailsFragment(channel);
					navigator.addFragment(selectedChannel, true);
				}
			}

		}
	};

	public boolean handleBackPressed() {
		// Pops the channel details screen and returns false when one is visible. Otherwise it
		// returns true without touching the back stack.
		if (selectedChannel != null && selectedChannel.isVisible()) {
			navigator.popFragment();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back_playlist:
			// Goes back through the fragment manager's stack rather than the navigator used for
			// channel details.
			getFragmentManager().popBackStack();
			break;

		default:
			break;
		}
	}

	private void unsubscribe(final ChannelInfo channel) {
		progressBar.setVisibility(View.VISIBLE);
		// This task is stored in loadTask, so a later reload or page load will cancel it.
		loadTask = new BackgroundLoadTask(activity) {
			boolean removed = false;

			@Override
			protected void doWork() {
				removed = youtubeService.unsubscribe(channel.getSubscriptionId());
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				progressBar.setVisibility(View.GONE);
				if (removed) {
					// The row is removed locally first for immediate feedback. The broadcast then
					// triggers this fragment's own receiver, which reloads the full list 3.5
					// seconds later.
					subscriptionAdapter.getItems().remove(channel);
					subscriptionAdapter.notifyDataSetChanged();
					DateFormatter.showToast(activity, "Unsubsctiption " + channel.getName() + " successed");

					Intent intent = new Intent("action.fixbug.reload.subscription.account");
					activity.sendBroadcast(intent);
				} else {
					DateFormatter.showToast(activity, "Unsubsctiption " + channel.getName()
							+ " fail. Please try again!");
				}
			}
		};
		loadTask.start();
	}

}
