/*
 * Robolectric tests of the Playlist tab and of adding Top-tab videos to playlists through row
 * menus. open starts the app, keeps the Top, playlist and details lists, and opens a PlaylistDao
 * on the app's database, so assertions read the rows the UI wrote; each test calls it first.
 * Playlists are made, renamed and deleted through name dialogs, opened into the details list,
 * played, and checked against the adapter and the database. Saved YouTube playlists load 25 videos
 * a page and page on scroll, while local ones do not. A playlist named Quick list exists before
 * any test acts.
 */
package com.lannotra.sisoft;

import static com.lannotra.sisoft.TabSteps.click;
import static com.lannotra.sisoft.TabSteps.ids;
import static com.lannotra.sisoft.TabSteps.dialog;
import static com.lannotra.sisoft.TabSteps.name;
import static com.lannotra.sisoft.TabSteps.pick;
import static com.lannotra.sisoft.TabSteps.press;
import static com.lannotra.sisoft.TabSteps.row;
import static com.lannotra.sisoft.TabSteps.rowMenu;
import static com.lannotra.sisoft.TabSteps.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotra.sisoft.adapter.MyPlaylistAdapter;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.database.SongPlaylistDao;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Playlist tab's local playlists and the row menus' "Add to Playlists". */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest extends AppTestBase {
	private LannoTraActivity activity;
	private ListView top, playlists, details;
	private PlaylistDao store;

	private void open() throws Exception {
		activity = startApp();
		top = activity.findViewById(R.id.listview);
		playlists = activity.findViewById(R.id.listview_local_playlist);
		details = activity.findViewById(R.id.listview_details);
		// Opens the same database the app writes, so playlist rows and counts read here match the
		// UI.
		store = new PlaylistDao(DatabaseManager.getDatabase(activity));
		waitFor(() -> top.getCount() == 6);
	}

	private void tab(int id) {
		activity.findViewById(id).performClick();
		TabSteps.idle();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		// names lists the playlists in the order the adapter shows them, newest first.
		for (ClipInfo playlist : ((MyPlaylistAdapter) playlists.getAdapter()).getPlaylists()) {
			names.add(playlist.getName());
		}
		return names;
	}

	private void addToPlaylist(int position, String playlist) {
		// Opens the Top row's menu from its right-hand button, picks the named playlist and
		// confirms.
		rowMenu(top, position, R.id.layout_right, "Add to Playlists");
		pick(playlist);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void aVideoAddedFromTheTopTabIsCountedOpenedPlayedAndRemoved() throws Exception {
		// Makes every stream a 60 s video so the tapped playlist video can play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		open();
		VideoObject video = ((SimpleVideoListAdapter) top.getAdapter()).getVideos().get(0);
		String id = video.getVideoId();
		addToPlaylist(0, "Quick list");
		// The tab's badge counts the added video while the Playlist tab is closed.
		assertEquals("1", text(activity.getWindow().getDecorView(), R.id.tv_tab_playlist_count));
		// Adding the same video again is refused with a toast and adds no second row.
		addToPlaylist(0, "Quick list");
		assertEquals("This video is exits on Playlist Quick list", ShadowToast.getTextOfLatestToast());

		tab(R.id.layout_tab_playlist);
		// Opening the Playlist tab hides the badge.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_tab_playlist_count).getVisibility());
		assertEquals(List.of("Quick list"), names());
		assertEquals("1 Video", text(row(playlists, 0), R.id.tvNumberVideo));
		// Quick list has id 0, and its thumbnail becomes the added video's thumbnail.
		assertEquals(video.getThumbnailUrl(), store.getPlaylistById(0).getThumbnailUrl());

		click(playlists, 0);
		waitFor(() -> details.getCount() == 1);
		assertEquals("Quick list", text(activity.getWindow().getDecorView(), R.id.tv_name_playlist_details));
		click(details, 0);
		assertEquals(id, service.get().getCurrentVideo().getVideoId());
		// Playing from the details list queues only that playlist's single video.
		assertEquals(1, activity.playQueue.size());

		row(details, 0).findViewById(R.id.layout_right).performClick();
		// The details row menu has Add to Favorite as its fourth item.
		assertEquals("Add to Favorite", shadowOf(dialog()).getItems()[3].toString());
		pick("Remove from Playlist");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, details.getCount());
		assertEquals("No result", text(activity.getWindow().getDecorView(), R.id.tv_nodata_details));
		assertEquals(0, store.getPlaylistById(0).getVideoCount());
		// Removing the last video sets the count to 0 and clears the thumbnail to an empty string.
		assertEquals("", store.getPlaylistById(0).getThumbnailUrl());
	}

	@Test
	public void playlistsAreCreatedRenamedOpenedAndDeletedWithTheirLinks() throws Exception {
		open();
		String id = ids(top).get(0);
		tab(R.id.layout_tab_playlist);
		activity.findViewById(R.id.bt_new_playlist).performClick();
		AlertDialog first = dialog();
		// A name of spaces only is refused with a toast, and a new dialog replaces the old one.
		name("  ");
		assertEquals("Invalid playlist name", ShadowToast.getTextOfLatestToast());
		assertNotSame(first, dialog());
		name("Quick list");
		// A name already in use is refused the same way.
		assertEquals("Playlist Quick list is existed. Please try again", ShadowToast.getTextOfLatestToast());
		name("Road");
		// A new playlist appears first, above Quick list.
		assertEquals(List.of("Road", "Quick list"), names());
		rowMenu(playlists, 0, R.id.bt_bookmark, "Rename");
		name("Trip");
		assertEquals(List.of("Trip", "Quick list"), names());

		tab(R.id.layout_tab_top);
		rowMenu(top, 0, R.id.layout_right, "Add to Playlists");
		// Confirming without picking a playlist asks for a new name, and the video goes into the
		// playlist made from it.
		press(AlertDialog.BUTTON_POSITIVE);
		name("Mix");
		tab(R.id.layout_tab_playlist);
		assertEquals(List.of("Mix", "Trip", "Quick list"), names());
		ClipInfo mix = ((MyPlaylistAdapter) playlists.getAdapter()).getPlaylists().get(0);
		assertEquals(1, mix.getVideoCount());
		assertTrue(new SongPlaylistDao(DatabaseManager.getDatabase(activity)).isSongInPlaylist(mix.getId(), id));

		rowMenu(playlists, 0, R.id.bt_bookmark, "View Details");
		waitFor(() -> details.getCount() == 1);
		assertEquals("Mix", text(activity.getWindow().getDecorView(), R.id.tv_name_playlist_details));
		// Back closes the details view and returns to the playlist list.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.layout_details_playlist).getVisibility());

		rowMenu(playlists, 0, R.id.bt_bookmark, "Delete");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Trip", "Quick list"), names());
		// Deleting a playlist also removes its video links.
		assertFalse(new SongPlaylistDao(DatabaseManager.getDatabase(activity)).isSongInPlaylist(mix.getId(), id));
	}

	@Test
	public void aSavedYoutubePlaylistOpensFromTheStandInAndPagesOnScroll() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		open();
		addToPlaylist(0, "Quick list");
		ChannelInfo row = new ChannelInfo();
		row.setId("PLk3RD5geGKfYJ0eAyh0iPQs8DFyZ3ovDb");
		row.setName("Everything Mix");
		row.setVideoCount(33);
		// Saving the same YouTube playlist row twice keeps one copy and shows a toast.
		VideoPlaylistDialogs.createPlaylist(activity, row);
		VideoPlaylistDialogs.createPlaylist(activity, row);
		assertEquals("This list is exits on Playlist", ShadowToast.getTextOfLatestToast());
		tab(R.id.layout_tab_playlist);
		assertEquals(List.of("Everything Mix", "Quick list"), names());
		click(playlists, 0);
		// A saved YouTube playlist shows its first page of 25 of its 33 videos.
		waitFor(() -> details.getCount() == 25);

		// Another playlist saved meanwhile refreshes the tab; a tap still plays the shown list.
		ChannelInfo other = new ChannelInfo();
		other.setId("PLmusicPiano");
		other.setName("Piano Favourites");
		VideoPlaylistDialogs.createPlaylist(activity, other);
		TabSteps.idle();
		click(details, 0);
		// Saving another playlist refreshes the tab, but the tap still queues the 25 shown videos.
		assertEquals(25, activity.playQueue.size());

		// A short local playlist opened next does not page on with the saved YouTube playlist.
		activity.findViewById(R.id.back_playlist).performClick();
		click(playlists, names().indexOf("Quick list"));
		waitFor(() -> details.getCount() == 1);
		scrollToEnd(details);
		// Waits, then checks that scrolling the one-video local list loaded no more rows.
		settle(500);
		assertEquals(1, details.getCount());

		activity.findViewById(R.id.back_playlist).performClick();
		click(playlists, names().indexOf("Everything Mix"));
		waitFor(() -> details.getCount() == 25);
		scrollToEnd(details);
		// Scrolling the saved playlist loads the remaining 8 to reach 33.
		waitFor(() -> details.getCount() == 33);
	}
}
