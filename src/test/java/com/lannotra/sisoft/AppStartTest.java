package com.lannotra.sisoft;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

	@Test
	public void startsOnTheTopTabWithTodaysVideos() throws Exception {
		final LannoTraActivity activity = startApp();
		waitFor(() -> ((ListView) activity.findViewById(R.id.listview)).getCount() > 0);
	}
}
