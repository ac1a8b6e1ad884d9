/*
 * Shows the videos of one playlist, loading the first page on a background task and further pages
 * when the user scrolls to the end, and lets the user store or remove that playlist through
 * PlaylistDao. initViews builds the repository, preferences and DAO, wires the list and both
 * buttons, starts the video load, labels the toggle button by whether the playlist is stored, and
 * registers a receiver. The receiver relabels the button on a playlist-refresh broadcast and
 * redraws the rows on download or file-removal broadcasts. togglePlaylist inserts or deletes the
 * stored playlist and then sends that refresh broadcast. Tapping a row hands the adapter's full
 * video list and the position to DateFormatter.playVideo.
 */
package com.lannotra.sisoft.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

public class VideoDetailsFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private YoutubeApi videoRepository;
    private AppPreferences prefs;
    private PlaylistDao playlistDao;
    /**
     * Replaced by each first-page load; page loads append to the adapter instead.
     */
    public ArrayList<VideoObject> videos;

    private ProgressBar progressBar;

    /**
     * Its text switches between adding and removing, depending on whether PlaylistDao finds the
     * playlist.
     */
    private Button addPlaylistButton;
    private boolean viewCreated = false;
    private boolean isAtBottom = false;
    /**
     * Set when a page load starts and cleared when either load finishes, so a second idle scroll
     * does not start another one.
     */
    private boolean isLoadingMore = false;

    /**
     * The single running task; both loads cancel it before replacing it, and onDestroy cancels it.
     */
    BackgroundTask loadTask;
    private TextView nameText, noDataText;
    private SimpleVideoListAdapter videoAdapter;
    private ListView listView;
    private LinearLayout loadMoreLayout;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The DAO is queried again on every broadcast, so any change to the stored playlists
            // relabels this button.
            if ("action.fixbug.refesh.my.playlist".equals(action)) {
                // Refresh
                if (playlistDao.existsByKey(playlist)) {
                    addPlaylistButton.setText("Remove Playlist");
                } else {
                    addPlaylistButton.setText("Add as Playlist");
                }
            } else if ("action.fixbug.download.video.success".equals(action)) {
                if (null != videoAdapter) {
                    // Rows are redrawn without refetching; the list contents stay the same.
                    videoAdapter.notifyDataSetChanged();
                }
            } else if ("action.fixbug.remove.file".equals(action)) {
                if (null != videoAdapter) {
                    videoAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Must be non-null before initViews, which reads it for the title, the video request and the
     * button label.
     */
    private ChannelInfo playlist;

    public VideoDetailsFragment() {
    }

    /**
     * The no-argument constructor leaves this null until restoreState fills it from the saved
     * bundle.
     */
    public VideoDetailsFragment(ChannelInfo channelInfo) {
        playlist = channelInfo;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key restoreState reads.
        outState.putSerializable("playlist", playlist);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // A fragment re-created by the system through the no-argument constructor gets its
        // playlist back here.
        playlist = (ChannelInfo) savedInstanceState.getSerializable("playlist");
    }

    @Override
    protected void initViews(View view) {
        videoRepository = new YoutubeApi(activity);
        prefs = new AppPreferences(activity);
        // The DAO works on the shared database from DatabaseManager, so the button label reflects
        // playlists stored from any screen.
        playlistDao = new PlaylistDao(DatabaseManager.getDatabase(activity));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        noDataText = (TextView) view.findViewById(R.id.tv_nodata);
        noDataText.setText("No result");
        loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);

        videos = new ArrayList<VideoObject>();
        videoAdapter = new SimpleVideoListAdapter(getActivity(), videos);
        listView.setAdapter(videoAdapter);
        videoAdapter.notifyDataSetChanged();

        // Both buttons go to onClick, which switches on the view id.
        view.findViewById(R.id.bt_back_playlist).setOnClickListener(this);
        addPlaylistButton = (Button) view.findViewById(R.id.bt_add_localplaylist);
        addPlaylistButton.setOnClickListener(this);

        // Must be set before loadVideos, which returns early while it is false.
        viewCreated = true;

        // Load details playlist
        loadVideos();
        // Sets the first label; later changes arrive through the refresh broadcast.
        if (playlistDao.existsByKey(playlist)) {
            addPlaylistButton.setText("Remove Playlist");
        } else {
            addPlaylistButton.setText("Add as Playlist");
        }
        // Registered last, after the adapter and button exist, so a broadcast handled here finds
        // them set.
        registerReceiver();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_video_details_fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last row is visible; for example 10 + 10 == 20 rows.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            isAtBottom = true;
        } else {
            isAtBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // There is no completed-load flag here; the 20-row rule in loadMoreVideos is what keeps an
        // empty or short list from requesting a next page.
        if (isAtBottom && scrollState == SCROLL_STATE_IDLE && !isLoadingMore) {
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
                // Add or remove to playlist
                togglePlaylist();
                break;
        }
    }

    /**
     * The add path refuses when existsByKey already finds the playlist even though the lookup by
     * playlist id did not; it shows a toast and inserts nothing.
     */
    private void togglePlaylist() {
        ClipInfo info = new ClipInfo();
        // The lookup fills info when the playlist is already stored, so the else branch can delete
        // it by the id that was loaded.
        if (!playlistDao.loadPlaylistByPlaylistId(
                playlist.getId(), info)) {
            if (playlistDao.existsByKey(playlist)) {
                Toast.makeText(getActivity(),
                        "This list is exits on Playlist", Toast.LENGTH_SHORT).show();
                return;
            }
            // The stored counter gives the next local id, and it is raised at once so the next
            // insert gets a new value. For example, a counter of 5 gives this playlist id 5 and
            // stores 6.
            info.setId(prefs.getCountPlaylistId());
            prefs.setCountPlaylistId(prefs.getCountPlaylistId() + 1);
            info.setName(playlist.getName());
            info.setPlaylistId(playlist.getId());
            info.setVideoCount(playlist.getVideoCount());
            // The insert is followed by two broadcasts; the refresh one reaches this fragment's
            // own receiver and relabels the button.
            playlistDao.insertPlaylist(info);
            Toast.makeText(activity,
                    "Add " + playlist.getName() + "as local playlist successed",
                    Toast.LENGTH_SHORT).show();
            activity.sendBroadcast(new Intent("action.fixbug.refesh.my.playlist"));
            activity.sendBroadcast(new Intent("action.fixbug.add.playlist"));
        } else {
            // Deletes by the local id that the lookup copied into info, not by the remote playlist
            // id.
            playlistDao.deletePlaylist(info.getId());
            Toast.makeText(getActivity(), "Remove Playlist " + playlist.getName() + " from Playlist", Toast.LENGTH_SHORT)
                    .show();
            getActivity().sendBroadcast(new Intent("action.fixbug.refesh.my.playlist"));
            getActivity().sendBroadcast(new Intent("action.fixbug.remove.playlist"));
        }

    }

    private void loadVideos() {
        if (!viewCreated)
            return;
        // Concatenating with "" shows a null name as the text "null" instead of throwing.
        nameText.setText("" + playlist.getName());
        // A marquee scrolls only while the view is selected, so selection is set together with the
        // ellipsize mode.
        nameText.setSelected(true);
        nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        videos = new ArrayList<VideoObject>();
        // The list is cleared on screen before the request starts.
        videoAdapter.setVideos(videos);

        if (getActivity() != null) {
            progressBar.setVisibility(View.VISIBLE);
            noDataText.setText("");

            if (loadTask != null) {
                loadTask.cancel();
            }
            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // This runs off the main thread and only assigns the field. The adapter is
                    // touched only in onPostExecute.
                    videos = videoRepository.getPlaylistVideos(playlist.getId(), prefs.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    // With no videos, the adapter keeps the empty list set earlier and the
                    // empty-state text is shown.
                    if (videos.size() > 0) {
                        videoAdapter.setVideos(videos);
                    } else {
                        noDataText.setText("No result");
                    }
                    isLoadingMore = false;
                }
            };
            loadTask.start();
        }
    }

    private void loadMoreVideos() {
        // Requests a page only when at least 20 rows are shown and the reported total is larger;
        // with a total of 35, 20 rows request one page, and once it appends 15 more, 35 rows stop.
        if (videoRepository != null
                && videoRepository.getVideoTotalResults() > videoAdapter.getCount()
                && 20L <= videoAdapter.getCount()) {
            // Show load more indicator
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    listView.smoothScrollToPosition(videoAdapter.getCount());
                }
            });
            loadMoreLayout.setVisibility(View.VISIBLE);

            if (loadTask != null) {
                loadTask.cancel();
            }

            isLoadingMore = true;
            loadTask = new BackgroundTask(activity) {
                ArrayList<VideoObject> moreVideos = new ArrayList<VideoObject>();

                @Override
                protected void doInBackground() {
                    // Takes only the key, so this continues from the page position the repository
                    // kept from the playlist request.
                    moreVideos = videoRepository
                            .getMoreVideos(prefs.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    isLoadingMore = false;
                    loadMoreLayout.setVisibility(View.GONE);
                    // Appends to the adapter's list, so tapped positions keep matching rows in the
                    // appended pages.
                    videoAdapter.appendVideos(moreVideos);
                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Passes the adapter's whole list and the tapped index, so playback can start at that
        // video within the list.
        DateFormatter.playVideo(activity, videoAdapter.getVideos(),
                position);
    }

    @Override
    public void onDestroy() {
        // The task is cancelled before the receiver is removed; the stored activity is used for
        // unregistering.
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel();
        }
        activity.unregisterReceiver(receiver);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.fixbug.refesh.my.playlist");
        intentFilter.addAction("action.fixbug.download.video.success");
        intentFilter.addAction("action.fixbug.remove.file");
        // Only broadcasts from holders of ACTIONS_PERMISSION are delivered to the receiver.
        getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
    }
}
