/*
 * Shows one channel's header (banner, cover image, name and a count line) above a two-page pager
 * of its videos and playlists, and lets the user subscribe or unsubscribe. initViews fills the
 * views, builds the pages and then starts a subscription lookup. Taps on the subscribe button go
 * through onClick to a sign-in prompt, a subscribe task or an unsubscribe confirmation. The flags
 * subscribed and isSubscribing are shared by the click handlers, the background tasks and the
 * broadcast receiver, and isSubscribing blocks further subscribe taps until one of them clears it.
 * Account broadcasts that arrive while the page is alive update the button or repeat the lookup.
 */
package com.lannotra.sisoft.youtube;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import java.util.ArrayList;

public class ChannelDetailsFragment extends BaseInfoFragment implements View.OnClickListener {
	
    private PagerSlidingTabStrip tabStrip;
    private CustomViewPager viewPager;
    private TitledPagerAdapter pagerAdapter;
    private TextView channelNameView, subscribersView,titleView;
	private Button subscribeButton;
	private ProgressBar progressBar;
	private AppPreferences accountHelper;
	private YouTubeService subscriptionManager;
	/**
	 * Titles are paired with pages by position, so this order must match the order in which
	 * initTabs adds the videos and playlists fragments.
	 */
	private String[] tabTitles = new String[] { "Videos", "Playlists" };
	private ArrayList<BaseInfoFragment> fragments;
	private ChannelVideosFragment videosFragment;
	private ChannelPlaylistsFragment playlistsFragment;
	/**
	 * Set on a subscribe tap and cleared only when a subscribe or unsubscribe task finishes, a
	 * dialog's No button is pressed, a lookup finds an existing subscription, or a reload or
	 * sign-in-cancel broadcast arrives; while it is true, further taps are ignored.
	 */
	private boolean isSubscribing=false;
	/**
	 * Read once in initTabs: 10 opens the second page and any other value opens the first.
	 */
	private int initialTab=0;
	/**
	 * Carries the channel id used to look up, add and remove the subscription, and the
	 * subscription id that unsubscribe sends; a logout broadcast blanks the subscription id.
	 */
	private VideoObject channelVideo;
	private boolean subscribed=false;
	private ImageView bannerImage;
	private ImageView coverImage;
	private ImageLoader coverLoader;
	private ImageLoader bannerLoader;
	private ChannelInfo channelInfo;
	
	/**
	 * Needed for system re-creation; channelInfo then stays null until restoreState fills it, and
	 * initViews dereferences it.
	 */
	public ChannelDetailsFragment() {
	}

	public ChannelDetailsFragment(ChannelInfo channel) {
	    this.channelInfo = channel;
	    // Only this constructor builds channelVideo, so a fragment made this way starts with a
	    // channel id already set and refreshSubscriptionState will run its lookup.
	    this.initialTab=channelInfo.getInitialTab();
        channelVideo = new VideoObject();
        channelVideo.setChannelId(DateFormatter.toChannelId(channelInfo.getId()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The three keys written here must match the ones read back in restoreState.
		outState.putSerializable("channelInfo", channelInfo);
		outState.putInt("initialTab", initialTab);
		outState.putParcelable("video", channelVideo);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// A fragment re-created by the system through the no-argument constructor gets its channel
		// back here.
		channelInfo = (ChannelInfo) savedInstanceState.getSerializable("channelInfo");
		initialTab = savedInstanceState.getInt("initialTab");
		channelVideo = savedInstanceState.getParcelable("video");
	}
	
	@Override
	protected void initViews(View rootView) {
	    accountHelper = new AppPreferences(activity);
        // Kept across repeated initViews calls, so the service is built once per fragment
        // instance.
        if(subscriptionManager==null){
            subscriptionManager = new YouTubeService(activity);
        }
	    channelNameView = (TextView)rootView.findViewById(R.id.tvChannel);
	    subscribersView = (TextView)rootView.findViewById(R.id.tvSubscribed);
	    titleView=(TextView)rootView.findViewById(R.id.tv_name);
	    rootView.findViewById(R.id.bt_back_playlist).setOnClickListener(this);
	    
	    progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
	    
	    subscribeButton=(Button)rootView.findViewById(R.id.btSubscribe);
	    subscribeButton.setOnClickListener(this);

		Log.e("DetailsChannelSearchFragment","init()---->Channels ID : "+channelInfo.getId());

		coverLoader=new ImageLoader(activity);
		bannerLoader=new ImageLoader(activity);
	    //set info to views 
		bannerImage=(ImageView)rootView.findViewById(R.id.img_channel_banner);
		// Appending an empty string turns a null banner URL into the text "null" rather than
		// passing null to the loader.
		bannerLoader.displayImage(channelInfo.getBannerUrl()+"", bannerImage, 4);

		coverImage=(ImageView)rootView.findViewById(R.id.img_channel_cover);
	    coverLoader.displayImage(channelInfo.getThumbnailUrl(),coverImage,5);

	    channelNameView.setText(channelInfo.getName());
		subscribersView.setText("Subscribers : "+NumberFormatter.format(channelInfo.getPublishedAt()));
	    // The pages are built before the lookup starts, and refreshSubscriptionState needs
	    // progressBar and channelVideo, which are both set above.
	    initTabs(rootView);
		titleView.setText(channelInfo.getName()+" Channel");
		titleView.setSelected(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

	    // The lookup sets the button's first state; the receiver registered next lets later
	    // account changes repeat or override it.
	    refreshSubscriptionState();
		registerSubscriptionReceiver();
	}

    private void initTabs(View view) {
        fragments=new ArrayList<BaseInfoFragment>();
        videosFragment = new ChannelVideosFragment(channelInfo);
        playlistsFragment = new ChannelPlaylistsFragment(channelInfo);
        fragments.add(videosFragment);
        fragments.add(playlistsFragment);
        viewPager = (CustomViewPager) view.findViewById(R.id.viewPagerChannel);
        // With a limit equal to the page count (2), neither page is destroyed while the other is
        // shown, so both keep their loaded lists.
        viewPager.setOffscreenPageLimit(fragments.size());
        pagerAdapter = new TitledPagerAdapter(getChildFragmentManager(), fragments, tabTitles);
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
        tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_trip_text_size));
        tabStrip.setTextColorResource(R.color.white);
        tabStrip.setAllCaps(false);
        tabStrip.setTextStyle(Typeface.NORMAL);
        // For example, initialTab 10 opens the playlists page, while 0 or any other value opens
        // videos.
        if(initialTab!=10){
            viewPager.setCurrentItem(0);
        }else{
            viewPager.setCurrentItem(1);
        }
    }
	
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.new_details_channel_fragment;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btSubscribe:
			// The flag is raised before either branch, so a second tap during a running task or an
			// open dialog does nothing.
			if (!isSubscribing) {
				isSubscribing=true;
				if (accountHelper.isConnected()) {
					onSubscribeClicked();
				} else {
				 // Choosing Yes in this dialog leaves isSubscribing raised; it is lowered by a
				 // sign-in-cancel broadcast, or by the lookup that follows a login-success
				 // broadcast.
				 showSignInDialog();
				}
			}
			break;
		case R.id.bt_back_playlist:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}

	}

	/**
	 * Decides from the cached subscribed flag, which refreshSubscriptionState, the receiver and
	 * the two tasks keep current.
	 */
	private void onSubscribeClicked() {
		if (!subscribed) {
			subscribe(channelVideo);
		} else {
			showUnsubscribeDialog(channelVideo);
		}

	}

	private void subscribe(final VideoObject channel) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundLoadTask(activity){
			// Written in doWork and read in onFinished, so the result passes between the two steps
			// through this task's own field.
			boolean success=false;
			@Override
			protected void doWork() {
				success=subscriptionManager.subscribe(channel);
				try {
					// This pause runs on the worker, so it delays hiding the progress bar and the
					// toast by one second without holding up the main thread.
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
					updateSubscribeButton(success);
					// As after unsubscribing, the subscriptions list below this page reloads.
					activity.sendBroadcast(new Intent("action.fixbug.reload.subscription.account").putExtra("isSubscribeKey", success));
				} else {
					DateFormatter.showToast(activity, "Subscribe failed");
					
				}
				// Lowered after both outcomes, so a failed attempt can be retried with another
				// tap.
				isSubscribing=false;
			}
		}.start();
		
	}
	
	/**
	 * Yes starts unsubscribe, which clears isSubscribing when it ends, and No clears it at once;
	 * because the dialog is not cancelable, one of the two buttons must be pressed.
	 */
	public void showUnsubscribeDialog(final VideoObject video) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity,
						android.R.style.Theme_Holo_Dialog));
		builder.setTitle("Notification").setMessage(
				"You want Unsubscribe this channel?").setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								unsubscribe(video);
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isSubscribing=false;
								dialog.cancel();
							}
						});

		builder.create().show();
	}
	
	private void unsubscribe(final VideoObject channel) {
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundLoadTask(activity) {
			boolean success = false;

			@Override
			protected void doWork() {
				// Unsubscribing goes by the subscription id, not by the channel id.
				success = subscriptionManager.unsubscribe(channel
						.getSubscriptionId());
			}

			@Override
			protected void onFinished() {
				super.onFinished();
				progressBar.setVisibility(View.GONE);
				if (success) {
					DateFormatter.showToast(activity, "Unsubscribe");
					// Passes false, so the button shows the normal state; the broadcast below
					// carries false too.
					updateSubscribeButton(!success);
					Intent intent = new Intent(
							"action.fixbug.reload.subscription.account");
					intent.putExtra("isSubscribeKey",!success);
					activity.sendBroadcast(intent);
				} else {
					DateFormatter.showToast(activity, "Fail. Please try again!");
				}
				isSubscribing=false;
			}
		}.start();
	}
	
	/**
	 * Stores the flag before choosing a drawable, so onSubscribeClicked later uses it to pick
	 * between subscribing and the unsubscribe dialog.
	 */
	private void updateSubscribeButton(boolean subscribed){
		this.subscribed=subscribed;
		if(subscribed){
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		}else{
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
		// When signed out, the button shows the normal drawable even if the stored flag is true.
		if(!accountHelper.isConnected()){
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
	}
	
	public void showSignInDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity,
						android.R.style.Theme_Holo_Dialog));
		builder.setTitle("Notification")
				.setMessage("Please signin google account!")
				.setCancelable(false)
				.setPositiveButton(
						getActivity().getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Request sign-in
								activity.sendBroadcast(new Intent(
										"action.fixbug.signin.account"));
							}
						})
				.setNegativeButton(
						getActivity().getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isSubscribing=false;
								dialog.cancel();
							}
						});
		builder.create().show();
	}
	
	public void refreshSubscriptionState(){
		// With a null channel id no lookup runs and the button keeps its current drawable.
		if(channelVideo.getChannelId()!=null){
			progressBar.setVisibility(View.VISIBLE);
			BackgroundLoadTask loadTask=new BackgroundLoadTask(activity) {

				@Override
				protected void doWork() {
					// Written by the task and read back in onFinished below.
					subscribed=subscriptionManager.findSubscription(channelVideo);
				}
				
				@Override
				protected void onFinished() {
					super.onFinished();
					progressBar.setVisibility(View.GONE);
					updateSubscribeButton(subscribed);
					// Resumes a tap that was waiting on sign-in. If the lookup finds no
					// subscription, the subscribe request goes ahead; if one exists, the button
					// shows subscribed and the tap is dropped. For example, a tap while signed
					// out, then signing in, leads through the login-success broadcast to this
					// point and then to subscribe.
					if(isSubscribing){
						if(!subscribed){
							onSubscribeClicked();
						}else{
							updateSubscribeButton(subscribed);
							isSubscribing=false;
						}
					}
				}
			};
			loadTask.start();
		}
	}

	private void registerSubscriptionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.fixbug.reload.subscription.account");
		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.canceel.signin.account");
		filter.addAction("action.fixbug.logout.account");
		// Registered with the app's broadcast permission, so only senders holding that permission
		// reach this receiver.
		getActivity().registerReceiver(subscriptionReceiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver was never registered, for example if
		// initViews never ran; the catch keeps onDestroy from failing in that case.
		try {
			getActivity().unregisterReceiver(subscriptionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("action.fixbug.reload.subscription.account")) {
				// The extra defaults to false, so a reload broadcast without it shows the
				// not-subscribed state; this fragment's own subscribe and unsubscribe tasks send
				// this action too.
				subscribed=intent.getBooleanExtra("isSubscribeKey", false);
				isSubscribing=false;
				updateSubscribeButton(subscribed);
			}else if(action.equals("action.fixbug.logout.account")){
				// The subscription id belongs to the account that signed out, so it is blanked
				// before the lookup runs again.
				channelVideo.setSubscriptionId("");
				subscribed=false;
				refreshSubscriptionState();
			}else if(action.equals("action.fixbug.canceel.signin.account")){
				isSubscribing=false;
			}else if (action.equals("action.fixbug.login.success")) {
				// The lookup is repeated only when the preferences report a signed-in account; a
				// raised isSubscribing is then handled in refreshSubscriptionState.
				if (accountHelper.isConnected()) {
					refreshSubscriptionState();
				}
			}
		}
	};
}
