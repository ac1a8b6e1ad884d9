/*
 * Jumps the pager to the Account page while signed out and checks that only that tab icon is
 * selected. It then reads the account menu through the activity's accountFragment field. A list
 * row asks the user to sign in, and declining starts nothing. The last row opens OAuthActivity for
 * a result. Back then reaches the exit confirmation.
 */
package com.lannotra.sisoft;

import static com.lannotra.sisoft.TabSteps.click;
import static com.lannotra.sisoft.TabSteps.dialog;
import static com.lannotra.sisoft.TabSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** A swipe to the Account tab, its menu while signed out, and Back on it. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest extends AppTestBase {

	@Test
	public void signedOutTheListsAskToSignInTheLastRowSignsInAndBackAsksToExit() throws Exception {
		LannoTraActivity activity = startApp();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(4);
		TabSteps.idle();
		assertTrue(activity.findViewById(R.id.img_tab_account).isSelected());
		assertFalse(activity.findViewById(R.id.img_tab_top).isSelected());

		ListView menu = ReflectionHelpers.<android.support.v4.app.Fragment>getField(activity, "accountFragment")
				.getView().findViewById(R.id.listview);
		// Row 5 is the last row, which shows the login label while signed out.
		assertEquals("Login with Youtube", menu.getAdapter().getItem(5));
		// Row 3 is an account list, so it is refused while signed out.
		click(menu, 3);
		assertEquals("Please signin google account!", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		click(menu, 5);
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(OAuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
		// The sign-in screen is started with request code 123.
		assertEquals(123, signIn.requestCode);

		// No account screen is open, so Back is passed on to the activity's exit dialog.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_app), shadowOf(dialog()).getMessage().toString());
	}
}
