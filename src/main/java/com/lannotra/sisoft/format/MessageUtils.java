package com.lannotra.sisoft.format;

import android.content.Context;

/**
 * The short message the twin screens show with DateFormatter.showToast.
 */
public class MessageUtils {

	public static void show(Context context, String text) {
		// The text is passed on unchanged, with no check for null or empty.
		DateFormatter.showToast(context, text);
	}
}
