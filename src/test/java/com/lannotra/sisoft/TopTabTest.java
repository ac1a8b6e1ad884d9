/*
 * Checks the Top tab of LannoTraActivity: the period buttons and the category panel refill the
 * list, the next page arrives on scroll, and a tap starts playback. A second test checks that Back
 * first closes the category panel and then asks to exit. The steps use the TabSteps helpers, which
 * lay out lists and idle the main looper on their own.
 */
package com.lannotra.sisoft;

import static com.lannotra.sisoft.TabSteps.click;
import static com.lannotra.sisoft.TabSteps.dialog;
import static com.lannotra.sisoft.TabSteps.ids;
import static com.lannotra.sisoft.TabSteps.press;
import static com.lannotra.sisoft.TabSteps.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Top tab (periods, categories, more on scroll, a tap plays) and Back on it. */
@RunWith(RobolectricTestRunner.class)
public class TopTabTest extends AppTestBase {

	@Test
	public void periodsAndCategoriesListTheirVideosMoreComesOnScrollAndATapPlays() throws Exception {
		LannoTraActivity activity = startApp();
		final ListView list = activity.findViewById(R.id.listview);
		// The stand-in holds 6 videos of the last day and 16 of the last week, 33 in all.
		waitFor(() -> list.getCount() == 6);
		// Each period button refetches; "all" shows one page of 25 until the scroll brings in the
		// remaining 8.
		activity.findViewById(R.id.rb_thisweek).performClick();
		waitFor(() -> list.getCount() == 16);
		activity.findViewById(R.id.rb_all).performClick();
		waitFor(() -> list.getCount() == 25);
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 33);

		activity.findViewById(R.id.tv_choose_cate).performClick();
		ListView categories = activity.findViewById(R.id.listview_category);
		// Position 12 of the category list is Sports, which holds v14 and v15; choosing a category
		// closes the panel.
		click(categories, 12);
		waitFor(() -> ids(list).equals(List.of("v14", "v15")));
		assertEquals("Sports", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_category).getVisibility());
		activity.findViewById(R.id.tv_choose_cate).performClick();
		click(categories, 11);
		// Position 11 lists its four videos in the order the server returns them.
		waitFor(() -> ids(list).equals(List.of("v20", "v17", "v18", "v19")));

		// Tapping row 1 shows the player panel, queues the whole list and plays that row, v17.
		click(list, 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_include_player).getVisibility());
		assertEquals(ids(list).size(), activity.playQueue.size());
		assertEquals("v17", service.get().getCurrentVideo().getVideoId());
	}

	@Test
	public void backClosesTheCategoryPanelThenAsksToExit() throws Exception {
		LannoTraActivity activity = startApp();
		activity.findViewById(R.id.tv_choose_cate).performClick();
		// The first Back only closes the open panel, and no exit dialog appears.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.layout_category).getVisibility());
		assertNull(dialog());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_app), shadowOf(dialog()).getMessage().toString());
		// The negative button keeps the activity running, a later Back shows the dialog again, and
		// the positive button finishes the activity.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(dialog().isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
