package com.lannotra.sisoft.format;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.utils.ytube.YoutubeExtractor;
import com.lannotra.sisoft.utils.ytube.YoutubeVideo;

/**
 * The app's general static helpers: dates, network, screen, toasts, playing a list and the
 * stream links of a video. Twin screens call several of them under two names; the second name
 * calls the first.
 */
public class DateFormatter {

	/**
	 * One shared generator is used. The choice only spreads use over the keys and needs no
	 * strength.
	 */
	private static final Random random = new Random();

	/**
	 * Picks one key of a comma-separated list at random, so the quota is spread over the keys.
	 */
	public static String selectApiKey(String keys) {
		ArrayList<String> list = new ArrayList<String>();
		if (keys != null) {
			for (String key : keys.split(",")) {
				if (key.trim().length() > 0) {
					list.add(key.trim());
				}
			}
		}
		if (list.isEmpty()) {
			// With no non-blank key the input comes back unchanged, and it may be null. For
			// example, " a , ,b" yields "a" or "b", while ", ," yields ", ,".
			return keys;
		}
		return list.get(random.nextInt(list.size()));
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Both large and xlarge screens count as tablets.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static DisplayMetrics displayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int screenHeight(Context context) {
		return displayMetrics(context).heightPixels;
	}

	public static int screenWidth(Context context) {
		return displayMetrics(context).widthPixels;
	}

	/**
	 * Height in px of the system's status bar, 0 when the platform does not say.
	 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Plays the list from the given row, by the same broadcast the other lists send.
	 */
	public static void playVideo(Activity activity, ArrayList<VideoObject> videos, int position) {
		// Unlike the adapter's Play action, no "related" extra is sent.
		Intent intent = new Intent("action.fixbug.item.listview.clicked");
		intent.putParcelableArrayListExtra("ListPlay", videos);
		intent.putExtra("position", position);
		activity.sendBroadcast(intent);
	}

	/**
	 * A channel's uploads playlist id (UU...) becomes its channel id (UC...); any other key is
	 * returned as it is.
	 */
	public static String toChannelId(String author) {
		if (author != null && author.startsWith("UU")) {
			// For example, "UUabc" becomes "UCabc". Only the first two characters change.
			return "UC" + author.substring(2);
		}
		return author;
	}

	/**
	 * The day (yyyy-MM-dd) of a stored publish date such as 2015-03-04T12:00:00.000Z; "" when
	 * none is stored.
	 */
	public static String formatDate(String date) {
		// A stored "0" means no date.
		if (date == null || date.equals("0")) {
			return "";
		}
		// Dates of ten characters or fewer, or with no 'T' at index 10, come back unchanged.
		return date.length() > 10 && date.charAt(10) == 'T' ? date.substring(0, 10) : date;
	}

	/**
	 * Opens the ringtone page, as the players' menus do.
	 */
	public static void downloadRingtone(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title"));
		// Starting an activity from a non-Activity context needs a new task, or the platform
		// throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static String formatEmail(String email) {
		return email == null ? "" : email.trim();
	}

	/**
	 * Fetches the video's stream links (blocking): the 720p one into format, the 360p one (or a
	 * lower one when there is none) into url. True when at least one was found.
	 */
	public static boolean fetchStreamLinks(Context context, VideoObject video) {
		boolean found = false;
		boolean medium = false;
		String low = null;
		// This does network work, so call it off the main thread.
		for (YoutubeVideo stream : YoutubeExtractor.extract(context, video.getVideoId())) {
			String link = stream.getStreamingUrl();
			if (link == null || link.length() == 0 || stream.getVideoQuality() == null) {
				continue;
			}
			switch (stream.getVideoQuality()) {
			// When several streams share a quality, the last one seen wins.
			case High:
				video.setHdUrl(link);
				found = true;
				break;
			case Medium:
				video.setUrl(link);
				found = true;
				medium = true;
				break;
			default:
				low = link;
				break;
			}
		}
		// The lower link fills url only when no 360p link was found, so it never overwrites one.
		if (low != null && !medium) {
			video.setUrl(low);
			found = true;
		}
		return found;
	}

	/**
	 * The link to save for offline play: the 720p one when known, else the 360p one.
	 */
	public static String getStreamUrl(VideoObject video) {
		// hdUrl must not be null. An empty one falls through to url.
		return video.getHdUrl().length() > 0 ? video.getHdUrl() : video.getUrl();
	}

	public static void deleteFile(String path) {
		if (path != null && path.length() > 0) {
			// The result is ignored, so a missing or undeletable file goes unreported.
			new File(path).delete();
		}
	}
}
