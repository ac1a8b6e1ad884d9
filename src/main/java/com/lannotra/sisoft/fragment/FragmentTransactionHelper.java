/*
 * Adds fragments into one container of a FragmentActivity with slide animations, optionally onto
 * the back stack, and pops that back stack.
 */
package com.lannotra.sisoft.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.lannotra.sisoft.R;

public class FragmentTransactionHelper {

	private static String TAG = "FragmentTransactionHelper";
	private int containerId;
	private FragmentManager fragmentManager;
	private FragmentActivity activity;
	public FragmentTransactionHelper(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		fragmentManager = activity.getSupportFragmentManager();
	}

	public void addFragment(Fragment fragment, boolean isAddToStack){
		if (activity.getSupportFragmentManager() != null) {
			FragmentTransaction trans = fragmentManager.beginTransaction();
			// The animations are set before add so they apply to this transaction: enter, exit,
			// then the pair used when the entry is popped.
			trans.setCustomAnimations(R.anim.slide_in_from_right, R.anim.stack_push, R.anim.stack_pop, R.anim.slide_out_to_right);

			if(isAddToStack) {
				// Only stacked adds can be undone by popFragment or the back button.
				trans.add(containerId, fragment).addToBackStack(null).commit();
			} else {
				Log.i(TAG, "addFragmentToView - not stack");
				trans.add(containerId, fragment).commit();
			}
		}
	}

	public void popFragment(){
		if (activity.getSupportFragmentManager() == null) {
			return;
		}

		// An empty back stack leaves nothing to pop, so the call returns. popBackStack itself runs
		// asynchronously.
		if (fragmentManager.getBackStackEntryCount() <= 0) {
			return;
		}
		fragmentManager.popBackStack();
	}
}
