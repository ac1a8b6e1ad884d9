package android.support.v7.app;

import android.os.Build;
import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves: a support-v4
 * FragmentActivity whose getSupportActionBar() wraps the platform action bar of the theme.
 * Written from this project's callers only.
 */
public class ActionBarActivity extends FragmentActivity {

	/**
	 * Never null; on a theme or platform (before Android 3.0) without an action bar the returned
	 * bar does nothing.
	 */
	public ActionBar getSupportActionBar() {
		// Unlike appcompat, which returns null when the theme has no action bar.
		return new ActionBar(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getActionBar() : null);
	}
}
