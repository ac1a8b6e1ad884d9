/*
 * Lists one channel's playlists as a page inside the channel screen, and opens a playlist's video
 * page when a row is tapped or when a matching broadcast names a position. initViews sets up the
 * list and starts loadPlaylists, which fetches a first page and tops it up to at least 10 rows.
 * Stopping a scroll at the bottom then triggers loadMorePlaylists, one page at a time. The field
 * loadTask holds the single running task, and each new load cancels the previous one;
 * isLoadingMore and isClickLocked guard against repeated loads and repeated taps.
 */
package com.lannotra.sisoft.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.adapter.ChannelPlaylistAdapter;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.fragment.FragmentTransactionHelper;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

public class ChannelPlaylistsFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private ChannelPlaylistAdapter playlistAdapter;
    private YoutubeApi youtubeApi;
    private AppPreferences accountHelper;
    private FragmentTransactionHelper navigator;
    private VideoDetailsFragment playlistFragment;
    private BackgroundLoadTask loadTask;
    private LinearLayout loadMoreLayout;    
    /**
     * isLoaded is raised in initViews, so the load methods do nothing before the views exist.
     */
    private boolean isLoaded = false,isAtBottom=false,isLoadingMore=false,isClickLocked=false;
    /**
     * Replaced by each first load; the broadcast receiver picks rows from this list, not from the
     * adapter.
     */
    public ArrayList<ChannelInfo> playlists;
    private ChannelInfo channelInfo;
    
    public ChannelPlaylistsFragment() {
    }

    public ChannelPlaylistsFragment(ChannelInfo channel) {
        this.channelInfo=channel;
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
        // New pages are added into the container R.id.rootAccountFragment.
        navigator = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);
        youtubeApi= new YoutubeApi(activity);
        accountHelper = new AppPreferences(activity);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        listView = (ListView)view.findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        emptyView = (TextView) view.findViewById(R.id.tv_nodata);
        emptyView.setText("No result");
        loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);
        
        playlists= new ArrayList<ChannelInfo>();
        playlistAdapter = new ChannelPlaylistAdapter(getActivity(), playlists);
        listView.setAdapter(playlistAdapter);
        playlistAdapter.notifyDataSetChanged();
        isLoaded=true;
        loadPlaylists();
        registerPlaylistReceiver();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_details_fragment;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Also true for a short or empty list, for example 0 + 0 == 0; loadMorePlaylists then
        // refuses, because fewer than 10 rows are shown.
        if( (firstVisibleItem + visibleItemCount) == totalItemCount)
            isAtBottom=true;
        else 
            isAtBottom =false;
            
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A load starts only when the list comes to rest at its last row, not on every scroll
        // frame, and not while another page is loading.
        if(isAtBottom && scrollState == SCROLL_STATE_IDLE){           
            if(!isLoadingMore){
                loadMorePlaylists();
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
    
    private void loadPlaylists(){
        if(isLoaded){
            // The field is replaced rather than cleared, so the rows already shown stay on screen
            // until onFinished passes the new list to setItems.
            playlists= new ArrayList<ChannelInfo>();
            emptyView.setText("");
            progressBar.setVisibility(View.VISIBLE);
            // Only one load runs at a time, so a previous first load or load-more is cancelled
            // here.
            if(loadTask!=null){
                loadTask.cancel();
            }
            loadTask=new BackgroundLoadTask(activity) {
                
                @Override
                protected void doWork() {
                    playlists=youtubeApi.getChannelPlaylists(DateFormatter.toChannelId(channelInfo.getId()), accountHelper.getYoutubeApiKey());
					// Tops up a short first page with further pages until there are 10 rows or 100
					// extra calls have been made. For example, a first page of 4 and further pages
					// of 3 give 4, 7 and then 10, stopping after two calls; pages that stay empty
					// end the loop after 100 calls.
					if (playlists.size()<10) {
						for (int i = 0; i < 100; i++) {
							if(playlists.size()>=10){
								break;
							}
							// No channel id is passed here, so which playlists come next is
							// decided inside youtubeApi.
							ArrayList<ChannelInfo> morePlaylist = youtubeApi.getMorePlaylists(accountHelper.getYoutubeApiKey());
							playlists.addAll(morePlaylist);
						}
					}
                }
                @Override
                protected void onFinished() {
                    super.onFinished();
                    progressBar.setVisibility(View.GONE);
                    playlistAdapter.setItems(playlists);
                    // Clears the flag in case this load cancelled a load-more before that task
                    // could clear it.
                    isLoadingMore=false;
                    if (playlists.size()>0) {
                        emptyView.setText("");

                    }else{
                        emptyView.setText("No result");
                    }
                }
            };
            loadTask.start();
        }
    }

    private void loadMorePlaylists(){
        // More pages are fetched only when the server total exceeds what is shown and at least the
        // 10 rows of a first load are shown; with 12 of 50 shown the next page is fetched.
        if(isLoaded && youtubeApi!=null &&( youtubeApi.getPlaylistTotalCount() >playlistAdapter.getCount()) && (10L<=playlistAdapter.getCount())){
            // Posted so the scroll runs after the list finishes handling the current event, moving
            // the view to the end of the list.
            listView.post(new Runnable() {
                public void run() {
                    listView.smoothScrollToPosition(playlistAdapter.getCount());
                }
            });
            loadMoreLayout.setVisibility(View.VISIBLE);
            if(loadTask!=null){
                loadTask.cancel();
            }
            // Set before the task starts, so a scroll-idle event meanwhile cannot begin another load.
            isLoadingMore=true;
            loadTask=new BackgroundLoadTask(activity) {
                // Shadows the fragment's playlists field, so pages fetched here reach the adapter
                // but not the list that the receiver reads.
                ArrayList<ChannelInfo> playlists=new ArrayList<ChannelInfo>();
                @Override
                protected void doWork() {
                    playlists=youtubeApi.getMorePlaylists(accountHelper.getYoutubeApiKey());
                }
                @Override
                protected void onFinished() {
                    super.onFinished();
                    playlistAdapter.addItems(playlists);
                    isLoadingMore=false;
                    loadMoreLayout.setVisibility(View.GONE);
                }
            };
            loadTask.start();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(!isClickLocked){
            isClickLocked=true;
            // Reads from the adapter, unlike the receiver, which reads the playlists field.
            ChannelInfo channelInfo = playlistAdapter.getItemAt(position);
            playlistFragment= new VideoDetailsFragment(channelInfo);
            navigator.addFragment(playlistFragment, true);
            // Taps within the next 1.2 seconds are ignored, so a double tap opens one page, not
            // two.
            scheduleClickUnlock();
        }
    }
    
    private void scheduleClickUnlock(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    Thread.sleep(1200);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }   
                // Cleared from a plain thread after 1200 ms. For example, a tap at 0 ms and
                // another at 800 ms open one page, and a third tap at 1500 ms opens another.
                isClickLocked=false;
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(playlistReceiver);
        if(loadTask!=null){
            loadTask.cancel();
        }
    }

	private void registerPlaylistReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.fixbug.view.video.playlistofchannel.search");
		getActivity().registerReceiver(playlistReceiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
	}

	private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.fixbug.view.video.playlistofchannel.search")) {
				// A missing extra means position 0, the first playlist.
				int position=intent.getIntExtra("position", 0);
				// Positions outside the field list are ignored, including rows that were only
				// added to the adapter by loadMorePlaylists.
				if (playlists == null || position < 0 || position >= playlists.size()) {
					return;
				}
				ChannelInfo channelInfo = playlists.get(position);
				playlistFragment= new VideoDetailsFragment(channelInfo);
				navigator.addFragment(playlistFragment, true);
			} 
		}

	};
	
}
