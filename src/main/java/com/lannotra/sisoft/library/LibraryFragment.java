/*
 * Puts a Favorite / History radio switch above the shared list layout and fills two adapters from
 * VideoStore, one per list. The checked button decides which adapter the ListView holds.
 * showingHistory, set by that choice, also steers the click handler and the empty-list text.
 * Broadcasts reload the favorites or the history from the store, or redraw the rows after a
 * download or file removal, until onDestroy unregisters the receiver.
 */
package com.lannotra.sisoft.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.VideoListAdapter;
import com.lannotra.sisoft.adapter.HistoryVideoAdapter;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.fragment.BaseInfoFragment;

import java.util.ArrayList;

/**
 * The library tab: the favorite videos and the watch history from the local store, one list at a
 * time. Switching the list renames the bottom tab through action.fixbug.rename.tabs.
 */
public class LibraryFragment extends BaseInfoFragment implements AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * Source of both lists, read again whenever a bookmark or history broadcast arrives.
     */
    private VideoStore videoStore;
    private ListView listView;
    private TextView noDataText;
    private RadioGroup listGroup;
    private RadioButton favoriteButton;
    private RadioButton historyButton;
    /**
     * Both adapters are built once in initViews, so switching lists only swaps which one the
     * ListView holds, without reading the store again.
     */
    private VideoListAdapter favoriteAdapter;
    private HistoryVideoAdapter historyAdapter;
    /**
     * Starts false, so Favorite is shown first, and initViews checks the button that matches this
     * value.
     */
    private boolean showingHistory = false;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Favorite / History switch is built here and sits above the list layout.
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        listGroup = new RadioGroup(context);
        listGroup.setOrientation(LinearLayout.HORIZONTAL);
        favoriteButton = addListButton(context, "Favorite");
        historyButton = addListButton(context, "History");
        root.addView(listGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The base layout is inflated with root as its parent and placed below the switch.
        root.addView(super.onCreateView(inflater, root, savedInstanceState));
        return root;
    }

    private RadioButton addListButton(Context context, String label) {
        // RadioGroup gives the button an id when it is added, so check() can select it.
        RadioButton button = new RadioButton(context);
        button.setText(label);
        // Width 0 and weight 1 give the two buttons equal halves of the row.
        listGroup.addView(button, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_details_fragment;
    }

    @Override
    protected void initViews(View view) {
        videoStore = new VideoStore(activity);
        // Both lists come whole from the local store, so the spinner and the load-more bar are not
        // used here.
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        view.findViewById(R.id.layout_load_more_result).setVisibility(View.GONE);
        noDataText = (TextView) view.findViewById(R.id.tv_nodata);
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // Each adapter gets the store's list as it is now, and later changes arrive through the
        // receiver.
        favoriteAdapter = new VideoListAdapter(activity, videoStore.getFavorites());
        historyAdapter = new HistoryVideoAdapter(activity, videoStore.getRecent());

        // Attached before the check below, because checking first would leave the ListView without
        // an adapter until the user switched.
        listGroup.setOnCheckedChangeListener(this);
        // Fires onCheckedChanged, which shows the list.
        listGroup.check(showingHistory ? historyButton.getId() : favoriteButton.getId());

        // Registered after the adapters exist, because the receiver calls into both of them.
        registerReceivers();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than History's counts as Favorite.
        showingHistory = checkedId == historyButton.getId();
        listView.setAdapter(showingHistory ? historyAdapter : favoriteAdapter);
        // Updates the empty text for the list now on screen.
        showNoData();
        // The activity relabels the bottom tab and switches its icon while this tab is current.
        Intent intent = new Intent("action.fixbug.rename.tabs");
        intent.putExtra("name", showingHistory ? "History" : "Favorite");
        activity.sendBroadcast(intent);
    }

    /**
     * Returns the adapter's own list, so a clicked position indexes the same row the user saw.
     */
    private ArrayList<VideoObject> shownVideos() {
        return showingHistory ? historyAdapter.getVideos() : favoriteAdapter.getVideos();
    }

    private void showNoData() {
        // An empty shown list reads "No result", and otherwise the text is cleared.
        noDataText.setText(shownVideos().size() > 0 ? "" : "No result");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Click the list item to play the shown list from that row
        DateFormatter.playVideo(activity, shownVideos(), position);
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.fixbug.add.bookmark");
        intentFilter.addAction("action.fixbug.remove.bookmark");
        intentFilter.addAction("action.fixbug.refresh.history");
        intentFilter.addAction("action.fixbug.download.video.success");
        intentFilter.addAction("action.fixbug.remove.file");
        // Only senders holding ACTIONS_PERMISSION reach this receiver.
        getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws when the receiver was never registered, for example when
        // initViews did not run, and the catch lets onDestroy finish.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.fixbug.add.bookmark".equals(action) || "action.fixbug.remove.bookmark".equals(action)) {
                // Favorites are read again from the store, and showNoData then checks whichever
                // list is shown, which may be the history.
                favoriteAdapter.setVideos(videoStore.getFavorites());
                showNoData();
            } else if ("action.fixbug.refresh.history".equals(action)) {
                // Only the history is read again, and the favorites keep their rows.
                historyAdapter.setVideos(videoStore.getRecent());
                showNoData();
            } else if ("action.fixbug.download.video.success".equals(action) || "action.fixbug.remove.file".equals(action)) {
                // The rows show a cached badge read from the store on every bind.
                favoriteAdapter.notifyDataSetChanged();
                historyAdapter.notifyDataSetChanged();
            }
        }
    };
}
