/*
 * Covers the Account tab's sign-in and sign-out, its video lists, token refresh, adding a video to
 * a playlist, and failure and restore paths. Tests use AccountSteps to start the app, answer
 * OAuthActivity's consent with the server's redirect, and call the server's Data API with the
 * stored token. Seeded server state and waitFor polling connect each click to the result the test
 * checks. The checks look at settings, broadcast intents, dialogs, toasts and server responses.
 */
package com.lannotra.sisoft.youtube;

import static com.lannotra.sisoft.TabSteps.dialog;
import static com.lannotra.sisoft.TabSteps.press;
import static com.lannotra.sisoft.TabSteps.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.lannotra.sisoft.OAuthActivity;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.adapter.SimpleVideoListAdapter;
import com.lannotra.sisoft.fragment.FragmentTransactionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The YouTube account jobs from the Account tab, signed in through OAuthActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AccountSteps {
	@Test
	public void signsInFromTheLoginRowAndOutAgain() throws Exception {
		final ListView menu = openAccountTab();
		// Row 5 is the Login row. Its title switches between login and logout with the session.
		assertEquals("Login with Youtube", text(menu.getChildAt(5), R.id.tvTitle));
		menu.performItemClick(null, 5, 5);
		final OAuthActivity oauth = consent(true);
		waitFor(() -> oauth.isFinishing());
		assertTrue(settings.isConnected());
		// Only the token prefixes are checked, so the test holds for any token the server issues.
		assertEquals("tester@example.com", settings.getEmail());
		assertTrue(settings.getAccessToken().startsWith("ya"));
		assertTrue(settings.getRefreshAccessToken().startsWith("1"));
		waitFor(() -> "Logout".equals(text(menu.getChildAt(5), R.id.tvTitle)));
		assertEquals("tester@example.com", text(menu.getChildAt(5), R.id.tvEmail));

		// Tapping row 5 while signed in signs out at once: the settings are cleared without
		// waiting.
		menu.performItemClick(null, 5, 5);
		assertFalse(settings.isConnected());
		assertEquals("", settings.getAccessToken());
		assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> "action.fixbug.logout.account".equals(i.getAction())));
		waitFor(() -> "Login with Youtube".equals(text(menu.getChildAt(5), R.id.tvTitle)));
		// My Playlists asks a signed-out user to sign in, and the positive button starts the
		// consent flow.
		menu.performItemClick(null, 3, 3);
		assertEquals("Please signin google account!", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		consent(true);
		waitFor(() -> settings.isConnected());
	}

	@Test
	public void listsWhatToWatchUploadedAndLikedWithMoreOnScrollAndPlaysOnTap() throws Exception {
		ListView menu = signIn();
		// The two subscriptions give What To Watch its videos: 25 on the first page, 31 after
		// scrolling.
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
		// Position 27 lies on the second page. The broadcast list must hold that same video at
		// index 27.
		list.performItemClick(null, 27, 27);
		Intent play = last("action.fixbug.item.listview.clicked");
		assertEquals(27, play.getIntExtra("position", -1));
		assertEquals(((VideoListAdapter) list.getAdapter()).getVideos().get(27).getVideoId(),
				play.<VideoObject>getParcelableArrayListExtra("ListPlay").get(27).getVideoId());

		top().findViewById(R.id.bt_back_playlist).performClick();
		// Menu rows 1 and 2 open Uploaded and Liked Videos, each holding two videos.
		menu.performItemClick(null, 1, 1);
		waitFor(() -> "Uploaded".equals(text(top(), R.id.tv_name)) && ((ListView) top().findViewById(R.id.listview)).getCount() == 2);
		assertEquals("Vlog: Moving Day", text(((ListView) top().findViewById(R.id.listview)).getChildAt(0), R.id.tv_name));
		top().findViewById(R.id.bt_back_playlist).performClick();
		menu.performItemClick(null, 2, 2);
		waitFor(() -> "Liked Videos".equals(text(top(), R.id.tv_name)) && ((ListView) top().findViewById(R.id.listview)).getCount() == 2);
		assertEquals("Indie Game Picks", text(((ListView) top().findViewById(R.id.listview)).getChildAt(0), R.id.tv_name));
	}

	@Test
	public void refreshesTheTokenAtTheNextStartAndWhenTheNetworkComesBack() throws Exception {
		signIn();
		String first = settings.getAccessToken();
		// A new start refreshes the token. The fresh token must still be accepted by the server.
		app = startApp();
		waitFor(() -> !first.equals(settings.getAccessToken()));
		assertTrue(api("playlists?part=id&mine=true").contains("PLmeRoad"));
		String second = settings.getAccessToken();
		// A connected Wi-Fi broadcast triggers a second refresh.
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
		// Signed out, menu item 2 on a Top row asks for sign-in first. After consent the playlist
		// chooser opens.
		top.getChildAt(0).findViewById(R.id.layout_right).performClick();
		pick(2);
		consent(true);
		waitFor(() -> dialog() != null && "Choose a Playlist".equals(shadowOf(dialog()).getTitle().toString()));
		assertEquals("Road Trip Songs", shadowOf(dialog()).getItems()[0].toString());
		pick(0);
		waitFor(() -> "Add video successed".equals(toast()));
		assertTrue(api("playlistItems?part=id&playlistId=PLmeRoad&videoId=" + id).contains("PLmeRoad." + id));
		// The add reloads my playlists; a chooser opened meanwhile would list none.
		waitFor(() -> !ReflectionHelpers.<List<?>>getField(app, "playlistItems").isEmpty());

		// Adding the same video again, now signed in, gives the already-exists toast.
		top.getChildAt(0).findViewById(R.id.layout_right).performClick();
		pick(2);
		pick(0);
		waitFor(() -> "This video exitsted in Playlist".equals(toast()));

		top.getChildAt(0).findViewById(R.id.layout_right).performClick();
		pick(2);
		// The chooser's positive button opens the name dialog. The new private playlist is created
		// and the video added to it.
		press(AlertDialog.BUTTON_POSITIVE);
		name("Saved Today", true);
		waitFor(() -> api("playlists?part=snippet,status&mine=true").contains("Saved Today"));
		final String playlists = api("playlists?part=snippet,status&mine=true");
		// The search starts 400 characters before the name, and +6 skips the six characters of
		// "id":". The split then cuts at the next quote, so "id":"PLmeAB", for example, gives
		// PLmeAB.
		String created = playlists.substring(playlists.indexOf("\"id\":\"PLme", playlists.indexOf("Saved Today") - 400) + 6).split("\"")[0];
		waitFor(() -> api("playlistItems?part=id&playlistId=" + created).contains(id));
		waitFor(() -> "Add video successed".equals(toast()));
	}

	@Test
	public void aFailedCodeExchangeDoesNotSignInWithTheLastToken() throws Exception {
		ListView menu = signIn();
		menu.performItemClick(null, 5, 5);
		menu.performItemClick(null, 5, 5);
		final OAuthActivity oauth = oauth();
		String redirect = agree(oauth);
		// Pointing the accounts URL at a closed local port after consent makes the code exchange
		// fail. The earlier token must not restore the signed-in state.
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
		// Backing out of consent cancels the sign-in, and a cancel broadcast is sent. A later
		// sign-in from the Account tab must not replay the pending add: the dialog stays the same
		// one as before.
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

	@Test
	public void aTokenRefreshAnsweredWithoutJsonGivesNoTokenNotTheLastOne() throws Exception {
		signIn();
		// A refresh against the real token URL returns a new "ya" token. A path that does not
		// answer with JSON yields null instead of a token.
		JSONObject fresh = new YoutubeTokenClient().refreshAccessToken(OAuthConfig.TOKEN_URL, OAuthConfig.CLIENT_ID,
				OAuthConfig.CLIENT_SECRET, settings.getRefreshAccessToken());
		assertTrue(fresh.getString("access_token").startsWith("ya"));
		assertNull(new YoutubeTokenClient().refreshAccessToken(server.getBaseUrl() + "o/oauth2/none", OAuthConfig.CLIENT_ID,
				OAuthConfig.CLIENT_SECRET, settings.getRefreshAccessToken()));
	}

	/** Account screens as the system rebuilds them after the process was gone: no list to show, and no crash. */
	@Test
	public void restoredAccountScreensShowNoResultAndIgnoreTheAddButton() throws Exception {
		openAccountTab();
		// Fragments are built bare through Fragment.instantiate, as the system does on restore.
		// The videos screen shows No result, and the two detail screens leave the add button's
		// label unchanged.
		FragmentTransactionHelper navigator = new FragmentTransactionHelper(app, R.id.rootAccountFragment);
		navigator.addFragment(Fragment.instantiate(app, YoutubeVideosFragment.class.getName()), true);
		final View videos = top();
		waitFor(() -> "No result".equals(text(videos, R.id.tv_nodata)));
		for (Class<?> screen : new Class<?>[] { PlaylistDetailFragment.class, VideoDetailsFragment.class }) {
			navigator.addFragment(Fragment.instantiate(app, screen.getName()), true);
			View shown = top();
			shown.findViewById(R.id.bt_add_localplaylist).performClick();
			assertEquals("Add as Playlist", text(shown, R.id.bt_add_localplaylist));
		}
	}
}
