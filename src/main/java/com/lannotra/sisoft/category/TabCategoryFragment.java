/*
 * Lists videos found by a category and time-period search, pages in more results as the user
 * scrolls to the bottom, and lets the user pick the category from a sliding panel. initViews
 * creates the API and preference objects, then builds the views, which starts the first search,
 * then registers a broadcast receiver. Every search goes through loadVideos, which cancels the
 * running task, clears the list and runs a new BackgroundTask. Its completion sets loadFinished,
 * which together with loadingMore gates loadMore. The period radio group, category clicks and a
 * regained connection all re-run loadVideos with the current period and categoryQuery.
 */
package com.lannotra.sisoft.category;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.api.client.util.DateTime;
import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;
import com.lannotra.sisoft.widget.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class TabCategoryFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener {
    public ArrayList<VideoObject> videos;
    private ListView listView;
    private TextView titleText;
    private TextView noDataText;
    private TextView chooseCategoryText;
    private ProgressBar progressBar;
    /**
     * The only task kept; loadVideos and loadMore each cancel it before starting another, so a new
     * search or page replaces the previous one.
     */
    BackgroundTask loadTask;
    /**
     * Set by loadVideos just before the task starts and read by the task's search call; the
     * all-period case sets it to null.
     */
    DateTime publishedAfter;
    private SimpleVideoListAdapter videoAdapter;
    private ListView categoryListView;
    private RelativeLayout categoryPanel;
    private LinearLayout loadMoreLayout;
    private SegmentedRadioGroup segmentGroup;
    private AdView adView;
    private YoutubeApi youtubeApi;
    private AppPreferences settings;
    private CategoryAdapter categoryAdapter;
    /**
     * Holds periodToday, periodWeek or periodAll (1, 2, 3); starts at today.
     */
    private int period = 1;
    private int periodToday = 1, periodWeek = 2, periodAll = 3;
    /**
     * Stays false until setupViews has found every view; loadVideos and onCheckedChanged do
     * nothing while it is false.
     */
    private boolean viewCreated = false;
    /**
     * Becomes true after the first search completes; the connectivity branch of the receiver only
     * reloads after that.
     */
    private boolean hasLoaded = false;


    @Override
    protected void initViews(View v) {
        // initServices must run first: setupViews ends by calling loadBanner, which reads
        // settings, and loadVideos, whose task uses youtubeApi.
        initServices();
        setupViews(v);
        registerReceivers();
    }

    private void setupViews(View view) {

        categoryPanel = (RelativeLayout) view.findViewById(R.id.layout_category);
        categoryPanel.setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        categoryListView = (ListView) view.findViewById(R.id.listview_category);
        categoryListView.setOnItemClickListener(this);
        categoryAdapter = new CategoryAdapter(activity);
        categoryListView.setAdapter(categoryAdapter);

        chooseCategoryText = (TextView) view.findViewById(R.id.tv_choose_cate);
        chooseCategoryText.setOnClickListener(this);

        titleText = (TextView) view.findViewById(R.id.tv_name);

        noDataText = (TextView) view.findViewById(R.id.tv_nodata);
        noDataText.setText("");

        loadMoreLayout = (LinearLayout) view.findViewById(R.id.layout_load_more_result);
        loadMoreLayout.setVisibility(View.GONE);

        // This list is handed to the adapter; loadVideos later replaces both the field and the
        // adapter's list.
        videos = new ArrayList<VideoObject>();

        videoAdapter = new SimpleVideoListAdapter(getActivity(), videos);
        listView.setAdapter(videoAdapter);
        videoAdapter.notifyDataSetChanged();

        segmentGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);
        segmentGroup.setOnCheckedChangeListener(this);
        // viewCreated is still false here, so if check fires onCheckedChanged it returns without
        // loading; the single first load is the call at the end of this method.
        checkPeriodButton();
        view.findViewById(R.id.bt_back_cate).setOnClickListener(this);
        // Must be set before the load below, since loadVideos does nothing while it is false.
        viewCreated = true;
        loadBanner(view);
        // The first search uses period 1 and the empty categoryQuery, which match the adapter's
        // initially checked first row.
        loadVideos(period, categoryQuery);
    }



    private void initServices() {
        youtubeApi = new YoutubeApi(activity);
        settings = new AppPreferences(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_tap_tops;
    }


    public static TabCategoryFragment newInstance() {
        return new TabCategoryFragment();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each checked id maps to one period, which is stored before reloading so later category
        // clicks and reconnects reuse it.
        if (group == segmentGroup && viewCreated) {
            if (checkedId == R.id.rb_today) {
                period = periodToday;
                loadVideos(period, categoryQuery);
            } else if (checkedId == R.id.rb_thisweek) {
                period = periodWeek;
                loadVideos(period, categoryQuery);
            } else if (checkedId == R.id.rb_all) {
                period = periodAll;
                loadVideos(period, categoryQuery);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The video list and the category list share this listener; the parent's id tells them
        // apart.
        switch (parent.getId()) {
            case R.id.listview: {
                // Click the listitem to play video
                DateFormatter.playVideo(activity, videoAdapter.getVideos(), position);
                break;
            }
            case R.id.listview_category: {
                // getItem gives the category id for the query and getCategoryName the label;
                // setSelected moves the check mark, and the reload keeps the current period.
                categoryQuery = categoryAdapter.getItem(position).toString();
                categoryName = categoryAdapter.getCategoryName(position);
                titleText.setText("" + categoryName);
                categoryAdapter.setSelected(position);
                loadVideos(period, categoryQuery);
                hideCategoryPanel();
            }
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // The two custom actions only refresh rows; the connectivity action may restart an empty
        // search.
        intentFilter.addAction("action.fixbug.download.video.success");
        intentFilter.addAction("action.fixbug.remove.file");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Passing ACTIONS_PERMISSION means only senders holding that permission can deliver these
        // broadcasts.
        getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
    }


    @Override
    public void onDestroy() {
        // unregisterReceiver is wrapped because it throws if the receiver is not registered; the
        // exception is only logged, so super.onDestroy still runs.
        if (adView != null) {
            adView.destroy();
        }
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Clicks on the category panel itself also arrive here and fall to default, doing nothing.
        switch (v.getId()) {
            case R.id.tv_choose_cate: {
                showCategoryPanel();
                break;
            }
            case R.id.bt_back_cate: {

                hideCategoryPanel();
                break;
            }

            default:
                break;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.fixbug.download.video.success".equals(action)) {
                intent.getStringExtra("youtubeId");
                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }
            } else {
                if ("action.fixbug.remove.file".equals(action)) {
                    Log.e("TabCategoryFragment", "onReceive()---->ACTION_REMOVE_FILE : ");
                    if (videoAdapter != null) {
                        videoAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Reloads only when the new state is CONNECTED, a search has completed before
                    // and the adapter holds no rows; a list that already has results is left
                    // alone.
                    if (intent.getExtras() != null) {
                        NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            if (hasLoaded) {
                                if (videoAdapter != null && videoAdapter.getCount() <= 0) {
                                    loadVideos(period, categoryQuery);
                                }
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Mirrors onCheckedChanged in reverse, checking the radio button that matches period; any
     * other value checks nothing.
     */
    private void checkPeriodButton() {
        if (period == periodToday) {
            segmentGroup.check(R.id.rb_today);
        } else if (period == periodWeek) {
            segmentGroup.check(R.id.rb_thisweek);
        } else if (period == periodAll) {
            segmentGroup.check(R.id.rb_all);
        }
    }

    /**
     * These start as the values of the adapter's first row, so the first load and title agree with
     * the initial check mark.
     */
    private String categoryQuery = "";
    private String categoryName = "All";

    /**
     * The period parameter shadows the field and is what the search receives; publishedAfter comes
     * from the field set below.
     */
    private void loadVideos(final int period, final String query) {

        if (viewCreated) {
            noDataText.setText("");
            titleText.setText(categoryName);
            loadMoreLayout.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
            // A fresh empty list is given to the adapter at once, so old results vanish while the
            // search runs.
            videos = new ArrayList<VideoObject>();
            videoAdapter.setVideos(videos);
            Calendar cal = Calendar.getInstance();
            Date currDate = cal.getTime();
            // One day is 24*3600*1000 = 86,400,000 ms and a week 604,800,000 ms; both are int
            // arithmetic and fit, but 25 or more days would pass Integer.MAX_VALUE and wrap
            // negative.
            Date yesterday = new Date(currDate.getTime() + (-24 * 3600 * 1000));
            Date weekAgo = new Date(currDate.getTime() + (-24 * 3600 * 1000 * 7));
            cal.set(Calendar.DAY_OF_MONTH, 1);
            // A period outside the three values leaves publishedAfter as it was from the previous
            // search.
            if (period == periodToday) {
                publishedAfter = new DateTime(yesterday);
            } else if (period == periodWeek) {
                publishedAfter = new DateTime(weekAgo);
            } else if (period == periodAll) {
                publishedAfter = null;
            }

            // The old task is cancelled and dropped before a new one is made.
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
            // Cleared so scrolling to the end cannot page until this search has posted its
            // results.
            loadFinished = false;

            loadTask = new BackgroundTask(activity) {
                ArrayList<VideoObject> found;

                @Override
                protected void doInBackground() {
                    found = youtubeApi.searchVideos(period, settings.getYoutubeApiKey(), query, publishedAfter);
                }

                protected void onPostExecute() {
                    super.onPostExecute();

                    // found may be null; the check below then shows No result.
                    videos = found;
                    progressBar.setVisibility(View.GONE);
                    // Paging is enabled only after this search completes.
                    loadFinished = true;
                    // Resetting loadingMore lets paging start again for the new results.
                    loadingMore = false;
                    videoAdapter.setVideos(videos);
                    if (videos != null && videos.size() > 0) {
                        noDataText.setText("");
                    } else {
                        noDataText.setText("No result");
                    }
                    // From now on a regained connection can retry an empty list.
                    hasLoaded = true;
                }
            };
            loadTask.start();
        }
    }

    private void showCategoryPanel() {
        // Visibility is set before the slide-in runs, while hideCategoryPanel sets GONE first and
        // then starts the slide-out; both animations last 200 ms.
        categoryPanel.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_to_right);
        animation.setDuration(200);
        categoryPanel.setAnimation(animation);
        categoryPanel.animate();
        animation.start();

    }

    private void hideCategoryPanel() {
        categoryPanel.setVisibility(View.GONE);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right_to_left);
        animation.setDuration(200);
        categoryPanel.setAnimation(animation);
        categoryPanel.animate();
        animation.start();


    }


    /**
     * Paging runs only when loadFinished is true and loadingMore is false; loadMore sets
     * loadingMore and a completed search sets loadFinished.
     */
    boolean loadingMore = false;
    boolean loadFinished = false;

    private void loadMore(final String searchKey) {


        // Pages only while the API reports more results than the adapter shows; for example, 60
        // total with 25 shown loads more, while 25 of 25 does nothing.
        if (youtubeApi != null && youtubeApi.getTotalResults() > videoAdapter.getCount()) {

            // Posting defers the scroll until the list has handled the current event; the target
            // position equals the row count, just past the last row.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    listView.smoothScrollToPosition(videoAdapter.getCount());
                }
            });

            loadMoreLayout.setVisibility(View.VISIBLE);
            if (loadTask != null) {
                // The previous task is cancelled but not cleared; loadingMore stays true until
                // this page is appended.
                loadTask.cancel();
            }

            loadingMore = true;
            loadTask = new BackgroundTask(activity) {
                ArrayList<VideoObject> moreVideos = new ArrayList<VideoObject>();

                @Override
                protected void doInBackground() {

                    // Only the API key is passed, so this page continues from what youtubeApi kept
                    // of the last search.
                    moreVideos = youtubeApi.getMoreVideos(settings.getYoutubeApiKey());
                }

                protected void onPostExecute() {
                    super.onPostExecute();

                    loadMoreLayout.setVisibility(View.GONE);
                    loadingMore = false;
                    videoAdapter.appendVideos(moreVideos);
                }
            };
            loadTask.start();
        }
    }

    private boolean isAtEnd = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True when the last row is on screen, e.g. first 20 + 5 visible = 25 total; an empty list
        // gives 0 + 0 = 0, which also counts as the end.
        if (firstVisibleItem + visibleItemCount == totalItemCount)
            isAtEnd = true;
        else
            isAtEnd = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pages once scrolling stops at the end, if the current search has finished and no page is
        // already loading.
        if (isAtEnd && scrollState == SCROLL_STATE_IDLE) {
            if (!loadingMore && loadFinished)
                loadMore(settings.getYoutubeApiKey());
        }
    }

    /**
     * Returns false when the back press was used to close the open panel, and true when the caller
     * should handle back itself.
     */
    public boolean handleBack() {
        if (categoryPanel.getVisibility() == View.VISIBLE) {
            hideCategoryPanel();
            return false;
        }

        return true;
    }

    protected void loadBanner(final View view) {
        // The banner is built only when getBanShow returns 1, using the 90-high size on tablets
        // and 50 otherwise. It is added to the container only once loaded, so an error leaves the
        // container empty.
        if (settings.getBanShow() == 1) {
            adView = new AdView(activity, "YOUR_PLACEMENT_ID", DateFormatter.isTablet(activity) ? AdSize.BANNER_HEIGHT_90
                    : AdSize.BANNER_HEIGHT_50);
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    Log.e("loadBanner()", "onError: " + error.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    ((LinearLayout) view.findViewById(R.id.ad_container)).addView(adView);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }
            });
            adView.loadAd();
        }
    }
}
