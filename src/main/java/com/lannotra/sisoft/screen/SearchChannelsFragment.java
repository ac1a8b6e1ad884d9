/*
 * Searches channels on a worker thread and lists them, fetching further pages when scrolling stops
 * at the end of the list. search() stores the keyword, and once initViews has built the views,
 * runSearch cancels any running task and starts a new one. The outcome replaces results, the list
 * that both the adapter and the receiver index. isAtBottom, isLoadingMore and hasLoaded together
 * gate paging, and a tap or the receiver opens a ChannelFragment that canPopBack closes again.
 */
package com.lannotra.sisoft.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.adapter.ChannelListAdapter;
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.fragment.FragmentTransactionHelper;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

/**
 * The Channels tab of the search screen: searches channels by keyword and opens a channel's page
 * on a tap or from the row menu's "View Details".
 */
public class SearchChannelsFragment extends BaseInfoFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    /**
     * One instance serves the first search and every later page, and its total result count
     * decides whether another page is asked for.
     */
    private YoutubeApi repository;
    private AppPreferences prefs;
    private FragmentTransactionHelper navigator;
    /**
     * Each search replaces this list rather than clearing it, and the receiver's positions index
     * it.
     */
    private ArrayList<ChannelInfo> results;

    /**
     * Empty means no search is pending, and both initViews and search() skip the request then.
     */
    private String query = "";

    private boolean isAtBottom = false;
    private boolean isLoadingMore = false;
    /**
     * False until the first search returns, so no page is requested before a first page exists.
     */
    private boolean hasLoaded = false;
    /**
     * The pager builds this tab lazily, so search() can come before the views exist. The keyword
     * is then only stored and initViews runs it.
     */
    private boolean viewCreated = false;
    /**
     * Blocks taps for 1200 ms after one opens a channel, and a separate thread clears it.
     */
    private boolean clickLocked = false;

    private TextView noDataText;
    private ProgressBar progressBar;
    private ChannelListAdapter adapter;
    private ListView listView;
    private LinearLayout loadMoreLayout;
    /**
     * The last channel screen opened, which canPopBack closes while it is visible.
     */
    private ChannelFragment channelFragment;

    /**
     * At most one task is kept. A new search or page cancels the previous one, so its
     * onPostExecute does not run and cannot overwrite newer rows.
     */
    BackgroundTask loadTask;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.fixbug.view.video.channel.search")) {
                int position = intent.getIntExtra("position", 0);
                // A missing position defaults to 0, and out-of-range ones are ignored, for example
                // position 4 when three channels are listed.
                if (results == null || position < 0 || position >= results.size()) {
                    return;
                }
                openChannel(results.get(position));
            }
        }
    };

    @Override
    protected void initViews(View view) {
        // Channel screens are placed in the rootSearchFragment container.
        navigator = new FragmentTransactionHelper(getActivity(), R.id.rootSearchFragment);
        repository = new YoutubeApi(activity);
        prefs = new AppPreferences(activity);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        noDataText = (TextView) view.findViewById(R.id.tv_nodata);
        noDataText.setText("");
        loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);

        results = new ArrayList<ChannelInfo>();
        adapter = new ChannelListAdapter(getActivity(), results);
        listView.setAdapter(adapter);

        registerSearchReceiver();
        viewCreated = true;
        // Runs a keyword that search() stored before the views existed.
        if (!query.equals("")) {
            runSearch(query);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_details_fragment;
    }

    public static SearchChannelsFragment newInstance() {
        return new SearchChannelsFragment();
    }

    public void search(String keyword) {
        query = keyword;
        if (!viewCreated) {
            return;
        }
        // The load-more bar is hidden even when the keyword is empty and no search follows.
        loadMoreLayout.setVisibility(View.GONE);
        if (!query.equals("")) {
            runSearch(keyword);
        }
    }

    private void runSearch(final String keyword) {
        query = keyword;

        // The old results are cleared before the request, so stale rows are not shown while the
        // search is loading.
        results = new ArrayList<ChannelInfo>();
        adapter.setChannels(results);

        // Without an activity the rows are still cleared, but no request is made.
        if (getActivity() != null) {
            loadMoreLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            noDataText.setText("");

            if (loadTask != null) {
                loadTask.cancel();
            }
            loadTask = new BackgroundTask(activity) {
                ArrayList<ChannelInfo> found = new ArrayList<ChannelInfo>();

                @Override
                protected void doInBackground() {
                    // A blocking call on the worker thread, using the key from the settings.
                    found = repository.searchChannels(keyword, prefs.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    // results is the list the adapter holds, so the receiver resolves positions
                    // against the rows on screen.
                    if (found.size() > 0) {
                        results = found;
                        adapter.setChannels(results);
                    } else {
                        // Nothing was found, so results stays the empty list set above.
                        noDataText.setText("No result");
                    }
                    // Cleared here too, because a page load cancelled by this search never runs
                    // its own onPostExecute and would leave the flag set.
                    isLoadingMore = false;
                    // From now on, reaching the end of the list may load a further page.
                    hasLoaded = true;
                }
            };
            loadTask.start();
        }
    }

    private void loadMoreResults() {
        // Pages only when the repository reports more results than the rows shown and at least 20
        // rows are listed. With 57 in total and 20 shown, another page loads; with 15 in total and
        // 15 shown, none does.
        if (repository != null
                && repository.getTotalResults() > adapter.getCount()
                && 20L <= adapter.getCount()) {
            // Posted so the scroll runs after the current event, moving toward the end of the list
            // as the bar below appears.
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
            // Set before the task starts so that further scroll stops do not queue a second page.
            isLoadingMore = true;
            loadTask = new BackgroundTask(activity) {
                ArrayList<ChannelInfo> more = new ArrayList<ChannelInfo>();

                @Override
                protected void doInBackground() {
                    more = repository.searchMoreChannels(prefs.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    isLoadingMore = false;
                    loadMoreLayout.setVisibility(View.GONE);
                    // addChannels appends into results, the list the adapter holds.
                    adapter.addChannels(more);
                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last visible row is the last item: first 15, with 5 visible and a total of
        // 20, gives true. An empty list also gives true, and loadMoreResults then declines because
        // it has fewer than 20 rows.
        isAtBottom = firstVisibleItem + visibleItemCount == totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging starts only once scrolling stops at the end, with no page loading and a first
        // search done.
        if (isAtBottom && scrollState == SCROLL_STATE_IDLE && !isLoadingMore
                && hasLoaded) {
            loadMoreResults();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        if (!clickLocked) {
            clickLocked = true;
            openChannel(adapter.getChannel(position));
            unlockClicksAfterDelay();
        }
    }

    private void openChannel(ChannelInfo channel) {
        // Opens a new screen every time, and the field keeps only the latest one for canPopBack.
        channelFragment = new ChannelFragment(channel);
        navigator.addFragment(channelFragment, true);
    }

    private void unlockClicksAfterDelay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only shortens the wait, and the lock is cleared either way.
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clickLocked = false;
            }
        }).start();
    }

    /**
     * This returns false when it has closed the open channel screen itself, so the caller should
     * not also go back. It returns true when nothing was handled.
     */
    public boolean canPopBack() {
        // Only a channel screen that is still visible is popped, and once it is gone the caller
        // handles back itself.
        if (channelFragment != null && channelFragment.isVisible()) {
            navigator.popFragment();
            return false;
        }
        return true;
    }

    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.view.video.channel.search");
        // Only senders holding ACTIONS_PERMISSION reach this receiver.
        getActivity().registerReceiver(receiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        try {
            // Throws when the receiver was never registered, as when initViews did not run, and
            // the catch lets onDestroy finish.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
