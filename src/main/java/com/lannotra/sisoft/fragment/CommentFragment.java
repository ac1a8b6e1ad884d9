/*
 * Shows the comments of one video in a ListView whose header holds a text box and a send button,
 * and posts new comments. reloadComments fetches a first page on a BackgroundTask.
 * loadMoreComments fetches further pages when the list is scrolled to its end and comes to rest,
 * gated by canLoadMore and by a footer row that stays only while pages of 24 or more keep
 * arriving. Each new load cancels the task held in loadTask, so only the latest fetch updates the
 * list. Posting relies on broadcasts: a missing sign-in sends a request, a sign-in success resumes
 * the post, and a post success triggers a delayed refresh.
 */
package com.lannotra.sisoft.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.CommentListAdapter;
import com.lannotra.sisoft.format.BackgroundTask;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;
import com.lannotra.sisoft.utils.ytube.YoutubeComment;
import com.lannotra.sisoft.youtube.YouTubeService;

import java.util.ArrayList;

public class CommentFragment extends BaseInfoFragment implements View.OnClickListener, AbsListView.OnScrollListener {
	private CommentListAdapter adapter;
	private ListView commentList;
	private ProgressBar progressBar;
	private TextView noDataView;
	private View headerView;
	private View footerView;
	private InputMethodManager inputMethodManager;
	private Button sendButton;
	private EditText commentInput;
	private YouTubeService commentPoster;
	/**
	 * Holds the latest fetched page. Each reload or refresh replaces it with a new list rather
	 * than clearing it, and the list is handed to the adapter once the fetch ends.
	 */
	ArrayList<YoutubeComment> comments;
	private BackgroundTask loadTask;
	/**
	 * Set at the end of initViews. Until then reloadComments, refreshComments and loadMoreComments
	 * do nothing, because the views and services are not yet built.
	 */
	private boolean loaded=false;
	private boolean scrolledToEnd=false;
	/**
	 * Cleared when a page load starts and set again when it ends, so the scroll listener cannot
	 * start a second load of the same page. An early return in loadMoreComments leaves it false
	 * until the next reload or refresh.
	 */
	private boolean canLoadMore=false;
	private YoutubeApi commentService;
	private String videoId="";
	private AppPreferences prefs;
	/**
	 * One receiver handles video changes, sign-in results, sign-in cancel and comment-post
	 * success. Its actions are registered in registerReceivers.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A reload broadcast passes its VideoObject's id to setVideoId, which refetches only
			// when the id changed. Time-tick broadcasts match no branch and are ignored.
			if(action.equals("action.fixbug.reload.info.root")){
				VideoObject videoInfo= intent.getParcelableExtra("videoObject");
				setVideoId(videoInfo.getVideoId());
			}else if(action.equals("action.fixbug.login.success")){
				// A sign-in success posts the pending comment only if this fragment asked for the
				// sign-in.
				if(waitingForSignIn){
					postComment();
				}
			}else if(action.equals("action.fixbug.canceel.signin.account")){
				waitingForSignIn=false;
			}else if(action.equals("action.fixbug.add.comment.success")){
				progressBar.setVisibility(View.VISIBLE);
				refreshCommentsDelayed();
			}	
		}
	};
	
	@Override
	protected void initViews(View rootView) {
		commentService = new YoutubeApi(activity);
		prefs = new AppPreferences(activity);
		// An existing posting service is kept, so a rebuilt view reuses it.
		if(commentPoster == null)
			commentPoster = new YouTubeService( activity);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		comments= new ArrayList<YoutubeComment>();
		bindViews(rootView);	
		registerReceivers();
		// loaded must be true before reloadComments runs; otherwise its guard would skip the first
		// fetch.
		loaded=true;
		reloadComments();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_comment;
	}

	public void setVideoId(String videoId) {
		// videoId starts empty, so the first real id always triggers a load. Passing the same id
		// again does nothing.
		if(!this.videoId.equals(videoId)){
			this.videoId = videoId;
			reloadComments();
		}
	
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction("action.fixbug.reload.info.root");
		filter.addAction("action.fixbug.login.success");
		filter.addAction("action.fixbug.add.comment.success");
		filter.addAction("action.fixbug.canceel.signin.account");
		// From API 33 the receiver is registered as not exported. On older releases, senders must
		// hold AppPreferences.ACTIONS_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter, AppPreferences.ACTIONS_PERMISSION, null);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver was never registered, for example when
		// initViews did not run, so the error is only logged.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void bindViews(View rootView) {
		commentList=(ListView) rootView.findViewById(R.id.lvComment);	
		// The header is added before resetComments first calls setAdapter, because older ListView
		// versions reject headers added after an adapter is set.
		addHeaderView();
		progressBar=(ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		// The adapter is created here but attached to the list only in resetComments.
		adapter=new CommentListAdapter(activity, comments);
		commentList.setOnScrollListener(this);
		noDataView=(TextView) rootView.findViewById(R.id.tvNodata);
		noDataView.setText("");
	}

	private void resetComments() {
		if(progressBar.getVisibility()==View.GONE){
			progressBar.setVisibility(View.VISIBLE);
		}
		noDataView.setText("");
		showFooter();
		// Swapping in a new list and reattaching the adapter removes the old rows at once. The
		// footer is left hidden.
		comments=new ArrayList<YoutubeComment>();
		if(adapter!=null){
			adapter.setComments(comments);
			commentList.setAdapter(adapter);
		}
		hideFooter();
	}

	
	public void reloadComments(){
		comments = new ArrayList<YoutubeComment>();
		// Ids of three characters or fewer, including the initial empty one, are not fetched.
		if(loaded&& videoId!=null && videoId.length()>3){
			progressBar.setVisibility(View.VISIBLE);
			// Cancelling the previous task keeps an older fetch from overwriting this one's
			// result.
			if(loadTask!=null){
				loadTask.cancel();
			}
			resetComments();
			loadTask=new BackgroundTask(activity){
				@Override
				protected void doInBackground() {
					comments= commentService.fetchComments(videoId, prefs.getYoutubeApiKey());								
				}
				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					adapter.setComments(comments);
					canLoadMore=true;
					Log.e("HelperCommentFragment.getVideoComments()", "onPostExcute()----> : "+comments.size());
					if(comments.size()>0){
						noDataView.setText("");
					}
					else CommentFragment.this.noDataView.setText("No result");
					// The footer appears only for a page of 24 or more, marking that more may
					// follow. For example, 25 comments show it and 10 do not.
					if(comments.size() >= (25-1)){
						showFooter();
					}
					progressBar.setVisibility(View.GONE);
				}
			};
			this.loadTask.start();	
		}	
	}
	/**
	 * Unlike reloadComments, this neither checks the id length nor clears the rows first. The old
	 * comments stay visible until the new page replaces them.
	 */
	public void refreshComments(){
		comments=new ArrayList<YoutubeComment>();
		if(loaded){
			if(loadTask!=null){
				loadTask.cancel();
			}
			loadTask=new BackgroundTask(activity){
				@Override
				protected void doInBackground() {
					comments= commentService.fetchComments(videoId, prefs.getYoutubeApiKey());	
				}
				
				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setComments(comments);
					canLoadMore=true;
					if(comments.size()>0){
						noDataView.setText("");
					}
					else noDataView.setText("No result");
					if(comments.size() >= (25-1)){
						showFooter();
					}
				}
			};
			this.loadTask.start();	
		}	
	}
	
	public void loadMoreComments(){
		Log.e("HelperCommentFragment", "loadMoreComment()----> : ");
		canLoadMore=false;
		if(!loaded){
			return;
		}
		if(commentService==null){
			Log.e("HelperCommentFragment", "loadMoreComment()----> : 111111111");
			return;
		}
		// With fewer than 24 rows in the adapter, the first page was the last, so the footer is
		// dropped and nothing is fetched.
		if((25-1)>adapter.getCount()){
			Log.e("HelperCommentFragment", "loadMoreComment()----> :25-----2-----"+adapter.getCount());
			hideFooter();
			return;
		}
		if(loadTask!=null){
			loadTask.cancel();
		}
		loadTask=new BackgroundTask(activity){
			private ArrayList<YoutubeComment> moreComments= new ArrayList<YoutubeComment>();
			@Override
			protected void doInBackground() {
				// Relies on commentService keeping its own paging position from the last
				// fetchComments call. The adapter holds the comments list itself, so addComments on
				// the UI thread is what appends them.
				moreComments=commentService.fetchMoreComments();
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				adapter.addComments(moreComments);
				canLoadMore=true;
				// The footer is hidden once a page of fewer than 24 arrives: that was the last page.
				if((25-1)> moreComments.size()){
					hideFooter();
				}
			}
		};
		this.loadTask.start();
	}
	
	public void addHeaderView(){
		LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView=inflater.inflate(R.layout.header_comment, null, false);
		commentList.addHeaderView(headerView);
		sendButton=(Button) headerView.findViewById(R.id.btSend);
		sendButton.setOnClickListener(this);
		commentInput=(EditText) this.headerView.findViewById(R.id.editTextComment);
		// Returning false leaves the editor action to its default handling; it does not send the
		// comment.
		commentInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
	}
	
	/**
	 * Tracks whether footerView is attached, so showFooter never adds a second footer and
	 * hideFooter never removes one that is absent.
	 */
	private boolean footerShown=false;
	@SuppressLint("InflateParams") 
	public void showFooter(){
		if(!footerShown){
			LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView=inflater.inflate(R.layout.layout_footer, null, false);
			commentList.addFooterView(footerView);
			footerShown=true;
		}
	}
	public void hideFooter(){
		if(footerShown){
			commentList.removeFooterView(footerView);
			footerShown=false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The last row is visible when the first visible index plus the visible count reaches the
		// total, for example 20 + 5 == 25.
		if((firstVisibleItem + visibleItemCount)==totalItemCount){
			scrolledToEnd=true;
		}else
			scrolledToEnd=false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A load starts only when the scroll comes to rest with the last row showing and no load
		// in progress.
		if(scrolledToEnd && scrollState==SCROLL_STATE_IDLE && canLoadMore){
			loadMoreComments();
		}
	}

	/**
	 * Only the send button uses this listener. An empty box shows a toast. A signed-in user posts
	 * unless a post or sign-in is already pending. Anyone else gets the sign-in dialog.
	 */
	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(commentInput.getText().toString())) {
			DateFormatter.showToast(activity, "Please write a comment!");	
		}
		else {
			if(prefs.isConnected()){
				if(!waitingForSignIn){
					postComment();
				}
			}
			else showSignInDialog();
		}	
	}
	
	/**
	 * True while a sign-in requested here, or a post, is pending. It lets the login broadcast
	 * resume the post and blocks a second post. The Yes button and postComment set it; No, a
	 * cancel broadcast and the end of a post clear it.
	 */
	private boolean waitingForSignIn=false;
	public void showSignInDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog));
        builder.setTitle("Notification")
        .setMessage("Please signin google account!")
        .setCancelable(false)
        .setPositiveButton(getActivity().getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				waitingForSignIn=true;
				CommentFragment.this.activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
			}
		}).setNegativeButton(getActivity().getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				waitingForSignIn=false;
				dialog.cancel();
			}
		});
        builder.create().show();
	}

	
	private void postComment(){
		// Setting the flag first keeps further send taps from starting a second post.
		waitingForSignIn=true;
		hideKeyboard();
		noDataView.setText("");
		commentInput.setHint(activity.getResources().getString(R.string.hint_comment));
		commentInput.clearFocus();
		progressBar.setVisibility(View.VISIBLE);
		new BackgroundTask(activity){
			 boolean posted=false;
			@Override
			protected void doInBackground() {
				// The input still holds its text here; it is cleared only in onPostExecute, after
				// the post returns.
				posted=commentPoster.postComment(videoId, commentInput.getText().toString());	
			}
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				waitingForSignIn=false;
				commentInput.setText("");
				progressBar.setVisibility(View.GONE);
				if(posted){
					// The success broadcast reaches this fragment's own receiver, which shows the
					// progress bar and calls refreshCommentsDelayed.
					activity.sendBroadcast(new Intent("action.fixbug.add.comment.success"));
					DateFormatter.showToast(activity, "Add comment successed");	
				}
				else DateFormatter.showToast(activity, "Add comment failed");	
				
			}
		}.start();
	}
	/**
	 * Waits one second on a plain thread, then calls refreshComments from that same thread.
	 */
	public void refreshCommentsDelayed(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					refreshComments();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	

	public void hideKeyboard() {
		// Any failure, such as having no focused view to take a window token from, is swallowed
		// and the keyboard is left as it is.
		try {
			if (inputMethodManager != null && inputMethodManager.isActive())
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
}
