/*
 * Shows a list of videos with one marked as selected and scrolled near the top, and reports taps
 * by broadcast so playback can jump to that position. setVideos supplies the list: it stores the
 * list, rebinds the adapter and selects the given index. A get-info broadcast reselects by
 * position and video id, while download and removal broadcasts refresh the rows. The receiver is
 * registered in initViews and unregistered in onDestroy.
 */
package com.lannotra.sisoft.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.RelatedVideoAdapter;

import java.util.ArrayList;

public class RelatedFragment extends BaseInfoFragment implements AdapterView.OnItemClickListener {
	private RelatedVideoAdapter relatedAdapter;
	private ListView relatedListView;
	public ArrayList<VideoObject> videos = new ArrayList();
	public String currentYoutubeId = "";
	int selectedPosition = 0;

	@Override
	protected void initViews(View rootView) {
		// Registered here, not again on resume, and unregistered in onDestroy.
		registerReceivers();
		relatedListView = (ListView) rootView.findViewById(R.id.listview);
		// Starts empty; setVideos later replaces this list object and hands the new one to the
		// adapter.
		videos = new ArrayList<VideoObject>();
		relatedAdapter = new RelatedVideoAdapter(this.activity, this.videos);
		relatedListView.setAdapter(this.relatedAdapter);
		relatedAdapter.notifyDataSetChanged();
		relatedListView.setOnItemClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.related_fragment;
	}

	public static RelatedFragment newInstance() {
		return new RelatedFragment();
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.fixbug.get.info.video".equals(action)) {
				// Re-hands the current list and marks the broadcast's position and id; this action
				// does not change the list itself.
				selectedPosition = intent.getIntExtra("position", 0);
				currentYoutubeId = intent.getStringExtra("youtubeId");
				if (relatedAdapter != null) {
					relatedAdapter.setVideos(videos);
					selectVideo(selectedPosition);
				} else {
					relatedAdapter = new RelatedVideoAdapter(getActivity(), videos);
					relatedListView.setAdapter(relatedAdapter);
					relatedAdapter.notifyDataSetChanged();
					selectVideo(selectedPosition);
				}
			} else if ("action.fixbug.download.video.success".equals(action)) {
				if (relatedAdapter != null) relatedAdapter.notifyDataSetChanged();
			} else if ("action.fixbug.remove.file".equals(action)) {
				if (relatedAdapter != null) relatedAdapter.setVideos(videos);
			}
		}
	};
	
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.fixbug.get.info.video");
		intentFilter.addAction("action.fixbug.download.video.success");
		intentFilter.addAction("action.fixbug.remove.file");
		getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		try {
			this.activity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void selectVideo(int position) {
		// Guarded on the list view, which exists only after initViews has run.
		if (relatedListView != null) {
			relatedAdapter.setSelectedPosition(position, currentYoutubeId);
			relatedAdapter.notifyDataSetChanged();
			scrollToPosition(position);
		}
	}

	private void scrollToPosition(final int position) {
		relatedListView.post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs after the list has laid out the new data; the chosen row lands
				// 200 pixels below the top.
				relatedListView.setSelectionFromTop(position, 200);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is read before broadcasting so the sent extra and the adapter's selection agree.
		currentYoutubeId = videos.get(position).getVideoId();
		Intent intent = new Intent("action.fixbug.play.this.position");
		intent.putExtra("position", position);
		intent.putExtra("youtubeId", currentYoutubeId);
		getActivity().sendBroadcast(intent);
		relatedAdapter.setSelectedPosition(position, currentYoutubeId);
	}

	public void setVideos(ArrayList<VideoObject> videos, int selectedPosition) {
		this.videos = videos;
		this.selectedPosition = selectedPosition;
		// selectedPosition must index the new list; the id is read from it before the adapter is
		// updated.
		currentYoutubeId = this.videos.get(selectedPosition).getVideoId();
		if (relatedAdapter != null) {
			relatedAdapter.setVideos(videos);
		} else {
			relatedAdapter = new RelatedVideoAdapter(this.activity, this.videos);
			relatedListView.setAdapter(relatedAdapter);
			relatedAdapter.notifyDataSetChanged();
		}
		selectVideo(selectedPosition);
	}
}
