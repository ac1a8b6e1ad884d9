/*
 * Drives the signed-in My Playlists and Subscriptions screens, plus rating, subscribing and
 * commenting from the player's tabs, through real clicks on the Account tab. Each test signs in
 * through the OAuth flow from AccountSteps and seeds account state with direct api calls to the
 * server. It then waits for the UI to settle and checks both the rows shown and what the server
 * now stores. Small helpers read ids and names from adapters, open a row's menu, and find the
 * current screen's list. The play helper opens a known Top-tab video for the player tests.
 */
package com.lannotra.sisoft.youtube;

import static com.lannotra.sisoft.TabSteps.dialog;
import static com.lannotra.sisoft.TabSteps.press;
import static com.lannotra.sisoft.TabSteps.row;
import static com.lannotra.sisoft.TabSteps.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** My Playlists, Subscriptions, and rating, subscribing and commenting from the player's tabs, signed in. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsTest extends AccountSteps {

	/**
	 * Reads the adapter's whole video list rather than the visible rows, so rows that are off
	 * screen still count. It assumes the list uses a VideoListAdapter.
	 */
	static List<String> ids(ListView list) {
		return idsOf(((VideoListAdapter) list.getAdapter()).getVideos());
	}

	/** Opens the row's menu (its right-hand button) and taps an item. */
	static void rowMenu(ListView list, int position, int item) {
		row(list, position).findViewById(R.id.layout_right).performClick();
		pick(item);
	}

	/**
	 * Looked up again on each call because top() returns whichever screen is now on top. A list
	 * captured earlier may belong to a screen that has since been replaced.
	 */
	ListView shown() {
		return (ListView) top().findViewById(R.id.listview);
	}

	@Test
	public void myPlaylistsListCreateEditDeleteOpenPlayRemoveSaveAndPage() throws Exception {
		List<String> all = new ArrayList<>();
		// Builds the 33 playlist ids. Most are "v" plus two digits (i = 7 gives "v07"), but
		// positions 24 and 25 use "PrankOffice" and "v25cucumber".
		for (int i = 1; i <= 33; i++) all.add(i == 24 ? "PrankOffice" : i == 25 ? "v25cucumber" : String.format("v%02d", i));
		ListView menu = signIn();
		// Elsewhere the account filled Road Trip Songs with every video: 33, two pages.
		for (String id : all) {
			// Three ids are skipped so the playlist ends at 33 items, which the later page counts
			// of 25 and then 32 after one removal rely on.
			if (!List.of("v02", "v06", "v23").contains(id))
				api("POST", "playlistItems?part=snippet", "{\"snippet\":{\"playlistId\":\"PLmeRoad\",\"resourceId\":{\"videoId\":\"" + id + "\"}}}");
		}
		// Menu row 3 is My Playlists. The wait checks both the title and its three playlists.
		menu.performItemClick(null, 3, 3);
		final ListView list = shown();
		waitFor(() -> list.getCount() == 3 && "My Playlists".equals(text(top(), R.id.tv_name)));
		assertEquals("Road Trip Songs|Funny Stuff", text(list.getChildAt(0), R.id.tv_name) + "|" + text(list.getChildAt(1), R.id.tv_name));

		top().findViewById(R.id.bt_new).performClick();
		// Gym Mix is created private and Party Mix public. The server's JSON is then checked for
		// each name's privacy status.
		name("Gym Mix", true);
		waitFor(() -> list.getCount() == 4);
		top().findViewById(R.id.bt_new).performClick();
		name("Party Mix", false);
		waitFor(() -> list.getCount() == 5);
		String mine = api("playlists?part=snippet,status&mine=true");
		// (?s) lets .* cross line breaks. The lazy .*? ties each status to the first status string
		// after that playlist's name.
		assertTrue(mine.matches("(?s).*Gym Mix.*?\"private\".*") && mine.matches("(?s).*Party Mix.*?\"public\".*"));

		// The row is found by name, so the test does not depend on where new playlists are placed.
		// Menu item 2 edits and item 3 deletes.
		int gym = names(list).indexOf("Gym Mix");
		rowMenu(list, gym, 2);
		// The edit dialog opens with the current name already filled in.
		assertEquals("Gym Mix", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
		name("Leg Day", false);
		waitFor(() -> names(list).contains("Leg Day") && !names(list).contains("Gym Mix"));
		assertTrue(api("playlists?part=snippet,status&mine=true").matches("(?s).*Leg Day.*?\"public\".*"));
		rowMenu(list, names(list).indexOf("Party Mix"), 3);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> list.getCount() == 4 && !names(list).contains("Party Mix"));
		assertFalse(api("playlists?part=snippet&mine=true").contains("Party Mix"));

		// Row 0 is Road Trip Songs. Opening it shows its first page of 25 videos.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> top().findViewById(R.id.tv_name_details) != null && shown().getCount() == 25);
		final ListView videos = shown();
		assertEquals("Road Trip Songs", text(top(), R.id.tv_name_details));
		videos.performItemClick(null, 1, 1);
		// Tapping row 1 broadcasts the tapped position together with the whole loaded list, in the
		// same order as the adapter.
		Intent play = last("action.fixbug.item.listview.clicked");
		assertEquals(1, play.getIntExtra("position", -1));
		assertEquals(ids(videos), idsOf(play.<VideoObject>getParcelableArrayListExtra("ListPlay")));

		// After the first video is removed, the list still shows 25 rows because 32 items remain
		// beyond one page. The server query then confirms that the item is gone.
		String removed = ids(videos).get(0);
		rowMenu(videos, 0, 3);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> videos.getCount() == 25 && !ids(videos).contains(removed));
		assertFalse(api("playlistItems?part=id&playlistId=PLmeRoad&videoId=" + removed).contains(removed));
		// Scrolling to the end loads the rest: 33 − 1 = 32 rows, all distinct.
		scrollToEnd(videos);
		waitFor(() -> videos.getCount() == 32);
		assertEquals(32, new HashSet<>(ids(videos)).size());

		// Adds the last video to Road Trip Songs, which already holds it. This gives the
		// already-exists toast and leaves the progress bar hidden.
		rowMenu(videos, videos.getCount() - 1, 2);
		waitFor(() -> "Choose a Playlist".equals(shadowOf(dialog()).getTitle().toString()));
		pick(0);
		waitFor(() -> "This video exitsted in Playlist".equals(toast()));
		assertEquals(View.GONE, top().findViewById(R.id.progressBar_details).getVisibility());

		// Saving the playlist locally flips the button label and stores its name and id through
		// PlaylistDao.
		top().findViewById(R.id.bt_add_localplaylist).performClick();
		assertEquals("Remove Playlist", text(top(), R.id.bt_add_localplaylist));
		ClipInfo saved = new PlaylistDao(DatabaseManager.getDatabase(context)).getAllPlaylists().get(0);
		assertEquals("Road Trip Songs|PLmeRoad", saved.getName() + "|" + saved.getPlaylistId());
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (ChannelInfo playlist : ((PlaylistAdapter) list.getAdapter()).getItems()) names.add(playlist.getName());
		return names;
	}

	static List<String> idsOf(List<VideoObject> videos) {
		List<String> ids = new ArrayList<>();
		for (VideoObject video : videos) ids.add(video.getVideoId());
		return ids;
	}

	/**
	 * An existing subscription is recognised by its resource kind appearing in the response.
	 */
	boolean subscribed(String channel) throws Exception {
		return api("subscriptions?part=id&mine=true&forChannelId=" + channel).contains("\"youtube#subscription\"");
	}

	static boolean showsSubscribed(View button) {
		// Compares the drawable resource that the button's background was inflated from.
		return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.selector_ic_subscribe_ok;
	}

	@Test
	public void subscriptionsListOpenUnsubscribeAndSubscribeFromTheChannelPage() throws Exception {
		// Menu row 4 is Subscriptions, seeded with two channels.
		signIn().performItemClick(null, 4, 4);
		final ListView list = shown();
		waitFor(() -> list.getCount() == 2);
		View row = list.getChildAt(0);
		// Counts are shown with grouping separators, for example 125001 becomes "125,001
		// subscribers".
		assertEquals("Lanno Music|125,001 subscribers|8 videos", text(row, R.id.tv_name) + "|" + text(row, R.id.tv_subscriber) + "|" + text(row, R.id.tv_count_video));

		list.performItemClick(row, 0, 0);
		waitFor(() -> top().findViewById(R.id.btSubscribe) != null);
		final View channel = top();
		ListView uploads = channel.findViewById(R.id.viewPagerChannel).findViewById(R.id.listview);
		waitFor(() -> uploads.getCount() == 8 && showsSubscribed(channel.findViewById(R.id.btSubscribe)));
		assertEquals("Lanno Music Channel", text(channel, R.id.tv_name));
		// Unsubscribing asks for confirmation. Subscribing again goes through without a dialog.
		channel.findViewById(R.id.btSubscribe).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !showsSubscribed(channel.findViewById(R.id.btSubscribe)));
		assertFalse(subscribed("UCmusic"));
		channel.findViewById(R.id.btSubscribe).performClick();
		waitFor(() -> showsSubscribed(channel.findViewById(R.id.btSubscribe)) && subscribed("UCmusic"));

		channel.findViewById(R.id.bt_back_playlist).performClick();
		// The back button pops the channel page, so top() no longer returns it.
		waitFor(() -> top() != channel && list.getCount() == 2);
		// Row order is not assumed: the row showing Pixel Arena is chosen, and menu item 2
		// unsubscribes from it.
		rowMenu(list, "Pixel Arena".equals(text(row(list, 0), R.id.tv_name)) ? 0 : 1, 2);
		waitFor(() -> list.getCount() == 1);
		assertFalse(subscribed("UCgames"));
		assertEquals("Lanno Music", text(list.getChildAt(0), R.id.tv_name));

		// Subscribing also works from the player's info tab for the playing video's channel.
		final View info = play();
		waitFor(() -> "Daily Laughs".equals(text(info, R.id.tvChannel)));
		assertFalse(showsSubscribed(info.findViewById(R.id.btSubscribe)));
		info.findViewById(R.id.btSubscribe).performClick();
		waitFor(() -> showsSubscribed(info.findViewById(R.id.btSubscribe)) && subscribed("UCcomedy"));
	}

	@Test
	public void aChannelPageOpenWhenTheSystemRecreatesTheAppDoesNotStopIt() throws Exception {
		signIn().performItemClick(null, 4, 4);
		final ListView list = shown();
		waitFor(() -> list.getCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> top().findViewById(R.id.btSubscribe) != null);
		// Recreating the activity while the channel page is open must leave the app running with
		// its tab bar present.
		app = started.recreate().get(); // the system rebuilds the channel page's fragments from their saved state
		assertNotNull(app.findViewById(R.id.layout_tab_account));
	}

	/** Plays the Top tab's "Office Pranks Compilation" (the video with a full-length id) and returns the player's tabs. */
	View play() throws Exception {
		app.findViewById(R.id.layout_tab_top).performClick();
		final ListView top = (ListView) app.findViewById(R.id.listview);
		waitFor(() -> top.getCount() > 0);
		// The video is found by id in the Top tab's adapter, so its position may vary.
		int i = idsOf(((SimpleVideoListAdapter) top.getAdapter()).getVideos()).indexOf("PrankOffice");
		top.performItemClick(row(top, i), i, i);
		View tabs = app.findViewById(R.id.player_pager);
		waitFor(() -> text(tabs, R.id.tvNameVideo).equals("Office Pranks Compilation"));
		return tabs;
	}

	@Test
	public void likesAndDislikesFromTheInfoTabFollowTheStandIn() throws Exception {
		signIn();
		// The like is seeded on the server before playing, so the info tab must show it as
		// selected when it loads.
		api("POST", "videos/rate?id=PrankOffice&rating=like", "");
		final View info = play();
		waitFor(() -> info.findViewById(R.id.btLike).isSelected());
		assertEquals("3,301|70", text(info, R.id.tvLikes) + "|" + text(info, R.id.tvDislikes));

		// Switching to dislike moves one vote: 3,301|70 becomes 3,300|71. Liking again restores
		// the first pair, and a second like tap clears the rating to none.
		info.findViewById(R.id.layoutDislike).performClick();
		waitFor(() -> info.findViewById(R.id.btDislike).isSelected() && !info.findViewById(R.id.btLike).isSelected());
		assertEquals("3,300|71", text(info, R.id.tvLikes) + "|" + text(info, R.id.tvDislikes));
		assertTrue(api("videos/getRating?id=PrankOffice").contains("\"dislike\""));

		info.findViewById(R.id.layoutLike).performClick();
		waitFor(() -> info.findViewById(R.id.btLike).isSelected() && !info.findViewById(R.id.btDislike).isSelected());
		assertEquals("3,301|70", text(info, R.id.tvLikes) + "|" + text(info, R.id.tvDislikes));
		info.findViewById(R.id.layoutLike).performClick();
		waitFor(() -> !info.findViewById(R.id.btLike).isSelected() && "3,300".equals(text(info, R.id.tvLikes)));
		assertTrue(api("videos/getRating?id=PrankOffice").contains("\"none\""));
	}

	@Test
	public void postsACommentFromTheCommentsTabAndSeesItAfterTheReload() throws Exception {
		signIn();
		final View tabs = play();
		final ListView comments = tabs.findViewById(R.id.lvComment);
		// The comment input lives inside the list. A count of 2 after sending is that input row
		// plus the posted comment, which row 1 shows.
		waitFor(() -> "No result".equals(text(tabs, R.id.tvNodata)));
		((EditText) comments.findViewById(R.id.editTextComment)).setText("Best office ever");
		comments.findViewById(R.id.btSend).performClick();
		waitFor(() -> comments.getCount() == 2);
		assertEquals("Add comment successed", toast());
		assertEquals("Test User: Best office ever", text(row(comments, 1), R.id.tvName) + ": " + text(row(comments, 1), R.id.tvComment));
	}
}
