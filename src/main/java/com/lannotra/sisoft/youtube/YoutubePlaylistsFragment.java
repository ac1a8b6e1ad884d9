/*
 * Lists playlists loaded by YouTubeService, pages more in as the list is scrolled to its end, and
 * opens a PlaylistDetailFragment for a chosen entry. Loads run as BackgroundLoadTask objects held
 * in loadTask: doWork fetches and onFinished hands the data to PlaylistAdapter. Row menus in the
 * adapter talk back through broadcasts, which refreshReceiver turns into edit, delete, reload or
 * open actions. After a load, the playlists field and the adapter hold the same list, so pages
 * appended through the adapter are also seen by the receiver's position lookups.
 */
package com.lannotra.sisoft.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class YoutubePlaylistsFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private YouTubeService youtubeService;
    private PlaylistAdapter playlistAdapter;
    private BackgroundLoadTask loadTask;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView emptyView;
    private ListView listView;
    private LinearLayout loadMoreLayout;
    private Button newButton;
    private Button backButton;
    /**
     * The last detail fragment opened; handleBack checks whether it is still visible.
     */
    private PlaylistDetailFragment selectedFragment;
    private FragmentTransactionHelper fragmentHost;
    private ArrayList<ChannelInfo> playlists;
    private boolean loaded = false;
    private boolean atBottom = false;
    /**
     * Set only when a full load or a page load finishes and cleared when a page request starts, so
     * scroll events cannot start a second page load while one is pending.
     */
    private boolean canLoadMore = false;

    /**
     * Order matters here: the adapter, the views and the receiver are set up before loaded is set
     * and the first load starts. The service is created only if none exists yet.
     */
    @Override
    protected void initViews(View v) {
        fragmentHost = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);

        //adapter
        playlistAdapter = new PlaylistAdapter(activity);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        loadMoreLayout = (LinearLayout) v.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);
        listView = (ListView) v.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(playlistAdapter);
        titleView = (TextView) v.findViewById(R.id.tv_name);
        emptyView = (TextView) v.findViewById(R.id.tv_nodata);
        emptyView.setText("");

        backButton = (Button) v.findViewById(R.id.bt_back_playlist);
        backButton.setOnClickListener(this);

        newButton = (Button) v.findViewById(R.id.bt_new);
        newButton.setVisibility(View.VISIBLE);
        newButton.setOnClickListener(this);

        if (youtubeService == null) {
            youtubeService = new YouTubeService(activity);
        }
        registerRefreshReceiver();
        loaded = true;
        loadPlaylists();
    }

    /**
     * Always resets playlists to a new empty list, even before the view exists. The adapter keeps
     * showing its previous list until the fetched one is passed to setItems, after which both
     * refer to the same object.
     */
    public void loadPlaylists() {
        playlists = new ArrayList<>();
        if (loaded) {
            titleView.setText("My Playlists");
            progressBar.setVisibility(View.VISIBLE);
            if (loadTask != null) {
                loadTask.cancel();
            }
            loadTask = new BackgroundLoadTask(activity) {
                @Override
                protected void doWork() {
                    playlists = youtubeService.loadPlaylists();
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    progressBar.setVisibility(View.GONE);
                    playlistAdapter.setItems(playlists);
                    // Paging is enabled only once the first page is in place.
                    canLoadMore = true;
                    if (playlists.size() > 0) {
                        emptyView.setText("");
                    } else {
                        emptyView.setText("No result");
                    }
                }
            };
            loadTask.start();
        }
    }

    /**
     * Clears canLoadMore first. When all results are already shown, e.g. total 12 with 12 rows, it
     * returns without setting the flag back, so scrolling requests no more pages until the next
     * full load.
     */
    public void loadMorePlaylists() {
        canLoadMore = false;
        if (!loaded) {
            return;
        }
        if (youtubeService == null) {
            return;
        }
        if (youtubeService.getTotalResults() <= playlistAdapter.getCount()) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new BackgroundLoadTask(activity) {
            private ArrayList<ChannelInfo> pending = new ArrayList<>();

            @Override
            protected void doWork() {
                pending = youtubeService.loadNextPlaylists();
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // addItems appends into the same list that playlists refers to, so edit and delete
                // positions still line up with the rows.
                playlistAdapter.addItems(pending);
                canLoadMore = true;
            }
        };
        loadTask.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_youtube_video;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the adapter's list directly; a null entry opens nothing.
        ChannelInfo entity = playlistAdapter.getItems().get(position);
        if (entity != null) {
            selectedFragment = new PlaylistDetailFragment(entity);
            fragmentHost.addFragment(selectedFragment, true);
        }
    }


    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last row is visible, e.g. first 10 + visible 6 == total 16.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
            loadMorePlaylists();
        }
    }

    /**
     * Edit and delete read "key_positions" and index playlists, while the view action reads
     * "position" and indexes the adapter's list. All go through playlistAt, so an out-of-range
     * index is ignored; so is a missing extra, which defaults to 0, when the list is empty.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("action.fixbug.reload.youtube.playlist")) {
                loadPlaylists();
            }else if (action.equals("action.fixbug.edit.youtube.playlist")) {
                int position = intent.getIntExtra("key_positions", 0);
                ChannelInfo entity = playlistAt(playlists, position);
                if (entity != null) {
                    VideoPlaylistDialogs.showEditPlaylistDialog(context, youtubeService, entity);
                }
            } else if (action.equals("action.fixbug.delete.youtube.playlist")) {
                int position = intent.getIntExtra("key_positions", 0);
                ChannelInfo entity = playlistAt(playlists, position);
                if (entity != null) {
                    VideoPlaylistDialogs.confirmDeletePlaylistWithVideos(context, youtubeService, entity);
                }
            }else if(action.equals("action.fixbug.reload.video.account")){
                loadPlaylists();
            }else if (action.equals("action.fixbug.view.video.channelplaylist.youtube")) {
                int position = intent.getIntExtra("position", 0);
                ChannelInfo entity = playlistAt(playlistAdapter.getItems(), position);
                if (entity != null) {
                    selectedFragment = new PlaylistDetailFragment(entity);
                    fragmentHost.addFragment(selectedFragment, true);
                }
            }
        }
    };

    /**
     * Returns null, instead of throwing, for a null list or any index outside 0..size-1.
     */
    private static ChannelInfo playlistAt(ArrayList<ChannelInfo> list, int position) {
        if (list == null || position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.delete.youtube.playlist");
        filter.addAction("action.fixbug.edit.youtube.playlist");
        filter.addAction("action.fixbug.reload.youtube.playlist");
        filter.addAction("action.fixbug.enable.youtube.progress");
        filter.addAction("action.fixbug.reload.video.account");
        filter.addAction("action.fixbug.delete.youtube.playlist");
        filter.addAction("action.fixbug.edit.youtube.playlist");
        filter.addAction("action.fixbug.view.video.channelplaylist.youtube");
        // Only senders holding ACTIONS_PERMISSION reach refreshReceiver.
        getActivity().registerReceiver(refreshReceiver,filter, AppPreferences.ACTIONS_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Wrapped so that an exception here, such as from a receiver that was never registered or
        // a null activity, is printed instead of thrown.
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pops the detail fragment and returns false when one is showing; otherwise it does nothing
     * and returns true.
     */
    public boolean handleBack() {
        if (selectedFragment != null && selectedFragment.isVisible()) {
            fragmentHost.popFragment();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_back_playlist:
                getFragmentManager().popBackStack();
                break;
            case R.id.bt_new:
                // The create dialog gets this fragment's YouTubeService instance, the same one
                // used for loading and for edit and delete.
                VideoPlaylistDialogs.showCreatePlaylistWithPrivacyDialog(activity,youtubeService);
                break;
            default:
                break;
        }
    }
}
