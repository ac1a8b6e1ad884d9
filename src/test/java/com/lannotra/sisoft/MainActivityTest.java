/*
 * Tests MainActivity, which plays through YouTubePlayerFragment and takes no part in the music
 * service. Each test starts a fresh activity and keeps the player fragment and its view. The tests
 * read that view as a TextView whose text is compared with the playing video id. tapTop plays a
 * row and waits for that text, and stored reads a video's database row with its history and
 * bookmark counts. The tests cover playback and history, a player that fails to start, the popup
 * menu actions, adding to a YouTube account through the OAuth sign-in, the minimised player and
 * the tabs with Back.
 */
package com.lannotra.sisoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.FavoriteVideoDao;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.database.SongPlaylistDao;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.youtube.OAuthConfig;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** MainActivity, the entry point that plays through the YouTube player (it has no music service). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
	private MainActivity main;
	private TextView screen;
	private YouTubePlayerFragment player;

	@Before
	public void startMain() throws Exception {
		service.destroy(); // MainActivity neither starts nor binds the music service
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The player lives in the framework FragmentManager, not the support one.
		player = (YouTubePlayerFragment) main.getFragmentManager().findFragmentById(R.id.youtube_fragment);
		screen = (TextView) player.getView();
	}

	/** Taps row i of the Top tab's list and waits until the player shows that video. */
	private void tapTop(final int i, final String id) throws Exception {
		final ListView top = (ListView) main.findViewById(R.id.listview);
		waitFor(() -> top.getCount() > i);
		// Clicks the row with position and id both equal to i.
		top.performItemClick(top.getChildAt(i), i, i);
		// Waits until the player's view shows the requested id.
		waitFor(() -> id.equals(screen.getText().toString()));
	}

	private VideoObject stored(String id) {
		return new FavoriteVideoDao(DatabaseManager.getDatabase(context), context).getVideoByYoutubeId(id);
	}

	@Test
	public void tapPlaysTheListWithInfoCommentsHistoryAndTheNextOnEnd() throws Exception {
		tapTop(3, "v01");
		assertEquals("Piano Sunrise", ((TextView) main.findViewById(R.id.tv_title_play)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_include_player).getVisibility());
		waitFor(() -> "Piano Sunrise".equals(((TextView) main.findViewById(R.id.tvNameVideo)).getText().toString()));
		// Playing a video records it in history.
		assertTrue(stored("v01").getHistory() > 0);

		// When a video ends, the next one in the list plays and is also recorded.
		player.endVideo();
		waitFor(() -> "v14".equals(screen.getText().toString()));
		waitFor(() -> stored("v14").getHistory() > 0);

		// With repeat set to 1, an ending replays the same video. The history count grows while
		// the screen stays on v14.
		settings.setRepeat(1);
		int history = settings.getCountHistory();
		player.endVideo();
		waitFor(() -> settings.getCountHistory() > history);
		assertEquals("v14", screen.getText().toString());
	}

	@Test
	public void aTapReachesAScreenWhosePlayerFailedToStart() throws Exception {
		// An empty API key makes this second activity's player fail to start. The key is restored
		// before the tap on main's list, and the test then checks that the failed screen still
		// shows its player layout.
		settings.setYoutubeApiKey("");
		MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
		settings.setYoutubeApiKey("test-key");
		tapTop(0, "v27");
		assertEquals(View.VISIBLE, failed.findViewById(R.id.layout_include_player).getVisibility());
	}

	private PopupMenu popup() {
		// The popup opens from the settings button and is fetched as the shadow's latest popup.
		main.findViewById(R.id.bt_setting).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/**
	 * Confirms the latest dialog and runs the main looper so the work the click posts gets done.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pick(int item) {
		PopupMenu menu = popup();
		MenuItem menuItem = menu.getMenu().findItem(item);
		// Calls the popup's item listener directly with the chosen item.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menuItem);
	}

	@Test
	public void popupMenuItemsActOnThePlayingVideo() throws Exception {
		tapTop(0, "v27");
		pick(R.id.actionRepeat);
		pick(R.id.actionRandom);
		assertEquals(1, settings.getRepeat());
		assertTrue(settings.isRandom());
		// A fresh popup shows the new repeat state in its title.
		assertEquals("Repeat ON", popup().getMenu().findItem(R.id.actionRepeat).getTitle().toString());

		pick(R.id.actionAddFavorite);
		// Adding to favourites asks for confirmation and then sets the bookmark; the second pick
		// removes it in the same way.
		ok();
		assertTrue(stored("v27").getBookmark() > 0);
		assertEquals("Remove from Favorite", popup().getMenu().findItem(R.id.actionAddFavorite).getTitle().toString());
		pick(R.id.actionAddFavorite);
		ok();
		assertEquals(0, stored("v27").getBookmark());

		pick(R.id.actionAddPlaylist);
		// Item 0 is the first local playlist, which is then confirmed and checked as holding one
		// video.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ok();
		ClipInfo quickList = new PlaylistDao(DatabaseManager.getDatabase(context)).getLocalPlaylists().get(0);
		assertEquals(1, quickList.getVideoCount());
		assertEquals("1", ((TextView) main.findViewById(R.id.tv_tab_playlist_count)).getText().toString());
		assertTrue(new SongPlaylistDao(DatabaseManager.getDatabase(context)).isSongInPlaylist(quickList.getId(), "v27"));

		pick(R.id.actionShare);
		// Share goes through the application context; the chooser's wrapped intent carries the
		// watch link.
		Intent share = shadowOf(context).getNextStartedActivity();
		assertEquals("https://www.youtube.com/watch?v=v27",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		pick(R.id.actionDownRingtone);
		// The ringtone item opens a web link, and only its fixed prefix is checked.
		assertTrue(shadowOf(context).getNextStartedActivity().getData().toString().startsWith("http://app.toneshub.com/"));

		TabSteps.rowMenu((ListView) main.findViewById(R.id.listview), 1, R.id.layout_right, "Add to Favorite");
		ok();
		// The favourite badge shows 1 because v27 was removed again above.
		assertEquals("1", ((TextView) main.findViewById(R.id.tv_tab_favorite_count)).getText().toString());
	}

	/** Plays the host's part of a sign-in: the consent page's redirect reaches OAuthActivity's WebViewClient. */
	static void signIn(Intent oauth) throws Exception {
		assertEquals(OAuthActivity.class.getName(), oauth.getComponent().getClassName());
		OAuthActivity page = Robolectric.buildActivity(OAuthActivity.class, oauth).setup().get();
		// Asks the server for the consent page without following redirects, so its Location header
		// is the redirect carrying the code.
		HttpURLConnection consent = (HttpURLConnection) new URL(OAuthConfig.AUTH_URL).openConnection();
		consent.setInstanceFollowRedirects(false);
		// OAuthActivity's WebView is the first child of its content view.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// Hands the redirect to the WebViewClient as if the page had navigated there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, consent.getHeaderField("Location"));
	}

	@Test
	public void addToYoutubeAccountSignsInThenAddsThePlayingVideo() throws Exception {
		tapTop(0, "v27");
		pick(R.id.actionAddAccount);
		shadowOf(Looper.getMainLooper()).idle();
		signIn(shadowOf(main).getNextStartedActivityForResult().intent);
		// After sign-in, a dialog lists the account's playlists, and the test picks "Funny Stuff"
		// by its index.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(java.util.Arrays.asList(shadowOf(choose).getItems()).indexOf("Funny Stuff"));
		// Polls the server's item list for that playlist until the playing video appears in it.
		waitFor(() -> get("youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=PLmeFun&key=test-key").contains("v27"));
	}

	private String get(String path) throws Exception {
		try (java.util.Scanner in = new java.util.Scanner(new URL(server.getBaseUrl() + path).openStream(), "UTF-8")) {
			// The "\\A" delimiter makes the whole response body a single token.
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void minimiseDragMaximiseAndClose() throws Exception {
		settings.setAdspaceId(1);
		tapTop(0, "v27");
		View drag = main.findViewById(R.id.layout_drag), root = main.findViewById(R.id.layout_root_player);
		main.findViewById(R.id.img_back_player).performClick();
		// Back on the player minimises it, showing the drag layout and hiding the tab strip.
		assertEquals(View.VISIBLE, drag.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_tapstrip).getVisibility());

		int left = ((LinearLayout.LayoutParams) root.getLayoutParams()).leftMargin;
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 250, 0));
		// The touch moves from x 300 to x 200, so the left margin drops by 100; the vertical move
		// does not change it.
		assertEquals(left - 100, ((LinearLayout.LayoutParams) root.getLayoutParams()).leftMargin);

		main.findViewById(R.id.img_maximum).performClick();
		// Maximising undoes the minimise.
		assertEquals(View.GONE, drag.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tapstrip).getVisibility());
		main.onBackPressed();
		main.findViewById(R.id.img_closes).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.layout_include_player).getVisibility());
	}

	@Test
	public void tabsSwitchPagesAndBackClosesThePlayerThenAsksBeforeExit() throws Exception {
		int[] tabs = {R.id.layout_tab_search, R.id.layout_tab_playlist, R.id.layout_tab_favorite, R.id.layout_tab_account,
				R.id.layout_tab_top};
		int[] icons = {R.id.img_tab_search, R.id.img_tab_playlist, R.id.img_tab_favorite, R.id.img_tab_account, R.id.img_tab_top};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// The tabs start at Search, so tab i selects page (i + 1) % 5, and the Top tab last
			// gives page 0.
			assertEquals((i + 1) % 5, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
			assertTrue(main.findViewById(icons[i]).isSelected());
		}
		tapTop(0, "v27");
		// The first Back closes the player, and the second asks to confirm the exit.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.layout_include_player).getVisibility());
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm exit", shadowOf(exit).getTitle());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining the exit leaves the activity running.
		assertFalse(main.isFinishing());
		main.onBackPressed();
		// Each Back that asks for confirmation opens a new dialog, and confirming it finishes the
		// activity.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != exit);
		ok();
		assertTrue(main.isFinishing());
	}
}
