/*
 * Runs a search screen: a text field with live suggestions above a swipeable three-tab pager of
 * video, playlist and channel result fragments, plus an optional banner ad. Each text change
 * cancels the previous suggestion task and starts a new thread; its result goes into `suggestions`
 * and a Handler message then fills the dropdown. Submitting from the keyboard, picking a
 * suggestion or selecting a tab sends the current query to the selected tab's fragment only, while
 * clearing sends an empty query to all three. search does nothing until initViews has finished and
 * set `ready`.
 */
package com.lannotra.sisoft.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.adapter.TitledPagerAdapter;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;
import com.lannotra.sisoft.widget.CustomViewPager;
import com.lannotra.sisoft.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseInfoFragment implements
		View.OnClickListener, View.OnFocusChangeListener {

	private AutoCompleteTextView searchInput;
	private ImageView clearButton;

	private PagerSlidingTabStrip tabStrip;
	private CustomViewPager viewPager;
	private TitledPagerAdapter pagerAdapter;
	private ArrayList<BaseInfoFragment> fragments;

	private SearchResultsFragment videosFragment;
	private PlaylistSearchFragment playlistsFragment;
	private SearchChannelsFragment channelsFragment;

	private InputMethodManager inputMethodManager;
	private AppPreferences session;

	private AdView adView;

	/**
	 * Mirrors the input text; also set by a suggestion pick and by the clear button.
	 */
	private String query = "";
	/**
	 * Set as the last step of initViews; search returns early until then.
	 */
	private boolean ready = false;

	/**
	 * The three tab indices match the order fragments are added and the order of tabTitles.
	 */
	private int videosTabIndex = 0;
	private int playlistsTabIndex = 1;
	private int channelsTabIndex = 2;

	/**
	 * Changed only by onPageSelected; starts on the videos tab.
	 */
	private int currentTab = 0;

	private String[] tabTitles = new String[] { "Videos", " Playlists ",
			"Channels" };

	@Override
	protected void initViews(View view) {
		session = new AppPreferences(activity);
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		searchInput = (AutoCompleteTextView) view.findViewById(R.id.auto_text);
		// Lets the dropdown open after a single typed character.
		searchInput.setThreshold(1);
		searchInput.setDropDownVerticalOffset(5);
		searchInput.setDropDownWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		searchInput.setHint("Search on Youtube");
		searchInput
				.setDropDownBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.app_tile_background));

		clearButton = (ImageView) view.findViewById(R.id.img_clear_text_search);
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(this);

		searchInput.setOnFocusChangeListener(this);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start,
					int lengthBefore, int lengthAfter) {

				// Each change cancels the running task first, so only the newest text can fill the
				// dropdown.
				query = text.toString();

				if (suggestionTask != null) {
					suggestionTask.cancel(true);
					suggestionTask = null;
				}

				// Empty text hides the clear button and starts no request; the old dropdown is not
				// replaced.
				if (!TextUtils.isEmpty(query)) {
					clearButton.setVisibility(View.VISIBLE);
					startSuggestionTask(query);
				} else {
					clearButton.setVisibility(View.GONE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int id,
							KeyEvent event) {

						// An empty query still consumes the action (returns true) but searches
						// nothing.
						if (!TextUtils.isEmpty(query)) {
							inputMethodManager.hideSoftInputFromWindow(
									searchInput.getWindowToken(), 0);
							search(query);

						}

						return true;
					}
				});

		setupViewPager(view);

		registerReceivers();

		loadBannerAd(view);

		// Set last so search never runs before the child fragments and views exist.
		ready = true;
	}

	private void setupViewPager(View view) {

		fragments = new ArrayList<BaseInfoFragment>();

		videosFragment = SearchResultsFragment.newInstance();
		playlistsFragment = PlaylistSearchFragment.newInstance();
		channelsFragment = SearchChannelsFragment.newInstance();

		fragments.add(videosFragment);
		fragments.add(playlistsFragment);
		fragments.add(channelsFragment);

		viewPager = (CustomViewPager) view.findViewById(R.id.viewPagerSearch);
		// A limit of 3, the page count, keeps all three result fragments alive across tab changes.
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new TitledPagerAdapter(getChildFragmentManager(),
				fragments, tabTitles);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPagingEnabled(true);

		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tapstrip);
		tabStrip.setViewPager(viewPager);

		tabStrip.setIndicatorColorResource(R.color.color_app);
		tabStrip.setDividerColorResource(R.color.divider_color);
		tabStrip.setIndicatorHeight(5);
		tabStrip.setUnderlineHeight(2);
		tabStrip.setShouldExpand(true);
		tabStrip.setUnderlineColorResource(R.color.divider_color);
		tabStrip.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.tab_trip_text_size));
		tabStrip.setTextColorResource(R.color.white);
		tabStrip.setAllCaps(true);
		tabStrip.setTextStyle(Typeface.NORMAL);

		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
			
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
				
			}

			@Override
			public void onPageSelected(int position) {
				
				// Re-runs the current query on the newly selected tab. Example: typing "cats" on
				// Videos and then selecting Channels calls channelsFragment.search("cats"); an
				// empty query leaves the tab as it was.
				currentTab = position;

				if (!query.equals("")) {
					if (currentTab == videosTabIndex) {
						videosFragment.search(query);
					} else if (currentTab == playlistsTabIndex) {
						playlistsFragment.search(query);
					} else if (currentTab == channelsTabIndex) {
						channelsFragment.search(query);
					}
				}
			}
		});

	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_search_fragment;
	}

	public static SearchFragment newInstance() {
		return new SearchFragment();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.img_clear_text_search:
			// Cancelling first keeps a request already in flight from reopening the dropdown after
			// the text is gone.
			if (suggestionTask != null) {
				suggestionTask.cancel(true);
				suggestionTask = null;
			}

			// setText("") also fires onTextChanged with empty text, which sets `query` to "" and
			// hides the clear button.
			searchInput.setText("");
			searchInput.clearFocus();

			clearButton.setVisibility(View.GONE);
			inputMethodManager.hideSoftInputFromWindow(
					searchInput.getWindowToken(), 0);

			query = "";

			// Unlike search, which ignores an empty query, this passes "" to all three tabs.
			videosFragment.search(query);
			playlistsFragment.search(query);
			channelsFragment.search(query);
			break;

		default:
			break;
		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	// SUGGESTIONS
	List<String> suggestions;
	SuggestionTask suggestionTask;
	Thread suggestionThread;

	/**
	 * Starts one thread per text change; only the newest task is kept, so older ones can be
	 * cancelled only while they are still the current one.
	 */
	private void startSuggestionTask(String query) {
		suggestionTask = new SuggestionTask(query);
		suggestionThread = new Thread(suggestionTask);
		suggestionThread.start();
	}

	private class SuggestionTask implements Runnable {

		/**
		 * Checked only after the request returns, so a cancelled task still makes its network call
		 * and just drops the result.
		 */
		private boolean cancelled = false;
		private String query;

		public SuggestionTask(String query) {
			this.query = query;
		}

		public void cancel(boolean cancel) {
			this.cancelled = cancel;
		}

		@Override
		public void run() {
			List<String> list = YoutubeApi.getSuggestions(query, session.getYoutubeApiKey());
			if (!cancelled) {
				suggestions = list;
				// 3 is the code that handleMessage turns into showSuggestions.
				sendHandlerMessage(3);
			}
		}
	}

	/**
	 * Builds a new adapter and replaces the item listener on every call; any exception is printed
	 * and otherwise ignored.
	 */
	public void showSuggestions() {
		try {
			final List<String> shown = suggestions;
			SuggestionAdapter adapter = new SuggestionAdapter(getActivity(),
					R.layout.item_popup_windows, shown);
			searchInput.setAdapter(adapter);
			searchInput.showDropDown();
			searchInput
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v,
								int location, long id) {
							inputMethodManager.hideSoftInputFromWindow(
									searchInput.getWindowToken(), 0);
							// The chosen position is looked up in the list this dropdown shows, even
							// if a later request has replaced the suggestions field.
							query = shown.get(location);
							search(query);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels any pending suggestion task so a late result cannot reopen the dropdown. Only the
	 * selected tab is searched; the others receive the query when they are selected.
	 */
	protected void search(String query) {

		if (!ready) {
			return;
		}

		if (suggestionTask != null) {
			suggestionTask.cancel(true);
			suggestionTask = null;
		}

		searchInput.dismissDropDown();
		searchInput.clearFocus();

		if (!query.equals("")) {

			if (currentTab == videosTabIndex) {
				videosFragment.search(query);
			} else if (currentTab == playlistsTabIndex) {
				playlistsFragment.search(query);
			} else if (currentTab == channelsTabIndex) {
				channelsFragment.search(query);
			}
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so showSuggestions runs there
	 * rather than on the suggestion thread.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// 3: suggestions are ready to be shown
			if (msg.getData().getInt("message1") == 3) {
				showSuggestions();
			}
		}
	};

	/**
	 * The code travels in the Bundle under "message1", not in Message.what, and handleMessage
	 * reads it back from there.
	 */
	public void sendHandlerMessage(int message) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("message1", message);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Rows reuse their views through a ViewHolder kept in the row tag.
	 */
	public class SuggestionAdapter extends ArrayAdapter<String> {

		Context context;
		int layoutId;
		private List<String> items;

		public SuggestionAdapter(Context context, int layoutResourceId,
				List<String> items) {
			super(context, layoutResourceId, items);
			this.context = context;
			this.layoutId = layoutResourceId;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			View row = convertView;
			if (row == null) {
				holder = new ViewHolder();

				LayoutInflater inflater = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

				// Inflates item_popup_windows directly instead of the stored layoutId, with no
				// parent.
				row = inflater.inflate(R.layout.item_popup_windows, null);

				holder.suggestionText = (TextView) row
						.findViewById(R.id.tv_suggestion);
				holder.fillButton = (ImageView) row
						.findViewById(R.id.btn_suggestion);
				row.setTag(holder);

			} else {
				holder = (ViewHolder) row.getTag();
			}

			final String text = items.get(position);
			holder.suggestionText.setText(text);
			// The fill button copies the suggestion into the field without searching: setText("")
			// starts no request, then append fires onTextChanged with the full text, which starts
			// a new suggestion request and leaves the cursor at the end.
			holder.fillButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchInput.setText("");
					searchInput.append(text);
				}
			});

			return row;
		}

		private class ViewHolder {
			TextView suggestionText;
			ImageView fillButton;
		}
	}

	/**
	 * The videos tab, and any other index, always lets the caller go back; only playlists and
	 * channels ask their fragment.
	 */
	public boolean canPopBack() {
		// Playlists and channels return true only when their fragment allows it.
		boolean result = false;

		if (currentTab == channelsTabIndex) {
			if (channelsFragment.canPopBack()) {
				result = true;
			}
		} else if (currentTab == playlistsTabIndex) {
			if (playlistsFragment.canPopBack()) {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		// Destroys the ad and cancels any pending suggestion task before unregistering, so a late
		// result sends no message.
		if (adView != null) {
			adView.destroy();
		}

		if (suggestionTask != null) {
			suggestionTask.cancel(true);
			suggestionTask = null;
		}

		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Runs only when getBanShow() returns 1; tablets get the 90-high banner, other devices the
	 * 50-high one. The ad view joins ad_container only after it loads, and load errors are just
	 * logged.
	 */
	protected void loadBannerAd(final View view) {
		if (session.getBanShow() == 1) {
			adView = new com.facebook.ads.AdView(activity,
					"YOUR_PLACEMENT_ID",
					(DateFormatter.isTablet(activity)) ? AdSize.BANNER_HEIGHT_90
							: AdSize.BANNER_HEIGHT_50);

			// Set an AdListener for the AdView
			adView.setAdListener(new AdListener() {
				@Override
				public void onError(Ad ad, AdError error) {
					Log.e("loadBanner()", "onError: " + error.getErrorMessage());
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// When an ad is loaded and ready to be displayed
					LinearLayout adContainer = (LinearLayout) view
							.findViewById(R.id.ad_container);
					adContainer.addView(adView);
				}

				@Override
				public void onAdClicked(Ad ad) {
				}
			});
			// Request an ad
			adView.loadAd();
		}
	}
}
