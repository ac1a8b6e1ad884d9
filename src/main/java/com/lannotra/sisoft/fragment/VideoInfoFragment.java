/*
 * Shows one video's details and lets the user like it, dislike it and subscribe to its channel.
 * initViews builds the loaders, and bindViews wires the views and receiver and then calls refresh,
 * which loads details on a BackgroundTask worker and draws them when the load completes. A like,
 * dislike or subscribe tap first sets a pending flag. If the session is not connected, a sign-in
 * dialog appears and the flag stays set, so the refresh after a login-success broadcast resumes
 * the action. App broadcasts update the subscription state, replace the video or clear state on
 * logout, and onDestroy unregisters the receiver.
 */
package com.lannotra.sisoft.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.format.MessageUtils;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;
import com.lannotra.sisoft.youtube.YouTubeService;
import com.lannotra.sisoft.image.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoInfoFragment extends BaseInfoFragment implements OnClickListener {

    // Views
    private TextView                    titleText;
    private TextView                    viewsText;
    private TextView                    likesText;
    private TextView                    dislikesText;
    private TextView                    channelText;
    private TextView                    subscribedText;
    private TextView                    infoText;
    private TextView                    categoryText;
    private TextView                    dateAddedText;

    private ImageView                   thumbImage;
    private ImageView                   likeButton;
    private ImageView                   dislikeButton;
    private ImageView                   channelImage;

    private Button                      subscribeButton;
    private ScrollView                  scrollView;
    private ProgressBar                 progressBar;

    private LinearLayout                layoutLike;
    private LinearLayout                layoutDislike;
    /**
     * Set only at the end of bindViews; until then refresh and showVideoInfo do nothing, because
     * the view fields are still null.
     */
    private boolean                     viewReady       = false;

    // Video Object. Contains most info for display (see also VideoObject)
    private VideoObject                 videoObject     = new VideoObject();
    /**
     * Fetches the details that refresh puts into videoObject; a new one is built on every
     * initViews.
     */
    private YoutubeApi                  youtubeLoader;

    // Subscription data:
    private YouTubeService              subscriptionManager;
    /**
     * Each pending flag marks a tapped action that has not finished, and onClick ignores repeat
     * taps while it is set. The flag is cleared by the action's onPostExecute, the sign-in
     * dialog's No button, the cancel-sign-in broadcast, or refresh when the state already matches.
     */
    private boolean                     subscribePending    = false;
    private boolean                     likePending         = false;
    private boolean                     dislikePending      = false;

    /**
     * Parses the date string kept in VideoObject.getDateAdded(). displayDateFormat formats it for
     * display, so "2020-03-05" shows as "05/03/2020".
     */
    private SimpleDateFormat            inputDateFormat  = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat            displayDateFormat  = new SimpleDateFormat("dd/MM/yyy");

    /**
     * Last known subscription state, written by refresh's worker, the receiver and setSubscribed;
     * toggleSubscribe reads it to choose between subscribe and unsubscribe.
     */
    private boolean                     subscribed          = false;
    /**
     * Created in bindViews; isConnected() decides whether an action runs at once or goes through
     * sign-in first.
     */
    private AppPreferences              loginSession;
    private ImageLoader                 imageLoader;

    @Override
    protected int getLayoutId() {
        return R.layout.child_info_fragment;
    }

    @Override
    protected void initViews(View view) {

        // subscriptionManager is kept if it already exists, so a recreated view reuses it, while
        // the other helpers are rebuilt each time.
        youtubeLoader = new YoutubeApi(activity);
        if (subscriptionManager == null)
            subscriptionManager = new YouTubeService(activity);

        imageLoader = new ImageLoader(activity);
        // bindViews ends by calling refresh, so the loaders must be assigned before it.
        bindViews(view);
    }

    private void bindViews(View view) {
        scrollView      = (ScrollView) view.findViewById(R.id.scrollView);
        // Stays hidden until showVideoInfo has data; the progress bar is shown in the meantime.
        scrollView.setVisibility(View.GONE);

        // Likes:
        layoutLike      = (LinearLayout) view.findViewById(R.id.layoutLike);
        layoutDislike   = (LinearLayout) view.findViewById(R.id.layoutDislike);

        titleText       = (TextView) view.findViewById(R.id.tvNameVideo);
        viewsText       = (TextView) view.findViewById(R.id.tvViews);
        likesText       = (TextView) view.findViewById(R.id.tvLikes);
        dislikesText    = (TextView) view.findViewById(R.id.tvDislikes);
        channelText     = (TextView) view.findViewById(R.id.tvChannel);
        subscribedText  = (TextView) view.findViewById(R.id.tvSubscribed);
        infoText        = (TextView) view.findViewById(R.id.tvInfomation);
        categoryText    = (TextView) view.findViewById(R.id.tvCategory);
        dateAddedText   = (TextView) view.findViewById(R.id.tvDateAdded);

        likeButton      = (ImageView) view.findViewById(R.id.btLike);
        dislikeButton   = (ImageView) view.findViewById(R.id.btDislike);


        thumbImage      = (ImageView)view.findViewById(R.id.imgThumb);
        channelImage    = (ImageView)view.findViewById(R.id.circularImageView);

        progressBar     = (ProgressBar)view.findViewById(R.id.progressBar);
        subscribeButton = (Button) view.findViewById(R.id.btSubscribe);
        // The fragment listens to all three tap targets, and onClick tells them apart by view id.
        subscribeButton.setOnClickListener(this);

        layoutDislike.setOnClickListener(this);
        layoutLike.setOnClickListener(this);

        // Must be set before refresh, whose worker reads isConnected().
        loginSession    = new AppPreferences(activity);
        registerReceivers();
        // viewReady turns true only after every field above is bound, which lets refresh run.
        viewReady       = true;
        refresh();
    }

    /**
     * Handles app broadcasts by exact action string. Any other action, such as the time tick in
     * the filter, matches no branch and is ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.fixbug.reload.subscription.account")) {
                // The extra defaults to false when it is missing.
                subscribed = intent.getBooleanExtra("isSubscribeKey",false);
                subscribePending = false;
                setSubscribed(subscribed);
            } else if (action.equals("action.fixbug.reload.info.root")) {
                subscribePending = false;
                // The whole video is replaced by the one carried in the intent and then reloaded.
                videoObject = intent.getParcelableExtra("videoObject");
                refresh();
            } else if (action.equals("action.fixbug.logout.account")) {
                // An empty subscription id and rating "none" make the redraw show no subscription
                // and no selected like button.
                videoObject.setSubscriptionId("");
                subscribed = false;
                videoObject.setMyRating("none");
                refresh();

            } else if (action.equals("action.fixbug.canceel.signin.account")) {
                // Sign-in was abandoned, so queued actions are dropped; the view is not reloaded.
                subscribePending = false;
                likePending = false;
                dislikePending = false;

            } else if (action.equals("action.fixbug.login.success")) {
                // refresh reruns the pending checks in onPostExecute, which resumes any action
                // queued before sign-in.
                if (loginSession.isConnected()) {
                    refresh();
                }
            }
        }
    };

    /**
     * Reloads the details only when the view is bound and a video id is set. Example: after a like
     * tap while signed out, likePending is true. Once the load finishes, the like is sent unless
     * getMyRating() is already "like", in which case only the buttons are redrawn.
     */
    public void refresh() {
        if (viewReady && videoObject.getVideoId() != null) {
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

        new BackgroundTask(activity) {
                // Set by the worker and read in onPostExecute; it holds the loaded copy, separate
                // from videoObject until onPostExecute adopts it.
                VideoObject details;

                @Override
                protected void doInBackground() {

                    // Runs off the UI thread. onPostExecute() puts a non-null result in place of
                    // videoObject; a null one (failed load) keeps the video as it was.
                    details = youtubeLoader.loadVideoDetails(activity,videoObject);
                    if (details == null) {
                        return;
                    }

                    // Subscription and rating are fetched only for a connected session; when
                    // signed out, subscribed is forced to false.
                    if (loginSession.isConnected()) {
                        subscribed = subscriptionManager.findSubscription(details);
                        subscriptionManager.loadRating(details);
                    } else {
                        subscribed = false;
                    }
                }

                @Override
                protected void onPostExecute() {

                    super.onPostExecute();

                    if (details != null) {
                        videoObject = details;
                        showVideoInfo(videoObject);
                        setSubscribed(subscribed);
                        // A subscribe queued before sign-in runs now only if the channel is not
                        // already subscribed; otherwise the flag is just cleared.
                        if (subscribePending) {
                            if (!subscribed) {
                                toggleSubscribe();
                            } else {
                                setSubscribed(subscribed);
                                subscribePending = false;
                            }
                        }
                        if (likePending) {
                            // getMyRating() is compared directly, so it must not be null at this
                            // point.
                            if (!videoObject.getMyRating().equals("like")) {
                                likeVideo(videoObject);
                            } else {
                                updateLikeButtons(videoObject.getMyRating());
                                likePending = false;
                            }
                        }
                        // Works like the like case: the dislike is sent unless the video is
                        // already disliked.
                        if (dislikePending) {
                            if (!videoObject.getMyRating().equals("dislike")) {
                                dislikeVideo(videoObject);
                            } else {
                                updateLikeButtons(videoObject.getMyRating());
                                dislikePending = false;
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Draws every field of the given video and reveals the scroll view; an empty video id leaves
     * the progress bar showing.
     */
    private void showVideoInfo(VideoObject videoObject) {
        if (viewReady) {
            if (!TextUtils.isEmpty(videoObject.getVideoId())) {

                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

                imageLoader.displayImage(videoObject.getThumbnailUrl(),thumbImage,-1);


                imageLoader.displayImage(videoObject.getChannelThumbnailUrl(),channelImage,-1);

                // The "" + prefix turns whatever each getter returns into a String, so setText
                // always gets text.
                titleText.setText("" + videoObject.getTitle());
                viewsText.setText("Views : " + NumberFormatter.format(videoObject.getViewCount()));
                likesText.setText("" + NumberFormatter.format(videoObject.getLikeCount()));
                dislikesText.setText("" + NumberFormatter.format(videoObject.getDislikeCount()));
                channelText.setText("" + videoObject.getChannelName());
                subscribedText.setText("" + NumberFormatter.format(videoObject.getSubscriberCount()) +" subscribers");
                infoText.setText("" + videoObject.getDescription());
                categoryText.setText("" + videoObject.getCategoryName());

                String date = null;

                // If the stored date does not match yyyy-MM-dd, the exception is logged and date
                // stays null, so the text below reads "null".
                try {
                    Date dateAdded = inputDateFormat.parse(videoObject.getDateAdded());
                    date = displayDateFormat.format(dateAdded);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                dateAddedText.setText("" + date);

                updateLikeButtons(videoObject.getMyRating());
            }
        }
    }

    /**
     * Selects at most one of the two buttons to match the rating. status must be non-null, and any
     * value other than "none", "like" or "dislike" leaves both buttons as they were.
     */
    private void updateLikeButtons(String status) {
        if (status.equals("none")) {
            likeButton.setSelected(false);
            dislikeButton.setSelected(false);

        } else if (status.equals("like")) {
            likeButton.setSelected(true);
            dislikeButton.setSelected(false);

        } else if (status.equals("dislike")) {
            likeButton.setSelected(false);
            dislikeButton.setSelected(true);

        }
    }

    /**
     * refresh loads the new video only once the view is ready; before that, the refresh at the end
     * of bindViews picks it up.
     */
    public void setVideoObject(VideoObject videoObject) {
        this.videoObject = videoObject;
        refresh();
    }

    @Override
    public void onClick(View v) {
        // Each case sets its pending flag before acting. When signed out, the flag stays set
        // through the sign-in dialog so the refresh after login can finish the action.
        switch (v.getId()) {

            case R.id.layoutLike:
                if (!likePending) {
                    likePending = true;
                    if (loginSession.isConnected()) {
                        likeVideo(videoObject);
                    } else {
                        showSignInDialog();
                    }
                }
                break;

            case R.id.layoutDislike:
                if (!dislikePending) {
                    dislikePending = true;
                    if (loginSession.isConnected()) {
                        dislikeVideo(videoObject);
                    } else {

                        showSignInDialog();
                    }
                }
                break;

            case R.id.btSubscribe:
                if (!subscribePending) {
                    subscribePending = true;
                    if (loginSession.isConnected()) {
                        toggleSubscribe();
                    } else {
                        showSignInDialog();
                    }
                }

                break;
        }
    }

    /**
     * Yes broadcasts a sign-in request and keeps the pending flags; No clears all three so the
     * next tap starts over.
     */
    public void showSignInDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper (activity, android.R.style.Theme_Holo_Dialog));
        alertDialogBuilder.setTitle("Notification").setMessage("Please signin google account!")
                .setCancelable(false).setPositiveButton(getActivity().getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        activity.sendBroadcast(new Intent("action.fixbug.signin.account"));

                    }
                }).setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                subscribePending = false;
                likePending = false;
                dislikePending = false;

                dialog.cancel();
            }
        });

        alertDialogBuilder.create().show();
    }


    private void registerReceivers() {
        // The filter starts with the system time tick, which onReceive ignores, and then adds the
        // app's own actions.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        intentFilter.addAction("action.fixbug.reload.subscription.account");
        intentFilter.addAction("action.fixbug.reload.info.root");
        intentFilter.addAction("action.fixbug.login.success");
        intentFilter.addAction("action.fixbug.canceel.signin.account");
        intentFilter.addAction("action.fixbug.logout.account");
        // From Android 13 a runtime receiver must declare whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits delivery to this app. On older versions, senders must
        // instead hold ACTIONS_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(actionReceiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the failure is caught and logged.
        try{getActivity().unregisterReceiver(actionReceiver);}catch(Exception ex){ex.printStackTrace();}

    }


    /**
     * Stores the state and picks the button drawable. When signed out the normal drawable is
     * forced, though the field keeps the value passed in.
     */
    private void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        if(subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }

        if (!loginSession.isConnected()) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }

    }

    /**
     * Subscribes on a worker, then on the UI thread reports the result, broadcasts the new state
     * on success, and always clears subscribePending.
     */
    private void subscribe(final VideoObject video) {
        progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(activity) {
            boolean success = false;

            @Override
            protected void doInBackground() {

                success = subscriptionManager.subscribe(video);

                try {
                    // This sleeps on the worker for 1 s before the result is shown.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                progressBar.setVisibility(View.GONE);

                if (success) {

                    MessageUtils.show(activity, "Subscribed");
                    setSubscribed(success);
                    Intent intent = new Intent("action.fixbug.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", success);
                    // Other listeners, this fragment's own receiver included, get the new state
                    // through this broadcast.
                    activity.sendBroadcast(intent);

                } else {

                    MessageUtils.show(activity, "Subscribe failed");

                }

                subscribePending = false;
            }
        }.start();
    }

    /**
     * Asks before unsubscribing. Yes starts unsubscribe, which clears subscribePending when it
     * finishes, and No clears it at once.
     */
    public void confirmUnsubscribe(final VideoObject video) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper (activity, android.R.style.Theme_Holo_Dialog));
        alertDialogBuilder.setTitle("Notification").setMessage("You want Unsubscribe this channel?")
                .setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        unsubscribe(video);

                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                subscribePending = false;
                dialog.cancel();
            }
        });

        alertDialogBuilder.create().show();

    }

    /**
     * Uses the cached subscribed flag: when not subscribed it subscribes at once, and when
     * subscribed it asks for confirmation first.
     */
    private void toggleSubscribe() {
        if (!subscribed) {
            subscribe(videoObject);

        } else {
            confirmUnsubscribe(videoObject);
        }
    }

    /**
     * Unsubscribes using the subscription id held in video, then reports the result and always
     * clears subscribePending.
     */
    private void unsubscribe(final VideoObject video) {
        progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(activity) {

            boolean success = false;

            @Override
            protected void doInBackground() {
                // Logout clears the subscription id to "".
                success = subscriptionManager.unsubscribe(video.getSubscriptionId());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (success) {

                    MessageUtils.show(activity, "Unsubscribe");

                    // On success the fragment is no longer subscribed, so this passes false. The
                    // broadcast below passes false for the same reason.
                    setSubscribed(!success);

                    Intent intent = new Intent("action.fixbug.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", !success);
                    activity.sendBroadcast(intent);


                } else {
                    MessageUtils.show(activity, "Fail. Please try again!");
                }

                subscribePending = false;
            }
        }.start();
    }

    /**
     * Sends a like, then redraws the counts and buttons on success; likePending is cleared
     * whatever the result.
     */
    private void likeVideo(final VideoObject video) {
        progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(activity) {
            boolean success = false;

            @Override
            protected void doInBackground() {
                success = subscriptionManager.likeVideo(video);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (success) {
                    refreshCounts();
                }
                likePending = false;
            }
        }.start();
    }

    /**
     * Sends a dislike, then redraws the counts and buttons on success; dislikePending is cleared
     * whatever the result.
     */
    private void dislikeVideo(final VideoObject video) {
        progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(activity) {
            boolean success = false;

            @Override
            protected void doInBackground() {
                success = subscriptionManager.dislikeVideo(video);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (success) {
                    refreshCounts();
                }
                dislikePending = false;
            }
        }.start();
    }

    /**
     * Redraws the like and dislike counts and the button states from videoObject as it stands,
     * without reloading it.
     */
    private void refreshCounts() {
        likesText.setText("" + NumberFormatter.format(videoObject.getLikeCount()));
        dislikesText.setText("" + NumberFormatter.format(videoObject.getDislikeCount()));
        updateLikeButtons(videoObject.getMyRating());
    }
}
