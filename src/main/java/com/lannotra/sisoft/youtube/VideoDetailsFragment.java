/*
 * Shows the videos of one playlist, pages further results in as the list is scrolled, and adds or
 * removes that playlist in the local database. initViews builds the views, starts the first fetch
 * through YoutubeApi and registers a broadcast receiver; onDestroy cancels any running load and
 * unregisters that receiver. Loads run in BackgroundLoadTask, where doWork fetches and onFinished
 * updates the adapter, and starting a load cancels the one held in loadTask. The atBottom and
 * loadingMore flags link scroll events to loadMoreVideos. The refresh broadcast that
 * togglePlaylist sends keeps the playlist button's label in step.
 */
package com.lannotra.sisoft.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

public class VideoDetailsFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Replaced, not cleared, by loadVideos and by the first fetch's result; each new list is
     * handed to the adapter through setVideos.
     */
    public ArrayList<VideoObject> videos;
    BackgroundLoadTask loadTask;
    private SimpleVideoListAdapter videoAdapter;
    private ProgressBar progressBar;
    private TextView noDataView;
    private ListView listView;
    private Button playlistButton;
    private TextView titleView;
    private LinearLayout loadMoreLayout;
    private YoutubeApi youtubeApi;
    private PlaylistDao localPlaylistStore;
    private AppPreferences appPrefs;
    /**
     * Set at the end of view setup so loadVideos does nothing before the views exist.
     */
    private boolean loaded = false;
    private boolean atBottom = false;
    /**
     * True while a page fetch runs; onScrollStateChanged starts no new page request while it is
     * set.
     */
    private boolean loadingMore = false;
    private ChannelInfo playlist;
    /**
     * Handles three actions. The playlist refresh sets the button label from the local store, a
     * download success redraws the rows, and a file removal hands the current videos list back to
     * the adapter.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.fixbug.refesh.my.playlist".equals(action)) {
                if (playlist != null && localPlaylistStore.existsByKey(playlist)) {
                    playlistButton.setText("Remove Playlist");
                } else {
                    playlistButton.setText("Add as Playlist");
                }
            } else if ("action.fixbug.download.video.success".equals(action)) {
                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }

            } else if ("action.fixbug.remove.file".equals(action) && videoAdapter != null) {
                videoAdapter.setVideos(videos);
            }

        }
    };

    /** For the system's restore: the playlist then stays null and nothing is loaded. */
    public VideoDetailsFragment() {
    }

    /**
     * The playlist drives every load and the local add or remove; nothing in this class replaces
     * it after construction.
     */
    public VideoDetailsFragment(ChannelInfo playlist) {
        this.playlist = playlist;
    }

    /**
     * Order matters here. The adapter and button must exist before loadVideos runs and before the
     * label is set. loaded becomes true just before loadVideos so that its guard passes.
     */
    @Override
    protected void initViews(View view) {
        youtubeApi = new YoutubeApi(activity);
        appPrefs = new AppPreferences(activity);
        localPlaylistStore = new PlaylistDao(DatabaseManager.getDatabase(activity));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        titleView = (TextView) view.findViewById(R.id.tv_name);
        noDataView = (TextView) view.findViewById(R.id.tv_nodata);
        noDataView.setText("No result");
        loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);

        videos = new ArrayList<>();
        videoAdapter = new SimpleVideoListAdapter(getActivity(), videos);
        listView.setAdapter(videoAdapter);
        videoAdapter.notifyDataSetChanged();
        view.findViewById(R.id.bt_back_playlist).setOnClickListener(this);
        playlistButton = (Button) view.findViewById(R.id.bt_add_localplaylist);
        playlistButton.setOnClickListener(this);
        loaded = true;
        loadVideos();
        // The label shows whether the local store already has this playlist; the receiver repeats
        // this check on every refresh broadcast.
        if (playlist != null && localPlaylistStore.existsByKey(playlist)) {
            playlistButton.setText("Remove Playlist");
        } else {
            playlistButton.setText("Add as Playlist");
        }
        registerRefreshReceiver();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_video_details_fragment;
    }

    /**
     * atBottom is true when the last row is on screen, e.g. first 15 + visible 5 == total 20; an
     * empty list (0 + 0 == 0) also counts as at the bottom.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    /**
     * Page requests fire only once scrolling has stopped at the bottom, so a fling past the end
     * asks for one page rather than one per scroll callback.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore) {
            loadMoreVideos();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back_playlist:
                getFragmentManager().popBackStack();
                break;
            case R.id.bt_add_localplaylist:
                togglePlaylist();
                break;
            default:
                break;
        }

    }

    /**
     * Looks the playlist up by its remote id. If a local copy exists, it is deleted by its local
     * id; otherwise a new one is inserted unless existsByKey already matches it. The new local id
     * comes from the counter in AppPreferences, which is then bumped, so a stored 7 gives id 7 and
     * leaves 8. Both paths broadcast the refresh action, which this fragment's own receiver uses
     * to flip the button label.
     */
    private void togglePlaylist() {
        if (playlist == null) {
            return;
        }
        ClipInfo clip = new ClipInfo();
        // Fills clip from the stored row when one is found, so clip.getId() in the removal branch
        // is the local id to delete.
        boolean hasPlaylist = localPlaylistStore.loadPlaylistByPlaylistId(playlist.getId(), clip);
        if (!hasPlaylist) {
            if (!localPlaylistStore.existsByKey(playlist)) {
                clip.setId(appPrefs.getCountPlaylistId());
                appPrefs.setCountPlaylistId(appPrefs.getCountPlaylistId() + 1);
                clip.setName(playlist.getName());
                clip.setPlaylistId(playlist.getId());
                clip.setVideoCount(playlist.getVideoCount());
                localPlaylistStore.insertPlaylist(clip);
                Toast.makeText(activity, "Add " + playlist.getName() + "as local playlist successed", Toast.LENGTH_SHORT).show();

                activity.sendBroadcast(new Intent("action.fixbug.refesh.my.playlist"));

                activity.sendBroadcast(new Intent("action.fixbug.add.playlist"));
            } else {
                Toast.makeText(getActivity(), "This list is exits on Playlist", Toast.LENGTH_SHORT).show();
            }
        } else {
            localPlaylistStore.deletePlaylist(clip.getId());
            Toast.makeText(getActivity(), "Remove Playlist " + playlist.getName() + " from Playlist", Toast.LENGTH_SHORT).show();
            getActivity().sendBroadcast(new Intent("action.fixbug.refesh.my.playlist"));
            getActivity().sendBroadcast(new Intent("action.fixbug.remove.playlist"));
        }
    }

    /**
     * Clears the list and shows the spinner, then fetches the first page; an empty result leaves
     * the list blank and shows "No result".
     */
    private void loadVideos() {
        if (!loaded || playlist == null) {
            return;
        }
        titleView.setText(playlist.getName() + "");
        titleView.setSelected(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        videos = new ArrayList<>();
        videoAdapter.setVideos(videos);
        if (getActivity() != null) {
            progressBar.setVisibility(View.VISIBLE);
            noDataView.setText("");
            if (loadTask != null) {
                // Any earlier first-page or next-page load is cancelled before its reference is
                // replaced.
                loadTask.cancel();
            }
            loadTask = new BackgroundLoadTask(activity) {
                @Override
                protected void doWork() {
                    videos = youtubeApi.getPlaylistVideos(playlist.getId(), appPrefs.getYoutubeApiKey());
                }

                @Override
                protected void onFinished() {
                    super.onFinished();
                    progressBar.setVisibility(View.GONE);
                    if (videos.size() > 0) {
                        videoAdapter.setVideos(videos);
                    } else {
                        noDataView.setText("No result");
                    }
                    // Also resets loadingMore, so paging can start again after a reload.
                    loadingMore = false;
                }
            };
            loadTask.start();
        }
    }

    /**
     * Skips paging when the API reports no more results than are already shown (total 20 with 20
     * rows) or when fewer than 20 rows are shown. Otherwise it scrolls to the end, shows the
     * footer and fetches the next page.
     */
    private void loadMoreVideos() {
        if (youtubeApi == null) {
            return;
        }
        if (youtubeApi.getTotalResults() <= videoAdapter.getCount()) {
            return;
        }
        if (20 > videoAdapter.getCount()) {
            return;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(videoAdapter.getCount());
            }
        });
        loadMoreLayout.setVisibility(View.VISIBLE);
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new BackgroundLoadTask(activity) {
            ArrayList<VideoObject> pending = new ArrayList<>();

            @Override
            protected void doWork() {
                // loadingMore is set inside doWork rather than before start, so it becomes true
                // only once the task body begins.
                loadingMore = true;
                pending = youtubeApi.getMoreVideos(appPrefs.getYoutubeApiKey());
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                loadingMore = false;
                loadMoreLayout.setVisibility(View.GONE);
                // The new page is appended through the adapter.
                videoAdapter.appendVideos(pending);
            }
        };
        loadTask.start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Passes the adapter's full list with the tapped index, so playback receives the whole
        // list together with the chosen video's position.
        DateFormatter.playVideo(activity, videoAdapter.getVideos(), position);
    }

    /**
     * Pairs with the registration in initViews; the load is cancelled before the receiver is
     * removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel();
        }
        activity.unregisterReceiver(refreshReceiver);
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.refesh.my.playlist");
        filter.addAction("action.fixbug.download.video.success");
        filter.addAction("action.fixbug.remove.file");
        // Only broadcasts from senders holding ACTIONS_PERMISSION reach this receiver.
        getActivity().registerReceiver(refreshReceiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
    }
}
