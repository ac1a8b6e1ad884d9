package com.lannotra.sisoft.youtube;

import android.net.Uri;

import com.lannotra.sisoft.AppPreferences;

/**
 * The OAuth client values. The endpoints are built from the AppPreferences settings
 * (getAccountsUrl(), getApiUrl()); every AppPreferences and each change of those settings keeps
 * them current, so they are set once any AppPreferences has been made.
 */
public class OAuthConfig {
	public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	/** The consent page redirects here with "?code=..."; the page is never loaded. */
	public static final String REDIRECT_URI = "http://localhost", GRANT_TYPE = "authorization_code";
	/** Token endpoint, consent page with this client's query, and the user-info endpoint. */
	public static String TOKEN_URL, AUTH_URL, USER_INFO_URL;

	/**
	 * Rebuilds all three URLs from the current base URLs. The bases are joined as given, so
	 * getAccountsUrl() and getApiUrl() must each end with "/" for paths such as "o/oauth2/token".
	 */
	public static void update(AppPreferences settings) {
		TOKEN_URL = settings.getAccountsUrl() + "o/oauth2/token";
		AUTH_URL = settings.getAccountsUrl() + "o/oauth2/auth?client_id=" + Uri.encode(CLIENT_ID) + "&redirect_uri="
				+ Uri.encode(REDIRECT_URI) + "&response_type=code&access_type=offline&scope="
				+ Uri.encode(settings.getApiUrl() + "auth/youtube email profile");
		USER_INFO_URL = settings.getApiUrl() + "oauth2/v1/userinfo";
	}
}
