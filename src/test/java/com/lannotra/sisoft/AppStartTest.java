/*
 * Checks how the app starts and how its tabs switch. The first test waits until the Top tab's list
 * has rows and checks that the Top tab is selected and the "Quick list" playlist exists. The
 * second test selects each of the five pages, first by tapping its tab and then by a smooth pager
 * scroll. After each change it checks the matching tab icon.
 */
package com.lannotra.sisoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

	@Test
	public void startsOnTheTopTabWithTodaysVideos() throws Exception {
		final LannoTraActivity activity = startApp();
		// The list fills from background work that reports through the main looper, so the test
		// polls instead of asserting at once.
		waitFor(() -> ((ListView) activity.findViewById(R.id.listview)).getCount() > 0);
		assertTrue(activity.findViewById(R.id.img_tab_top).isSelected());
		assertTrue(new PlaylistDao(DatabaseManager.getDatabase(activity)).hasPlaylistName("Quick list"));
	}

	@Test
	public void theFiveTabsSwitchByTapAndBySwipe() throws Exception {
		LannoTraActivity activity = startApp();
		ViewPager pager = activity.findViewById(R.id.viewPager);
		int[] tabs = { R.id.layout_tab_top, R.id.layout_tab_search, R.id.layout_tab_playlist, R.id.layout_tab_favorite, R.id.layout_tab_account };
		int[] icons = { R.id.img_tab_top, R.id.img_tab_search, R.id.img_tab_playlist, R.id.img_tab_favorite, R.id.img_tab_account };
		// Goes from the last tab back to the first, so even the first tap leaves the start page.
		for (int i = tabs.length - 1; i >= 0; i--) {
			activity.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getCurrentItem());
			assertTrue(activity.findViewById(icons[i]).isSelected());
		}
		for (int i = 1; i < tabs.length; i++) {
			// An animated change; TabSteps.idle lets it finish before the icons are checked, and
			// only the new icon may be selected.
			pager.setCurrentItem(i, true);
			TabSteps.idle();
			assertTrue(activity.findViewById(icons[i]).isSelected());
			assertTrue(!activity.findViewById(icons[i - 1]).isSelected());
		}
	}
}
