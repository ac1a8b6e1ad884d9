package com.lannotra.sisoft.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotra.sisoft.AppTestBase;
import com.lannotra.sisoft.LannoTraActivity;
import com.lannotra.sisoft.OAuthActivity;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The YouTube account jobs from the Account tab, signed in through OAuthActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
	LannoTraActivity app;

	/** The device plays whatever the app hands its MediaPlayer. */
	@Before
	public void mediaPlays() {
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
		for (ShadowActivity.IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
			intent = started.intent;
		}
		assertEquals(OAuthActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
	}

	static WebView web(OAuthActivity oauth) {
		return (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the browser's part: the stand-in's consent page answers with a redirect carrying the code. */
	static String agree(OAuthActivity oauth) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web(oauth)).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		return page.getHeaderField("Location");
	}

	static void load(OAuthActivity oauth, String url) {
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

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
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
		find(root, EditText.class).setText(name);
		find(root, CheckBox.class).setChecked(isPrivate);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** What the stand-in answers to a Data API call with the stored token (what the account did elsewhere). */
	String api(String method, String query, String body) throws Exception {
		URL url = new URL(server.getBaseUrl() + "youtube/v3/" + query + "&access_token=" + settings.getAccessToken());
		HttpURLConnection call = (HttpURLConnection) url.openConnection();
		call.setRequestMethod(method);
		if (body != null) {
			call.setDoOutput(true);
			call.getOutputStream().write(body.getBytes("UTF-8"));
		}
		try (InputStream in = call.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	String api(String query) throws Exception {
		return api("GET", query, null);
	}

	/** Scrolls the list to its last row and lets it come to rest there (as TabSteps.scrollToEnd). */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void signsInFromTheLoginRowAndOutAgain() throws Exception {
		final ListView menu = openAccountTab();
		assertEquals("Login with Youtube", text(menu.getChildAt(5), R.id.tvTitle));
		menu.performItemClick(null, 5, 5);
		final OAuthActivity oauth = consent(true);
		waitFor(() -> oauth.isFinishing());
		assertTrue(settings.isConnected());
		assertEquals("tester@example.com", settings.getEmail());
		assertTrue(settings.getAccessToken().startsWith("ya"));
		assertTrue(settings.getRefreshAccessToken().startsWith("1"));
		waitFor(() -> "Logout".equals(text(menu.getChildAt(5), R.id.tvTitle)));
		assertEquals("tester@example.com", text(menu.getChildAt(5), R.id.tvEmail));

		menu.performItemClick(null, 5, 5);
		assertFalse(settings.isConnected());
		assertEquals("", settings.getAccessToken());
		assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> "action.fixbug.logout.account".equals(i.getAction())));
		waitFor(() -> "Login with Youtube".equals(text(menu.getChildAt(5), R.id.tvTitle)));
		menu.performItemClick(null, 3, 3);
		assertEquals("Please signin google account!", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		consent(true);
		waitFor(() -> settings.isConnected());
	}

	@Test
	public void listsWhatToWatchUploadedAndLikedWithMoreOnScrollAndPlaysOnTap() throws Exception {
		ListView menu = signIn();
		for (String channel : new String[] { "UCscience", "UCcomedy" }) {
			api("POST", "subscriptions?part=snippet", "{\"snippet\":{\"resourceId\":{\"channelId\":\"" + channel + "\"}}}");
		}
		menu.performItemClick(null, 0, 0);
		final ListView list = (ListView) top().findViewById(R.id.listview);
		assertEquals("What To Watch", text(top(), R.id.tv_name));
		waitFor(() -> list.getCount() == 25);
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 31);
		Set<String> ids = new HashSet<>();
		for (VideoObject video : ((VideoListAdapter) list.getAdapter()).getVideos()) ids.add(video.getVideoId());
		assertEquals(31, ids.size());
		list.performItemClick(null, 27, 27);
		Intent play = last("action.fixbug.item.listview.clicked");
		assertEquals(27, play.getIntExtra("position", -1));
		assertEquals(((VideoListAdapter) list.getAdapter()).getVideos().get(27).getVideoId(),
				play.<VideoObject>getParcelableArrayListExtra("ListPlay").get(27).getVideoId());

		top().findViewById(R.id.bt_back_playlist).performClick();
		menu.performItemClick(null, 1, 1);
		waitFor(() -> "Uploaded".equals(text(top(), R.id.tv_name)) && ((ListView) top().findViewById(R.id.listview)).getCount() == 2);
		assertEquals("Vlog: Moving Day", text(((ListView) top().findViewById(R.id.listview)).getChildAt(0), R.id.tv_name));
		top().findViewById(R.id.bt_back_playlist).performClick();
		menu.performItemClick(null, 2, 2);
		waitFor(() -> "Liked Videos".equals(text(top(), R.id.tv_name)) && ((ListView) top().findViewById(R.id.listview)).getCount() == 2);
		assertEquals("Indie Game Picks", text(((ListView) top().findViewById(R.id.listview)).getChildAt(0), R.id.tv_name));
	}

	Intent last(String action) {
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
		return null;
	}

	@Test
	public void refreshesTheTokenAtTheNextStartAndWhenTheNetworkComesBack() throws Exception {
		signIn();
		String first = settings.getAccessToken();
		app = startApp();
		waitFor(() -> !first.equals(settings.getAccessToken()));
		assertTrue(api("playlists?part=id&mine=true").contains("PLmeRoad"));
		String second = settings.getAccessToken();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		waitFor(() -> !second.equals(settings.getAccessToken()));
		assertTrue(api("playlists?part=id&mine=true").contains("PLmeRoad"));
	}

	@Test
	public void addsARowsVideoToMyPlaylistsAfterSigningIn() throws Exception {
		app = startApp();
		final ListView top = (ListView) app.findViewById(R.id.listview);
		waitFor(() -> top.getChildCount() > 0);
		String id = ((SimpleVideoListAdapter) top.getAdapter()).getVideos().get(0).getVideoId();
		top.getChildAt(0).findViewById(R.id.layout_right).performClick();
		pick(2);
		consent(true);
		waitFor(() -> dialog() != null && "Choose a Playlist".equals(shadowOf(dialog()).getTitle().toString()));
		assertEquals("Road Trip Songs", shadowOf(dialog()).getItems()[0].toString());
		pick(0);
		waitFor(() -> "Add video successed".equals(toast()));
		assertTrue(api("playlistItems?part=id&playlistId=PLmeRoad&videoId=" + id).contains("PLmeRoad." + id));

		top.getChildAt(0).findViewById(R.id.layout_right).performClick();
		pick(2);
		pick(0);
		waitFor(() -> "This video exitsted in Playlist".equals(toast()));

		top.getChildAt(0).findViewById(R.id.layout_right).performClick();
		pick(2);
		press(AlertDialog.BUTTON_POSITIVE);
		name("Saved Today", true);
		waitFor(() -> api("playlists?part=snippet,status&mine=true").contains("Saved Today"));
		final String playlists = api("playlists?part=snippet,status&mine=true");
		String created = playlists.substring(playlists.indexOf("\"id\":\"PLme", playlists.indexOf("Saved Today") - 400) + 6).split("\"")[0];
		waitFor(() -> api("playlistItems?part=id&playlistId=" + created).contains(id));
	}

	@Test
	public void aFailedCodeExchangeDoesNotSignInWithTheLastToken() throws Exception {
		ListView menu = signIn();
		menu.performItemClick(null, 5, 5);
		menu.performItemClick(null, 5, 5);
		final OAuthActivity oauth = oauth();
		String redirect = agree(oauth);
		settings.setAccountsUrl("http://127.0.0.1:1/");
		load(oauth, redirect);
		waitFor(() -> oauth.isFinishing());
		assertFalse(settings.isConnected());
	}

	@Test
	public void cancellingTheSignInDropsTheWaitingAction() throws Exception {
		app = startApp();
		final ListView top = (ListView) app.findViewById(R.id.listview);
		waitFor(() -> top.getChildCount() > 0);
		top.getChildAt(0).findViewById(R.id.layout_right).performClick();
		pick(2);
		consent(false);
		settle(300);
		assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> "action.fixbug.canceel.signin.account".equals(i.getAction())));
		assertFalse(settings.isConnected());
		app.findViewById(R.id.layout_tab_account).performClick();
		ListView menu = (ListView) app.findViewById(R.id.rootAccountFragment).findViewById(R.id.listview);
		AlertDialog before = dialog();
		menu.performItemClick(null, 5, 5);
		consent(true);
		waitFor(() -> settings.isConnected());
		settle(1500);
		assertTrue(dialog() == before);
	}
}
