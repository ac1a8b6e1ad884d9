/*
 * Searches playlists by keyword under one of three filter modes picked on a segmented radio group,
 * showing the results in a list that grows by pages when the user scrolls to its end. search
 * stores the keyword and, once the views exist, calls runSearch, which clears the list and fetches
 * the first page on a BackgroundTask. loadMoreResults appends the following pages, but only after
 * hasLoaded has been set by a finished load. Changing the radio selection re-runs the stored query
 * under the new mode. Row taps and a matching broadcast open a VideoDetailsFragment, and
 * canPopBack lets the host close that details screen before leaving this one.
 */
package com.lannotra.sisoft.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.adapter.SearchPlaylistAdapter;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.fragment.FragmentTransactionHelper;
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;
import com.lannotra.sisoft.widget.SegmentedRadioGroup;

import java.util.ArrayList;

public class PlaylistSearchFragment extends BaseInfoFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private YoutubeApi repository;
    private AppPreferences prefs;
    private FragmentTransactionHelper navigator;
    /**
     * Replaced by each search; the receiver indexes into it, while taps read rows through the
     * adapter.
     */
    public ArrayList<ChannelInfo> results;

    /**
     * Stays empty until search is called; while empty, filter changes do not search.
     */
    private String query = "";
    /**
     * Set to 0, 1 or 2 from rb_one, rb_two and rb_three and passed to searchPlaylists.
     */
    private int filterMode = 0;

    private boolean viewCreated = false;
    private boolean isAtBottom = false;
    private boolean isLoadingMore = false;
    /**
     * False until a search finishes, so scrolling to the end of an empty screen never requests a
     * next page.
     */
    private boolean hasLoaded = false;
    private boolean clickLocked = false;

    private TextView  noDataText;
    private SegmentedRadioGroup segmentGroup;
    private ProgressBar progressBar;
    private SearchPlaylistAdapter adapter;
    private ListView listView;
    private LinearLayout loadMoreLayout;
    private VideoDetailsFragment detailsFragment;

    /**
     * The single running task; runSearch and loadMoreResults cancel it before replacing it.
     */
    BackgroundTask loadTask;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.fixbug.view.video.playlist.search")) {
                int position = intent.getIntExtra("position", 0);
                // With 8 results, position 8 or -1 is ignored, and a missing extra reads as 0 and
                // opens the first result.
                if (results == null || position < 0 || position >= results.size()) {
                    return;
                }
                ChannelInfo info = results.get(position);
                detailsFragment = new VideoDetailsFragment(info);
                navigator.addFragment(detailsFragment, true);
            }
        }
    };

    @Override
    protected void initViews(View view) {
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
        segmentGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
        // The listener is set before checkFilterRadio, so a selection change made there reaches
        // onCheckedChanged.
        segmentGroup.setOnCheckedChangeListener(this);

        results = new ArrayList<ChannelInfo>();
        adapter = new SearchPlaylistAdapter(getActivity(), results);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Lets search run right away; a keyword given earlier was only stored.
        viewCreated = true;
        // Selects the button matching filterMode; onCheckedChanged then searches only if a query
        // is already stored.
        checkFilterRadio();
        registerSearchReceiver();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id leaves filterMode and the results unchanged.
        if (group == segmentGroup) {
            if (checkedId == R.id.rb_one) {
                filterMode = 0;
                if (!TextUtils.isEmpty(query)) {
                    runSearch(query);
                }
            } else if (checkedId == R.id.rb_two) {
                filterMode = 1;
                if (!TextUtils.isEmpty(query)) {
                    runSearch(query);
                }
            } else if (checkedId == R.id.rb_three) {
                filterMode = 2;
                if (!TextUtils.isEmpty(query)) {
                    runSearch(query);
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_playlist_search_fragment;
    }

    public static PlaylistSearchFragment newInstance() {
        return new PlaylistSearchFragment();
    }

    /**
     * The keyword is kept even before the views exist.
     */
    public void search(String keyword) {
        query = keyword;
        if (!viewCreated) {
            return;
        }
        loadMoreLayout.setVisibility(View.GONE);
        // An empty keyword hides the footer but leaves the previous results on screen.
        if (!query.equals("")) {
            runSearch(keyword);
        }
    }

    private void runSearch(final String keyword) {
        query = keyword;

        // The adapter is emptied at once, before the activity check, so a detached fragment shows
        // an empty list and sends no request.
        results = new ArrayList<ChannelInfo>();
        adapter.setItems(results);

        if (getActivity() != null) {
            loadMoreLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            noDataText.setText("");

            if (loadTask != null) {
                loadTask.cancel();
            }
            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // filterMode is read when the background step runs, and the keyword is the one
                    // passed in.
                    results = repository.searchPlaylists(keyword,
                            prefs.getYoutubeApiKey(), filterMode);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    // With no results, the adapter keeps the empty list set at the start, and the
                    // empty-state text is shown.
                    if(results.size() > 0){
                        adapter.setItems(results);
                    }else{
                        noDataText.setText("No result");
                    }
                    isLoadingMore = false;
                    // Enables page loading for the new result set.
                    hasLoaded = true;
                }
            };
            loadTask.start();
        }
    }

    private void loadMoreResults() {
        // Same rule as the first page: at least 20 rows shown and fewer than the reported total;
        // with a total of 45 and 40 rows shown, one more page is requested.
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
            isLoadingMore = true;
            loadTask = new BackgroundTask(activity) {
                ArrayList<ChannelInfo> more = new ArrayList<ChannelInfo>();

                @Override
                protected void doInBackground() {
                    // No keyword or mode is passed, so this continues the repository's last
                    // search.
                    more = repository.getMorePlaylists(prefs.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    isLoadingMore = false;
                    hasLoaded = true;
                    loadMoreLayout.setVisibility(View.GONE);
                    adapter.addItems(more);
                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            isAtBottom = true;
        } else {
            isAtBottom = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // hasLoaded keeps the end-of-list check from requesting a next page before any search has
        // finished.
        if (isAtBottom && scrollState == SCROLL_STATE_IDLE && !isLoadingMore
                && hasLoaded) {
            loadMoreResults();
        }
    }

    /**
     * A filterMode outside 0 to 2 leaves the group unchanged.
     */
    private void checkFilterRadio() {
        if (filterMode == 0) {
            segmentGroup.check(R.id.rb_one);
        } else if (filterMode == 1) {
            segmentGroup.check(R.id.rb_two);
        } else if (filterMode == 2) {
            segmentGroup.check(R.id.rb_three);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        if (!clickLocked) {
            clickLocked = true;
            // Reads through the adapter, so appended pages are reachable.
            ChannelInfo playlist = adapter.getItemAt(position);

            detailsFragment = new VideoDetailsFragment(playlist);
            navigator.addFragment(detailsFragment, true);
            unlockClicksAfterDelay();
        }
    }

    /**
     * Clears the tap lock 1200 ms later on its own thread; an interrupt is printed and the lock is
     * still cleared.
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

    /**
     * Returns false after closing a visible details screen, meaning the back press was handled
     * here; returns true when there is nothing to close and the caller may go back.
     */
    public boolean canPopBack() {
        if (detailsFragment != null && detailsFragment.isVisible()) {
            navigator.popFragment();
            return false;
        }
        return true;
    }

    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.view.video.playlist.search");
        getActivity().registerReceiver(receiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        // If the receiver was never registered, for example when initViews did not run, the
        // unregister call throws; the error is printed and super.onDestroy still runs.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
