package com.lannotra.sisoft.youtube;

import static com.lannotra.sisoft.TabSteps.dialog;
import static com.lannotra.sisoft.TabSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotra.sisoft.AppTestBase;
import com.lannotra.sisoft.LannoTraActivity;
import com.lannotra.sisoft.OAuthActivity;
import com.lannotra.sisoft.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** What a user does on the Account tab and its screens, signed in through OAuthActivity against the stand-in. */
abstract class AccountSteps extends AppTestBase {
	LannoTraActivity app;

	/** The device plays whatever the app hands its MediaPlayer. */
	@Before
	public void mediaPlays() {
		// Every source reports a 200000 ms (200 s) duration and prepares with no delay, so the
		// app's MediaPlayer can play any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
	}

	/** Starts the app and opens the Account tab. */
	ListView openAccountTab() {
		app = startApp();
		app.findViewById(R.id.layout_tab_account).performClick();
		return (ListView) app.findViewById(R.id.rootAccountFragment).findViewById(R.id.listview);
	}

	/** The sign-in the app started. */
	OAuthActivity oauth() throws Exception {
		waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
		Intent intent = null;
		// Drains every queued start and keeps the last, so an older start still queued is not
		// taken for this sign-in.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
			intent = started.intent;
		}
		assertEquals(OAuthActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
	}

	static WebView web(OAuthActivity oauth) {
		// Relies on the WebView being the first child of the activity's content view.
		return (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the browser's part: the stand-in's consent page answers with a redirect carrying the code. */
	static String agree(OAuthActivity oauth) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web(oauth)).getLastLoadedUrl()).openConnection();
		// The code is only in the redirect's Location header; following the redirect would lose
		// it.
		page.setInstanceFollowRedirects(false);
		return page.getHeaderField("Location");
	}

	static void load(OAuthActivity oauth, String url) {
		// The client must take over the redirect itself; false would mean the WebView just loads
		// it.
		assertTrue(shadowOf(web(oauth)).getWebViewClient().shouldOverrideUrlLoading(web(oauth), url));
	}

	OAuthActivity consent(boolean agree) throws Exception {
		OAuthActivity oauth = oauth();
		if (agree) {
			load(oauth, agree(oauth));
		} else {
			oauth.onBackPressed();
		}
		return oauth;
	}

	/** The screen shown on top of the Account tab's menu. */
	View top() {
		// Runs pending fragment transactions first, or the lookup can find the previous screen.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = app.getSupportFragmentManager().findFragmentById(R.id.rootAccountFragment);
		return f.getView();
	}

	/** Signs in from the Account tab's Login row. */
	ListView signIn() throws Exception {
		ListView menu = openAccountTab();
		menu.performItemClick(null, 5, 5);
		final OAuthActivity oauth = consent(true);
		waitFor(() -> oauth.isFinishing() && settings.isConnected());
		return menu;
	}

	static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Types a name in the open name dialog and presses Ok. */
	static void name(String name, boolean isPrivate) {
		View root = dialog().getWindow().getDecorView();
		// Takes the first EditText and CheckBox in the dialog; a dialog without one throws
		// NullPointerException.
		find(root, EditText.class).setText(name);
		find(root, CheckBox.class).setChecked(isPrivate);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** What the stand-in answers to a Data API call with the stored token (what the account did elsewhere). */
	String api(String method, String query, String body) throws Exception {
		// query must already hold a "?", since the token is added with "&":
		// "playlists?part=id&mine=true" ends in "&mine=true&access_token=...".
		URL url = new URL(server.getBaseUrl() + "youtube/v3/" + query + "&access_token=" + settings.getAccessToken());
		HttpURLConnection call = (HttpURLConnection) url.openConnection();
		call.setRequestMethod(method);
		if (body != null) {
			call.setDoOutput(true);
			call.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// getInputStream() throws on an error status, so a failed call fails the step.
		try (InputStream in = call.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	String api(String query) throws Exception {
		return api("GET", query, null);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	Intent last(String action) {
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		// Newest first; null when no such broadcast was sent.
		for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
		return null;
	}

}
