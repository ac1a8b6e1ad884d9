/*
 * Immutable pairing of a quality level with the streaming URL for that quality. Both values are
 * set once in the constructor and only read afterwards, and toString prints both.
 */
package com.lannotra.sisoft.utils.ytube;

import com.lannotra.sisoft.utils.ytube.VideoQuality.QualityLevel;

public class YoutubeVideo {

	private QualityLevel videoQuality;
	private String streamingUrl;

	public YoutubeVideo(QualityLevel quality, String streamingUrl) {
		this.videoQuality = quality;
		this.streamingUrl = streamingUrl;
	}

	public QualityLevel getVideoQuality() {
		return videoQuality;
	}

	public String getStreamingUrl() {
		return streamingUrl;
	}

	@Override
	public String toString() {
		return "YoutubeVideo [videoQuality=" + videoQuality + ", streamingUrl=" + streamingUrl + "]";
	}

}
