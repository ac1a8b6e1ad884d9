package com.lannotra.sisoft.utils.ytube;

import android.content.Context;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.utils.ytube.VideoQuality.QualityLevel;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a video's stream links from the video info page (AppPreferences.getInfo() followed by the
 * video id): the list named by AppPreferences.getSeparatorYt() holds comma-separated, form-encoded
 * entries with the quality and url of each stream.
 */
public class YoutubeExtractor {

	/**
	 * Blocking. One YoutubeVideo per known quality (hd720 High, medium Medium, small Low); an empty
	 * list when the page cannot be read or holds no streams.
	 */
	public static List<YoutubeVideo> extract(Context context, String videoId) {
		List<YoutubeVideo> videos = new ArrayList<>();
		try {
			AppPreferences settings = new AppPreferences(context);
			// The info page is itself form-encoded. The value under the separator key is decoded
			// once here and holds the comma-separated stream entries.
			String streams = decode(YoutubeApi.fetch(settings.getInfo() + videoId)).get(settings.getSeparatorYt());
			if (streams != null) {
				for (String entry : streams.split(",")) {
					// Each entry is form-encoded again, so it is decoded on its own.
					Map<String, String> stream = decode(entry);
					String quality = stream.get("quality");
					// Entries with another quality or none are skipped, as are entries without a
					// url. Two entries of the same quality both go in.
					QualityLevel level = "hd720".equals(quality) ? QualityLevel.High : "medium".equals(quality) ? QualityLevel.Medium
							: "small".equals(quality) ? QualityLevel.Low : null;
					if (level != null && stream.get("url") != null) {
						videos.add(new YoutubeVideo(level, stream.get("url")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	private static Map<String, String> decode(String form) throws Exception {
		Map<String, String> values = new HashMap<>();
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			// Pairs without '=' or with an empty name are dropped, and a repeated name keeps its
			// last value. Only values are URL-decoded, not names.
			if (i > 0) {
				values.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return values;
	}
}
