package com.lannotra.sisoft.utils.ytube;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequest;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.lannotra.sisoft.ApiKeys;
import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.model.ChannelInfo;

import org.json.JSONArray;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The API-key YouTube Data API client (YouTubeService makes the signed-in user's calls). Rows use
 * the app's fields: the publish date goes into publishedDate and description, the duration in ms;
 * a channel row holds its subscriber count in publishedAt.
 * Paging: a first-page call keeps its request, nextPageToken and the first page's totalResults in
 * this object, and every "next/more" call sends that request again for the following page; after
 * the last page they give an empty list. No method throws: a failed call gives an empty list.
 */
public class YoutubeApi {
	/**
	 * First pages of searches, playlist items, channel playlists and comments ask for this many
	 * items; the detail calls ask for 50.
	 */
	private static final long PAGE_SIZE = 25;
	/**
	 * One transport serves every client that youTube() builds, and fetch as well.
	 */
	private static final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	/** Where the static calls read the API root (getApiUrl) and suggestion URL from. */
	private static AppPreferences settings;

	/**
	 * The paging state of the latest list, shared by every kind. Any first page (videos,
	 * playlists, channels or comments) replaces it, so a "more" call always continues the list
	 * started last, whatever its kind.
	 */
	private YouTubeRequest<?> pageRequest;
	private String nextPageToken;
	private int totalResults;

	public YoutubeApi(Context context) {
		// Settings are static, so the newest instance's preferences serve all instances and the
		// static calls.
		setSettings(new AppPreferences(context.getApplicationContext()));
	}

	public static void setSettings(AppPreferences appSettings) {
		settings = appSettings;
	}

	/**
	 * A new client is built per call, so a changed API root takes effect on the next call.
	 * Settings must be set first, through the constructor or setSettings; otherwise this throws
	 * NullPointerException.
	 */
	private static YouTube youTube() {
		return new YouTube.Builder(transport, new GsonFactory(), null).setRootUrl(settings.getApiUrl())
				.setApplicationName("MusicTube").build();
	}

	/**
	 * A plain GET that returns the body as text. It serves the suggestions and the extractor's
	 * info page.
	 */
	static String fetch(String url) throws IOException {
		return transport.createRequestFactory().buildGetRequest(new GenericUrl(url)).execute().parseAsString();
	}

	/**
	 * An absent statistic reads as 0.
	 */
	private static long count(BigInteger value) {
		return value == null ? 0 : value.longValue();
	}

	/**
	 * Sends a first page of the given request, or (request null) the page after the last one of
	 * the stored request; null when there is no such page.
	 */
	private List<?> page(YouTubeRequest<?> request) throws IOException {
		// A first page clears the stored token and total before its call. A failed first call
		// therefore leaves no stale token, and the next "more" call gives an empty list.
		if (request != null) {
			pageRequest = request;
			nextPageToken = null;
			totalResults = 0;
		} else if (pageRequest == null || nextPageToken == null) {
			return null;
		}
		// On a first page the token is null, which clears any pageToken the request still held. On
		// later pages it moves the stored request forward.
		pageRequest.set("pageToken", nextPageToken);
		GenericJson response = (GenericJson) pageRequest.execute();
		// Null after the last page, so the next "more" call returns null.
		nextPageToken = (String) response.get("nextPageToken");
		PageInfo info = (PageInfo) response.get("pageInfo");
		// Only a first page sets the total, so the getters keep the first page's figure while the
		// list is paged.
		if (request != null && info != null && info.getTotalResults() != null) {
			totalResults = info.getTotalResults();
		}
		return (List<?>) response.get("items");
	}

	/** The videos of a page of search results or playlist items, with their details. */
	private ArrayList<VideoObject> videos(List<?> items, String apiKey) {
		ArrayList<VideoObject> videos = new ArrayList<>();
		if (items != null) {
			for (Object item : items) {
				VideoObject video = new VideoObject();
				// Any item that is not a SearchResult is taken as a PlaylistItem. Playlist items
				// are listed with contentDetails only, which carries the video id.
				video.setVideoId(item instanceof SearchResult ? ((SearchResult) item).getId().getVideoId()
						: ((PlaylistItem) item).getContentDetails().getVideoId());
				videos.add(video);
			}
		}
		// At this point the rows hold only ids. attachDetails drops the videos its call does not
		// return, so a page can hold fewer than 25 rows.
		return attachDetails(videos, apiKey);
	}

	private ArrayList<VideoObject> videoPage(YouTubeRequest<?> request, String apiKey) {
		try {
			return videos(page(request), apiKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/** The playlists of a page of search results or playlists, with their item counts. */
	private ArrayList<ChannelInfo> playlistPage(YouTubeRequest<?> request, String apiKey) {
		ArrayList<ChannelInfo> rows = new ArrayList<>();
		try {
			List<?> items = page(request);
			// An empty page returns before the playlists call, which would otherwise go out with
			// no ids.
			if (items == null || items.isEmpty()) {
				return rows;
			}
			ArrayList<String> ids = new ArrayList<>();
			for (Object item : items) {
				ids.add(item instanceof SearchResult ? ((SearchResult) item).getId().getPlaylistId() : ((Playlist) item).getId());
			}
			// Search results carry no item count, so the page is read again as playlists.
			List<Playlist> playlists = youTube().playlists().list("snippet,contentDetails").setId(TextUtils.join(",", ids))
					.setMaxResults(50L).setKey(apiKey).execute().getItems();
			// Rows follow the order of the page's ids, not of the playlists response. Ids that the
			// response lacks give no row.
			for (String id : ids) {
				for (Playlist playlist : playlists) {
					if (playlist.getId().equals(id)) {
						ChannelInfo row = new ChannelInfo();
						row.setId(id);
						row.setName(playlist.getSnippet().getTitle());
						row.setTitle(playlist.getSnippet().getChannelTitle());
						row.setThumbnailUrl(playlist.getSnippet().getThumbnails().getHigh().getUrl());
						row.setVideoCount(playlist.getContentDetails().getItemCount().intValue());
						rows.add(row);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	private ArrayList<ChannelInfo> channelPage(YouTubeRequest<?> request, String apiKey) {
		ArrayList<ChannelInfo> rows = new ArrayList<>();
		try {
			List<?> items = page(request);
			if (items != null) {
				for (Object item : items) {
					ChannelInfo row = new ChannelInfo();
					// Only channel searches come through here, so every item is a SearchResult.
					row.setId(((SearchResult) item).getId().getChannelId());
					row.setTitle(((SearchResult) item).getSnippet().getTitle());
					rows.add(row);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This also runs after a failed page. With no rows it returns an empty list without a
		// call.
		return attachChannelDetails(rows, apiKey);
	}

	private YouTube.Search.List search(String type, String apiKey) throws IOException {
		// The type decides which id field of each SearchResult is set: videoId, playlistId or
		// channelId.
		return youTube().search().list("id,snippet").setType(type).setMaxResults(PAGE_SIZE).setKey(apiKey);
	}

	private YouTube.PlaylistItems.List playlistItems(String playlistId, String apiKey) throws IOException {
		return youTube().playlistItems().list("contentDetails").setPlaylistId(playlistId).setMaxResults(PAGE_SIZE).setKey(apiKey);
	}

	// ------------------------------- Videos -------------------------------------

	/**
	 * The most viewed videos of a category ("" = all) published after the given time (null = any);
	 * period (1 today, 2 week, 3 all) is what publishedAfter already says.
	 */
	public ArrayList<VideoObject> searchVideos(int period, String apiKey, String categoryId, DateTime publishedAfter) {
		try {
			// Ordered by views. An empty category id leaves the category filter off.
			YouTube.Search.List request = search("video", apiKey).setOrder("viewCount").setPublishedAfter(publishedAfter);
			return videoPage(TextUtils.isEmpty(categoryId) ? request : request.setVideoCategoryId(categoryId), apiKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/** Videos matching the keyword; the page number of the old paging is not used. */
	public ArrayList<VideoObject> searchVideos(String keyword, String apiKey, int page) {
		try {
			return videoPage(search("video", apiKey).setQ(keyword), apiKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	public ArrayList<VideoObject> getPlaylistVideos(String playlistId, String apiKey) {
		try {
			return videoPage(playlistItems(playlistId, apiKey), apiKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/** A saved playlist's videos; a channel saved as a playlist (UC...) lists its uploads. */
	public ArrayList<VideoObject> loadPlaylist(String playlistId, String apiKey) {
		return getChannelVideos(playlistId, apiKey);
	}

	/** A channel's uploads; the key is a channel id (UC...) or its uploads playlist id (UU...). */
	public ArrayList<VideoObject> getChannelVideos(String channelAuthor, String apiKey) {
		// Only the prefix is swapped: UC1234 becomes UU1234. Any other id, and null, go through
		// unchanged.
		boolean channelId = channelAuthor != null && channelAuthor.startsWith("UC");
		return getPlaylistVideos(channelId ? "UU" + channelAuthor.substring(2) : channelAuthor, apiKey);
	}

	public ArrayList<VideoObject> getMoreVideos(String apiKey) {
		return videoPage(null, apiKey);
	}

	// ------------------------------- Playlists and channels -------------------------------------

	public ArrayList<ChannelInfo> getChannelPlaylists(String channelId, String apiKey) {
		try {
			// This asks for ids only; playlistPage reads titles and item counts in a second call.
			return playlistPage(youTube().playlists().list("id").setChannelId(channelId).setMaxResults(PAGE_SIZE).setKey(apiKey), apiKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	public ArrayList<ChannelInfo> getMorePlaylists(String apiKey) {
		return playlistPage(null, apiKey);
	}

	/** Playlists matching the keyword, ordered by relevance (0), date (1) or views (2). */
	public ArrayList<ChannelInfo> searchPlaylists(String keyword, String apiKey, int filterMode) {
		try {
			// Any filterMode other than 1 or 2 orders by relevance.
			String order = filterMode == 1 ? "date" : filterMode == 2 ? "viewCount" : "relevance";
			return playlistPage(search("playlist", apiKey).setQ(keyword).setOrder(order), apiKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/** Channels matching the keyword, with their details (author = channel id). */
	public ArrayList<ChannelInfo> searchChannels(String keyword, String apiKey) {
		try {
			return channelPage(search("channel", apiKey).setQ(keyword), apiKey);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	public ArrayList<ChannelInfo> searchMoreChannels(String apiKey) {
		return channelPage(null, apiKey);
	}

	/** The totals of the first page of the latest list; they make no network call. */
	public int getTotalResults() {
		return totalResults;
	}

	/**
	 * These getters give the same value as getTotalResults, whatever kind of list was started
	 * last.
	 */
	public int getVideoTotalResults() {
		return totalResults;
	}

	public int getVideoTotalCount() {
		return totalResults;
	}

	public int getPlaylistTotalResults() {
		return totalResults;
	}

	public int getPlaylistTotalCount() {
		return totalResults;
	}

	// ------------------------------- Details and comments -------------------------------------

	/**
	 * Fills the video's details for the info screen: channel avatar in region, channel name in
	 * language, subscribers in timestamp, category name in tag, date in count, channel id in
	 * category. The given video is returned, also when a call fails.
	 */
	public VideoObject loadVideoDetails(Activity activity, VideoObject video) {
		try {
			String apiKey = ApiKeys.fetchApiKey(activity);
			// get(0) throws when no video has this id. The catch then returns the video unchanged,
			// or filled as far as the calls got.
			Video item = youTube().videos().list("snippet,contentDetails,statistics").setId(video.getVideoId()).setKey(apiKey)
					.execute().getItems().get(0);
			fill(video, item);
			video.setDescription(item.getSnippet().getDescription());
			// fill has just set the publish date, so this copies it.
			video.setDateAdded(video.getPublishedDate());
			// The channel id comes from the video call, so this call must follow it.
			Channel channel = youTube().channels().list("snippet,statistics").setId(item.getSnippet().getChannelId()).setKey(apiKey)
					.execute().getItems().get(0);
			video.setChannelThumbnailUrl(channel.getSnippet().getThumbnails().getHigh().getUrl());
			video.setChannelName(channel.getSnippet().getTitle());
			video.setSubscriberCount(count(channel.getStatistics().getSubscriberCount()));
			// With several categories the last title wins. With none, the category name stays as
			// it was.
			for (VideoCategory category : youTube().videoCategories().list("snippet").setId(item.getSnippet().getCategoryId())
					.setKey(apiKey).execute().getItems()) {
				video.setCategoryName(category.getSnippet().getTitle());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return video;
	}

	/** The newest comments of a video, 25 a page; fetchMoreComments gives the next page. */
	public ArrayList<YoutubeComment> fetchComments(String videoId, String apiKey) {
		try {
			// This starts a new paged list and replaces any video, playlist or channel paging in
			// progress.
			return comments(page(youTube().commentThreads().list("snippet").setVideoId(videoId).setOrder("time")
					.setTextFormat("plainText").setMaxResults(PAGE_SIZE).setKey(apiKey)));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * This continues the list started last. It gives comments only when that list came from
	 * fetchComments; otherwise the cast in comments fails and the result is empty.
	 */
	public ArrayList<YoutubeComment> fetchMoreComments() {
		try {
			return comments(page(null));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/** A comment's author avatar goes in authorImageUrl, as CommentListAdapter reads it. */
	private ArrayList<YoutubeComment> comments(List<?> items) {
		ArrayList<YoutubeComment> comments = new ArrayList<>();
		if (items != null) {
			for (Object item : items) {
				CommentSnippet snippet = ((CommentThread) item).getSnippet().getTopLevelComment().getSnippet();
				YoutubeComment comment = new YoutubeComment();
				comment.setUserName(snippet.getAuthorDisplayName());
				comment.setComment(snippet.getTextDisplay());
				comment.setAuthorImageUrl(snippet.getAuthorProfileImageUrl());
				// Dates go out as RFC 3339 text, the same form fill uses for videos.
				comment.setPublishedDate(snippet.getPublishedAt().toStringRfc3339());
				comments.add(comment);
			}
		}
		return comments;
	}

	// ------------------------------- Static -------------------------------------

	/** Suggestions for the typed text from the suggestion setting; empty on failure. */
	public static List<String> getSuggestions(String query, String apiKey) {
		List<String> suggestions = new ArrayList<>();
		try {
			// The query is URL-encoded as UTF-8 and appended to the setting's URL. The reply is a
			// JSON array whose second element holds the suggestion strings.
			JSONArray list = new JSONArray(fetch(settings.getSuggestUrl() + URLEncoder.encode(query, "UTF-8"))).getJSONArray(1);
			for (int i = 0; i < list.length(); i++) {
				suggestions.add(list.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return suggestions;
	}

	/**
	 * Fills the given rows (which hold the video id, and maybe the playlist item id) from
	 * videos.list, in their order; rows of videos it does not find (deleted, private) are left out.
	 */
	public static ArrayList<VideoObject> attachDetails(ArrayList<VideoObject> videos, String apiKey) {
		ArrayList<VideoObject> found = new ArrayList<>();
		try {
			// Ids go out in chunks of 50: 120 rows make calls of 50, 50 and 20.
			for (int from = 0; from < videos.size(); from += 50) {
				List<VideoObject> part = videos.subList(from, Math.min(videos.size(), from + 50));
				ArrayList<String> ids = new ArrayList<>();
				for (VideoObject video : part) {
					ids.add(video.getVideoId());
				}
				List<Video> items = youTube().videos().list("snippet,contentDetails,statistics").setId(TextUtils.join(",", ids))
						.setMaxResults(50L).setKey(apiKey).execute().getItems();
				for (VideoObject video : part) {
					for (Video item : items) {
						// Matching by id keeps the caller's order and drops ids the response
						// lacks. A failure in a later chunk keeps the rows found in earlier ones.
						// The rows returned are the caller's own objects, now filled.
						if (item.getId().equals(video.getVideoId())) {
							fill(video, item);
							found.add(video);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}

	private static void fill(VideoObject video, Video item) {
		video.setTitle(item.getSnippet().getTitle());
		video.setChannelTitle(item.getSnippet().getChannelTitle());
		video.setThumbnailUrl(item.getSnippet().getThumbnails().getHigh().getUrl());
		video.setChannelId(item.getSnippet().getChannelId());
		video.setPublishedDate(item.getSnippet().getPublishedAt().toStringRfc3339());
		// The duration in ms is narrowed to int, which holds up to 2,147,483,647 ms, about 24.8
		// days.
		video.setDuration((int) NumberFormatter.parseDurationMs(item.getContentDetails().getDuration()));
		video.setViewCount(count(item.getStatistics().getViewCount()));
		video.setLikeCount(count(item.getStatistics().getLikeCount()));
		video.setDislikeCount(count(item.getStatistics().getDislikeCount()));
		// This must run after setPublishedDate, because fillDetails copies that value.
		fillDetails(video);
	}

	/**
	 * The last step of a row's mapping: the publish date goes into description too, the
	 * column stored rows read their date back from.
	 */
	public static void fillDetails(VideoObject video) {
		video.setDescription(video.getPublishedDate());
	}

	/**
	 * Fills the given channel rows (channel id and subscription id kept) from channels.list: name,
	 * avatar, subscribers in publishedAt, video count and banner; rows of channels it does not find are left out.
	 */
	public static ArrayList<ChannelInfo> attachChannelDetails(ArrayList<ChannelInfo> channels, String apiKey) {
		ArrayList<ChannelInfo> found = new ArrayList<>();
		try {
			ArrayList<String> ids = new ArrayList<>();
			for (ChannelInfo row : channels) {
				ids.add(row.getId());
			}
			// With no ids there is no call.
			if (ids.isEmpty()) {
				return found;
			}
			List<Channel> items = youTube().channels().list("snippet,statistics,brandingSettings").setId(TextUtils.join(",", ids))
					.setMaxResults(50L).setKey(apiKey).execute().getItems();
			for (ChannelInfo row : channels) {
				for (Channel channel : items) {
					if (channel.getId().equals(row.getId())) {
						row.setName(channel.getSnippet().getTitle());
						row.setThumbnailUrl(channel.getSnippet().getThumbnails().getHigh().getUrl());
						row.setPublishedAt(count(channel.getStatistics().getSubscriberCount()));
						row.setVideoCount((int) count(channel.getStatistics().getVideoCount()));
						row.setBannerUrl(channel.getBrandingSettings().getImage().getBannerImageUrl());
						found.add(row);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}
}
