/*
 * Covers the Favorite tab and its History view. The helpers open the app with six rows in the Top
 * list and reach the library fragment and its list through the activity's favoriteFragment field.
 * The first test adds two favourites from Top-row menus and checks the count badge, the Share and
 * ringtone intents, and the newest-first favourites list. It then removes one favourite from the
 * library row and the other from the Top row. The second test plays rows and checks the History
 * order and removal.
 */
package com.lannotra.sisoft;

import static com.lannotra.sisoft.TabSteps.click;
import static com.lannotra.sisoft.TabSteps.ids;
import static com.lannotra.sisoft.TabSteps.press;
import static com.lannotra.sisoft.TabSteps.rowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.library.LibraryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The Favorite / History tab, the favourite badge and the row menus' Share and ringtone link. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabTest extends AppTestBase {
	private LannoTraActivity activity;
	private ListView top;

	private void open() throws Exception {
		activity = startApp();
		top = activity.findViewById(R.id.listview);
		// The Top list is ready once it holds all six rows.
		waitFor(() -> top.getCount() == 6);
	}

	private String id(ListView list, int position) {
		return ids(list).get(position);
	}


	private LibraryFragment library() {
		return ReflectionHelpers.getField(activity, "favoriteFragment");
	}

	private ListView libraryList() {
		return library().getView().findViewById(R.id.listview);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void favouritesAreAddedFromARowCountedListedAndRemoved() throws Exception {
		open();
		String first = id(top, 0), second = id(top, 1);
		// Adding from a row menu opens a confirmation, so each add is followed by pressing the
		// positive button.
		rowMenu(top, 0, R.id.layout_right, "Add to Favorite");
		press(AlertDialog.BUTTON_POSITIVE);
		rowMenu(top, 1, R.id.layout_right, "Add to Favorite");
		press(AlertDialog.BUTTON_POSITIVE);
		// The badge counts the two favourites just added.
		assertEquals("2", text(R.id.tv_tab_favorite_count));

		rowMenu(top, 0, R.id.layout_right, "Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a plain send of the video's watch link.
		assertEquals("https://www.youtube.com/watch?v=" + first, send.getStringExtra(Intent.EXTRA_TEXT));
		rowMenu(top, 0, R.id.layout_right, "Download Ringtone");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		activity.findViewById(R.id.layout_tab_favorite).performClick();
		TabSteps.idle();
		// With the Favorite tab open, its count badge is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_tab_favorite_count).getVisibility());
		assertEquals("Favorite", text(R.id.tv_tab_favorite));
		// Newest first: the second favourite added is listed before the first.
		assertEquals(List.of(second, first), ids(libraryList()));
		// Removing from the library's own row needs no confirmation.
		rowMenu(libraryList(), 0, R.id.layout_right, "Remove from Favorite");
		assertEquals(List.of(first), ids(libraryList()));

		// Toggled off from the Top tab's row, after a confirmation.
		activity.findViewById(R.id.layout_tab_top).performClick();
		rowMenu(top, 0, R.id.layout_right, "Remove from Favorite");
		press(AlertDialog.BUTTON_POSITIVE);
		// The library list also empties when the removal is made from the Top tab.
		assertEquals(0, libraryList().getAdapter().getCount());
		assertFalse(new VideoStore(activity).isFavorite(first));
	}

	@Test
	public void playedVideosShowUnderHistoryNewestFirst() throws Exception {
		// Gives every data source a 60-second length and no preparation delay, so playback can
		// start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		open();
		String first = id(top, 0), second = id(top, 1);
		click(top, 0);
		click(top, 1);
		// Plays first, second, then first again. The history shows each video once, ordered by its
		// latest play, so first comes before second.
		click(top, 0);
		activity.findViewById(R.id.layout_tab_favorite).performClick();
		// History is shown by the library fragment's historyButton, reached by reflection.
		ReflectionHelpers.<View>getField(library(), "historyButton").performClick();
		TabSteps.idle();
		assertEquals("History", text(R.id.tv_tab_favorite));
		assertEquals(List.of(first, second), ids(libraryList()));

		rowMenu(libraryList(), 0, R.id.layout_right, "Remove from history");
		assertEquals(List.of(second), ids(libraryList()));
	}
}
