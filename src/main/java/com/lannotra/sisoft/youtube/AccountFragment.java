package com.lannotra.sisoft.youtube;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.fragment.BaseInfoFragment;
import com.lannotra.sisoft.fragment.FragmentTransactionHelper;

/**
 * The Account tab: a menu of the signed-in user's lists. Each row opens its screen on top of the
 * menu in rootAccountFragment; the last row signs in or out.
 */
public class AccountFragment extends BaseInfoFragment implements AdapterView.OnItemClickListener {
	private ListView menuList;
	private DrawerMenuAdapter menuAdapter;
	private AppPreferences session;
	private FragmentTransactionHelper navigator;

	public static AccountFragment newInstance() {
		return new AccountFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The account screens are added on top of the menu, so the page root is a FrameLayout
		// that carries the container id they are added to.
		FrameLayout root = new FrameLayout(inflater.getContext());
		root.setId(R.id.rootAccountFragment);
		root.addView(super.onCreateView(inflater, root, savedInstanceState));
		return root;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.new_details_fragment;
	}

	@Override
	protected void initViews(View v) {
		session = new AppPreferences(activity);
		// Account screens go into the FrameLayout built in onCreateView, above the menu.
		navigator = new FragmentTransactionHelper(getActivity(), R.id.rootAccountFragment);

		// The menu never loads, so the shared layout's progress and load-more views are hidden and
		// its empty-list text is cleared.
		v.findViewById(R.id.progressBar).setVisibility(View.GONE);
		v.findViewById(R.id.layout_load_more_result).setVisibility(View.GONE);
		((TextView) v.findViewById(R.id.tv_nodata)).setText("");

		menuAdapter = new DrawerMenuAdapter(activity);
		menuList = (ListView) v.findViewById(R.id.listview);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(this);

		registerReceivers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The last row is Login or Logout.
		if (position == menuAdapter.getCount() - 1) {
			if (session.isConnected()) {
				logout();
			} else {
				// Sign-in is started through this broadcast. The menu refreshes when the sign-in
				// state broadcast comes back.
				activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
			}
			return;
		}
		// The lists belong to the account, so they open only when signed in.
		if (!session.isConnected()) {
			showSignInDialog();
			return;
		}
		// Positions follow DrawerMenuAdapter's rows; any other row does nothing.
		switch (position) {
		case 0:
		case 1:
		case 2:
			// "What To Watch", "Uploaded" and "Liked Videos": the screen loads by the row's title
			// once its views exist.
			YoutubeVideosFragment videosFragment = new YoutubeVideosFragment();
			videosFragment.loadVideos((String) menuAdapter.getItem(position), position);
			navigator.addFragment(videosFragment, true);
			break;
		case 3:
			navigator.addFragment(new YoutubePlaylistsFragment(), true);
			break;
		case 4:
			navigator.addFragment(new YoutubeSubscribeFragment(), true);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the stored session and tells the open screens, which drop what belonged to the
	 * account.
	 */
	private void logout() {
		// The session is cleared before the broadcast, so it goes out once the stored session is
		// gone.
		session.clearSession();
		activity.sendBroadcast(new Intent("action.fixbug.logout.account"));
		menuAdapter.notifyDataSetChanged();
	}

	private void showSignInDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog));
		// Not cancelable: the dialog closes only through Yes or No.
		builder.setTitle("Notification").setMessage("Please signin google account!").setCancelable(false)
				.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.sendBroadcast(new Intent("action.fixbug.signin.account"));
					}
				}).setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Returns false when it used the back press to close the open account screen, and true when
	 * the caller should handle back itself.
	 */
	public boolean handleBackPressed() {
		// Every account screen is added to the back stack, and changing tabs empties it, so an
		// entry here is a screen opened from this tab.
		if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			navigator.popFragment();
			return false;
		}
		return true;
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.fixbug.set.data.list.manager");
		// Only senders holding ACTIONS_PERMISSION reach this receiver.
		getActivity().registerReceiver(receiver, intentFilter, AppPreferences.ACTIONS_PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws when the receiver is not registered, for example when
		// initViews never ran. The catch lets onDestroy finish.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sent on every change of the sign-in state: the last row switches between Login and
			// Logout and shows the e-mail.
			if ("action.fixbug.set.data.list.manager".equals(intent.getAction())) {
				if (menuAdapter != null) {
					menuAdapter.notifyDataSetChanged();
				}
			}
		}
	};
}
