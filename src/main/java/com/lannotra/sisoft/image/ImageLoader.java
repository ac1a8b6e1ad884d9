package com.lannotra.sisoft.image;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images from URLs into ImageViews: downloads and decodes off the UI thread, keeps the
 * bitmaps in a memory cache shared by every loader, and remembers the last URL asked for each
 * view (its tag), so a recycled row never receives the image of the row it showed before.
 */
public class ImageLoader {

	/**
	 * The budget is an eighth of the maximum heap, counted in bytes by sizeOf. The min keeps the
	 * cast to int from overflowing.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// This is the size in bytes, so the limit above is a byte budget. A 100x100 ARGB_8888
			// bitmap is 400 * 100 = 40,000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	/**
	 * At most three downloads run at once, and the rest wait in the queue.
	 */
	private static final ExecutorService workers = Executors.newFixedThreadPool(3);
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * Shows the image at url in view. Every mode (-1, 4 for a banner, 5 for a cover) is shown the
	 * same way, scaled by the view. An empty, null or "null" url leaves the view's current image.
	 */
	public void displayImage(final String url, final ImageView view, int mode) {
		if (url == null || url.length() == 0 || url.equals("null")) {
			// Clearing the tag makes a load still pending for this view drop its result.
			view.setTag(null);
			return;
		}
		view.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		workers.execute(new Runnable() {
			@Override
			public void run() {
				// The download is skipped when the view was asked for another URL while this task
				// waited.
				if (!url.equals(view.getTag())) {
					return;
				}
				final Bitmap bitmap = loadBitmap(url);
				if (bitmap == null) {
					return;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The tag is checked again because it can change during the download.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * The decoded image at url, from the cache or downloaded (blocking); null on any failure.
	 */
	static Bitmap loadBitmap(String url) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
		if (bitmap != null) {
			// Only decoded bitmaps are cached, so a failed URL is tried again on the next request.
			cache.put(url, bitmap);
		}
		return bitmap;
	}
}
