/*
 * Stand-in for Google's and YouTube's servers, used by the tests and by the README's start command:
 * the YouTube Data API v3 (youtube/v3/...), the OAuth consent page, token and user-info endpoints,
 * search suggestions, get_video_info, and the media and image URLs it hands out. One HTTP server on
 * 127.0.0.1 with a free port; every answer is computed from stub-data.json and the request, and
 * inserts, updates, deletes and ratings change that data in memory.
 * Start: StubServer server = StubServer.start(); point the app's settings at server.getBaseUrl();
 * server.stop(). Alone: java -cp <test classes>:<gson jar> com.lannotra.sisoft.stub.StubServer [port]
 */
package com.lannotra.sisoft.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

/**
 * Answers each request through the synchronized handle(), which reads the whole body (gunzipping
 * it when Content-Encoding says gzip) and routes it by path. Data API calls pass through api(),
 * which checks the token or key and maps method plus resource to a handler that reads or changes
 * the maps filled by load(). All handlers share those maps and the token sets. counter numbers
 * comment ids and is appended to every generated token, so no two tokens from one run are equal.
 * Dates in the data file are hours before the server started, so seeded dates move with each
 * start.
 */
public class StubServer implements HttpHandler {

	static class Channel { String id, title, user; long subscribers, published; }
	static class Video { String id, channel, category, title; long published, seconds, views, likes, dislikes; }
	static class Playlist { String id, channel, title, privacy; long published; List<String> items = new ArrayList<>(); }
	static class Comment { String id, video, author, text; long published; }

	/** An error answer of the Data API: HTTP code, reason and message. */
	static class Fail extends RuntimeException {
		final int code; final String reason;
		Fail(int code, String reason, String message) { super(message); this.code = code; this.reason = reason; }
	}

	private final HttpServer server;
	private final String base;
	private final long now = System.currentTimeMillis();
	private final String secret = Long.toHexString(new Random().nextLong());
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, Channel> channels = new LinkedHashMap<>();
	private final Map<String, Video> videos = new LinkedHashMap<>();
	private final Map<String, Playlist> playlists = new LinkedHashMap<>();
	private final List<Comment> comments = new ArrayList<>();
	/** The signed-in user's subscriptions (channel id to time) and ratings (video id to like/dislike). */
	private final Map<String, Long> subscriptions = new LinkedHashMap<>();
	private final Map<String, String> ratings = new LinkedHashMap<>();
	/** Authorization codes (to the redirect uri they were issued for) and the tokens issued. */
	private final Map<String, String> codes = new HashMap<>();
	private final Set<String> accessTokens = new HashSet<>(), refreshTokens = new HashSet<>();
	private String me, email;
	private int counter;

	public static StubServer start() throws IOException {
		return new StubServer(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).getBaseUrl());
	}

	private StubServer(int port) throws IOException {
		load();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The root of every path it serves, "http://127.0.0.1:PORT/". */
	public String getBaseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private long ago(JsonElement hours) {
		return now - (long) (hours.getAsDouble() * 3600000);
	}

	private void load() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("stub-data.json");
		JsonObject data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		in.close();
		me = data.getAsJsonObject("user").get("channel").getAsString();
		email = data.getAsJsonObject("user").get("email").getAsString();
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("categories").entrySet())
			categories.put(e.getKey(), e.getValue().getAsString());
		for (JsonElement e : data.getAsJsonArray("channels")) {
			JsonArray a = e.getAsJsonArray();
			Channel c = new Channel();
			c.id = a.get(0).getAsString(); c.title = a.get(1).getAsString(); c.user = a.get(2).getAsString();
			c.subscribers = a.get(3).getAsLong(); c.published = ago(a.get(4));
			channels.put(c.id, c);
		}
		for (JsonElement e : data.getAsJsonArray("videos")) {
			JsonArray a = e.getAsJsonArray();
			Video v = new Video();
			v.id = a.get(0).getAsString(); v.channel = a.get(1).getAsString(); v.category = a.get(2).getAsString();
			v.published = ago(a.get(3)); v.seconds = a.get(4).getAsLong(); v.views = a.get(5).getAsLong();
			v.likes = a.get(6).getAsLong(); v.dislikes = a.get(7).getAsLong(); v.title = a.get(8).getAsString();
			videos.put(v.id, v);
		}
		for (JsonElement e : data.getAsJsonArray("playlists")) {
			JsonArray a = e.getAsJsonArray();
			Playlist p = new Playlist();
			p.id = a.get(0).getAsString(); p.channel = a.get(1).getAsString(); p.title = a.get(2).getAsString();
			p.privacy = a.get(3).getAsString(); p.published = ago(a.get(4));
			for (JsonElement id : a.get(5).getAsJsonArray()) p.items.add(id.getAsString());
			playlists.put(p.id, p);
		}
		for (JsonElement e : data.getAsJsonArray("comments")) {
			JsonArray a = e.getAsJsonArray();
			Comment c = new Comment();
			c.id = "Ug" + (++counter); c.video = a.get(0).getAsString(); c.author = a.get(1).getAsString();
			c.published = ago(a.get(2)); c.text = a.get(3).getAsString();
			comments.add(c);
		}
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("subscriptions").entrySet())
			subscriptions.put(e.getKey(), ago(e.getValue()));
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("ratings").entrySet())
			ratings.put(e.getKey(), e.getValue().getAsString());
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
			if (path.startsWith("youtube/v3/")) api(ex, path.substring(11), q, body.toString("UTF-8"));
			else if (path.equals("o/oauth2/auth")) consent(ex, q);
			else if (path.equals("o/oauth2/token")) token(ex, form(body.toString("UTF-8")));
			else if (path.equals("oauth2/v1/userinfo")) userInfo(ex, q);
			else if (path.equals("complete/search")) suggest(ex, q);
			else if (path.equals("get_video_info")) videoInfo(ex, q);
			else if (path.equals("videoplayback")) media(ex, q);
			else if (path.startsWith("img/") && path.endsWith(".png")) image(ex, path);
			else send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ------------------------------- plumbing -------------------------------------

	private static Map<String, String> form(String raw) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null) for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			map.putIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** A JSON object from key/value pairs; null values are left out. */
	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	private static String rfc(long time) {
		return Instant.ofEpochSecond(time / 1000).toString();
	}

	private void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes == null || bytes.length == 0 ? -1 : bytes.length);
		if (bytes != null) ex.getResponseBody().write(bytes);
	}

	private void json(HttpExchange ex, int code, Object answer) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** The token sent as "Authorization: Bearer ..." or as access_token; null when none. */
	private static String bearer(HttpExchange ex, Map<String, String> q) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? header.substring(7) : q.get("access_token");
	}

	private String token() {
		return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE) + Integer.toHexString(++counter);
	}

	private String img(String kind, String name) {
		return base + "img/" + kind + "/" + enc(name) + ".png";
	}

	private Map<String, Object> thumbs(String url) {
		return obj("default", obj("url", url, "width", 120, "height", 90), "medium", obj("url", url, "width", 320, "height", 180),
				"high", obj("url", url, "width", 480, "height", 360));
	}

	/** One page of a list: maxResults (default 5, at most 50) items from the offset its pageToken names. */
	private Map<String, Object> page(String kind, List<?> all, Map<String, String> q) {
		// Page tokens here are "P" plus the item offset, where YouTube's are opaque strings. With
		// maxResults 5 and 12 items, the first page gives nextPageToken P5, and P10 gives items 10
		// and 11 with prevPageToken P5. A maxResults that is not a number fails with a
		// NumberFormatException, which handle() answers with 500, where YouTube answers 400.
		int size = Math.max(0, Math.min(50, q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5)), from = 0;
		if (!empty(q.get("pageToken"))) {
			try {
				from = Integer.parseInt(q.get("pageToken").substring(1));
			} catch (NumberFormatException e) {
				throw new Fail(400, "invalidPageToken", "The request specifies an invalid page token.");
			}
		}
		int to = Math.min(all.size(), from + size);
		return obj("kind", kind, "nextPageToken", to < all.size() ? "P" + to : null, "prevPageToken", from > 0 ? "P" + Math.max(0, from - size) : null,
				"pageInfo", obj("totalResults", all.size(), "resultsPerPage", size), "items", from < to ? all.subList(from, to) : new ArrayList<>());
	}

	private static boolean matches(String query, String... fields) {
		String text = String.join(" ", fields).toLowerCase();
		for (String term : query.toLowerCase().split("\\s+")) if (!text.contains(term)) return false;
		return true;
	}

	private static List<String> ids(String list) {
		return list == null ? new ArrayList<String>() : Arrays.asList(list.split(","));
	}

	// ------------------------------- Data API -------------------------------------

	private void api(HttpExchange ex, String resource, Map<String, String> q, String body) throws IOException {
		String method = ex.getRequestMethod(), token = bearer(ex, q);
		boolean signedIn = token != null && accessTokens.contains(token);
		try {
			if (token != null && !signedIn) throw new Fail(401, "authError", "Invalid Credentials");
			boolean account = "true".equals(q.get("mine")) || "true".equals(q.get("home")) || q.containsKey("myRating")
					|| !method.equals("GET") || resource.equals("videos/getRating");
			if (account && !signedIn) throw new Fail(401, "required", "Login Required");
			// Any non-empty key passes; YouTube checks the key against a project.
			if (!signedIn && empty(q.get("key"))) throw new Fail(403, "forbidden", "The request is missing a valid API key.");
			JsonObject in = body.isEmpty() ? null : new JsonParser().parse(body).getAsJsonObject();
			Object answer;
			switch (method + " " + resource) {
				case "GET search": answer = search(q, signedIn); break;
				case "GET videos": answer = videos(q); break;
				case "POST videos/rate": answer = rate(q); break;
				case "GET videos/getRating": answer = getRating(q); break;
				case "GET videoCategories": answer = categories(q); break;
				case "GET channels": answer = channels(q); break;
				case "GET playlists": answer = playlists(q, signedIn); break;
				case "POST playlists": case "PUT playlists": answer = savePlaylist(in); break;
				case "DELETE playlists": answer = deletePlaylist(q.get("id")); break;
				case "GET playlistItems": answer = playlistItems(q, signedIn); break;
				case "POST playlistItems": answer = insertPlaylistItem(in); break;
				case "DELETE playlistItems": answer = deletePlaylistItem(q.get("id")); break;
				case "GET subscriptions": answer = subscriptions(q); break;
				case "POST subscriptions": answer = subscribe(in); break;
				case "DELETE subscriptions": answer = unsubscribe(q.get("id")); break;
				case "GET activities": answer = activities(q); break;
				case "GET commentThreads": answer = commentThreads(q); break;
				case "POST commentThreads": answer = insertComment(in); break;
				default: throw new Fail(404, "notFound", "Not Found");
			}
			if (answer == null) send(ex, 204, "text/plain", null);
			else json(ex, 200, answer);
		} catch (Fail f) {
			json(ex, f.code, obj("error", obj("code", f.code, "message", f.getMessage(),
					"errors", Arrays.asList(obj("domain", "youtube.api", "reason", f.reason, "message", f.getMessage())))));
		}
	}

	private String channelTitle(String id) {
		return channels.get(id).title;
	}

	private String describe(Video v) {
		return v.title + " - " + categories.get(v.category) + " video by " + channelTitle(v.channel);
	}

	private List<Video> uploads(String channel) {
		List<Video> list = new ArrayList<>();
		for (Video v : videos.values()) if (v.channel.equals(channel)) list.add(v);
		list.sort(Comparator.comparingLong((Video v) -> -v.published));
		return list;
	}

	private Video video(String id) {
		Video v = videos.get(id);
		if (v == null) throw new Fail(404, "videoNotFound", "The video identified by the id parameter could not be found.");
		return v;
	}

	private Map<String, Object> searchResult(String kind, String id, String channel, String title, String description, long published, String thumb) {
		return obj("kind", "youtube#searchResult", "id", obj("kind", "youtube#" + kind, kind + "Id", id),
				"snippet", obj("publishedAt", rfc(published), "channelId", channel, "title", title, "description", description,
						"thumbnails", thumbs(thumb), "channelTitle", channelTitle(channel), "liveBroadcastContent", "none"));
	}

	private Object search(Map<String, String> q, boolean signedIn) {
		String type = q.containsKey("type") ? q.get("type") : "video,channel,playlist", text = q.containsKey("q") ? q.get("q") : "";
		String category = q.get("videoCategoryId"), channel = q.get("channelId"), order = q.containsKey("order") ? q.get("order") : "relevance";
		long after = q.containsKey("publishedAfter") ? OffsetDateTime.parse(q.get("publishedAfter")).toInstant().toEpochMilli() : Long.MIN_VALUE;
		if (!empty(category) && !type.equals("video")) throw new Fail(400, "invalidSearchFilter", "videoCategoryId needs type video.");
		// Each hit: the result, its date, its popularity and its title, for the order.
		List<Object[]> hits = new ArrayList<>();
		if (type.contains("video")) for (Video v : videos.values())
			if (matches(text, v.title, describe(v)) && (empty(category) || category.equals(v.category))
					&& v.published > after && (channel == null || channel.equals(v.channel)))
				hits.add(new Object[] { searchResult("video", v.id, v.channel, v.title, describe(v), v.published, img("v", v.id)), v.published, v.views, v.title });
		if (type.contains("channel")) for (Channel c : channels.values())
			if (matches(text, c.title, c.user) && c.published > after && (channel == null || channel.equals(c.id)))
				hits.add(new Object[] { searchResult("channel", c.id, c.id, c.title, c.title, c.published, img("c", c.id)), c.published, c.subscribers, c.title });
		if (type.contains("playlist")) for (Playlist p : playlists.values())
			if (!"private".equals(p.privacy) && matches(text, p.title) && p.published > after && (channel == null || channel.equals(p.channel)))
				hits.add(new Object[] { searchResult("playlist", p.id, p.channel, p.title, p.title, p.published, thumb(p)), p.published, (long) p.items.size(), p.title });
		Comparator<Object[]> by;
		// The rating order sorts by the same count as viewCount: views, subscribers or playlist
		// length, never by likes.
		if (order.equals("date")) by = Comparator.comparingLong((Object[] h) -> -(Long) h[1]);
		else if (order.equals("viewCount") || order.equals("rating")) by = Comparator.comparingLong((Object[] h) -> -(Long) h[2]);
		else if (order.equals("title")) by = Comparator.comparing((Object[] h) -> (String) h[3]);
		else by = Comparator.comparing((Object[] h) -> !matches(text, (String) h[3]));
		hits.sort(by);
		List<Object> items = new ArrayList<>();
		for (Object[] h : hits) items.add(h[0]);
		return page("youtube#searchListResponse", items, q);
	}

	private Map<String, Object> video(Video v) {
		String rating = ratings.get(v.id);
		int replies = 0;
		for (Comment c : comments) if (c.video.equals(v.id)) replies++;
		return obj("kind", "youtube#video", "id", v.id,
				"snippet", obj("publishedAt", rfc(v.published), "channelId", v.channel, "title", v.title, "description", describe(v),
						"thumbnails", thumbs(img("v", v.id)), "channelTitle", channelTitle(v.channel), "categoryId", v.category, "liveBroadcastContent", "none"),
				"contentDetails", obj("duration", "PT" + (v.seconds >= 3600 ? v.seconds / 3600 + "H" : "") + v.seconds % 3600 / 60 + "M" + v.seconds % 60 + "S"),
				"statistics", obj("viewCount", "" + v.views, "likeCount", "" + (v.likes + ("like".equals(rating) ? 1 : 0)),
						"dislikeCount", "" + (v.dislikes + ("dislike".equals(rating) ? 1 : 0)), "favoriteCount", "0", "commentCount", "" + replies),
				"status", obj("uploadStatus", "processed", "privacyStatus", "public", "embeddable", true));
	}

	private Object videos(Map<String, String> q) {
		List<Video> list = new ArrayList<>();
		if (q.containsKey("id")) {
			for (String id : ids(q.get("id"))) if (videos.containsKey(id)) list.add(videos.get(id));
			q.put("maxResults", "50");
		} else if (q.containsKey("myRating")) {
			for (Map.Entry<String, String> e : ratings.entrySet()) if (e.getValue().equals(q.get("myRating"))) list.add(0, videos.get(e.getKey()));
		} else if ("mostPopular".equals(q.get("chart"))) {
			for (Video v : videos.values()) if (empty(q.get("videoCategoryId")) || q.get("videoCategoryId").equals(v.category)) list.add(v);
			list.sort(Comparator.comparingLong((Video v) -> -v.views));
		} else throw new Fail(400, "missingRequiredParameter", "No filter selected.");
		List<Object> items = new ArrayList<>();
		for (Video v : list) items.add(video(v));
		return page("youtube#videoListResponse", items, q);
	}

	private Object rate(Map<String, String> q) {
		String id = video(q.get("id")).id, rating = q.get("rating");
		if (!Arrays.asList("like", "dislike", "none").contains(rating)) throw new Fail(400, "invalidRating", "Invalid rating.");
		ratings.remove(id);
		if (!rating.equals("none")) ratings.put(id, rating);
		return null;
	}

	private Object getRating(Map<String, String> q) {
		List<Object> items = new ArrayList<>();
		for (String id : ids(q.get("id"))) items.add(obj("videoId", id, "rating", ratings.containsKey(id) ? ratings.get(id) : "none"));
		return obj("kind", "youtube#videoGetRatingResponse", "items", items);
	}

	private Object categories(Map<String, String> q) {
		List<Object> items = new ArrayList<>();
		for (String id : q.containsKey("id") ? ids(q.get("id")) : new ArrayList<>(categories.keySet()))
			if (categories.containsKey(id)) items.add(obj("kind", "youtube#videoCategory", "id", id, "snippet", obj("title", categories.get(id), "assignable", true)));
		return obj("kind", "youtube#videoCategoryListResponse", "items", items);
	}

	private Map<String, Object> channel(Channel c) {
		String suffix = c.id.substring(2);
		long views = 0;
		for (Video v : uploads(c.id)) views += v.views;
		return obj("kind", "youtube#channel", "id", c.id,
				"snippet", obj("title", c.title, "description", "The " + c.title + " channel", "customUrl", c.user,
						"publishedAt", rfc(c.published), "thumbnails", thumbs(img("c", c.id))),
				"contentDetails", obj("relatedPlaylists", obj("uploads", "UU" + suffix, "likes", c.id.equals(me) ? "LL" + suffix : null,
						"favorites", playlists.containsKey("FL" + suffix) ? "FL" + suffix : null)),
				"statistics", obj("viewCount", "" + views, "subscriberCount", "" + (c.subscribers + (subscriptions.containsKey(c.id) ? 1 : 0)),
						"hiddenSubscriberCount", false, "videoCount", "" + uploads(c.id).size()),
				"brandingSettings", obj("image", obj("bannerImageUrl", img("b", c.id), "bannerMobileImageUrl", img("b", c.id))));
	}

	private Object channels(Map<String, String> q) {
		List<Object> items = new ArrayList<>();
		for (Channel c : channels.values())
			if (q.containsKey("id") ? ids(q.get("id")).contains(c.id) : "true".equals(q.get("mine")) ? c.id.equals(me) : c.user.equals(q.get("forUsername")))
				items.add(channel(c));
		return page("youtube#channelListResponse", items, q);
	}

	private String thumb(Playlist p) {
		return p.items.isEmpty() ? img("c", p.channel) : img("v", p.items.get(0));
	}

	private Map<String, Object> playlist(Playlist p) {
		return obj("kind", "youtube#playlist", "id", p.id,
				"snippet", obj("publishedAt", rfc(p.published), "channelId", p.channel, "title", p.title, "description", p.title,
						"thumbnails", thumbs(thumb(p)), "channelTitle", channelTitle(p.channel)),
				"status", obj("privacyStatus", p.privacy), "contentDetails", obj("itemCount", p.items.size()));
	}

	/** A playlist the caller may read: a stored one, a channel's uploads (UU...) or the user's likes (LL...). */
	private Playlist readable(String id, boolean signedIn) {
		Playlist p = playlists.get(id);
		if (id != null && id.length() > 2 && (id.startsWith("UU") && channels.containsKey("UC" + id.substring(2)) || signedIn && id.equals("LL" + me.substring(2)))) {
			p = new Playlist();
			p.id = id; p.channel = id.startsWith("UU") ? "UC" + id.substring(2) : me; p.privacy = "public"; p.published = channels.get(p.channel).published;
			if (id.startsWith("UU")) for (Video v : uploads(p.channel)) p.items.add(v.id);
			else for (Map.Entry<String, String> e : ratings.entrySet()) if (e.getValue().equals("like")) p.items.add(0, e.getKey());
		}
		if (p == null || "private".equals(p.privacy) && !(signedIn && me.equals(p.channel)))
			throw new Fail(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
		return p;
	}

	/** A stored playlist of the signed-in user. */
	private Playlist mine(String id) {
		Playlist p = playlists.get(id);
		if (p == null) throw new Fail(404, "playlistNotFound", "Playlist not found.");
		if (!p.channel.equals(me)) throw new Fail(403, "playlistForbidden", "The playlist is not the user's.");
		return p;
	}

	private Object playlists(Map<String, String> q, boolean signedIn) {
		List<Object> items = new ArrayList<>();
		for (Playlist p : playlists.values())
			if ((q.containsKey("id") ? ids(q.get("id")).contains(p.id) : "true".equals(q.get("mine")) ? p.channel.equals(me) : p.channel.equals(q.get("channelId")))
					&& (!"private".equals(p.privacy) || signedIn && p.channel.equals(me)))
				items.add(playlist(p));
		return page("youtube#playlistListResponse", items, q);
	}

	private Object savePlaylist(JsonObject in) {
		Playlist p;
		if (in.has("id")) p = mine(in.get("id").getAsString());
		else {
			p = new Playlist();
			p.id = "PL" + me.substring(2) + token(); p.channel = me; p.published = System.currentTimeMillis();
			playlists.put(p.id, p);
		}
		JsonObject snippet = in.getAsJsonObject("snippet");
		if (snippet == null || !snippet.has("title") || snippet.get("title").getAsString().trim().isEmpty())
			throw new Fail(400, "playlistTitleRequired", "The playlist needs a title.");
		p.title = snippet.get("title").getAsString();
		p.privacy = in.has("status") ? in.getAsJsonObject("status").get("privacyStatus").getAsString() : "public";
		return playlist(p);
	}

	private Object deletePlaylist(String id) {
		playlists.remove(mine(id).id);
		return null;
	}

	private Map<String, Object> playlistItem(Playlist p, int position) {
		Video v = videos.get(p.items.get(position));
		return obj("kind", "youtube#playlistItem", "id", p.id + "." + v.id,
				"snippet", obj("publishedAt", rfc(p.published), "channelId", p.channel, "title", v.title, "description", describe(v),
						"thumbnails", thumbs(img("v", v.id)), "channelTitle", channelTitle(p.channel), "playlistId", p.id, "position", position,
						"resourceId", obj("kind", "youtube#video", "videoId", v.id)),
				"contentDetails", obj("videoId", v.id, "videoPublishedAt", rfc(v.published)), "status", obj("privacyStatus", "public"));
	}

	private Object playlistItems(Map<String, String> q, boolean signedIn) {
		Playlist p = readable(q.get("playlistId"), signedIn);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < p.items.size(); i++)
			if (q.get("videoId") == null || q.get("videoId").equals(p.items.get(i))) items.add(playlistItem(p, i));
		return page("youtube#playlistItemListResponse", items, q);
	}

	private Object insertPlaylistItem(JsonObject in) {
		JsonObject snippet = in.getAsJsonObject("snippet");
		Playlist p = mine(snippet.get("playlistId").getAsString());
		p.items.add(video(snippet.getAsJsonObject("resourceId").get("videoId").getAsString()).id);
		return playlistItem(p, p.items.size() - 1);
	}

	private Object deletePlaylistItem(String id) {
		int dot = id == null ? -1 : id.lastIndexOf('.');
		// Item ids are the playlist id, a dot and the video id (see playlistItem), so a delete
		// removes the first copy of that video in the list, where YouTube's item ids are opaque
		// and name one entry.
		if (dot < 0 || !playlists.containsKey(id.substring(0, dot)) || !mine(id.substring(0, dot)).items.remove(id.substring(dot + 1)))
			throw new Fail(404, "playlistItemNotFound", "Playlist item not found.");
		return null;
	}

	private Map<String, Object> subscription(String channel) {
		return obj("kind", "youtube#subscription", "id", "SUB" + channel,
				"snippet", obj("publishedAt", rfc(subscriptions.get(channel)), "title", channelTitle(channel), "description", "The " + channelTitle(channel) + " channel",
						"resourceId", obj("kind", "youtube#channel", "channelId", channel), "channelId", me, "thumbnails", thumbs(img("c", channel))),
				"contentDetails", obj("totalItemCount", uploads(channel).size(), "newItemCount", 0, "activityType", "all"));
	}

	private Object subscriptions(Map<String, String> q) {
		if (!"true".equals(q.get("mine"))) throw new Fail(400, "missingRequiredParameter", "Only the user's own subscriptions are listed.");
		List<Object> items = new ArrayList<>();
		for (String channel : subscriptions.keySet())
			if (!q.containsKey("forChannelId") || ids(q.get("forChannelId")).contains(channel)) items.add(subscription(channel));
		return page("youtube#subscriptionListResponse", items, q);
	}

	private Object subscribe(JsonObject in) {
		String channel = in.getAsJsonObject("snippet").getAsJsonObject("resourceId").get("channelId").getAsString();
		if (!channels.containsKey(channel)) throw new Fail(404, "publisherNotFound", "The channel could not be found.");
		if (channel.equals(me)) throw new Fail(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");
		if (subscriptions.containsKey(channel)) throw new Fail(400, "subscriptionDuplicate", "The subscription already exists.");
		subscriptions.put(channel, System.currentTimeMillis());
		return subscription(channel);
	}

	private Object unsubscribe(String id) {
		if (id == null || !id.startsWith("SUB") || subscriptions.remove(id.substring(3)) == null)
			throw new Fail(404, "subscriptionNotFound", "The subscription could not be found.");
		return null;
	}

	private Object activities(Map<String, String> q) {
		List<Video> list = new ArrayList<>();
		for (Video v : videos.values())
			if ("true".equals(q.get("home")) ? subscriptions.containsKey(v.channel) : v.channel.equals(q.get("channelId"))) list.add(v);
		list.sort(Comparator.comparingLong((Video v) -> -v.published));
		List<Object> items = new ArrayList<>();
		for (Video v : list)
			items.add(obj("kind", "youtube#activity", "id", "A" + v.id,
					"snippet", obj("publishedAt", rfc(v.published), "channelId", v.channel, "title", v.title, "description", describe(v),
							"thumbnails", thumbs(img("v", v.id)), "channelTitle", channelTitle(v.channel), "type", "upload"),
					"contentDetails", obj("upload", obj("videoId", v.id))));
		return page("youtube#activityListResponse", items, q);
	}

	private Map<String, Object> thread(Comment c) {
		return obj("kind", "youtube#commentThread", "id", c.id,
				"snippet", obj("videoId", c.video, "canReply", true, "totalReplyCount", 0, "isPublic", true,
						"topLevelComment", obj("kind", "youtube#comment", "id", c.id,
								"snippet", obj("authorDisplayName", c.author, "authorProfileImageUrl", img("u", c.author), "videoId", c.video,
										"textDisplay", c.text, "textOriginal", c.text, "canRate", true, "viewerRating", "none", "likeCount", 0,
										"publishedAt", rfc(c.published), "updatedAt", rfc(c.published)))));
	}

	private Object commentThreads(Map<String, String> q) {
		String id = video(q.get("videoId")).id;
		List<Comment> list = new ArrayList<>();
		for (Comment c : comments) if (c.video.equals(id)) list.add(c);
		list.sort(Comparator.comparingLong((Comment c) -> -c.published));
		List<Object> items = new ArrayList<>();
		for (Comment c : list) items.add(thread(c));
		return page("youtube#commentThreadListResponse", items, q);
	}

	private Object insertComment(JsonObject in) {
		JsonObject snippet = in.getAsJsonObject("snippet");
		Comment c = new Comment();
		c.id = "Ug" + (++counter); c.video = video(snippet.get("videoId").getAsString()).id; c.author = channelTitle(me);
		c.text = snippet.getAsJsonObject("topLevelComment").getAsJsonObject("snippet").get("textOriginal").getAsString();
		c.published = System.currentTimeMillis();
		if (c.text.trim().isEmpty()) throw new Fail(400, "commentTextRequired", "The comment needs a text.");
		comments.add(c);
		return thread(c);
	}

	// ------------------------------- OAuth, user info, suggestions -------------------------------------

	/** The consent page: the user agrees at once, and it redirects to redirect_uri with a code. */
	private void consent(HttpExchange ex, Map<String, String> q) throws IOException {
		String redirect = q.get("redirect_uri");
		if (empty(redirect) || empty(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
			send(ex, 400, "text/html", "<html><body>Error: invalid_request</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String code = "4" + token();
		codes.put(code, redirect);
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
				+ (q.containsKey("state") ? "&state=" + enc(q.get("state")) : ""));
		send(ex, 302, "text/html", null);
	}

	private void token(HttpExchange ex, Map<String, String> f) throws IOException {
		String grant = f.containsKey("grant_type") ? f.get("grant_type") : "", refresh = f.get("refresh_token");
		// Any non-empty client_id is accepted, and no client secret is checked, unlike Google's
		// token endpoint.
		if (empty(f.get("client_id"))) {
			json(ex, 401, obj("error", "invalid_client"));
			return;
		}
		if (grant.equals("authorization_code")) {
			String redirect = codes.remove(f.get("code"));
			if (redirect == null || !redirect.equals(f.get("redirect_uri"))) {
				json(ex, 400, obj("error", "invalid_grant"));
				return;
			}
			refreshTokens.add(refresh = "1" + token());
		} else if (!grant.equals("refresh_token")) {
			json(ex, 400, obj("error", "unsupported_grant_type"));
			return;
		} else if (!refreshTokens.contains(refresh)) {
			json(ex, 400, obj("error", "invalid_grant"));
			return;
		}
		String access = "ya" + token();
		accessTokens.add(access);
		// Access tokens stay valid until the server stops, though each answer says expires_in
		// 3600. A refresh grant returns a new access token but no new refresh token, and the old
		// refresh token keeps working.
		json(ex, 200, obj("access_token", access, "expires_in", 3600, "token_type", "Bearer",
				"refresh_token", grant.equals("authorization_code") ? refresh : null));
	}

	private void userInfo(HttpExchange ex, Map<String, String> q) throws IOException {
		if (!accessTokens.contains(bearer(ex, q))) {
			json(ex, 401, obj("error", obj("code", 401, "message", "Invalid Credentials")));
			return;
		}
		json(ex, 200, obj("id", me, "email", email, "verified_email", true, "name", channelTitle(me), "picture", img("c", me)));
	}

	/** ["query", [titles that start with it, then titles with a word that starts with it]] */
	private void suggest(HttpExchange ex, Map<String, String> q) throws IOException {
		String text = q.containsKey("q") ? q.get("q").toLowerCase().trim() : "";
		Set<String> titles = new LinkedHashSet<>(), words = new LinkedHashSet<>();
		if (!text.isEmpty()) for (Video v : videos.values()) {
			String title = v.title.toLowerCase();
			if (title.startsWith(text)) titles.add(title);
			else if (title.contains(" " + text)) words.add(title);
		}
		titles.addAll(words);
		List<String> list = new ArrayList<>(titles);
		json(ex, 200, Arrays.asList(q.get("q"), list.subList(0, Math.min(10, list.size()))));
	}

	// ------------------------------- get_video_info, media, images -------------------------------------

	private String sign(String id, String itag) {
		return Integer.toHexString((secret + id + itag).hashCode());
	}

	private String stream(Video v, String itag, String quality) {
		return "itag=" + itag + "&quality=" + quality + "&type=" + enc("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"")
				+ "&url=" + enc(base + "videoplayback?id=" + v.id + "&itag=" + itag + "&signature=" + sign(v.id, itag));
	}

	private void videoInfo(HttpExchange ex, Map<String, String> q) throws IOException {
		Video v = videos.get(q.get("video_id"));
		String answer = v == null ? "status=fail&errorcode=150&reason=" + enc("This video is unavailable.")
				: "status=ok&video_id=" + v.id + "&title=" + enc(v.title) + "&author=" + enc(channelTitle(v.channel)) + "&length_seconds=" + v.seconds
				+ "&url_encoded_fmt_stream_map=" + enc(stream(v, "22", "hd720") + "," + stream(v, "18", "medium"));
		send(ex, 200, "application/x-www-form-urlencoded", answer.getBytes(StandardCharsets.UTF_8));
	}

	/** A small payload per video and quality (decoding it is the host's part), only for signed links. */
	private void media(HttpExchange ex, Map<String, String> q) throws IOException {
		String id = q.get("id"), itag = q.get("itag");
		if (!videos.containsKey(id) || !("22".equals(itag) || "18".equals(itag)) || !sign(id, itag).equals(q.get("signature"))) {
			send(ex, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// The payload is random bytes seeded from id and itag: 64 KiB for itag 22 and 32 KiB for
		// itag 18. The same link gives the same bytes on every request, and they are not a
		// playable MP4.
		byte[] bytes = new byte[("22".equals(itag) ? 64 : 32) * 1024];
		new Random((id + itag).hashCode()).nextBytes(bytes);
		send(ex, 200, "video/mp4", bytes);
	}

	/** A plain PNG in one colour taken from the name: thumbnails (v), avatars (c, u) and banners (b). */
	private void image(HttpExchange ex, String path) throws IOException {
		boolean banner = path.startsWith("img/b/"), thumb = path.startsWith("img/v/");
		int width = banner ? 320 : thumb ? 160 : 88, height = banner ? 60 : thumb ? 90 : 88;
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, 0x404040 | path.hashCode() & 0x7f7f7f);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}
}
