/*
 * Shows the playlists of one channel in a list, loading the first batch on a background task as
 * soon as the views are built and appending further pages when the user scrolls to the end and the
 * list stops. initViews creates the helpers, adapter and list, marks the views ready, starts the
 * first load and registers a broadcast receiver. Both loads cancel whatever task loadTask still
 * holds before starting their own, and both clear isLoadingMore when they finish. Tapping a row,
 * or a matching broadcast carrying a row position, opens a VideoDetailsFragment for that playlist
 * through the navigator. onDestroy unregisters the receiver and cancels the pending task.
 */
package com.lannotra.sisoft.screen;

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
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

public class ChannelPlaylistsFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    private YoutubeApi repository;
    private AppPreferences prefs;
    private FragmentTransactionHelper navigator;
    /**
     * Replaced by a new list on each first-page load; the receiver looks up broadcast positions in
     * it, while taps look up rows through the adapter.
     */
    public ArrayList<ChannelInfo> playlists;
    /**
     * The single task in flight; each load cancels the previous one before replacing it, and
     * onDestroy cancels the last one.
     */
    private BackgroundTask loadTask;

    // Flags
    private boolean viewCreated = false;
    /**
     * Written by onScroll and read by onScrollStateChanged, so a page load starts only when the
     * list settles at its end.
     */
    private boolean isAtBottom = false;
    /**
     * Set when a page load starts and cleared in either load's onPostExecute, so an idle scroll
     * during a load starts nothing.
     */
    private boolean isLoadingMore = false;
    /**
     * Set by a row tap and cleared 1200 ms later on another thread, so quick repeated taps open
     * only one details screen.
     */
    private boolean clickLocked = false;

    private TextView noDataText;

    private ProgressBar progressBar;
    private ChannelPlaylistAdapter adapter;
    private ListView listView;
    private LinearLayout loadMoreLayout;
    private VideoDetailsFragment detailsFragment;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.fixbug.view.video.playlistofchannel.search")) {
                int position = intent.getIntExtra("position", 0);
                // Positions outside the list are ignored; with 12 playlists, 12 or -1 returns
                // without navigating, and a missing extra reads as 0 and opens the first one.
                if (playlists == null || position < 0 || position >= playlists.size()) {
                    return;
                }
                ChannelInfo info = playlists.get(position);
                detailsFragment = new VideoDetailsFragment(info);
                navigator.addFragment(detailsFragment, true);
            }
        }
    };
    private ChannelInfo channel;

    public ChannelPlaylistsFragment() {
    }

    /**
     * Used when the caller already has the channel; the no-argument constructor leaves it null
     * until restoreState fills it.
     */
    public ChannelPlaylistsFragment(ChannelInfo info) {
        channel = info;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key restoreState reads.
        outState.putSerializable("channel", channel);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // A fragment re-created by the system through the no-argument constructor gets its
        // channel back here.
        channel = (ChannelInfo) savedInstanceState.getSerializable("channel");
    }

    @Override
    protected void initViews(View view) {
        // Details screens opened from here are added into the R.id.rootSearchFragment container.
        navigator = new FragmentTransactionHelper(getActivity(), R.id.rootSearchFragment);
        repository = new YoutubeApi(activity);
        prefs = new AppPreferences(activity);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        noDataText = (TextView) view.findViewById(R.id.tv_nodata);
        noDataText.setText("No result");
        loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);

        playlists = new ArrayList<ChannelInfo>();
        adapter = new ChannelPlaylistAdapter(getActivity(), playlists);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Must be set before loadPlaylists, which returns early while it is false.
        viewCreated = true;

        //Load details playlist
        loadPlaylists();
        // Registered after the load starts; onDestroy unregisters it.
        registerSearchReceiver();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_details_fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last row is visible; for example 15 + 5 == 20 rows. An empty list gives 0
        // + 0 == 0 and also counts, but loadMorePlaylists then refuses because fewer than 20 rows
        // are shown.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            isAtBottom = true;
        } else {
            isAtBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (isAtBottom && scrollState == SCROLL_STATE_IDLE && !isLoadingMore) {
            loadMorePlaylists();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back_playlist:
                // Pops the fragment manager's back stack for the back button id.
                getFragmentManager().popBackStack();
                break;
        }
    }

    private void loadPlaylists() {
        if (!viewCreated)
            return;

        // The adapter keeps showing the old rows until onPostExecute hands it this list.
        playlists = new ArrayList<ChannelInfo>();

        noDataText.setText("");
        progressBar.setVisibility(View.VISIBLE);

        if (loadTask != null) {
            loadTask.cancel();
        }

        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                playlists = repository.getChannelPlaylists(
                        DateFormatter.toChannelId(channel.getId()),
                        prefs.getYoutubeApiKey());
                // Keep fetching further pages until at least 10 playlists are loaded
                if (playlists.size() < 10) {
                    int i = 0;
                    // Bounded at 100 extra page requests, so pages that keep returning nothing
                    // cannot loop forever; a 4-item first page followed by 3-item pages stops
                    // after two more pages at 10.
                    while (i < 100 && playlists.size() < 10) {
                        playlists.addAll(repository
                                .getMorePlaylists(prefs.getYoutubeApiKey()));
                        i++;
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                // Runs on completion, after the fetch has assigned the field, and hands the full
                // list to the adapter.
                adapter.setItems(playlists);
                isLoadingMore = false;
                if(playlists.size() > 0){
                    noDataText.setText("");
                } else {
                    noDataText.setText("No result");
                }
            }
        };
        loadTask.start();
    }

    private void loadMorePlaylists() {
        if (!viewCreated)
            return;

        // Loads only when the reported total exceeds the rows shown and at least 20 rows are
        // shown; with a total of 57, 20 rows load more, 19 rows do not, and 57 rows stop.
        if (repository != null
                && repository.getPlaylistTotalResults() > adapter.getCount()
                && 20L <= adapter.getCount()) {
            // Show load more indicator
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    listView.smoothScrollToPosition(adapter.getCount());
                }
            });
            loadMoreLayout.setVisibility(View.VISIBLE);

            if (loadTask != null) {
                loadTask.cancel();
            }

            // The flag is set before the task starts, so a scroll that stops meanwhile cannot
            // start a second load.
            isLoadingMore = true;
            loadTask = new BackgroundTask(activity) {
                ArrayList<ChannelInfo> more = new ArrayList<ChannelInfo>();

                @Override
                protected void doInBackground() {
                    // No channel id is passed, so this continues from the page position the
                    // repository kept from its last request.
                    more = repository
                            .getMorePlaylists(prefs.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    // Appends to the adapter only; the playlists field does not grow with these
                    // rows.
                    adapter.addItems(more);
                    isLoadingMore = false;
                    loadMoreLayout.setVisibility(View.GONE);
                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        if (!clickLocked) {
            clickLocked = true;
            // Reads through the adapter, so rows appended by page loads can be opened here.
            ChannelInfo playlist = adapter.getItemAt(position);
            detailsFragment = new VideoDetailsFragment(playlist);
            navigator.addFragment(detailsFragment, true);
            unlockClicksAfterDelay();
        }
    }

    /**
     * After a tap at time t, the next tap is accepted only after t + 1.2 s; an interrupt is
     * printed and the lock is still released.
     */
    private void unlockClicksAfterDelay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clickLocked = false;
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.view.video.playlistofchannel.search");
        // Only broadcasts sent by holders of ACTIONS_PERMISSION reach the receiver.
        getActivity().registerReceiver(receiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
    }
}
