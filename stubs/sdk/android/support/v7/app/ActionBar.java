package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for appcompat-v7's ActionBar (see ActionBarActivity): passes the calls its callers
 * make on to the platform action bar, and ignores them when the theme has none.
 */
public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void hide() {
		if (bar != null) {
			bar.hide();
		}
	}

	public void setBackgroundDrawable(Drawable drawable) {
		if (bar != null) {
			bar.setBackgroundDrawable(drawable);
		}
	}
}
