/*
 * Starts a fresh StubServer before each test, points the app's preferences at it, and builds a
 * YoutubeApi that each test drives directly. Every test calls list, detail, comment, suggestion or
 * stream-link methods and checks what comes back against the data the server holds. The api object
 * keeps paging state between calls: getMoreVideos and fetchMoreComments take no query and continue
 * the last list or comment fetch until they return an empty list. tearDown stops the server after
 * every test.
 */
package com.lannotra.sisoft.utils.ytube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.api.client.util.DateTime;
import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** YoutubeApi's lists, details, comments and suggestions and the stream links, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeApiTest {
	/**
	 * One hour in milliseconds. It bounds the published-age check and builds the one-day and
	 * seven-day cut-offs.
	 */
	private static final long HOUR = 3600000L;
	private StubServer server;
	private Context context;
	private YoutubeApi api;
	private String key;

	@Before
	public void setUp() throws Exception {
		// The server is started first because its base URL fills every setting written below.
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
		AppPreferences settings = new AppPreferences(context);
		settings.setApiUrl(server.getBaseUrl());
		// The suggestion and info URLs end in an open query parameter, so the search term or video
		// id is appended to them.
		settings.setSuggestUrl(server.getBaseUrl() + "complete/search?client=firefox&ds=yt&q=");
		settings.setInfo(server.getBaseUrl() + "get_video_info?video_id=");
		settings.setYoutubeApiKey("test-key");
		// The key is read back through the settings, so every call passes the value the
		// preferences actually hold.
		key = settings.getYoutubeApiKey();
		api = new YoutubeApi(context);
	}

	@After
	public void tearDown() {
		// This also runs after the test that has already stopped the server itself.
		server.stop();
	}

	/**
	 * Collects ids into a set, which ignores order and duplicates. A set size equal to the
	 * combined list length shows that no two pages repeated a video.
	 */
	private static Set<String> ids(List<VideoObject> videos) {
		Set<String> ids = new HashSet<>();
		for (VideoObject video : videos) {
			ids.add(video.getVideoId());
		}
		return ids;
	}

	@Test
	public void keywordSearchFillsTheRowSlotsAndPagesToAnEmptyEnd() {
		// Page 0 of a "piano" search matches exactly three videos, and every title contains the
		// word.
		ArrayList<VideoObject> piano = api.searchVideos("piano", key, 0);
		assertEquals(3, piano.size());
		for (VideoObject video : piano) {
			assertTrue(video.getTitle().toLowerCase().contains("piano"));
		}
		VideoObject sunrise = piano.get(0);
		assertEquals("v01", sunrise.getVideoId());
		assertEquals(15230, sunrise.getViewCount());
		assertEquals(215000, sunrise.getDuration());
		// The publish time is turned into epoch millis. It must lie between one and three hours
		// ago, so the server stamps dates relative to now; two hours, for example, is 7,200,000
		// ms.
		long age = System.currentTimeMillis() - NumberFormatter.toMillis(sunrise.getPublishedDate());
		assertTrue(age > HOUR && age < 3 * HOUR);
		// The row's description slot holds the published-date string itself.
		assertEquals(sunrise.getPublishedDate(), sunrise.getDescription());
		assertEquals("UCmusic", sunrise.getChannelId());

		// The first page holds 25 of 33 results. The next call returns the remaining 8 (33 − 25),
		// the 33 ids are all distinct, and a third call finds nothing left.
		ArrayList<VideoObject> all = api.searchVideos("video", key, 0);
		assertEquals(25, all.size());
		assertEquals(33, api.getTotalResults());
		ArrayList<VideoObject> next = api.getMoreVideos(key);
		assertEquals(8, next.size());
		all.addAll(next);
		assertEquals(33, ids(all).size());
		assertTrue(api.getMoreVideos(key).isEmpty());
	}

	@Test
	public void categoryPeriodsGiveOnlyThatCategoryAndAge() {
		long now = System.currentTimeMillis();
		// The same category searched with a one-day cut-off, a seven-day cut-off, and no date
		// limit (null) gives 1, 4 and 9 videos.
		assertEquals(ids(api.searchVideos(1, key, "10", new DateTime(now - 24 * HOUR))), set("v01"));
		assertEquals(ids(api.searchVideos(2, key, "10", new DateTime(now - 7 * 24 * HOUR))), set("v01", "v02", "v03", "v04"));
		ArrayList<VideoObject> music = api.searchVideos(3, key, "10", null);
		assertEquals(ids(music), set("v01", "v02", "v03", "v04", "v05", "v06", "v07", "v08", "v32"));
		// The null-date search does not return its results in id order: v08 comes first.
		assertEquals("v08", music.get(0).getVideoId());
		// All nine category results fit on one page, so there is no page after them.
		assertTrue(api.getMoreVideos(key).isEmpty());
	}

	private static Set<String> set(String... ids) {
		Set<String> set = new HashSet<>();
		for (String id : ids) {
			set.add(id);
		}
		return set;
	}

	@Test
	public void playlistAndChannelVideosPageOnInOrder() {
		// The playlist pages in order. Page one starts at v01, and page two starts at v26 and
		// holds the last 8 of 33.
		ArrayList<VideoObject> first = api.getPlaylistVideos("PLk3RD5geGKfYJ0eAyh0iPQs8DFyZ3ovDb", key);
		assertEquals(25, first.size());
		assertEquals("v01", first.get(0).getVideoId());
		assertEquals(33, api.getVideoTotalResults());
		ArrayList<VideoObject> more = api.getMoreVideos(key);
		assertEquals("v26", more.get(0).getVideoId());
		assertEquals(8, more.size());
		assertTrue(api.getMoreVideos(key).isEmpty());

		ArrayList<VideoObject> uploads = api.getChannelVideos("UCmusic", key);
		assertEquals(8, uploads.size());
		assertEquals("v01", uploads.get(0).getVideoId());
		// The channel upload total is read from getVideoTotalCount, while the playlist total comes
		// from getVideoTotalResults.
		assertEquals(8, api.getVideoTotalCount());
	}

	@Test
	public void channelPlaylistsAndPlaylistSearch() {
		ArrayList<ChannelInfo> playlists = api.getChannelPlaylists("UCmusic", key);
		assertEquals(3, playlists.size());
		// The third playlist carries the playlist name in getName and the channel title in
		// getTitle.
		ChannelInfo mix = playlists.get(2);
		assertEquals("PLk3RD5geGKfYJ0eAyh0iPQs8DFyZ3ovDb", mix.getId());
		assertEquals("Everything Mix", mix.getName());
		assertEquals("Lanno Music", mix.getTitle());
		assertEquals(33, mix.getVideoCount());
		// All three playlists arrive on the first page.
		assertTrue(api.getMorePlaylists(key).isEmpty());

		ArrayList<ChannelInfo> found = api.searchPlaylists("piano", key, 0);
		assertEquals(1, found.size());
		assertEquals("PLmusicPiano", found.get(0).getId());
		assertEquals(3, found.get(0).getVideoCount());
		assertEquals(1, api.getPlaylistTotalResults());
	}

	@Test
	public void commentsComeNewestFirstWithMoreAfterThem() {
		// The first page holds 25 comments. fetchMoreComments continues that fetch with 3 more and
		// then returns empty.
		ArrayList<YoutubeComment> comments = api.fetchComments("v01", key);
		assertEquals(25, comments.size());
		assertEquals("Ana", comments.get(0).getUserName());
		assertEquals("Lovely way to start the day", comments.get(0).getComment());
		assertTrue(comments.get(0).getAuthorImageUrl().startsWith(server.getBaseUrl()));
		assertEquals(3, api.fetchMoreComments().size());
		assertTrue(api.fetchMoreComments().isEmpty());
	}

	@Test
	public void videoDetailsFillTheInfoScreenSlots() {
		// loadVideoDetails needs an Activity, so a Robolectric one is built. The returned object
		// is kept because it is the one holding the details.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		VideoObject video = new VideoObject();
		video.setVideoId("v03");
		video = api.loadVideoDetails(activity, video);
		assertEquals("Acoustic Coffee Session", video.getTitle());
		assertEquals(40211, video.getViewCount());
		assertEquals(991, video.getLikeCount());
		assertEquals(15, video.getDislikeCount());
		assertEquals("Lanno Music", video.getChannelName());
		assertEquals(125001, video.getSubscriberCount());
		assertEquals("Music", video.getCategoryName());
		assertEquals("UCmusic", video.getChannelId());
		assertTrue(video.getChannelThumbnailUrl().startsWith(server.getBaseUrl()));
		// The added date keeps an ISO-8601-style timestamp rather than a formatted one.
		assertTrue(video.getDateAdded().matches("\\d{4}-\\d{2}-\\d{2}T.*"));
	}

	@Test
	public void suggestionsAndStreamLinks() {
		// getSuggestions is static and needs no YoutubeApi instance; results begin with the typed
		// prefix.
		List<String> suggestions = YoutubeApi.getSuggestions("pi", key);
		assertTrue(suggestions.contains("piano sunrise"));
		assertTrue(suggestions.get(0).startsWith("pi"));

		VideoObject video = new VideoObject();
		video.setVideoId("v05");
		// fetchStreamLinks fills both the HD and the normal URL, each carrying a signature
		// parameter. getStreamUrl then picks the HD one.
		assertTrue(DateFormatter.fetchStreamLinks(context, video));
		assertTrue(video.getHdUrl().contains("itag=22") && video.getHdUrl().contains("signature="));
		assertTrue(video.getUrl().contains("itag=18") && video.getUrl().contains("signature="));
		assertEquals(video.getHdUrl(), DateFormatter.getStreamUrl(video));
	}

	@Test
	public void errorsAndAMissingServerGiveEmptyResults() {
		// An empty key yields an empty search, and it leaves no page for getMoreVideos to
		// continue.
		assertTrue(api.searchVideos("piano", "", 0).isEmpty());
		assertTrue(api.getMoreVideos(key).isEmpty());
		VideoObject unknown = new VideoObject();
		unknown.setVideoId("nope");
		assertFalse(DateFormatter.fetchStreamLinks(context, unknown));

		// With the server gone, list, suggestion and stream-link calls return empty or false
		// instead of throwing.
		server.stop();
		assertTrue(api.getChannelPlaylists("UCmusic", key).isEmpty());
		assertTrue(YoutubeApi.getSuggestions("pi", key).isEmpty());
		VideoObject video = new VideoObject();
		video.setVideoId("v01");
		assertFalse(DateFormatter.fetchStreamLinks(context, video));
	}
}
