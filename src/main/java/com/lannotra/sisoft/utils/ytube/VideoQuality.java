package com.lannotra.sisoft.utils.ytube;

/**
 * Holds the stream quality levels, used by the player and by the extractor's results.
 */
public class VideoQuality {

	/**
	 * High is the 720p (hd720) stream, Medium the 360p (medium) one, Low a smaller one.
	 */
	public enum QualityLevel {
		/**
		 * The extractor maps the hd720, medium and small streams onto these three levels.
		 */
		High, Medium, Low
	}
}
