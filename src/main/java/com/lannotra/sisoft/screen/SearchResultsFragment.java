/*
 * Searches videos by keyword and shows them in a list: the first page loads on a background task,
 * and later pages are appended when scrolling stops at the bottom. search() stores the keyword,
 * and once initViews has built the views, runSearch clears the list and loads page one.
 * loadMoreResults then asks the same YoutubeApi object for the next page, using the paging state
 * that object kept from the first call. The scroll callbacks and the task completions set
 * isAtBottom, isLoadingMore and hasLoaded, which decide when another page may be requested.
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
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

/**
 * The Videos tab of the search screen: searches videos by keyword, pages more results as the list
 * reaches its end, and plays the list from the tapped row.
 */
public class SearchResultsFragment extends BaseInfoFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    /**
     * Both the first page and every later page must go through this one instance, because
     * YoutubeApi keeps the request and next-page token between calls.
     */
    private YoutubeApi repository;
    private AppPreferences prefs;
    private ArrayList<VideoObject> results;

    private String query = "";

    /**
     * Recomputed on every onScroll and read only when the scroll state changes.
     */
    private boolean isAtBottom = false;
    private boolean isLoadingMore = false;
    /**
     * Stays false until the first search completes, so scroll stops before then never ask for a
     * second page.
     */
    private boolean hasLoaded = false;
    /**
     * The pager builds this tab lazily, so search() can come before the views exist. The keyword
     * is then only stored and initViews runs it.
     */
    private boolean viewCreated = false;

    private TextView noDataText;
    private ProgressBar progressBar;
    private SimpleVideoListAdapter adapter;
    private ListView listView;
    private LinearLayout loadMoreLayout;

    BackgroundTask loadTask;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The rows show a cached badge, so they are redrawn when a file is saved or removed.
            if ("action.fixbug.download.video.success".equals(action)
                    || "action.fixbug.remove.file".equals(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void initViews(View view) {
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

        results = new ArrayList<VideoObject>();
        adapter = new SimpleVideoListAdapter(getActivity(), results);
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

    public static SearchResultsFragment newInstance() {
        return new SearchResultsFragment();
    }

    public void search(String keyword) {
        query = keyword;
        if (!viewCreated) {
            return;
        }
        // The views exist from here on, so the footer can be hidden before a new search.
        loadMoreLayout.setVisibility(View.GONE);
        if (!query.equals("")) {
            runSearch(keyword);
        }
    }

    private void runSearch(final String keyword) {
        query = keyword;

        // The old results are cleared before the request, so stale rows are not shown while the
        // search is loading.
        results = new ArrayList<VideoObject>();
        adapter.setVideos(results);

        if (getActivity() != null) {
            loadMoreLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            noDataText.setText("");

            // A single task field serves both page one and extra pages, so a new search replaces
            // any page still loading.
            if (loadTask != null) {
                loadTask.cancel();
            }
            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Assigned on the background thread and read in onPostExecute. This call also
                    // resets the repository's paging state; the trailing 0 is ignored there.
                    results = repository.searchVideos(keyword, prefs.getYoutubeApiKey(), 0);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    // An empty list means either no match or a failed call, because searchVideos
                    // returns an empty list instead of throwing.
                    if (results.size() > 0) {
                        adapter.setVideos(results);
                    } else {
                        noDataText.setText("No result");
                    }
                    // Cleared here as well, because this search may have replaced a load-more task
                    // that never finished.
                    isLoadingMore = false;
                    hasLoaded = true;
                }
            };
            loadTask.start();
        }
    }

    private void loadMoreResults() {
        // The total comes from the first page's pageInfo. For example, with a total of 1000 and 25
        // rows shown, a page is fetched; at a total of 0 after a failure, or once the rows reach
        // the total, nothing happens.
        if (repository != null && repository.getTotalResults() > adapter.getCount()) {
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
                ArrayList<VideoObject> more = new ArrayList<VideoObject>();

                @Override
                protected void doInBackground() {
                    // Gives an empty list after the last page or on failure, so the append below
                    // is then a no-op.
                    more = repository.getMoreVideos(prefs.getYoutubeApiKey());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    isLoadingMore = false;
                    loadMoreLayout.setVisibility(View.GONE);
                    adapter.appendVideos(more);
                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last row is visible; for example, first 20 plus 5 visible equals a total
        // of 25.
        isAtBottom = firstVisibleItem + visibleItemCount == totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Requires the list to be idle at the bottom, no page in flight, and a first search
        // already done.
        if (isAtBottom && scrollState == SCROLL_STATE_IDLE && !isLoadingMore
                && hasLoaded) {
            loadMoreResults();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Click the list item to play the results from that row
        DateFormatter.playVideo(activity, adapter.getVideos(), position);
    }

    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.fixbug.download.video.success");
        filter.addAction("action.fixbug.remove.file");
        // With a permission given, only senders holding ACTIONS_PERMISSION reach this receiver; a
        // null handler runs onReceive on the main thread.
        getActivity().registerReceiver(receiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        try {
            // Throws if the receiver was never registered, for example when initViews did not run,
            // so the exception is caught and super.onDestroy still runs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
