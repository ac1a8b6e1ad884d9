package com.lannotra.sisoft;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannotra.sisoft.youtube.OAuthConfig;
import com.lannotra.sisoft.youtube.YoutubeTokenClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signs in a YouTube account: shows the consent page, catches its redirect, exchanges the code
 * for tokens and stores them with the account e-mail. The outcome is broadcast as login.success or
 * canceel.signin.account and returned as RESULT_OK or RESULT_CANCELED.
 */
public class OAuthActivity extends Activity {

	private AppPreferences settings;
	private WebView webView;
	/**
	 * Set once the redirect has been caught or the sign-in was cancelled, so the outcome is
	 * reported only once.
	 */
	private boolean redirected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Making the preferences also builds the OAuthConfig endpoints from the settings.
		settings = new AppPreferences(this);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect URI itself.
				return handleRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// This is checked here as well because some navigations, such as server redirects,
				// can start a page without passing through shouldOverrideUrlLoading. The
				// redirected flag keeps the code from being exchanged twice.
				handleRedirect(url);
			}
		});
		setContentView(webView);
		webView.loadUrl(OAuthConfig.AUTH_URL);
	}

	/**
	 * Returns true when url is the redirect back to this app. Its code is exchanged; an error or a
	 * missing code ends the sign-in.
	 */
	private boolean handleRedirect(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		Uri redirect = Uri.parse(OAuthConfig.REDIRECT_URI);
		// Scheme, host with port, and path must match; the consent page can sit on the same host.
		if (!TextUtils.equals(uri.getScheme(), redirect.getScheme())
				|| !TextUtils.equals(uri.getAuthority(), redirect.getAuthority())
				|| !trimPath(uri).equals(trimPath(redirect))) {
			return false;
		}
		if (!redirected) {
			redirected = true;
			// The redirect URI is not a real page, so it is not loaded.
			webView.stopLoading();
			String code = uri.getQueryParameter("code");
			if (!TextUtils.isEmpty(code)) {
				exchangeCode(code);
			} else {
				finishSignIn(false);
			}
		}
		return true;
	}

	private String trimPath(Uri uri) {
		String path = uri.getPath() == null ? "" : uri.getPath();
		// Only one trailing slash is dropped, so "/cb/" and "/cb" compare equal, while "/cb//"
		// does not.
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private void exchangeCode(final String code) {
		// The token request and the e-mail lookup are network calls, which Android does not allow
		// on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				JSONObject tokenJson = new YoutubeTokenClient().requestAccessToken(OAuthConfig.TOKEN_URL, code,
						OAuthConfig.CLIENT_ID, OAuthConfig.CLIENT_SECRET, OAuthConfig.REDIRECT_URI,
						OAuthConfig.GRANT_TYPE);
				try {
					// A null result, or a reply without access_token, counts as a failed sign-in,
					// and nothing is stored then.
					if (tokenJson != null && tokenJson.has("access_token")) {
						String accessToken = tokenJson.getString("access_token");
						settings.setAccessToken(accessToken);
						// optString stores "" when the reply has no refresh_token.
						settings.setRefreshAccessToken(tokenJson.optString("refresh_token"));
						// The next start refreshes the token only when the e-mail is stored too.
						settings.setEmail(fetchEmail(accessToken));
						settings.setConnected(true);
						success = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final boolean signedIn = success;
				// finishSignIn sends broadcasts and finishes the activity, so it is posted back to
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishSignIn(signedIn);
					}
				});
			}
		}).start();
	}

	/**
	 * The account's e-mail from the user-info endpoint, or "" when it cannot be read. Runs on a
	 * worker thread.
	 */
	private String fetchEmail(String accessToken) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(OAuthConfig.USER_INFO_URL).openConnection();
			connection.setRequestProperty("Authorization", "Bearer " + accessToken);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();
			// optString yields "" when the reply has no email field.
			return new JSONObject(body.toString()).optString("email");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void finishSignIn(boolean success) {
		if (success) {
			sendBroadcast(new Intent("action.fixbug.login.success"));
			setResult(RESULT_OK);
		} else {
			// Clears whatever was waiting for the sign-in.
			sendBroadcast(new Intent("action.fixbug.canceel.signin.account"));
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Once the code is being exchanged the exchange reports the outcome.
		if (!redirected) {
			// The flag is set before finishing, so a redirect caught afterwards is ignored.
			redirected = true;
			finishSignIn(false);
		}
	}
}
