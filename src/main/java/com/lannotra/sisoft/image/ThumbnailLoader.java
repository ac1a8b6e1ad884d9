package com.lannotra.sisoft.image;

import android.graphics.Bitmap;

/**
 * Blocking image loads for code already on a worker thread, through ImageLoader's download and
 * cache.
 */
public class ThumbnailLoader {

	/**
	 * The decoded image at url; null on any failure.
	 */
	public static Bitmap loadBitmap(String url) {
		// A null url returns null before any download. Otherwise this blocks the calling thread.
		return url == null ? null : ImageLoader.loadBitmap(url);
	}
}
