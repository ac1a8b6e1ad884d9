/*
 * Builds the six rows of a navigation drawer, choosing titles and icons from the logged-in or
 * logged-out arrays according to the connection state kept in AppPreferences. BaseItemAdapter
 * handles inflating and recycling, and DrawerItemHolder fills each row. On the last row it shows a
 * logout entry with the formatted account email, or a login entry when not connected. The state is
 * checked again on every bind, so a redraw after login or logout switches the arrays.
 */
package com.lannotra.sisoft.youtube;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.format.DateFormatter;

public class DrawerMenuAdapter extends BaseItemAdapter {

	private AppPreferences session;
	private Context context;

	/**
	 * All four arrays are parallel by index and hold six entries each, so one position selects the
	 * matching title and icon in whichever pair is active.
	 */
	public String[] titlesLoggedOut = { "What To Watch", "Uploaded", "Liked Videos", "My Playlists", "Subscriptions",
			"Login with Youtube" };
	public String[] titlesLoggedIn = { "What To Watch", "Uploaded", "Liked Videos", "My Playlists", "Subscriptions",
			"Logout" };
	public Integer[] iconsLoggedOut = { R.drawable.b_ic_what_to_watch, R.drawable.b_ic_uploads,
			R.drawable.b_ic_likes, R.drawable.b_ic_playlists, R.drawable.b_ic_subscriptions, R.drawable.b_ic_signin };
	public Integer[] iconsLoggedIn = { R.drawable.b_ic_what_to_watch, R.drawable.b_ic_uploads, R.drawable.b_ic_likes,
			R.drawable.b_ic_playlists, R.drawable.b_ic_subscriptions, R.drawable.b_ic_signout };

	public DrawerMenuAdapter(Context context) {
		this.context = context;
		session = new AppPreferences(context);
	}

	@Override
	public int getCount() {
		// Using the logged-in length works for both states only because the two title arrays are
		// the same length.
		return titlesLoggedIn.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the title a row shows, for example "Logout" or "Login with Youtube" at position
		// 5, depending on the current state.
		return session != null && session.isConnected() ? titlesLoggedIn[position] : titlesLoggedOut[position];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.youtube_drawer_list_item;
	}

	@Override
	protected BaseItemAdapter.ViewHolder createHolder() {
		return new DrawerItemHolder();
	}

	// ---------------------------------------------
	// HOLDER
	// ---------------------------------------------

	private class DrawerItemHolder implements BaseItemAdapter.ViewHolder {
		TextView titleView, emailView;
		ImageView iconView;
		RelativeLayout arrowLayout;

		@Override
		public void bindViews(View rootView) {
			titleView = (TextView) rootView.findViewById(R.id.tvTitle);
			emailView = (TextView) rootView.findViewById(R.id.tvEmail);
			iconView = (ImageView) rootView.findViewById(R.id.imageThumb);
			arrowLayout = (RelativeLayout) rootView.findViewById(R.id.layoutArrow);
		}

		@Override
		public void bind(int position) {
			if (session.isConnected()) {
				titleView.setText(titlesLoggedIn[position]);
				iconView.setImageResource(iconsLoggedIn[position]);
				// Only the last row (position 5) matches, so it is the one row whose arrow is
				// hidden and whose email line is shown.
				if (titlesLoggedIn[position].equals("Logout")) {
					arrowLayout.setVisibility(View.GONE);
					emailView.setVisibility(View.VISIBLE);
					emailView.setText("" + DateFormatter.formatEmail(session.getEmail()));
				} else {
					arrowLayout.setVisibility(View.VISIBLE);
					emailView.setVisibility(View.GONE);
					emailView.setText("");
				}
			} else {
				emailView.setVisibility(View.GONE);
				titleView.setText(titlesLoggedOut[position]);
				iconView.setImageResource(iconsLoggedOut[position]);
			}
		}
	}

}
