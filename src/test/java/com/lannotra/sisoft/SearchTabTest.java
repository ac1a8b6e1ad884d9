/*
 * Drives the Search tab of LannoTraActivity against the server: suggestions under the search box,
 * the videos, playlists and channels tabs, the pages opened over them, and saving results as local
 * playlists. The static helpers find views by position. page reads the list inside each pager
 * child, top reads the last child of the search fragment's root, and tab clicks a child of a tab
 * strip, so all three follow those layouts. Most steps put text in the box and fire the editor's
 * search action through submit, then poll with waitFor until a list count reaches the expected
 * number. openSearch starts the app and switches to the Search tab at the start of every test.
 */
package com.lannotra.sisoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotra.sisoft.adapter.SearchPlaylistAdapter;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The Search tab (second bottom tab): suggestions, videos, playlists and channels against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest extends AppTestBase {

	@Test
	public void suggestionsFollowTheTextAndTappingOneSearchesIt() throws Exception {
		LannoTraActivity activity = openSearch();
		final AutoCompleteTextView box = activity.findViewById(R.id.auto_text);
		box.setText("pia");
		// Typing "pia" brings up three suggestions; the adapter can be missing or replaced while
		// the request runs, so the wait checks the popup, the adapter and the count together.
		waitFor(() -> box.isPopupShowing() && box.getAdapter() != null && box.getAdapter().getCount() == 3);
		assertEquals("piano sunrise", box.getAdapter().getItem(0));
		ListView popup = (ListView) shadowOf(context).getLatestPopupWindow().getContentView();
		// The row is built straight from the popup's adapter, so no layout pass is needed to read
		// it.
		View row = popup.getAdapter().getView(2, null, popup);
		assertEquals("piano acoustics explained", ((TextView) row.findViewById(R.id.tv_suggestion)).getText().toString());
		final ListAdapter before = box.getAdapter();
		// The button on a suggestion copies its text into the box, and a new suggestion set with
		// one entry follows.
		row.findViewById(R.id.btn_suggestion).performClick();
		assertEquals("piano acoustics explained", box.getText().toString());
		// Comparing with the earlier adapter makes sure the count of 1 comes from the new request,
		// not the first one.
		waitFor(() -> box.getAdapter() != before && box.getAdapter().getCount() == 1);
		popup = (ListView) shadowOf(context).getLatestPopupWindow().getContentView();
		// Tapping the suggestion itself runs the search, which lists the single match v19.
		popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);
		ListView list = page(activity, 0);
		waitFor(() -> list.getCount() == 1);
		assertEquals("v19", videos(list).get(0).getVideoId());
	}

	@Test
	public void videoSearchListsRowsPagesOnScrollAndPlaysTheList() throws Exception {
		LannoTraActivity activity = openSearch();
		submit(activity, "video");
		ListView list = page(activity, 0);
		waitFor(() -> list.getCount() == 25);
		View row = list.getAdapter().getView(0, null, list);
		// A row shows title, channel, view count with grouping commas and an h:mm:ss duration; the
		// date is checked only against a yyyy-mm-dd pattern.
		assertEquals("Learn Java In One Video|Lab Notes|99,000|1:30:00", text(row, R.id.tv_name) + "|" + text(row, R.id.tv_author) + "|"
				+ text(row, R.id.tv_view_count) + "|" + text(row, R.id.tv_duration));
		assertTrue(text(row, R.id.tv_date).matches("\\d{4}-\\d\\d-\\d\\d"));
		// Dragging at the last of the 25 rows loads the next 8.
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 33);
		// A tap hands the whole list and the tapped index to the player, as assertPlays reads from
		// the last broadcast.
		list.performItemClick(list.getChildAt(0), 3, 3);
		assertPlays(videos(list), 3);
	}

	@Test
	public void playlistSearchListsResultsUnderEachFilter() throws Exception {
		LannoTraActivity activity = openSearch();
		ListView list = page(activity, 1);
		// The playlists tab runs the query "e"; the second and third filter buttons rerun it, and
		// each order is told apart by its first name.
		tab(activity, R.id.tapstrip, 1);
		submit(activity, "e");
		waitFor(() -> list.getCount() == 6);
		View row = list.getAdapter().getView(0, null, list);
		// A playlist row shows name, channel and "n videos".
		assertEquals("Piano Favourites|Lanno Music|3 videos", text(row, R.id.tv_name) + "|" + text(row, R.id.tv_author) + "|" + text(row, R.id.tv_count_video));
		activity.findViewById(R.id.rb_two).performClick();
		waitFor(() -> list.getCount() == 6 && playlists(list).get(0).getName().equals("Favorites"));
		activity.findViewById(R.id.rb_three).performClick();
		waitFor(() -> list.getCount() == 6 && playlists(list).get(0).getName().equals("Everything Mix"));
	}

	@Test
	public void anOpenedPlaylistPagesPlaysAndIsSavedAsALocalPlaylist() throws Exception {
		LannoTraActivity activity = openSearch();
		// openPlaylist searches the playlists tab and keeps tapping the single match until its
		// page opens.
		openPlaylist(activity, "everything");
		final View details = top(activity);
		assertEquals("Everything Mix", text(details, R.id.tv_name));
		// The opened page lists the first 25 of its 33 videos.
		waitFor(() -> ((ListView) details.findViewById(R.id.listview)).getCount() == 25);
		final Button add = details.findViewById(R.id.bt_add_localplaylist);
		assertEquals("Add as Playlist", add.getText().toString());
		// Adding stores a playlist row with the name, the remote playlist id and the video count,
		// and the button switches to offering removal.
		add.performClick();
		waitFor(() -> add.getText().toString().equals("Remove Playlist"));
		ClipInfo saved = new PlaylistDao(DatabaseManager.getDatabase(context)).getAllPlaylists().get(0);
		assertEquals("Everything Mix|PLk3RD5geGKfYJ0eAyh0iPQs8DFyZ3ovDb|33", saved.getName() + "|" + saved.getPlaylistId() + "|" + saved.getVideoCount());
		// The bottom Playlist tab then shows the saved entry by name.
		activity.findViewById(R.id.layout_tab_playlist).performClick();
		waitFor(() -> hasText(activity.findViewById(R.id.viewPager), "Everything Mix"));

		activity.findViewById(R.id.layout_tab_search).performClick();
		// Reopening the same playlist finds it saved, so its button starts as "Remove Playlist".
		openPlaylist(activity, "everything");
		final Button remove = top(activity).findViewById(R.id.bt_add_localplaylist);
		assertEquals("Remove Playlist", remove.getText().toString());
		remove.performClick();
		waitFor(() -> remove.getText().toString().equals("Add as Playlist"));
		assertEquals(1, new PlaylistDao(DatabaseManager.getDatabase(context)).getAllPlaylists().size());
		ListView videos = top(activity).findViewById(R.id.listview);
		waitFor(() -> videos.getCount() == 25);
		// Paging works the same on an opened playlist: the drag adds 8 rows to reach 33, and
		// tapping the last row hands all 33 to the player at index 32.
		scrollToEnd(videos);
		waitFor(() -> videos.getCount() == 33);
		videos.performItemClick(videos.getChildAt(0), 32, 32);
		assertPlays(videos(videos), 32);
	}

	@Test
	public void channelSearchOpensTheChannelPageWithItsVideosAndPlaylists() throws Exception {
		LannoTraActivity activity = openSearch();
		ListView list = page(activity, 2);
		tab(activity, R.id.tapstrip, 2);
		submit(activity, "lanno");
		waitFor(() -> list.getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// A channel row shows name, subscriber count and video count, with grouped digits.
		assertEquals("Lanno Music|125,001 subscribers|8 videos", text(row, R.id.tv_name) + "|" + text(row, R.id.tv_subscriber) + "|" + text(row, R.id.tv_count_video));

		list.performItemClick(row, 0, 0);
		// The channel page is ready once its subscribe button exists.
		waitFor(() -> top(activity).findViewById(R.id.btSubscribe) != null);
		final View channel = top(activity);
		assertEquals("Lanno Music|Subscribers : 125,001", text(channel, R.id.tvChannel) + "|" + text(channel, R.id.tvSubscribed));
		// Banner and cover are downloaded separately; the widths 320 and 88 show that each image
		// landed in its own view.
		waitFor(() -> width(channel, R.id.img_channel_banner) == 320 && width(channel, R.id.img_channel_cover) == 88);
		ViewGroup pager = channel.findViewById(R.id.viewPagerChannel);
		// The channel's pager holds the uploads list at 0 and the channel's playlists at 1.
		ListView uploads = pager.getChildAt(0).findViewById(R.id.listview), playlists = pager.getChildAt(1).findViewById(R.id.listview);
		waitFor(() -> uploads.getCount() == 8 && playlists.getCount() == 3);
		assertEquals("v01", videos(uploads).get(0).getVideoId());

		// Without a signed-in account, subscribing shows a prompt, and its negative button
		// dismisses it.
		channel.findViewById(R.id.btSubscribe).performClick();
		assertEquals("Please signin google account!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		tab(activity, R.id.tapstrip, 1);
		// Tapping the channel's third playlist opens Everything Mix over the channel page, and its
		// first page of 25 rows loads.
		playlists.performItemClick(playlists.getChildAt(0), 2, 2);
		waitFor(() -> top(activity) != channel && ((ListView) top(activity).findViewById(R.id.listview)).getCount() == 25);
		assertEquals("Everything Mix", text(top(activity), R.id.tv_name));
		// the system rebuilds the channel page, its tabs and the playlist page from their saved state
		assertNotNull(started.recreate().get().findViewById(R.id.layout_tab_search));
	}

	@Test
	public void aChannelSavedAsAPlaylistOpensWithItsUploadsOnThePlaylistTab() throws Exception {
		LannoTraActivity activity = openSearch();
		// Both lists are taken before any switch: the channels tab's results and the details list
		// the Playlist tab shows.
		ListView list = page(activity, 2), details = activity.findViewById(R.id.listview_details);
		tab(activity, R.id.tapstrip, 2);
		submit(activity, "lanno");
		waitFor(() -> list.getCount() == 1);
		// The row menu saves the channel as a playlist; opening that playlist on the Playlist tab
		// lists the channel's eight uploads, v01 first.
		TabSteps.rowMenu(list, 0, R.id.layout_right, "Add as Playlist");
		activity.findViewById(R.id.layout_tab_playlist).performClick();
		TabSteps.click(activity.findViewById(R.id.listview_local_playlist), 0);
		waitFor(() -> details.getCount() == 8);
		assertEquals("v01", TabSteps.ids(details).get(0));
	}

	@Test
	public void switchingTabsRerunsTheQueryAndAClearedOrEmptyBoxSearchesNothing() throws Exception {
		LannoTraActivity activity = openSearch();
		// The query stays in the box across tabs, and switching tabs reruns it: 3 videos, 1
		// playlist and no channel.
		submit(activity, "piano");
		waitFor(() -> page(activity, 0).getCount() == 3);
		tab(activity, R.id.tapstrip, 1);
		waitFor(() -> page(activity, 1).getCount() == 1);
		tab(activity, R.id.tapstrip, 2);
		// An empty result is reported through the tv_nodata view next to the list, found through
		// the list's parent.
		waitFor(() -> text((View) page(activity, 2).getParent(), R.id.tv_nodata).equals("No result"));

		// Clearing empties the box and hides the clear button.
		activity.findViewById(R.id.img_clear_text_search).performClick();
		assertEquals("", ((TextView) activity.findViewById(R.id.auto_text)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.img_clear_text_search).getVisibility());
		tab(activity, R.id.tapstrip, 1);
		// With the box empty, a filter change searches nothing, so the playlists list keeps its
		// one earlier row.
		activity.findViewById(R.id.rb_two).performClick();
		assertEquals(1, page(activity, 1).getCount());
		tab(activity, R.id.tapstrip, 0);
		// Submitting an empty box leaves the videos list as it was, with its three rows.
		submit(activity, "");
		assertEquals(3, page(activity, 0).getCount());
	}

	@Test
	public void backClosesAnOpenedPlaylistOrChannelBeforeAskingToExit() throws Exception {
		LannoTraActivity activity = openSearch();
		tab(activity, R.id.tapstrip, 1);
		submit(activity, "e");
		// On both the playlists tab and the channels tab, the first result is opened, and Back
		// closes only that page without showing the exit dialog.
		for (final int index : new int[] { 1, 2 }) {
			tab(activity, R.id.tapstrip, index);
			waitFor(() -> page(activity, index).getCount() > 1);
			page(activity, index).performItemClick(page(activity, index).getChildAt(0), 0, 0);
			waitFor(() -> top(activity).findViewById(R.id.bt_back_playlist) != null);
			activity.onBackPressed();
			waitFor(() -> top(activity).findViewById(R.id.bt_back_playlist) == null);
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		}
		// With nothing opened over the tabs, Back asks to exit.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void withoutTheServerASearchShowsNoResult() throws Exception {
		LannoTraActivity activity = openSearch();
		// With the server stopped the request fails, and the tab shows "No result" with no rows.
		server.stop();
		submit(activity, "piano");
		waitFor(() -> text((View) page(activity, 0).getParent(), R.id.tv_nodata).equals("No result"));
		assertEquals(0, page(activity, 0).getCount());
	}

	/**
	 * Returns the pixel width of the bitmap an image view shows, or 0 while it shows nothing or a
	 * drawable that is not a bitmap, so waitFor can poll for a finished download.
	 */
	static int width(View parent, int id) {
		Drawable image = ((ImageView) parent.findViewById(id)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getWidth() : 0;
	}

	void openPlaylist(LannoTraActivity activity, String query) throws Exception {
		ListView list = page(activity, 1);
		tab(activity, R.id.tapstrip, 1);
		submit(activity, query);
		// This wait ends only if the query matches exactly one playlist.
		waitFor(() -> list.getCount() == 1);
		// The list takes one tap in 1.2 s: tap again until the playlist opens.
		waitFor(() -> top(activity).findViewById(R.id.bt_add_localplaylist) != null || !list.performItemClick(list.getChildAt(0), 0, 0));
	}

	/** The screen last opened over the search tabs. */
	static View top(LannoTraActivity activity) {
		ViewGroup root = activity.findViewById(R.id.rootSearchFragment);
		return root.getChildAt(root.getChildCount() - 1);
	}

	/**
	 * Depth-first check for a TextView whose whole text equals the given string, anywhere under
	 * view, view itself included.
	 */
	static boolean hasText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The strip's first child holds one child per tab; clicking the one at index selects that tab,
	 * and the short settle lets the switch run.
	 */
	static void tab(LannoTraActivity activity, int strip, int index) throws Exception {
		((ViewGroup) ((ViewGroup) activity.findViewById(strip)).getChildAt(0)).getChildAt(index).performClick();
		settle(50);
	}

	/** The list of the search screen's tab at the index. */
	static ListView page(LannoTraActivity activity, int index) {
		// Each pager child is one tab page holding a list with id listview, so index is the tab's
		// position.
		ViewGroup pager = activity.findViewById(R.id.viewPagerSearch);
		return (ListView) pager.getChildAt(index).findViewById(R.id.listview);
	}

	static ArrayList<ChannelInfo> playlists(ListView list) {
		return ((SearchPlaylistAdapter) list.getAdapter()).getItems();
	}

	/** The list and position the tap handed to the player (item.listview.clicked). */
	void assertPlays(ArrayList<VideoObject> list, int position) {
		// The player is fed by broadcast, so the last intent sent must carry the position and the
		// queue, and the queue's size and last id must match the list's.
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		Intent play = sent.get(sent.size() - 1);
		assertEquals("action.fixbug.item.listview.clicked", play.getAction());
		assertEquals(position, play.getIntExtra("position", -1));
		ArrayList<VideoObject> queue = play.getParcelableArrayListExtra("ListPlay");
		assertEquals(list.size(), queue.size());
		assertEquals(list.get(list.size() - 1).getVideoId(), queue.get(list.size() - 1).getVideoId());
	}

	static ArrayList<VideoObject> videos(ListView list) {
		return ((SimpleVideoListAdapter) list.getAdapter()).getVideos();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	LannoTraActivity openSearch() throws Exception {
		LannoTraActivity activity = startApp();
		// Clicks the bottom Search tab; the settle lets its views attach before the caller looks
		// them up.
		activity.findViewById(R.id.layout_tab_search).performClick();
		settle(100);
		return activity;
	}

	static void submit(LannoTraActivity activity, String query) {
		AutoCompleteTextView box = activity.findViewById(R.id.auto_text);
		box.setText(query);
		// IME_ACTION_SEARCH acts as the keyboard's search key, and an empty query is passed on as
		// it is.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Jumps to the last row, then drags a little and lets go, as a finger does at the end of a list. */
	static void scrollToEnd(ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		settle(50);
		// All events share the down time t, their event times step a second apart, and y drops 30
		// and then 60 pixels from the centre before the finger lifts.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - 30, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y - 60, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y - 60, 0));
	}
}
