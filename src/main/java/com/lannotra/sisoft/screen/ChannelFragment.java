/*
 * Shows one channel's header (name, banner, cover and a count line) above a two-tab pager of child
 * video and playlist fragments, with a button that subscribes the signed-in account to the channel
 * or unsubscribes it. The flags `subscribing` and `subscribed` are shared by the click handler,
 * the confirmation dialogs, the background tasks and the broadcast receiver. `subscribing` locks
 * the button from a tap until a request finishes, a dialog is declined, or a cancel or reload
 * broadcast arrives. initViews reads channelInfo and video, so they must already be set by the
 * one-argument constructor or by restoreState. The subscription state is fetched when the views
 * are set up and again on login and logout broadcasts.
 */
package com.lannotra.sisoft.screen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.TitledPagerAdapter;
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.widget.CustomViewPager;
import com.lannotra.sisoft.widget.PagerSlidingTabStrip;
import com.lannotra.sisoft.youtube.BackgroundLoadTask;
import com.lannotra.sisoft.youtube.ChannelVideosFragment;
import com.lannotra.sisoft.youtube.YouTubeService;

import java.util.ArrayList;

/**
 * Handles taps on both the subscribe button and the back button; initViews registers this fragment
 * as the listener for each.
 */
public class ChannelFragment extends BaseInfoFragment implements View.OnClickListener{

	/**
	 * Order must match the fragments list built in setupViewPager: Videos at index 0, Playlists at
	 * index 1.
	 */
	private String[] tabTitles = new String[] { "Videos", "Playlists" };

	private PagerSlidingTabStrip tabStrip;
	private CustomViewPager viewPager;
	private TitledPagerAdapter pagerAdapter;
	private ArrayList<BaseInfoFragment> fragments;

	private ChannelVideosFragment videosFragment;
	private ChannelPlaylistsFragment playlistsFragment;

	private TextView tvName;
	private TextView tvSubscribe;
	private TextView tvChannel;

	private ImageView imgBanner;
	private ImageView imgCover;
	private Button btSubscribe;
	private ProgressBar progressBar;
	private ImageLoader coverImageLoader;
	private ImageLoader bannerImageLoader;

	/**
	 * Holds the channel id used to look up and create the subscription and the subscription id
	 * used to remove it; it is saved and restored with the fragment state.
	 */
	private VideoObject video;
	private AppPreferences session;
	private ChannelInfo channelInfo;
	private YouTubeService subscriptionManager;
	/**
	 * True from a subscribe tap until the request or dialog it started is resolved; onClick
	 * ignores the subscribe button while it is set.
	 */
	private boolean subscribing = false;
	/**
	 * Copied from channelInfo; setupViewPager compares it with 10 to choose the first tab shown.
	 */
	private int initialTab = 0;
	/**
	 * Last known subscription state, written by the lookup worker, by updateSubscribeButton and by
	 * the reload and logout broadcasts.
	 */
	private boolean subscribed = false;

	/**
	 * Leaves channelInfo and video null, so restoreState must fill them before initViews reads
	 * them.
	 */
	public ChannelFragment() {
		super();
	}

	public ChannelFragment(ChannelInfo channelInfo) {
		super();
		this.channelInfo = channelInfo;
		initialTab = channelInfo.getInitialTab();
		video = new VideoObject();
		// The subscription calls and the check in refreshSubscriptionState all work through this
		// object's channel id; if it is null, refreshSubscriptionState does nothing.
		video.setChannelId(DateFormatter.toChannelId(channelInfo.getId()));
	}

	/**
	 * Saves under the same three keys that restoreState reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("channelInfo", channelInfo);
		outState.putInt("initialTab", initialTab);
		outState.putParcelable("video", video);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// A fragment re-created by the system through the no-argument constructor gets its channel
		// back here.
		channelInfo = (ChannelInfo) savedInstanceState.getSerializable("channelInfo");
		initialTab = savedInstanceState.getInt("initialTab");
		video = savedInstanceState.getParcelable("video");
	}

	@Override
	protected void initViews(View view) {
		// A new preferences object is made on each view setup, while an existing
		// subscriptionManager is kept.
		session = new AppPreferences(activity);
		if (subscriptionManager == null)
			subscriptionManager = new YouTubeService(activity);

		tvChannel = (TextView) view.findViewById(R.id.tvChannel);
		tvSubscribe = (TextView) view.findViewById(R.id.tvSubscribed);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		view.findViewById(R.id.bt_back_playlist).setOnClickListener(this);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		btSubscribe = (Button) view.findViewById(R.id.btSubscribe);
		btSubscribe.setOnClickListener(this);

		coverImageLoader = new ImageLoader(activity);
		bannerImageLoader = new ImageLoader(activity);

		imgBanner = (ImageView) view.findViewById(R.id.img_channel_banner);
		// Concatenating with an empty string turns a null banner URL into the text "null" instead
		// of passing null.
		bannerImageLoader.displayImage(channelInfo.getBannerUrl() + "", imgBanner,
				4);

		imgCover = (ImageView) view.findViewById(R.id.img_channel_cover);
		coverImageLoader.displayImage(channelInfo.getThumbnailUrl(), imgCover,
				5);

		tvChannel.setText(channelInfo.getName());
		tvSubscribe.setText("Subscribers : "
				+ NumberFormatter.format(channelInfo.getPublishedAt()));

		setupViewPager(view);

		tvName.setText(channelInfo.getName() + " Channel");
		tvName.setSelected(true);
		tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		// Must come after progressBar, btSubscribe, session and subscriptionManager are assigned,
		// since the lookup task and its onFinished use all four.
		refreshSubscriptionState();
		// Unregistered in onDestroy.
		registerReceivers();
	}

	private void setupViewPager(View view) {
		fragments = new ArrayList<BaseInfoFragment>();

		videosFragment = new ChannelVideosFragment(channelInfo);
		playlistsFragment = new ChannelPlaylistsFragment(channelInfo);

		fragments.add(videosFragment);
		fragments.add(playlistsFragment);

		viewPager = (CustomViewPager) view.findViewById(R.id.viewPagerChannel);
		// A limit equal to the page count (2) keeps both child fragments alive when the tab
		// changes.
		viewPager.setOffscreenPageLimit(fragments.size());
		pagerAdapter = new TitledPagerAdapter(getChildFragmentManager(),
				fragments, tabTitles);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPagingEnabled(false);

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
		tabStrip.setAllCaps(false);
		tabStrip.setTextStyle(Typeface.NORMAL);

		// Example: initialTab 10 opens Playlists (index 1); 0 or any other value opens Videos
		// (index 0).
		if (initialTab != 10) {
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem(1);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_details_channel_fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSubscribe:
			// A signed-out tap leaves `subscribing` set while the sign-in dialog is open; pressing
			// No there clears it.
			if (!subscribing) {
				subscribing = true;
				if (session.isConnected()) {
					onSubscribeClicked();
				} else {
					showSignInDialog();
				}
			}
			break;
		case R.id.bt_back_playlist:
			// Leaves this screen by popping the back stack of the fragment manager that holds it.
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the cached `subscribed` flag: not subscribed subscribes at once, subscribed asks for
	 * confirmation first.
	 */
	private void onSubscribeClicked() {
		if (!subscribed) {
			subscribe(video);
		} else {
			showUnsubscribeDialog(video);
		}
	}

	/**
	 * Shows the spinner, calls subscriptionManager.subscribe inside doWork, then in onFinished
	 * hides the spinner, shows a toast and clears `subscribing`.
	 */
	private void subscribe(final VideoObject videoObject) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundLoadTask(activity) {
			// Written in doWork and read in onFinished; starting at false makes failure the
			// default outcome.
			boolean success = false;

			@Override
			protected void doWork() {
				success = subscriptionManager.subscribe(videoObject);
				try {
					// This sleep runs on the worker, holding it for one second before the spinner
					// hides.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onFinished() {
				super.onFinished();

				progressBar.setVisibility(View.GONE);
				if (success) {
					DateFormatter.showToast(activity, "Subscribed");
					// Only success marks the button and flag as subscribed; a failure leaves both
					// as they were.
					updateSubscribeButton(success);
				} else {
					DateFormatter.showToast(activity, "Subscribe failed");
				}

				// Cleared on success and on failure alike, so the button accepts taps again either
				// way.
				subscribing = false;
			}
		}.start();
	}

	/**
	 * Not cancelable, so the user must pick Yes or No; either way the result reaches this fragment
	 * only through the No handler or later broadcasts.
	 */
	public void showSignInDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity,
						android.R.style.Theme_Holo_Dialog));

		builder
				.setTitle("Notification")
				.setMessage("Please signin google account!")
				.setCancelable(false)
				.setPositiveButton(
						getActivity().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// `subscribing` stays true; a later login-success broadcast runs
								// refreshSubscriptionState, whose onFinished carries on with the
								// pending subscribe, and a cancel broadcast clears it.
								activity.sendBroadcast(new Intent(
										"action.fixbug.signin.account"));
							}
						})
				.setNegativeButton(
						getActivity().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								subscribing = false;
								dialog.cancel();
							}
						});

		builder.create().show();
	}

	/**
	 * Yes starts unsubscribe, which clears `subscribing` when done; No clears it at once.
	 */
	public void showUnsubscribeDialog(final VideoObject videoObject) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity,
						android.R.style.Theme_Holo_Dialog));

		builder
				.setTitle("Notification")
				.setMessage("You want Unsubscribe this channel?")
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								unsubscribe(videoObject);
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								subscribing = false;
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	private void unsubscribe(final VideoObject videoObject) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundLoadTask(activity) {
			boolean success = false;

			@Override
			protected void doWork() {
				// Unsubscribing goes by the subscription id, not the channel id used to subscribe; the
				// logout handler clears this id to an empty string.
				success = subscriptionManager.unsubscribe(videoObject
						.getSubscriptionId());
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				progressBar.setVisibility(View.GONE);

				if (success) {
					DateFormatter.showToast(activity, "Unsubscribe");
					// success is true here, so this passes false and marks the channel as not
					// subscribed.
					updateSubscribeButton(!success);
					Intent intent = new Intent(
							"action.fixbug.reload.subscription.account");
					// Also matches the filter this fragment registers, so its own receiver sets
					// `subscribed` to the extra's false and clears `subscribing` again.
					intent.putExtra("isSubscribeKey", !success);
					activity.sendBroadcast(intent);

				} else {
					DateFormatter.showToast(activity, "Fail. Please try again!");
				}

				subscribing = false;
			}
		}.start();
	}

	/**
	 * Stores the flag and picks the matching drawable, but a signed-out session always shows the
	 * normal drawable. Example: called with true while signed out, the field becomes true yet the
	 * button looks unsubscribed.
	 */
	private void updateSubscribeButton(boolean subscribed) {
		this.subscribed = subscribed;
		if (subscribed) {
			btSubscribe.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		} else {
			btSubscribe
					.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
		if (!session.isConnected()) {
			btSubscribe
					.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
	}

	/**
	 * Skipped when there is no channel id. The worker writes `subscribed` directly; onFinished
	 * shows it on the button and, when a subscribe tap is still pending (for instance after
	 * signing in), either goes on to subscribe or, if already subscribed, just releases the lock.
	 */
	public void refreshSubscriptionState() {
		if (video.getChannelId() != null) {
			progressBar.setVisibility(View.VISIBLE);
			new BackgroundLoadTask(activity) {
				@Override
				protected void doWork() {
					subscribed = subscriptionManager.findSubscription(video);
				}

				@Override
				protected void onFinished() {

					super.onFinished();
					progressBar.setVisibility(View.GONE);
					updateSubscribeButton(subscribed);

					if (subscribing) {
						if (!subscribed) {
							// With `subscribed` false this reaches subscribe, which clears
							// `subscribing` when it finishes.
							onSubscribeClicked();
						} else {
							updateSubscribeButton(subscribed);
							subscribing = false;
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Logout drops the stored subscription id and re-checks; reload takes the state from the extra
	 * (false when absent) and releases the lock; cancelled sign-in releases the lock; login
	 * success re-checks only when the session reports connected.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("action.fixbug.logout.account")) {
				// An empty id rather than null, so later reads of it get an empty string.
				video.setSubscriptionId("");
				subscribed = false;
				refreshSubscriptionState();
			} else if (action
					.equals("action.fixbug.reload.subscription.account")) {
				subscribed = intent.getBooleanExtra(
						"isSubscribeKey", false);
				subscribing = false;
				updateSubscribeButton(subscribed);
			} else if (action
					.equals("action.fixbug.canceel.signin.account")) {
				subscribing = false;
			} else if (action.equals("action.fixbug.login.success")) {
				if (session.isConnected())
					refreshSubscriptionState();
			}
		}
	};

	/**
	 * Passing AppPreferences.ACTIONS_PERMISSION limits delivery to senders holding that
	 * permission; the null scheduler runs onReceive on the main thread.
	 */
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("action.fixbug.reload.subscription.account");
		intentFilter.addAction("action.fixbug.login.success");
		intentFilter
				.addAction("action.fixbug.canceel.signin.account");
		intentFilter
				.addAction("action.fixbug.logout.account");
		getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver was never registered, as when initViews did
		// not run; the exception is printed and ignored.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
