/*
 * Robolectric tests that start the app, tap rows to play videos through the bound
 * ServiceMusicPlayer, and check the player overlay, its more-menu, the background notification,
 * the video cache and error handling. The @Before step clears the cache thread's singleton and
 * makes every ShadowMediaPlayer report a 200 s duration and a 360-high picture. play starts the
 * app only on its first call, keeps it in app and top, then taps a row and waits until playing
 * confirms it. playing requires the service's current video, its STARTED state and the shadow
 * player's real playback to agree. Time moves only through tick on the main looper, so one-second
 * UI updates, track ends and delayed moves run when a test asks.
 */
package com.lannotra.sisoft;

import static com.lannotra.sisoft.TabSteps.click;
import static com.lannotra.sisoft.TabSteps.dialog;
import static com.lannotra.sisoft.TabSteps.ids;
import static com.lannotra.sisoft.TabSteps.pick;
import static com.lannotra.sisoft.TabSteps.press;
import static com.lannotra.sisoft.TabSteps.row;
import static com.lannotra.sisoft.TabSteps.rowMenu;
import static com.lannotra.sisoft.TabSteps.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.FavoriteVideoDao;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.database.SongPlaylistDao;
import com.lannotra.sisoft.utils.ytube.PlaybackNotifier;
import com.lannotra.sisoft.utils.ytube.ServiceMusicPlayer;
import com.lannotra.sisoft.utils.ytube.ServiceMusicPlayer.PlayerState;
import com.lannotra.sisoft.utils.ytube.VideoCacheThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The player overlay of LannoTraActivity driving the bound ServiceMusicPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {
	/**
	 * Null until play or a test sets it; play starts the app only while this is null, so one test
	 * can call play several times on one activity.
	 */
	LannoTraActivity app;
	ListView top;

	/** The device's part: each stream is a 200 s video with a picture; a fresh process (no download thread). */
	@Before
	public void device() {
		// Clears the singleton so a test sees no download thread left over from an earlier test.
		ReflectionHelpers.setStaticField(VideoCacheThread.class, "instance", null);
		// MediaInfo(200000, 0) gives every source a 200000 ms duration and no preparation delay;
		// the seek bar max of 200000 and the total time "03:20" come from this.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		// Sets the private videoHeight of each created shadow player to 360, so every stream
		// counts as having a picture.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ReflectionHelpers.setField(shadow, "videoHeight", 360));
	}

	/** Starts the app (or takes the started one) and taps a row of the Top tab (v27 PrankOffice v17 v01 v14 v09). */
	void play(int position) throws Exception {
		// First call only: starts the app and waits for the six Top rows before any tap.
		if (app == null) {
			app = startApp();
			top = app.findViewById(R.id.listview);
			waitFor(() -> top.getCount() == 6);
		}
		click(top, position);
		// ids(top) is read inside the wait, so it uses the list as it stands when playback is
		// checked.
		waitFor(() -> playing(ids(top).get(position)));
	}

	boolean playing(String id) {
		ServiceMusicPlayer player = service.get();
		// All four checks must hold: the current id matches, the state is STARTED, a mediaPlayer
		// exists, and the shadow reports real playback; a paused or unprepared player fails.
		return player.getCurrentVideo() != null && id.equals(player.getCurrentVideo().getVideoId())
				&& player.getState() == PlayerState.STARTED && media() != null && media().isReallyPlaying();
	}

	ShadowMediaPlayer media() {
		// Reads the service's private mediaPlayer field; it is null until the service has created
		// a player, and then media returns null.
		MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
		return player == null ? null : shadowOf(player);
	}

	static void tick(int seconds) {
		// idleFor moves the main looper's clock ahead and runs every delayed task that falls due,
		// so tick(201) carries a 200 s video past its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String text(int id) {
		return text(app.getWindow().getDecorView(), id);
	}

	/** The player's tabs: 0 the queue, 1 Info, 2 Comments. */
	View page(int page) {
		// The index picks a field name: 0 queueFragment, 1 infoFragment, 2 commentFragment; any
		// other index throws ArrayIndexOutOfBoundsException.
		return ((android.support.v4.app.Fragment) ReflectionHelpers.getField(app, new String[] {"queueFragment", "infoFragment",
				"commentFragment"}[page])).getView();
	}

	/** Opens the player's more-menu and taps the item that reads label. */
	void more(String label) {
		app.findViewById(R.id.button_more).performClick();
		// The popup's content view is a ListView whose items are the label strings compared below.
		ListView menu = (ListView) app.popupWindow.getContentView();
		int i = 0;
		while (!label.equals(menu.getItemAtPosition(i))) { // past the last item: label not in the menu
			i++;
		}
		// Clicks position i with id i, then idles so the work the item starts has run before the
		// caller checks it.
		menu.performItemClick(null, i, i);
		TabSteps.idle();
	}

	VideoObject stored(String id) {
		// Reads the stored row by video id; tests use its history and bookmark columns.
		return new FavoriteVideoDao(DatabaseManager.getDatabase(context), context).getVideoByYoutubeId(id);
	}

	static int commentCount(ListView list) {
		// The comment list has header or footer views, so its adapter is a HeaderViewListAdapter;
		// the wrapped count leaves those views out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void aTapPlaysTheListWithTimeQueueInfoCommentsAndHistory() throws Exception {
		app = startApp();
		top = app.findViewById(R.id.listview);
		// Switches the Top tab to its weekly list, which has 16 rows.
		app.findViewById(R.id.rb_thisweek).performClick();
		waitFor(() -> top.getCount() == 16);
		click(top, 0);
		waitFor(() -> playing("v25cucumber"));
		VideoObject video = service.get().getCurrentVideo();
		// The current video carries both the itag=22 and the itag=18 link, and the next assertion
		// shows the HD link is the one handed to the player.
		assertTrue(video.getHdUrl().contains("itag=22"));
		assertTrue(video.getUrl().contains("itag=18"));
		assertEquals(video.getHdUrl(), media().getSourceUri().toString());
		assertEquals("Cat Versus Cucumber", text(R.id.tv_title_play));
		tick(3);
		SeekBar seekBar = app.findViewById(R.id.seekbar_player);
		// The seek bar is updated on each one-second tick, so after tick(3) it may show any value
		// from 2000 to 3000 ms, e.g. 2500 ms shows as "00:02".
		int shown = seekBar.getProgress(); // as of the last one-second tick
		assertTrue(shown >= 2000 && shown <= 3000);
		assertEquals(String.format("00:%02d", shown / 1000), text(R.id.tv_current_time_play));
		// 200000 ms is 3 min 20 s, shown as "03:20".
		assertEquals("03:20", text(R.id.tv_total_time_play));
		assertEquals(200000, seekBar.getMax());

		ListView queue = page(0).findViewById(R.id.listview);
		// The queue holds the same ids, in the same order, as the tapped Top list.
		assertEquals(ids(top), ids(queue));
		int red = app.getResources().getColor(R.color.red);
		assertEquals(red, ((TextView) row(queue, 0).findViewById(R.id.tv_name)).getCurrentTextColor());

		View info = page(1);
		waitFor(() -> "Cat Versus Cucumber".equals(text(info, R.id.tvNameVideo)));
		// Joins the four info texts with "|" so one assertion checks them all.
		assertEquals("Views : 910,000|45,000|Daily Laughs|77,300 subscribers", text(info, R.id.tvViews) + "|"
				+ text(info, R.id.tvLikes) + "|" + text(info, R.id.tvChannel) + "|" + text(info, R.id.tvSubscribed));
		assertFalse(text(info, R.id.tvInfomation).isEmpty());
		assertTrue(text(info, R.id.tvDateAdded).matches("\\d\\d/\\d\\d/\\d{4}"));
		waitFor(() -> ((ImageView) info.findViewById(R.id.circularImageView)).getDrawable() != null);

		ListView comments = page(2).findViewById(R.id.lvComment); // the stand-in holds 27 for this video
		// The first page of comments holds 25; scrolling to the end loads the remaining 2, and
		// settle(200) shows that no further page follows.
		waitFor(() -> comments.getAdapter() != null && commentCount(comments) == 25);
		scrollToEnd(comments);
		waitFor(() -> commentCount(comments) == 27);
		settle(200); // and no more than those
		assertEquals(27, commentCount(comments));
		// Playing a video writes a positive history count to its stored row.
		assertTrue(stored("v25cucumber").getHistory() > 0);
	}

	@Test
	public void controlsPauseSkipEndRepeatShuffleSeekAndQueueTap() throws Exception {
		play(0);
		app.findViewById(R.id.bt_pause_play).performClick();
		waitFor(() -> service.get().getState() == PlayerState.PAUSED && !media().isReallyPlaying());
		app.findViewById(R.id.bt_pause_play).performClick();
		waitFor(() -> playing("v27"));
		app.findViewById(R.id.bt_next_play).performClick();
		waitFor(() -> playing("PrankOffice"));
		app.findViewById(R.id.bt_back_play).performClick();
		waitFor(() -> playing("v27"));

		// tick(201) passes the 200 s end, so completion moves to the next row, PrankOffice.
		tick(201); // the video ends
		waitFor(() -> playing("PrankOffice"));
		// Menu labels show the current setting, so "Shuffle OFF" is the item that turns shuffle
		// on.
		more("Shuffle OFF");
		assertTrue(settings.isRandom());
		// A random pick can be the same video again, so this loop plays through up to 20 tracks
		// until another one plays.
		for (int i = 0; i < 20 && playing("PrankOffice"); i++) { // another one at random (maybe the same again)
			tick(201);
			waitFor(() -> service.get().getState() == PlayerState.STARTED);
		}
		assertFalse(playing("PrankOffice"));
		more("Shuffle ON");
		// "Repeat OFF" sets repeat to 1, under which the ended video starts again and adds another
		// history entry.
		more("Repeat OFF");
		assertEquals(1, settings.getRepeat());
		String repeated = service.get().getCurrentVideo().getVideoId();
		int plays = settings.getCountHistory();
		tick(201);
		waitFor(() -> settings.getCountHistory() > plays && playing(repeated));

		SeekBar seekBar = app.findViewById(R.id.seekbar_player);
		// Calls the activity's seek bar listener methods directly to stand for a drag to 60000 ms.
		app.onStartTrackingTouch(seekBar);
		seekBar.setProgress(60000);
		app.onStopTrackingTouch(seekBar);
		waitFor(() -> service.get().getCurrentPosition() >= 60000);
		tick(1);
		// After one more tick the shown time is 01:00 or 01:01, depending on where the seek landed
		// within the second.
		assertTrue(text(R.id.tv_current_time_play).matches("01:0[01]"));

		// The third queue row is v17, the third Top row.
		click((ListView) page(0).findViewById(R.id.listview), 2);
		waitFor(() -> playing("v17"));
	}

	@Test
	public void qualitySwitchesTheSourceKeepsThePositionAndIsMarked() throws Exception {
		play(0);
		// After 5 s the quality change must resume from the last one-second tick, at least 4000
		// ms.
		tick(5);
		more("Quality: 360 SD");
		waitFor(() -> playing("v27") && media().getSourceUri().toString().contains("itag=18"));
		waitFor(() -> service.get().getCurrentPosition() >= 4000); // the position of the last one-second tick
		app.findViewById(R.id.button_more).performClick();
		ListView menu = (ListView) app.popupWindow.getContentView();
		// Menu rows 6 and 7 are the two quality items: the one in use is red, the other white.
		assertEquals(Color.RED, ((TextView) menu.getAdapter().getView(6, null, menu)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) menu.getAdapter().getView(7, null, menu)).getCurrentTextColor());
		app.popupWindow.dismiss();
		tick(2);
		more("Quality: 720 HD");
		waitFor(() -> playing("v27") && media().getSourceUri().toString().contains("itag=22"));
		// Two more seconds at the kept position give at least 6000 ms after switching back to HD.
		waitFor(() -> service.get().getCurrentPosition() >= 6000);
	}

	@Test
	public void backMinimisesToADraggableWindowOrClosesAndTheCloseButtonStops() throws Exception {
		// With adspace id 1, back minimises the player to a draggable window; later, with 0, back
		// closes it and ends playback.
		settings.setAdspaceId(1);
		play(0);
		View drag = app.findViewById(R.id.layout_drag), root = app.findViewById(R.id.layout_root_player);
		app.onBackPressed();
		assertEquals(View.VISIBLE, drag.getVisibility());
		int left = ((ViewGroup.MarginLayoutParams) root.getLayoutParams()).leftMargin;
		// A move from x 300 to x 200 shifts the window's left margin by -100; the y change is not
		// checked.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 250, 0));
		assertEquals(left - 100, ((ViewGroup.MarginLayoutParams) root.getLayoutParams()).leftMargin);
		assertTrue(playing("v27"));
		// Maximising hides the drag bar and shows the tab strip again; the close button hides the
		// player and ends the service.
		app.findViewById(R.id.img_maximum).performClick();
		assertEquals(View.GONE, drag.getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.layout_tapstrip).getVisibility());
		app.findViewById(R.id.img_closes).performClick();
		assertEquals(View.GONE, app.findViewById(R.id.layout_include_player).getVisibility());
		assertEquals(PlayerState.END, service.get().getState());

		settings.setAdspaceId(0);
		play(1);
		app.onBackPressed();
		assertEquals(View.GONE, app.findViewById(R.id.layout_include_player).getVisibility());
		assertEquals(PlayerState.END, service.get().getState());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheLockHoldsTheOrientationAndControlsHideAfterFourSeconds() throws Exception {
		play(0);
		View controls = app.findViewById(R.id.layout_center_player);
		assertEquals(View.VISIBLE, app.findViewById(R.id.button_lock).getVisibility());
		app.findViewById(R.id.button_lock).performClick();
		// The lock toggles the requested orientation between fixed landscape and sensor-driven.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
		app.findViewById(R.id.button_lock).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, app.getRequestedOrientation());
		// The controls are still shown 4 s after the lock taps and hidden by 6 s; a tap on the
		// surface shows them again.
		tick(4);
		assertEquals(View.VISIBLE, controls.getVisibility());
		tick(2);
		assertEquals(View.GONE, controls.getVisibility());
		app.findViewById(R.id.player_surface).performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	Notification notification() {
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first posted notification is checked; null when none is posted.
		return all.isEmpty() ? null : all.get(0);
	}

	/** Taps a button of the shown notification. */
	void notificationButton(int id) throws Exception {
		// Inflates the notification's RemoteViews into a real view so its button can be clicked,
		// then idles so the resulting work has run.
		notification().contentView.apply(context, null).findViewById(id).performClick();
		TabSteps.idle();
	}

	@Test
	public void backgroundPlayShowsTheNotificationWhoseButtonsActOnTheService() throws Exception {
		settings.setIsHd(1);
		settings.setAdspaceId(1);
		// Builds the activity through a controller so the test can pause, stop and restart it;
		// play(0) then reuses it because app is already set.
		ActivityController<LannoTraActivity> controller = Robolectric.buildActivity(LannoTraActivity.class).setup();
		app = controller.get();
		top = app.findViewById(R.id.listview);
		waitFor(() -> top.getCount() == 6);
		play(0);
		// Stopping the activity while playing posts the playback notification.
		controller.pause().stop();
		waitFor(() -> notification() != null);
		View view = notification().contentView.apply(context, null);
		// The notification shows the playing video's title and a loaded thumbnail.
		assertEquals("Top Ten Movie Moments", text(view, R.id.tvTitle));
		assertNotNull(((ImageView) view.findViewById(R.id.imageView1)).getDrawable());
		notificationButton(R.id.btnNext);
		waitFor(() -> playing("PrankOffice"));
		notificationButton(R.id.btnPrevious);
		waitFor(() -> playing("v27"));
		notificationButton(R.id.btnPlay);
		waitFor(() -> service.get().getState() == PlayerState.PAUSED);
		notificationButton(R.id.btnPlay);
		waitFor(() -> playing("v27"));
		// Each update loads the thumbnail on its own thread: coming back after they are done.
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
				.anyMatch(frame -> frame.getClassName().startsWith(PlaybackNotifier.class.getName()))));

		// Returning to the foreground removes the notification.
		controller.restart().resume();
		assertNull(notification());
		// With adspace id 1 the first back minimises the player, and the second opens the dialog
		// whose neutral button keeps playing in the background.
		app.onBackPressed();
		app.onBackPressed();
		assertEquals("Play in backgroud", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> notification() != null);
		// Close in the notification finishes the activity and ends the service.
		notificationButton(R.id.btnClose);
		assertTrue(app.isFinishing());
		assertEquals(PlayerState.END, service.get().getState());
	}

	@Test
	public void thePlayingVideoIsCachedMarkedPlayedFromTheFileAndDeleted() throws Exception {
		settings.setEnablePlayer(1);
		play(0); // played before, so its History row is there when the download (milliseconds here) ends
		play(1);
		// Turning downloads on here makes the next play of v27 cache its file.
		settings.setIsDown(1);
		play(0);
		waitFor(() -> service.get().getCurrentVideo().getCachedPath().contains("/VideosCacher/"));
		File file = new File(service.get().getCurrentVideo().getCachedPath());
		// The finished cache file is 64 KiB.
		assertEquals(64 * 1024, file.length());
		// A null source URI means the player now reads the cached file rather than a link.
		waitFor(() -> playing("v27") && media().getSourceUri() == null);
		SeekBar seekBar = app.findViewById(R.id.seekbar_player);
		assertTrue(seekBar.getSecondaryProgress() > 0);
		waitFor(() -> row(top, 0).findViewById(R.id.tv_cache).getVisibility() == View.VISIBLE);
		// A cached video refuses a quality change and says so in a toast.
		more("Quality: 360 SD");
		assertEquals("Can't change video quality.", ShadowToast.getTextOfLatestToast());

		play(1); // cached too (its download ends in milliseconds here, before the next tap)
		waitFor(() -> service.get().getCurrentVideo().getCachedPath().contains("/VideosCacher/") && playing(ids(top).get(1)));
		play(0);
		// Playing v27 again uses the cached file path as its data source, and the fully cached
		// file fills the secondary progress to the max.
		assertEquals(DataSource.toDataSource(file.getPath()), media().getDataSource());
		assertEquals(seekBar.getMax(), seekBar.getSecondaryProgress());
		// Deleting through the Top row menu removes the file and hides the row's cache mark.
		rowMenu(top, 0, R.id.layout_right, "Delete cached file");
		waitFor(() -> !file.exists());
		waitFor(() -> row(top, 0).findViewById(R.id.tv_cache).getVisibility() == View.GONE);

		settings.setIsDown(0);
		play(1); // a download of the video played before, ending only now, leaves this one as it is
		String own = service.get().getCurrentVideo().getCachedPath();
		// A download-success broadcast for the other video's id and path must not change the
		// playing video's cached path.
		Intent done = new Intent("action.fixbug.download.video.success");
		done.putExtra("youtubeId", ids(top).get(0));
		done.putExtra("linkSave", file.getPath());
		context.sendBroadcast(done);
		TabSteps.idle();
		assertEquals(own, service.get().getCurrentVideo().getCachedPath());
	}

	@Test
	public void cachingAVideoWithoutLinksEnds() throws Exception {
		// A video with no format and no url gives the cache thread no link to fetch.
		VideoObject video = new VideoObject(); // no format, no url
		video.setVideoId("v27");
		VideoCacheThread cache = VideoCacheThread.getInstance(context);
		cache.startCaching(video);
		// Waits up to 2000 ms; the alive check is read before setRunning(false) stops the thread,
		// so the thread is told to stop even when the assertion fails.
		cache.join(2000);
		boolean ended = !cache.isAlive();
		cache.setRunning(false);
		assertTrue(ended);
	}

	@Test
	public void moreMenuTogglesFavouriteAddsToAPlaylistSharesAndOpensTheRingtonePage() throws Exception {
		play(0);
		more("Add to Favorite");
		// Each favourite change asks for confirmation; the stored bookmark turns positive, then
		// back to 0.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(stored("v27").getBookmark() > 0);
		more("Delete from Favorite");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, stored("v27").getBookmark());

		more("Add to Playlist");
		pick("Quick list");
		press(AlertDialog.BUTTON_POSITIVE);
		// The first local playlist is Quick list, which exists from the start.
		int quickList = new PlaylistDao(DatabaseManager.getDatabase(context)).getLocalPlaylists().get(0).getId();
		assertTrue(new SongPlaylistDao(DatabaseManager.getDatabase(context)).isSongInPlaylist(quickList, "v27"));

		more("Share Video");
		// Share starts a chooser that wraps the send intent under EXTRA_INTENT.
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals("https://www.youtube.com/watch?v=v27",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		more("Download Ringtone");
		// Download Ringtone opens its page with an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	/** From here on no stream links can be had: get_video_info points at a port where nothing answers. */
	void noLinks() {
		// Port 1 on the loopback address, so each info fetch fails.
		settings.setInfo("http://127.0.0.1:1/get_video_info?video_id=");
	}

	@Test
	public void aPlayerErrorOffersFeedbackAndAVideoWithoutLinksMovesOnOnlineOrOffline() throws Exception {
		play(0);
		// Fires the shadow player's error listener with a server-died code; the app answers with a
		// Feedback dialog whose positive button starts a mail chooser.
		media().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0); // the device's player fails
		TabSteps.idle();
		assertEquals("Feedback", shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());

		noLinks();
		click(top, 2); // fetched, refetched, then after 5 s the next one
		waitFor(() -> "v17".equals(service.get().getRequestedVideo().getVideoId()));
		// Restoring the info link before the 5 s pass lets the next video, v01, get its links and
		// play.
		pointAt(settings, server.getBaseUrl()); // the next one has its links again
		tick(5);
		waitFor(() -> playing("v01"));
		assertEquals("No Network Available. Please check your internet", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		noLinks();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(top, 4); // offline: no refetch, after 5 s the next one
		waitFor(() -> "v14".equals(service.get().getRequestedVideo().getVideoId()));
		// Restores the network and the info link so the next video, v09, plays after the 5 s.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		pointAt(settings, server.getBaseUrl());
		tick(5);
		waitFor(() -> playing("v09"));
		assertEquals("No Network Available. Please check your internet", ShadowToast.getTextOfLatestToast());
	}
}
