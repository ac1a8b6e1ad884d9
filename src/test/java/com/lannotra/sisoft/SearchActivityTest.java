/*
 * Exercises SearchActivity end to end against the server: the playlist it opens with, a search, a
 * second page fetched on scroll, a tap that starts DemoPlayActivity, and the row menu's watch and
 * share actions. A second test starts DemoPlayActivity with an empty API key and reads the error
 * toast it raises. Both tests poll with the base class's waitFor while the main looper runs.
 */
package com.lannotra.sisoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SearchActivity with its fixed playlist, search and paging, and DemoPlayActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppTestBase {

	@Test
	public void opensWithItsPlaylistSearchesPagesAndPlaysATapInDemoPlay() throws Exception {
		// On start the list fills with the first 25 entries of its fixed playlist, headed by v01.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		final ListView list = (ListView) search.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 25);
		assertEquals("v01", ((VideoObject) list.getItemAtPosition(0)).getVideoId());

		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.auto_text);
		// The editor's search action runs the query; "piano" matches three videos and "video"
		// fills a whole first page of 25.
		box.setText("piano");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getCount() == 3);
		box.setText("video");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getCount() == 25);
		// Selecting the last row and reporting an idle scroll counts as reaching the end, so the
		// next page is appended: 25 + 8 = 33 rows.
		list.setSelection(24);
		waitFor(() -> list.getLastVisiblePosition() == 24);
		search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 33);

		// Tapping row 3 starts DemoPlayActivity with that row's video id under "youtubeId".
		list.performItemClick(null, 3, 3);
		Intent play = shadowOf(search).getNextStartedActivity();
		String id = ((VideoObject) list.getItemAtPosition(3)).getVideoId();
		assertEquals(id, play.getStringExtra("youtubeId"));
		DemoPlayActivity demo = Robolectric.buildActivity(DemoPlayActivity.class, play).setup().get();
		// Here the player fragment's view is a TextView, and its text becomes the id of the video
		// once playback is cued.
		final TextView screen = (TextView) ((YouTubePlayerFragment) demo.getFragmentManager()
				.findFragmentById(android.R.id.content)).getView();
		waitFor(() -> id.equals(screen.getText().toString()));

		String first = ((VideoObject) list.getItemAtPosition(list.getFirstVisiblePosition())).getVideoId();
		// The right-hand area of a row opens a two-item menu: item 0 opens the video through a
		// vnd.youtube URI, and item 1 sends a chooser for a share whose text is the watch link.
		list.getChildAt(0).findViewById(R.id.layout_right).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("vnd.youtube:" + first, shadowOf(search).getNextStartedActivity().getDataString());
		list.getChildAt(0).findViewById(R.id.layout_right).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The chooser intent carries the actual share intent under EXTRA_INTENT.
		Intent share = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.youtube.com/watch?v=" + first, share.getStringExtra(Intent.EXTRA_TEXT));

		// Back opens the exit confirmation, and once it is answered the activity is finishing.
		search.onBackPressed();
		MainActivityTest.ok();
		assertTrue(search.isFinishing());
	}

	@Test
	public void demoPlayWithoutAKeyShowsThePlayerError() throws Exception {
		// An empty key makes the player's initialisation fail with INVALID_KEY, which the activity
		// reports in a toast.
		settings.setYoutubeApiKey("");
		Robolectric.buildActivity(DemoPlayActivity.class, new Intent(context, DemoPlayActivity.class)
				.putExtra("youtubeId", "v01")).setup();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error initializing the YouTube player (INVALID_KEY)", ShadowToast.getTextOfLatestToast());
	}
}
