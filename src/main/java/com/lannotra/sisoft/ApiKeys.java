package com.lannotra.sisoft;

import android.content.Context;

/**
 * Reads the YouTube API key from the app preferences.
 */
public class ApiKeys {
	/**
	 * Builds fresh preferences on each call and returns the selected key.
	 */
	public static String fetchApiKey(Context context){
		AppPreferences dataStore = new AppPreferences(context);
		return dataStore.getYoutubeApiKey();
	}
}
