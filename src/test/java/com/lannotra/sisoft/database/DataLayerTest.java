/*
 * Checks the storage rules under Robolectric's SQLite: VideoStore keeps whole videos and sorts
 * them into favourites, history and cache, the playlist tables link videos to playlists, and
 * AppPreferences hands back one of several stored keys. The video helper fills every field, so a
 * read-back can be compared field by field. Its bookmark and history values decide which lists a
 * video appears in.
 */
package com.lannotra.sisoft.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.model.CategoryItem;
import com.lannotra.sisoft.model.ClipInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the favourite, history, cache and playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private Context context;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The connection is process-wide: start each test on this test's own database file.
		DatabaseManager.getDatabase(context).close();
		db = DatabaseManager.getDatabase(context);
	}

	/**
	 * Every text field is derived from the id, so a wrong row shows up at once; bookmark and
	 * history are the only inputs that change between videos.
	 */
	static VideoObject video(String id, int bookmark, int history) {
		VideoObject v = new VideoObject();
		v.setVideoId(id);
		v.setTitle("Title " + id);
		v.setChannelTitle("Channel " + id);
		v.setThumbnailUrl("http://img/" + id);
		v.setDescription("A description");
		v.setPublishedDate("2026-12-01T10:00:00.000Z");
		v.setViewCount(1234L);
		v.setDuration(215);
		v.setLikeCount(40);
		v.setDislikeCount(3);
		v.setBookmark(bookmark);
		v.setHistory(history);
		return v;
	}

	@Test
	public void savedVideosReadBackWholeInTheirListsAndOrder() {
		VideoStore store = new VideoStore(context);
		// a and b carry bookmarks 1 and 2, c carries history 5, and d is saved separately as
		// cached.
		store.saveAll(Arrays.asList(video("a", 1, 0), video("b", 2, 0), video("c", 0, 5)));
		VideoObject cached = video("d", 0, 0);
		cached.setCachedPath("/sdcard/VideosCacher/d.mp4");
		cached.setCached(1);
		store.save(cached);

		// Favourites are the videos with a non-zero bookmark, with b ahead of a: the higher
		// bookmark comes first.
		List<VideoObject> favourites = store.getFavorites();
		assertEquals(2, favourites.size());
		assertEquals("b", favourites.get(0).getVideoId());
		assertEquals("a", favourites.get(1).getVideoId());
		VideoObject a = favourites.get(1);
		assertEquals("Title a", a.getTitle());
		assertEquals("Channel a", a.getChannelTitle());
		assertEquals("2026-12-01T10:00:00.000Z", a.getPublishedDate());
		assertEquals(1234L, a.getViewCount());
		assertEquals(215, a.getDuration());
		assertEquals(40, a.getLikeCount());
		assertEquals(3, a.getDislikeCount());

		// History holds only c, the one video with a non-zero history value.
		List<VideoObject> history = store.getRecent();
		assertEquals(1, history.size());
		assertEquals("c", history.get(0).getVideoId());

		assertEquals("d", store.getCachedVideos().get(0).getVideoId());
		assertEquals("/sdcard/VideosCacher/d.mp4", store.getVideo("d").getCachedPath());
		assertTrue(store.isFavorite("a"));
		assertFalse(store.isFavorite("c"));
		// c is stored even though it is not a favourite.
		assertTrue(store.hasVideoId("c"));

		VideoObject unbookmark = video("a", 0, 0);
		// Saving a bookmark of 0 through updateBookmark drops a from favourites, which leaves b.
		store.updateBookmark(unbookmark);
		assertEquals(1, store.getFavorites().size());
	}

	@Test
	public void playlistsKeepTheirVideosNamesAndLinks() {
		new VideoStore(context).saveAll(Arrays.asList(video("x", 0, 0), video("y", 0, 0)));
		PlaylistDao playlists = new PlaylistDao(db);
		// Playlist 7 has no remote id and playlist 8 carries one.
		playlists.insertPlaylist(new ClipInfo(7, "Road songs", "", "", 2));
		playlists.insertPlaylist(new ClipInfo(8, "Imported", "", "PLremote", 0));
		SongPlaylistDao links = new SongPlaylistDao(db);
		links.insertSongIntoPlaylist(new CategoryItem(7, "x"));
		links.insertSongIntoPlaylist(new CategoryItem(7, "y"));
		// Inserting y a second time does not add a row: playlist 7 reads back two videos.
		links.insertSongIntoPlaylist(new CategoryItem(7, "y"));

		// Videos read through a playlist carry that playlist's local id.
		ArrayList<VideoObject> inPlaylist = new FavoriteVideoDao(db, context).getVideosInPlaylist(7);
		assertEquals(2, inPlaylist.size());
		assertEquals(7, inPlaylist.get(0).getLocalPlaylistId());
		assertTrue(links.isSongInPlaylist(7, "x"));
		assertTrue(playlists.hasPlaylistName("Road songs"));
		assertFalse(playlists.hasPlaylistName("Other"));
		// Only playlist 7 counts as local, while getAllPlaylists also includes the one with a
		// remote id.
		assertEquals(1, playlists.getLocalPlaylists().size());
		assertEquals(2, playlists.getAllPlaylists().size());

		// Deleting a playlist also removes its video links, and the other playlist stays.
		playlists.deletePlaylist(7);
		assertFalse(links.isSongInPlaylist(7, "x"));
		assertEquals(0, new FavoriteVideoDao(db, context).getVideosInPlaylist(7).size());
		assertEquals(1, playlists.getAllPlaylists().size());
	}

	@Test
	public void apiKeyIsOneOfTheStoredKeys() {
		AppPreferences preferences = new AppPreferences(context);
		// The keys are stored as one comma-separated value, and ten reads check that each returned
		// key is one of the three parts.
		preferences.setYoutubeApiKey("k1,k2,k3");
		for (int i = 0; i < 10; i++) {
			assertTrue(Arrays.asList("k1", "k2", "k3").contains(preferences.getYoutubeApiKey()));
		}
	}
}
