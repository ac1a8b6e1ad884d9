/*
 * Drives the app's launch flow under Robolectric to check two things: whether a launch record
 * passed as the "strVersionApp" extra opens a promotion dialog, and whether the app carries on
 * when no ad is filled. Each test builds an activity and waits on its main looper with the base
 * class's waitFor and settle helpers. It then inspects started intents, the view tree and the log
 * lines Robolectric captures by tag. The promotion test reads the dialog's views by child index,
 * so those indexes must match the dialog's layout. startAndExit waits for the top list to load
 * before pressing Back and confirming the exit dialog.
 */
package com.lannotra.sisoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/** The promotion dialog that the launch record opens, and the ads' no-fill paths. */
@RunWith(RobolectricTestRunner.class)
public class PromotionAndAdsTest extends AppTestBase {

	/**
	 * Wraps a semicolon-separated launch record in the extra the launching activity reads; the
	 * tests pass a flag, a package name, a title, a description and an image address, in that
	 * order.
	 */
	private static Intent launch(String record) {
		return new Intent().putExtra("strVersionApp", record);
	}

	@Test
	public void launchRecordWithANonZeroFlagOpensThePromotion() throws Exception {
		// With a leading 0 the record leaves the promotion closed, and half a second later nothing
		// has been started.
		LannoTraActivity app = Robolectric.buildActivity(LannoTraActivity.class, launch("0;com.example.next;Next;New;x")).setup().get();
		settle(500);
		assertNull(shadowOf(app).getNextStartedActivity());

		String image = server.getBaseUrl() + "img/v/v01.png";
		app = Robolectric.buildActivity(LannoTraActivity.class, launch("1;com.example.next;Next Player;Plays more;" + image)).setup().get();
		final LannoTraActivity started = app;
		// The promotion may start after setup returns, so poll with peek, which leaves the intent
		// queued for the getNextStartedActivity call below.
		waitFor(() -> shadowOf(started).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogCustomActivity.class.getName(), intent.getComponent().getClassName());
		DialogCustomActivity promo = Robolectric.buildActivity(DialogCustomActivity.class, intent).setup().get();
		// The dialog's first content child holds the title at 0, the image at 1, the description
		// at 2 and a row of buttons at 3, as the asserts below read them.
		final ViewGroup root = (ViewGroup) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Next Player", ((TextView) root.getChildAt(0)).getText().toString());
		assertEquals("Plays more", ((TextView) root.getChildAt(2)).getText().toString());
		// The image is fetched from the server's img path, so its drawable appears only after the
		// download completes.
		waitFor(() -> ((ImageView) root.getChildAt(1)).getDrawable() != null);
		((ViewGroup) root.getChildAt(3)).getChildAt(1).performClick();
		// The second button of the row opens the store page for the record's package and finishes
		// the dialog.
		assertEquals("market://details?id=com.example.next", shadowOf(promo).getNextStartedActivity().getDataString());
		assertTrue(promo.isFinishing());
	}

	/**
	 * Depth-first walk that appends every view whose id matches, the root included; several ad
	 * containers share one id, so findViewById alone would return only the first.
	 */
	private static void collect(View view, int id, ArrayList<View> found) {
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	/** Starts, lets the lists load, then exits through the exit dialog. */
	private static void startAndExit(Activity app) throws Exception {
		final ListView top = (ListView) app.findViewById(R.id.listview);
		// Waiting for rows makes sure the activity has finished starting before Back brings up the
		// exit dialog.
		waitFor(() -> top.getCount() > 0);
		app.onBackPressed();
		MainActivityTest.ok();
		assertTrue(app.isFinishing());
		// Gives the work started on exit time to run and log before the caller asserts on it.
		settle(200);
	}

	@Test
	public void facebookAdsFallBackToStartAppAndTheAppGoesOnWithoutAnAd() throws Exception {
		// With both ad flags on, the app requests a banner for each slot, and each attempt logs
		// once under loadBanner().
		settings.setAdmobEnable(1);
		settings.setBanShow(1);
		LannoTraActivity app = startApp();
		waitFor(() -> ShadowLog.getLogsForTag("loadBanner()").size() == 3);
		ArrayList<View> containers = new ArrayList<>();
		collect(app.getWindow().getDecorView(), R.id.ad_container, containers);
		// Three containers exist and none received a child view, so an unfilled ad leaves its slot
		// empty.
		assertEquals(3, containers.size());
		for (View container : containers) {
			assertEquals(0, ((ViewGroup) container).getChildCount());
		}
		startAndExit(app);
		// Two interstitial attempts are logged across the whole start-to-exit run.
		assertEquals(2, ShadowLog.getLogsForTag("loadInterstitialAd").size());
	}

	@Test
	public void startAppAdsAtStartAndExitOfMainActivityShowNothing() throws Exception {
		// Ends the service from the base class and turns the ad flag off; MainActivity must still
		// start, load its list and exit through the dialog.
		service.destroy();
		settings.setAdmobEnable(0);
		startAndExit(Robolectric.buildActivity(MainActivity.class).setup().get());
	}
}
