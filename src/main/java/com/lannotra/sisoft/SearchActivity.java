/*
 * Shows a list of videos, first from a fixed playlist and then from keyword searches, and opens a
 * player when an item is tapped. onCreate builds the views in initViews, which calls refresh and
 * so loadResults to fill the list from the playlist. Pressing the editor action with a non-empty
 * query runs search for the first page of results. Stopping a scroll at the end of the list calls
 * loadMore, which appends the next page. The searchTask field holds the latest BackgroundTask;
 * search and loadMore cancel it before starting another, and the loadingMore and canLoadMore flags
 * decide when paging may start.
 */
package com.lannotra.sisoft;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotra.sisoft.adapter.SimpleVideoAdapter;
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.util.ArrayList;

/*
 * Activity for searching videos
 */
public class SearchActivity extends ActionBarActivity implements View.OnClickListener, View.OnFocusChangeListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private Context context;

	private ImageView clearButton;
	private AutoCompleteTextView searchInput;

	private ListView listView;
	private SimpleVideoAdapter adapter;
	private ProgressBar progressBar;
	private TextView noDataText;
	private LinearLayout loadMoreLayout;

	private InputMethodManager inputMethodManager;
	private AppPreferences dataStore;

	private YoutubeApi videoLoader;

	/**
	 * Videos behind the list rows. onItemClick reads from it, and each finished load replaces it
	 * with the list that task returned.
	 */
	public ArrayList<VideoObject> results;

	/**
	 * Playlist loaded at start and on every refresh.
	 */
	private String playlistId = "PLk3RD5geGKfYJ0eAyh0iPQs8DFyZ3ovDb";
	private String query = "";

	/**
	 * Set to 1 while the exit dialog is showing, so a second back press does not open another.
	 * Both dialog buttons and onResume reset it to 0.
	 */
	private int dialogOpen = 0;
	private boolean scrolledToEnd = false;
	private boolean loadingMore = false;
	/**
	 * Starts false and becomes true only when a search or page load finishes, so the startup
	 * playlist list never pages.
	 */
	private boolean canLoadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		context = this;

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.RED));

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog and Menu is swallowed. Any other key returns false without
		// calling super.
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			handled = true;
			break;

		case KeyEvent.KEYCODE_MENU:
			handled = true;
			break;

		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void loadResults() {

		results = new ArrayList<VideoObject>();
		progressBar.setVisibility(View.VISIBLE);
		// doInBackground stores the playlist in found, and onPostExecute copies it into results
		// and the adapter. Unlike search, this does not cancel a task already held in searchTask.
		searchTask = new BackgroundTask(this) {
			ArrayList<VideoObject> found;

			@Override
			protected void doInBackground() {
				found = videoLoader.getPlaylistVideos(playlistId,dataStore.getYoutubeApiKey());
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();

				results = found;
				adapter.setVideos(results);
				progressBar.setVisibility(View.GONE);
				if (results.size() <= 0) {
					noDataText.setText("No result");
				} else {
					noDataText.setText("");
				}
			}

		};
		searchTask.start();
	}

	@Override
	public void onBackPressed() {

		if ((dialogOpen == 0)) {
			showExitDialog();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		dialogOpen = 0;
	}

	public void showExitDialog() {

		dialogOpen = 1;

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Dialog));
		// Not cancelable, so the dialog closes only through Yes, which finishes the activity, or
		// No. Both buttons reset dialogOpen.
		builder.setTitle("Confirm exit").setMessage(context.getResources().getString(R.string.exit_app))
				.setCancelable(false).setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialogOpen = 0;

						SearchActivity.this.finish();

					}
				}).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialogOpen = 0;
						dialog.cancel();

					}
				});

		AlertDialog alertDialog = builder.create();
		// show it
		alertDialog.show();

	}

	private void initViews() {
		// Preferences and the loader are created first because refresh, called further down,
		// starts a load that uses both.
		dataStore = new AppPreferences(this);
		videoLoader = new YoutubeApi(this);

		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		progressBar = (ProgressBar) findViewById(R.id.pro_loadData);
		progressBar.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listview);
		noDataText = (TextView) findViewById(R.id.tv_nodata);
		noDataText.setText("No data");

		loadMoreLayout = (LinearLayout) findViewById(R.id.layout_load_more_result);
		loadMoreLayout.setVisibility(View.GONE);

		results = new ArrayList<VideoObject>();
		adapter = new SimpleVideoAdapter(context, results);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		// Runs before searchInput and clearButton are looked up. loadResults touches only the
		// list, progress bar and message views, which are already bound at this point.
		refresh();

		searchInput = (AutoCompleteTextView) findViewById(R.id.auto_text);
		// A threshold of 1 lets the suggestion drop-down open after one typed character.
		searchInput.setThreshold(1);
		searchInput.setDropDownVerticalOffset(-2);
		searchInput.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		searchInput.setHint("Search on Youtube");

		clearButton = (ImageView) findViewById(R.id.img_clear_text_search);
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(this);

		searchInput.setOnFocusChangeListener(this);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// query mirrors the text on every change. The clear button shows only while the
				// text is non-empty.
				query = s.toString();

				if (!TextUtils.isEmpty(query)) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (!TextUtils.isEmpty(query)) {
					search(query);
				}
				// Returns true for every editor action, so the action is consumed even when the
				// query is empty and no search runs.
				return true;
			}
		});
	}

	public void refresh() {
		noDataText.setText("");
		loadResults();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// position indexes results, so results must be in the same order as the adapter rows. The
		// video id reaches DemoPlayActivity under the extra youtubeId.
		String youtubeId = results.get(position).getVideoId();
		Intent intent = new Intent(this, DemoPlayActivity.class);
		intent.putExtra("youtubeId", youtubeId);
		startActivity(intent);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_clear_text_search:
			searchInput.setText("");
			searchInput.clearFocus();
			clearButton.setVisibility(View.GONE);
			inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			// setText("") already fires the watcher, which empties query; query is set here as
			// well.
			query = "";
			break;
		}
	}

	private void search(final String keyword) {
		// The list is cleared and canLoadMore turned off before the request. Old rows disappear at
		// once, and scrolling in the meantime cannot start a page load for the previous query.
		results = new ArrayList<VideoObject>();
		adapter.setVideos(results);
		canLoadMore = false;

		progressBar.setVisibility(View.VISIBLE);
		noDataText.setText("");

		inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

		// Cancels the task still held in searchTask before the new search replaces it.
		if (searchTask != null) {
			searchTask.cancel();
		}
		searchTask = new BackgroundTask(this) {
			ArrayList<VideoObject> found;

			@Override
			protected void doInBackground() {
				// Always asks for the first page (0); later pages come through getMoreVideos in
				// loadMore.
				found = videoLoader.searchVideos(keyword,dataStore.getYoutubeApiKey(), 0);
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				results = found;
				progressBar.setVisibility(View.GONE);
				if (results.size() > 0) {
					adapter.setVideos(results);
				} else {
					noDataText.setText("No result");
				}
				loadingMore = false;
				canLoadMore = true;
			}
		};
		searchTask.start();
	}

	private void loadMore() {
		// Pages only while videoLoader reports more total results than the adapter holds. For
		// example, 50 total with 20 shown loads more, while 20 of 20 does nothing.
		if (videoLoader != null && videoLoader.getTotalResults() > adapter.getCount()) {

			// Posted so the scroll runs after the current layout pass, moving the list toward the
			// position just past the last item.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(adapter.getCount());
				}
			});
			loadMoreLayout.setVisibility(View.VISIBLE);

			if (searchTask != null) {
				searchTask.cancel();
			}
			// Set before the task starts, so a further scroll stop cannot start a second page load.
			loadingMore = true;
			searchTask = new BackgroundTask(this) {

				ArrayList<VideoObject> moreVideos = new ArrayList<VideoObject>();

				@Override
				protected void doInBackground() {
					moreVideos = videoLoader.getMoreVideos(dataStore.getYoutubeApiKey());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					// The flags are reset and the footer hidden before the new videos are
					// appended, however many came back.
					loadingMore = false;
					canLoadMore = true;
					loadMoreLayout.setVisibility(View.GONE);
					adapter.addVideos(moreVideos);
				}
			};
			searchTask.start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The list is at its end when the first visible row plus the visible count equals the
		// total. For example, 15 + 5 against 20 rows marks the end, while 14 + 5 does not.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			scrolledToEnd = true;
		} else {
			scrolledToEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging starts only once the fling has stopped at the end.
		if (scrolledToEnd && scrollState == SCROLL_STATE_IDLE) {
			// loadingMore blocks a second request while one is running. canLoadMore stays false
			// until the first search completes.
			if (!loadingMore && canLoadMore) {
				loadMore();
			}
		}
	}

	/**
	 * Shared by all three loaders. Whichever task started last is the one that search and loadMore
	 * cancel.
	 */
	BackgroundTask searchTask;
}
